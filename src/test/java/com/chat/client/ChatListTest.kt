/*
 * Drives ChatListActivity through Robolectric against the server held by AppTest, covering the
 * chat rows, the profile dialog, avatar and password changes, logout, chat creation and joining.
 * Each test signs in with chatListAs, then uses the private extension helpers for the steps it
 * repeats. rows waits for an exact row count before reading names, openProfile clicks the avatar
 * area and returns the newest dialog, and press idles the main looper after a button click. Peer
 * calls stand for a second user acting on the server, so their changes can reach the screen only
 * through refresh or polling.
 */
package com.chat.client

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chat.client.api.ApiClient
import com.chat.client.ui.ChatListActivity
import com.chat.client.ui.LoginActivity
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ChatListTest : AppTest() {

    /**
     * Reads names only once exactly count rows are listed, so a list that is still loading, or
     * still shows the previous set, is never compared.
     */
    private fun ChatListActivity.rows(count: Int): List<String> {
        val recycler = findViewById<RecyclerView>(R.id.recyclerChats)
        waitUntil("$count chats") { recycler.adapter!!.itemCount == count }
        return recycler.texts(R.id.tvChatName)
    }

    /**
     * Collects the text of every TextView in the dialog's window, so contains() can match the
     * whole multi-line profile text held by one view.
     */
    private fun AlertDialog.texts() = window!!.decorView.all(TextView::class.java).map { it.text.toString() }

    private fun ChatListActivity.openProfile(): AlertDialog {
        findViewById<View>(R.id.avatarArea).performClick()
        return dialog()
    }

    /** Dialog buttons post their listener to the main looper. */
    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ChatListActivity.changePassword(old: String, new1: String, new2: String) {
        // The profile's positive button opens the password form, whose three EditTexts are filled
        // in window order: current, new, repeated.
        openProfile().press(AlertDialog.BUTTON_POSITIVE)
        val fields = dialog().window!!.decorView.all(EditText::class.java)
        listOf(old, new1, new2).forEachIndexed { i, text -> fields[i].setText(text) }
        dialog().press(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun chatAddedOnServerShowsAfterRefreshAndAfterPoll() {
        val list = chatListAs("anna", "teach")
        assertEquals(listOf("Гитара", "Группа 1", "Педагоги", "Рисование"), list.rows(4))
        val anna = Peer("anna", "teach")

        // The chat is created on the server only, so the list cannot show it until it reloads.
        anna.call("action" to "create_chat", "name" to "Оркестр", "type" to "staff")
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Calling setRefreshing from code does not notify the listener, so the private mListener
        // is read by reflection and onRefresh is called directly, as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("Оркестр", list.rows(5).last())

        anna.call("action" to "create_chat", "name" to "Хор", "type" to "staff")
        // Advancing the main looper five seconds lets the list's scheduled reload run, so the
        // second chat appears without any refresh.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertEquals("Хор", list.rows(6).last())
    }

    @Test
    fun profileShowsStudentsAndTeachersDetails() {
        val student = chatListAs("ivan", "1234")
        // The student's profile has a group line; the teacher's has none.
        assertTrue(student.openProfile().texts().contains("Имя: Иван Петров\nЛогин: ivan\nРоль: Ученик\nГруппа: Группа 1"))
        val teacher = chatListAs("anna", "teach")
        assertTrue(teacher.openProfile().texts().contains("Имя: Анна Сергеевна\nЛогин: anna\nРоль: Педагог"))
    }

    @Test
    fun profileAvatarUploadsAndIsRemoved() {
        val list = chatListAs("ivan", "1234")
        list.openProfile().click("Изменить аватарку")
        // The picker intent is captured here and answered below with a file URI, as if the user
        // had chosen an image.
        val picker = shadowOf(list).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val image = File(list.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        waitForToast("Аватарка обновлена")
        // The server's session shows the new avatar URL, and the equal saved user shows the client
        // stored it locally as well.
        val uploaded = runBlocking { ApiClient(app).checkSession() }.getOrThrow().avatarUrl!!
        assertEquals(uploaded, ApiClient(app).getSavedUser()!!.avatarUrl)

        list.openProfile().click("Удалить аватарку")
        waitForToast("Аватарка удалена")
        assertNull(runBlocking { ApiClient(app).checkSession() }.getOrThrow().avatarUrl)
    }

    @Test
    fun passwordChangeIsCheckedThenWorksForNextLogin() {
        val list = chatListAs("ivan", "1234")
        // Each call breaks one rule in order: empty fields, then "abc" at 3 characters under the 4
        // minimum, then mismatched repeats, then a wrong current password that passes every form
        // check.
        list.changePassword("1234", "", "")
        waitForToast("Заполните все поля")
        list.changePassword("1234", "abc", "abc")
        waitForToast("Пароль минимум 4 символа")
        list.changePassword("1234", "abcd", "abce")
        waitForToast("Пароли не совпадают")
        list.changePassword("0000", "abcd", "abcd")
        waitForToast("Неверный текущий пароль")
        list.changePassword("1234", "abcd", "abcd")
        waitForToast("Пароль изменён")
        // Only the new password logs in afterwards, so the change is kept on the server.
        assertTrue(runBlocking { ApiClient(app).login("ivan", "abcd") }.isSuccess)
        assertTrue(runBlocking { ApiClient(app).login("ivan", "1234") }.isFailure)
    }

    @Test
    fun logoutReturnsToLoginForm() {
        val list = chatListAs("ivan", "1234")
        // The profile dialog's negative button is the logout.
        list.openProfile().press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(list.isFinishing)
        assertNull(ApiClient(app).getSavedUser())
        val login = next(list, LoginActivity::class.java)
        // A hidden progress bar means the login form is shown rather than a session check.
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(login.isFinishing)
    }

    @Test
    fun teacherCreatesChatForJournalsCircle() {
        val student = chatListAs("ivan", "1234")
        assertEquals(View.GONE, student.findViewById<View>(R.id.btnCreateChat).visibility)

        val list = chatListAs("anna", "teach")
        // The initial four rows must be loaded first, so that a fifth row can only be the new
        // chat.
        list.rows(4)
        list.findViewById<View>(R.id.btnCreateChat).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val form = dialog()
        // An empty name is refused before anything is sent.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("Укажите название")

        // The second spinner lists the circles; the form must wait until all three entries have
        // loaded before index 1 can be chosen.
        val circles = form.window!!.decorView.all(Spinner::class.java)[1]
        waitUntil("journals") { circles.adapter.count == 3 }
        assertEquals("Гитара (2024-2025)", circles.adapter.getItem(1))
        circles.setSelection(1)
        form.window!!.decorView.all(EditText::class.java)[0].setText("Ансамбль")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("Чат создан")
        assertEquals("Ансамбль", list.rows(5).last())
        val created = runBlocking { ApiClient(app).getChats() }.getOrThrow().last()
        // Choosing "Гитара (2024-2025)" makes the chat a group chat whose yearKey is
        // "2024-guitar".
        assertEquals("group" to "2024-guitar", created.type to created.yearKey)
    }

    @Test
    fun joinListsAvailableChatsOrSaysNone() {
        val list = chatListAs("ivan", "1234")
        list.rows(2)
        list.findViewById<View>(R.id.btnJoinChat).performClick()
        // Of anna's four chats, ivan is offered only "Рисование".
        waitUntil("available chats") { ShadowAlertDialog.getLatestAlertDialog()?.listView?.adapter?.count == 1 }
        assertEquals("🎨 Рисование", dialog().listView.adapter.getItem(0))
        shadowOf(dialog()).clickOnItem(0)
        waitForToast("Вы вошли в чат")
        assertEquals("Рисование", list.rows(3).last())

        val teacher = chatListAs("anna", "teach")
        teacher.findViewById<View>(R.id.btnJoinChat).performClick()
        // anna already belongs to every chat, so a toast is shown instead of a list.
        waitForToast("Нет доступных чатов")
    }
}
