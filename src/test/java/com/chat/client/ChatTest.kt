/*
 * Tests ChatActivity opened from a row of the chat list: how messages render, polling, sending
 * text and files, the creator's settings and the schedule button. open signs in, finds the named
 * row, clicks it and returns the ChatActivity that starts. messages waits for an item count, then
 * measures and lays out the RecyclerView at a fixed size so every row exists as a child view with
 * real geometry. poll advances the main looper three seconds, which these tests treat as one poll.
 * pick and PickedFiles together answer the file picker with a content URI whose files live in the
 * cache folder.
 */
package com.chat.client

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Rect
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chat.client.ui.ChatActivity
import com.chat.client.ui.ChatListActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class ChatTest : AppTest() {

    private fun open(login: String, password: String, chat: String, slowHistory: Boolean = false): ChatActivity {
        val list = chatListAs(login, password)
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerChats)
        // Any row is enough here, because the wanted row is then found by name; an unknown name
        // gives -1, getChildAt returns null and the click throws.
        waitUntil("chats") { recycler.adapter!!.itemCount > 0 }
        val row = recycler.texts(R.id.tvChatName).indexOf(chat)
        recycler.getChildAt(row).performClick()
        if (!slowHistory) return next(list, ChatActivity::class.java)
        // The server answers nothing while the test holds it, so the history arrives after the
        // first poll has been sent.
        return synchronized(server) { next(list, ChatActivity::class.java).also { ShadowSystemClock.advanceBy(Duration.ofSeconds(3)) } }
    }

    private val ChatActivity.recycler get() = findViewById<RecyclerView>(R.id.recyclerMessages)

    private fun ChatActivity.messages(count: Int): List<View> {
        waitUntil("$count rows") { recycler.adapter!!.itemCount == count }
        // measure(0, 0) uses unspecified specs; the 1080 by 20000 pixel layout is tall enough that
        // every row of these short chats is bound as a child.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 20000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Gives null when the row has no such view, which is how an own message's missing sender name
     * is checked.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    private fun ChatActivity.poll() = shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)

    /** Answers the file picker with a content URI, as a documents app gives one. */
    private fun ChatActivity.pick(content: String, name: String) {
        val picker = shadowOf(this).nextStartedActivityForResult
        File(cacheDir, name).writeText(content)
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/$name")))
    }

    /** A documents app's provider: the files of the cache folder, under their own names. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the projection and selection and returns one row holding the display name, which
         * is where the file name shown in the chat comes from.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens the same-named cache file read-only; a URI without a path segment fails on the !!.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun rowOpensChatWithTitleDaysAndBothLayouts() {
        val chat = open("ivan", "1234", "Гитара")
        assertEquals("Гитара", chat.supportActionBar!!.title)
        // The four rows are a date row, the welcome, a second date row and the reply, which is why
        // indexes 1 and 3 are messages.
        val rows = chat.messages(4)
        val (welcome, reply) = rows[1] to rows[3]
        // The two date rows differ, so the two messages fall on different days.
        assertTrue(rows[0].text(R.id.tvDate)!!.isNotEmpty() && rows[2].text(R.id.tvDate) != rows[0].text(R.id.tvDate))
        assertEquals("Анна Сергеевна" to "Добро пожаловать в кружок!", welcome.text(R.id.tvSenderName) to welcome.text(R.id.tvMessageText))
        assertEquals(null to "Спасибо!", reply.text(R.id.tvSenderName) to reply.text(R.id.tvMessageText))
        // Own messages stand at the right edge, others' at the left.
        val textRight = { row: View ->
            val text = row.findViewById<View>(R.id.tvMessageText)
            Rect(0, 0, text.width, 0).also { chat.recycler.offsetDescendantRectToMyCoords(text, it) }.right
        }
        // The text's right edge is mapped into the list's coordinates; at 1080 wide the own reply
        // must end past 810 and anna's welcome before 540.
        assertTrue(textRight(reply) > chat.recycler.width * 3 / 4 && textRight(welcome) < chat.recycler.width / 2)
    }

    @Test
    fun otherUsersMessageArrivesWithinOnePoll() {
        val chat = open("ivan", "1234", "Гитара")
        // The history must be listed first, so the new message can only arrive by polling.
        chat.messages(4)
        Peer("anna", "teach").call("action" to "send_message", "room_id" to 1, "message" to "Занятие в 16:00")
        chat.poll()
        // One new message raises the count from 4 to 6, so a second row comes with it, ahead of
        // the message.
        assertEquals("Занятие в 16:00", chat.messages(6).last().text(R.id.tvMessageText))
    }

    @Test
    fun historySlowerThanTheFirstPollIsListedOnce() {
        val chat = open("ivan", "1234", "Гитара", slowHistory = true)
        chat.messages(4)
        Peer("anna", "teach").call("action" to "send_message", "room_id" to 1, "message" to "Занятие в 16:00")
        // The first poll was sent while the history was held back, so polling repeats until the
        // message shows; messages(6) then fails if any row were listed twice.
        waitUntil("a polled message") { chat.poll(); chat.recycler.adapter!!.itemCount > 4 }
        assertEquals("Занятие в 16:00", chat.messages(6).last().text(R.id.tvMessageText))
    }

    @Test
    fun sentTextIsStoredAndListedButEmptyTextIsNotSent() {
        val chat = open("ivan", "1234", "Гитара")
        chat.messages(4)
        val input = chat.findViewById<EditText>(R.id.etMessage)
        // Whitespace-only text must not be sent; the stored list below has just three messages.
        input.setText("   ")
        chat.findViewById<View>(R.id.btnSend).performClick()
        input.setText("Приду")
        chat.findViewById<View>(R.id.btnSend).performClick()
        chat.poll()
        assertEquals("Приду", chat.messages(6).last().text(R.id.tvMessageText))
        val stored = Peer("anna", "teach").call("action" to "get_messages", "room_id" to 1).getAsJsonArray("messages")
        // The server's own list proves "Приду" was stored once and the blank text never.
        assertEquals(listOf("Добро пожаловать в кружок!", "Спасибо!", "Приду"), stored.map { it.asJsonObject["message"].asString })
    }

    @Test
    fun attachedFileIsSentShownAndOpened() {
        val chat = open("ivan", "1234", "Гитара")
        chat.messages(4)
        chat.findViewById<View>(R.id.btnAttach).performClick()
        chat.pick("ноты", "notes.txt")
        waitForToast("Файл прикреплён")
        val info = chat.findViewById<TextView>(R.id.tvFileInfo)
        assertEquals(View.VISIBLE, info.visibility)
        chat.findViewById<View>(R.id.btnSend).performClick()
        // Sending hides the attachment line; its text is kept and later matches the row's file
        // name.
        assertEquals(View.GONE, info.visibility)
        chat.poll()
        val row = chat.messages(6).last()
        val name = row.findViewById<TextView>(R.id.tvFileName)
        assertEquals("📧 notes.txt", info.text.toString())
        assertEquals(info.text, name.text)
        name.performClick()
        val viewer = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer URL is the server's base URL followed by the uploads path.
        assertTrue(viewer.dataString!!.startsWith(server.baseUrl + "uploads/"))

        // An image MIME type makes the row show the image view and hide the file name.
        Peer("anna", "teach").call("action" to "send_message", "room_id" to 1, "file_url" to "uploads/1_photo.png",
            "file_name" to "photo.png", "file_type" to "image/png")
        chat.poll()
        val image = chat.messages(7).last()
        assertEquals(View.VISIBLE to View.GONE, image.findViewById<View>(R.id.ivFile).visibility to image.findViewById<View>(R.id.tvFileName).visibility)
    }

    @Test
    fun creatorEditsChatAndItsAvatar() {
        val student = open("ivan", "1234", "Гитара")
        // A student in the chat gets no settings button.
        assertEquals(View.GONE, student.findViewById<View>(R.id.btnChatSettings).visibility)

        val chat = open("anna", "teach", "Гитара")
        chat.findViewById<View>(R.id.btnChatSettings).performClick()
        val fields = dialog().window!!.decorView.all(EditText::class.java)
        // A blank name is refused before saving.
        fields[0].setText(" ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("Укажите название")
        fields[0].setText("Гитара 2025")
        fields[1].setText("Для всех групп")
        dialog().window!!.decorView.all(Spinner::class.java)[0].setSelection(2)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("Чат обновлён")
        assertEquals("Гитара 2025", chat.supportActionBar!!.title)
        val saved = Peer("anna", "teach").call("action" to "get_chats").getAsJsonArray("chats")[0].asJsonObject
        // Spinner index 2 is expected to be saved as 14 retention days; anna's first chat is the
        // renamed one.
        assertEquals(listOf("Гитара 2025", "Для всех групп", "14"),
            listOf("name", "description", "message_retention_days").map { saved[it].asString })

        chat.findViewById<View>(R.id.btnChatSettings).performClick()
        dialog().click("Изменить аватарку")
        chat.pick("png", "logo.png")
        waitForToast("Аватарка чата обновлена")
        chat.findViewById<View>(R.id.btnChatSettings).performClick()
        dialog().click("Удалить аватарку")
        waitForToast("Аватарка удалена")
        val after = Peer("anna", "teach").call("action" to "get_chats").getAsJsonArray("chats")[0].asJsonObject
        // JsonObject.get gives null only when the key is absent, so the server must drop
        // avatar_url entirely, not send it as JSON null.
        assertTrue(after["avatar_url"] == null)
    }

    @Test
    fun scheduleOpensServersLinkOrShowsWhyNot() {
        // The staff chat "Педагоги" has no schedule button.
        assertEquals(View.GONE, open("anna", "teach", "Педагоги").findViewById<View>(R.id.btnSchedule).visibility)

        val chat = open("ivan", "1234", "Группа 1")
        chat.findViewById<View>(R.id.btnSchedule).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        waitUntil("viewer") { shadowOf(chat).peekNextStartedActivity() != null }
        // The link is built from the group's yearKey "2024-guitar".
        assertEquals(server.baseUrl + "schedule/2024-guitar.html", shadowOf(chat).nextStartedActivity.dataString)

        // A chat whose year has no schedule on the server must show a toast instead of opening a
        // viewer.
        Peer("anna", "teach").call("action" to "create_chat", "name" to "Архив", "type" to "general", "year_key" to "2019-old")
        open("anna", "teach", "Архив").findViewById<View>(R.id.btnSchedule).performClick()
        waitForToast("Расписание не найдено")
    }
}
