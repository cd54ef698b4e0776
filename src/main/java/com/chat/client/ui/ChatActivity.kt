/*
 * Shows one chat room. It reads the room's id, name, description, avatar, retention and creator
 * from the launching intent, loads the room's messages once, and then polls every three seconds
 * for messages with a higher id, appending them. The messages list and lastMsgId are shared by
 * loadMessages and the polling loop, and both hand the whole list to MessageAdapter, which
 * rebuilds its rows with a date header each time the formatted day changes. An attachment goes
 * through uploadFile first, which keeps the server's reply in pendingFile until sendMessage
 * consumes it. The chat's creator also gets a settings dialog for name, description, retention and
 * chat avatar.
 */
package com.chat.client.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.chat.client.R
import com.chat.client.api.ApiClient
import com.chat.client.api.models.Message
import com.chat.client.api.models.UploadFileResponse
import com.chat.client.databinding.ActivityChatBinding
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each network action is launched in lifecycleScope, so its coroutine ends with the activity. When
 * the intent carries no room id, roomId stays 0, and loadMessages, sendMessage, both upload
 * methods and startPolling then return before making any request.
 */
class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    /**
     * Created in onCreate right after the layout is set, so nothing may touch it before onCreate
     * runs.
     */
    lateinit var apiClient: ApiClient

    /**
     * These fields start from the intent extras. The settings dialog and the avatar upload
     * overwrite them only after a successful server call, so reopening the dialog shows the latest
     * accepted values.
     */
    var roomId = 0
    var chatNameStr = ""
    var chatDescStr = ""
    var chatAvatarUrl: String? = null
    var chatCircleIcon = ""
    var chatRetentionDays = 0
    private var isAdmin = false
    /**
     * Stays -1 when ApiClient has no saved user. The adapter receives this value and uses it to
     * split sent rows from received ones.
     */
    private var myUserId = -1
    /**
     * loadMessages replaces this list as a whole, and the polling loop appends to it. The adapter
     * copies its rows out of this list on each update and does not keep the list itself.
     */
    private var messages = mutableListOf<Message>()
    /**
     * The highest message id seen so far, with 0 meaning none. Polling sends it to the server and
     * also uses it locally to drop messages it already holds.
     */
    private var lastMsgId = 0
    /**
     * Holds the reply of the last successful upload until the next sendMessage takes it and clears
     * it. A second upload before sending replaces the first.
     */
    private var pendingFile: UploadFileResponse? = null
    /**
     * Cancelled in onDestroy, which stops the three-second polling loop.
     */
    private var pollJob: Job? = null

    /**
     * GetContent yields null when the picker is dismissed, and in that case nothing is uploaded.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { uploadFile(it) }
    }

    private val pickChatAvatarLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { uploadChatAvatar(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If inflating the binding throws, the activity shows a toast and finishes. The return
        // stops onCreate before any code reads the uninitialised lateinit binding.
        try {
            binding = ActivityChatBinding.inflate(layoutInflater)
            setContentView(binding.root)
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка загрузки интерфейса", Toast.LENGTH_LONG).show()
            finish(); return
        }
        apiClient = ApiClient(this)
        myUserId = apiClient.getSavedUser()?.userId ?: -1

        roomId = intent.getIntExtra("room_id", 0)
        chatNameStr = intent.getStringExtra("chat_name") ?: "Чат"
        chatDescStr = intent.getStringExtra("chat_description") ?: ""
        chatAvatarUrl = intent.getStringExtra("chat_avatar_url")
        chatCircleIcon = intent.getStringExtra("chat_circle_icon") ?: ""
        val chatType = intent.getStringExtra("chat_type") ?: ""
        val yearKey = intent.getStringExtra("year_key") ?: ""
        val chatGroup = intent.getStringExtra("chat_group") ?: ""
        chatRetentionDays = intent.getIntExtra("retention_days", 0)
        isAdmin = intent.getBooleanExtra("is_admin", false)
        val chatCreatedBy = intent.getIntExtra("chat_created_by", 0)
        // Only the chat's creator may edit it. For example, a saved user 12 with chat_created_by
        // 12 gets the settings button. A missing extra gives 0, and a missing saved user gives -1,
        // so neither case matches a real creator.
        val canEditThisChat = myUserId == chatCreatedBy

        setSupportActionBar(binding.toolbar)
        supportActionBar?.title = chatNameStr

        binding.toolbar.setNavigationOnClickListener { finish() }

        // The schedule button is made visible only for chat types "general" or "group" that have a
        // non-empty year key. Otherwise its visibility stays as the layout defines it.
        if (chatType in listOf("general", "group") && yearKey.isNotEmpty()) {
            binding.btnSchedule.visibility = View.VISIBLE
            binding.btnSchedule.setOnClickListener {
                // scheduleChat suspends on the network call, so the click handler runs it in a
                // coroutine.
                lifecycleScope.launch { scheduleChat(yearKey, chatType, chatGroup) }
            }
        }

        // The clicked view passed to the callback is ignored. A file opens only when the message
        // has a non-empty file URL.
        adapter = MessageAdapter(myUserId, onFileClick = { msg, _ ->
            if (!msg.fileUrl.isNullOrEmpty()) openFile(msg)
        })
        // stackFromEnd keeps a short conversation pinned to the bottom of the list, next to the
        // input field.
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.recyclerMessages.adapter = adapter

        binding.btnSend.setOnClickListener { sendMessage() }
        binding.btnAttach.setOnClickListener { pickFileLauncher.launch("*/*") }

        // Chat settings for creator
        if (canEditThisChat) {
            binding.btnChatSettings.setOnClickListener { showChatSettingsDialog() }
        } else {
            binding.btnChatSettings.visibility = View.GONE
        }

        // Both calls start coroutines and return at once, so onCreate does not wait for the first
        // load.
        loadMessages()
        startPolling()
    }

    /**
     * Builds the whole settings form in code. Nothing is stored locally until the server accepts
     * the edit, except that avatar changes take effect through their own requests as soon as they
     * are made.
     */
    private fun showChatSettingsDialog() {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 8)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        // Chat avatar
        val ivChatAvatar = ImageView(this).apply {
            // LayoutParams take raw pixels, so the avatar is 80 by 80 pixels whatever the screen
            // density. The padding values in this dialog are raw pixels too.
            layoutParams = LinearLayout.LayoutParams(80, 80).apply { gravity = Gravity.CENTER_HORIZONTAL }
            val avatarUrl = chatAvatarUrl
            // A blank icon is passed on as null. When the converted icon string is non-empty it is
            // drawn on the circle; otherwise the initials of the chat name are drawn.
            val circleIcon = faToEmoji(chatCircleIcon.ifBlank { null })
            val bgColor = intent.getStringExtra("chat_color") ?: "#258f83"
            val fallbackDrawable = if (circleIcon.isNotEmpty()) {
                CircleDrawable(bgColor, circleIcon)
            } else {
                CircleDrawable(bgColor, getInitials(chatNameStr))
            }
            // With an avatar URL, Coil loads the image into this view and shows the circle
            // drawable only if the load fails. Without a URL, the circle drawable is shown
            // directly.
            if (!avatarUrl.isNullOrEmpty()) {
                Coil.imageLoader(context).enqueue(
                    ImageRequest.Builder(context)
                        .data(fixUrl(avatarUrl))
                        .target(this)
                        .crossfade(true)
                        .error(fallbackDrawable)
                        .build()
                )
            } else {
                setImageDrawable(fallbackDrawable)
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            // clipToOutline together with the oval outline crops the square image to a circle. The
            // oval is computed from the view's size when it is laid out.
            clipToOutline = true
            // Round avatar
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
        }
        container.addView(ivChatAvatar)

        // Change avatar button
        val tvChangeChatAvatar = TextView(this).apply {
            text = "Изменить аватарку"
            textSize = 13f
            setTextColor(Color.parseColor("#258f83"))
            setPadding(0, 8, 0, 0)
            gravity = Gravity.CENTER
            // The picked image reaches uploadChatAvatar through pickChatAvatarLauncher's callback.
            setOnClickListener { pickChatAvatarLauncher.launch("image/*") }
        }
        container.addView(tvChangeChatAvatar)

        // Remove avatar button (if has avatar)
        // The remove link exists only while an avatar URL is set, and hides itself after a
        // successful removal.
        if (!chatAvatarUrl.isNullOrEmpty()) {
            val btnRemoveAvatar = TextView(this).apply {
                text = "Удалить аватарку"
                textSize = 12f
                setTextColor(Color.parseColor("#ef4444"))
                setPadding(0, 4, 0, 0)
                gravity = Gravity.CENTER
                setOnClickListener {
                    lifecycleScope.launch {
                        // On success, chatAvatarUrl is cleared and the preview falls back to a
                        // circle with the initials of the current chatNameStr. On failure, the
                        // server's error message is shown.
                        apiClient.deleteChatAvatar(roomId).fold(
                            onSuccess = {
                                chatAvatarUrl = null
                                ivChatAvatar.setImageDrawable(CircleDrawable(
                                    intent.getStringExtra("chat_color") ?: "#258f83", getInitials(chatNameStr)
                                ))
                                this@apply.visibility = View.GONE
                                Toast.makeText(this@ChatActivity, "Аватарка удалена", Toast.LENGTH_SHORT).show()
                            },
                            onFailure = { Toast.makeText(this@ChatActivity, it.message, Toast.LENGTH_SHORT).show() }
                        )
                    }
                }
            }
            container.addView(btnRemoveAvatar)
        }

        // Divider
        container.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1
            ).apply { topMargin = 16; bottomMargin = 8 }
            setBackgroundColor(Color.parseColor("#e0e0e0"))
        })

        // Name field
        val etName = EditText(this).apply {
            hint = "Название"
            setText(chatNameStr)
        }
        container.addView(TextView(this).apply { text = "Название"; textSize = 14f; setPadding(0, 8, 0, 4) })
        container.addView(etName)

        // Description field
        val etDesc = EditText(this).apply {
            hint = "Описание"
            setText(chatDescStr)
        }
        container.addView(TextView(this).apply { text = "Описание"; textSize = 14f; setPadding(0, 8, 0, 4) })
        container.addView(etDesc)

        // Retention picker
        val retentionValues = intArrayOf(0, 7, 14, 21, 30)
        val retentionLabels = arrayOf("Без ограничения (1 месяц)", "1 неделя (7 дней)", "2 недели (14 дней)", "3 недели (21 день)", "1 месяц (30 дней)")
        val spinner = Spinner(this).apply {
            val adapter = ArrayAdapter(this@ChatActivity, android.R.layout.simple_spinner_item, retentionLabels)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            setAdapter(adapter)
            val currentPos = retentionValues.indexOf(chatRetentionDays)
            if (currentPos >= 0) setSelection(currentPos)
        }
        container.addView(TextView(this).apply { text = "Хранение сообщений"; textSize = 14f; setPadding(0, 8, 0, 4) })
        container.addView(spinner)
        container.addView(TextView(this).apply {
            text = "Сообщения старше указанного срока будут удалены"
            textSize = 11f
            setPadding(0, 4, 0, 8)
        })

        // The positive button gets its own listener so the dialog stays open on invalid input
        AlertDialog.Builder(this)
            .setTitle("Настройки чата")
            .setView(container)
            .setPositiveButton("Сохранить", null)
            .setNegativeButton("Отмена", null)
            .show()
            .apply {
                // A name left blank after trimming shows a toast and leaves the dialog open.
                // Otherwise the trimmed name, the trimmed description and the selected retention
                // are collected before the dialog closes.
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val newName = etName.text.toString().trim()
                    if (newName.isEmpty()) {
                        Toast.makeText(this@ChatActivity, "Укажите название", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val newDesc = etDesc.text.toString().trim()
                    val newRetention = retentionValues[spinner.selectedItemPosition]
                    // The dialog is dismissed before the request is made, so a failed edit only
                    // shows a toast and the typed values are not kept.
                    dismiss()
                    lifecycleScope.launch {
                        // The local fields and the toolbar title change only in onSuccess, so a
                        // rejected edit leaves the screen showing the old values.
                        apiClient.editChat(roomId, newName, newDesc, newRetention).fold(
                            onSuccess = {
                                chatNameStr = newName
                                chatDescStr = newDesc
                                chatRetentionDays = newRetention
                                supportActionBar?.title = newName
                                Toast.makeText(this@ChatActivity, "Чат обновлён", Toast.LENGTH_SHORT).show()
                            },
                            onFailure = { Toast.makeText(this@ChatActivity, it.message, Toast.LENGTH_SHORT).show() }
                        )
                    }
                }
            }
    }

    /**
     * Copies the picked image into a timestamp-named file in the cache directory, because the
     * upload call takes a File rather than a Uri. When the resolver reports no type, image/jpeg is
     * sent.
     */
    private fun uploadChatAvatar(uri: Uri) {
        if (roomId == 0) {
            Toast.makeText(this, "Сначала откройте чат", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            Toast.makeText(this@ChatActivity, "Загрузка аватарки...", Toast.LENGTH_SHORT).show()
            try {
                // If the resolver cannot open the Uri, the coroutine ends quietly after the first
                // toast, and no file is created.
                val inputStream = contentResolver.openInputStream(uri) ?: return@launch
                val tempFile = File(cacheDir, "chat_avatar_${System.currentTimeMillis()}")
                inputStream.use { input -> FileOutputStream(tempFile).use { output -> input.copyTo(output) } }
                val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
                // On success only chatAvatarUrl is updated. The preview in an open settings dialog
                // keeps the image it already showed.
                apiClient.uploadChatAvatar(roomId, tempFile, mimeType).fold(
                    onSuccess = { url ->
                        chatAvatarUrl = url
                        Toast.makeText(this@ChatActivity, "Аватарка чата обновлена", Toast.LENGTH_SHORT).show()
                    },
                    onFailure = { Toast.makeText(this@ChatActivity, it.message ?: "Ошибка", Toast.LENGTH_LONG).show() }
                )
                // Runs after either result of the upload, so the cache copy is removed whether the
                // server accepted it or not.
                tempFile.delete()
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Replaces the whole list with the server's reply and sets lastMsgId to the largest id, or to
     * 0 for an empty room. A failed Result is ignored. An exception thrown while handling the
     * reply shows a toast.
     */
    private fun loadMessages() {
        if (roomId == 0) return
        lifecycleScope.launch {
            try {
                apiClient.getMessages(roomId).fold(
                    onSuccess = { msgs ->
                        messages = msgs.toMutableList()
                        lastMsgId = messages.maxOfOrNull { it.id } ?: 0
                        adapter.updateMessages(messages)
                        scrollToBottom()
                    },
                    onFailure = { }
                )
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Ошибка загрузки: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sends when there is text or a pending attachment. For example, an empty text with a pending
     * file sends the file alone. The message is not added locally and appears once a later poll
     * returns it.
     */
    private fun sendMessage() {
        val text = binding.etMessage.text.toString().trim()
        if (text.isEmpty() && pendingFile == null) return
        if (roomId == 0) return

        // The input, the pending file and the file label are cleared before the request, so a
        // failed send shows a toast but does not restore them.
        binding.etMessage.text?.clear()
        val fileData = pendingFile
        pendingFile = null
        binding.tvFileInfo.visibility = View.GONE

        lifecycleScope.launch {
            // Without an uploaded file URL a plain message is sent. Otherwise the file's name and
            // type are sent, with a missing name or type becoming an empty string and a missing
            // size becoming 0.
            val fileUrl = fileData?.fileUrl
            (if (fileUrl == null) apiClient.sendMessage(roomId, text) else apiClient.sendMessageWithFile(
                roomId, text, fileUrl, fileData.fileName ?: "", fileData.fileType ?: "", fileData.fileSize ?: 0
            )).fold(
                onSuccess = { },
                onFailure = { Toast.makeText(this@ChatActivity, "Ошибка: ${it.message}", Toast.LENGTH_SHORT).show() }
            )
        }
    }

    /**
     * Uploads the picked file right away and keeps the server's reply as pendingFile, so the next
     * sendMessage can attach it. The flow follows uploadChatAvatar, but here the resolver's
     * display name is used for the temp file.
     */
    private fun uploadFile(uri: Uri) {
        if (roomId == 0) {
            Toast.makeText(this, "Сначала откройте чат", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            Toast.makeText(this@ChatActivity, "Загрузка файла...", Toast.LENGTH_SHORT).show()
            try {
                val inputStream = contentResolver.openInputStream(uri) ?: return@launch
                // The upload carries the temp file's name, so it takes the picked file's name.
                val pickedName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                val tempFile = File(cacheDir, pickedName ?: "upload_${System.currentTimeMillis()}")
                inputStream.use { input -> FileOutputStream(tempFile).use { output -> input.copyTo(output) } }
                // Any file type is accepted. When the resolver reports none, the generic
                // octet-stream type is sent.
                val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
                apiClient.uploadFile(roomId, tempFile, mimeType).fold(
                    onSuccess = { resp ->
                        if (resp.ok == true) {
                            pendingFile = resp
                            binding.tvFileInfo.visibility = View.VISIBLE
                            binding.tvFileInfo.text = "📧 ${resp.fileName}"
                            Toast.makeText(this@ChatActivity, "Файл прикреплён", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@ChatActivity, resp.error ?: "Ошибка загрузки", Toast.LENGTH_SHORT).show()
                        }
                    },
                    onFailure = { Toast.makeText(this@ChatActivity, it.message ?: "Ошибка загрузки", Toast.LENGTH_SHORT).show() }
                )
                tempFile.delete()
            } catch (e: Exception) {
                Toast.makeText(this@ChatActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens the schedule of the chat's year key in a viewer; a missing link shows the server's reason.
     */
    suspend fun scheduleChat(yearKey: String, chatType: String, chatGroup: String) {
        apiClient.getScheduleLink(yearKey).fold(
            onSuccess = { openUrl(it) },
            onFailure = { Toast.makeText(this, it.message ?: "Ошибка", Toast.LENGTH_SHORT).show() }
        )
    }

    /**
     * Hands the URL to any app that can handle ACTION_VIEW. If startActivity throws, for example
     * because no app matches, a toast is shown instead.
     */
    fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Server-relative file paths are made absolute with fixUrl before they are opened, in the same
     * way as openUrl.
     */
    private fun openFile(msg: Message) {
        val fileUrl = msg.fileUrl ?: return
        val url = fixUrl(fileUrl)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "Не удалось открыть файл", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startPolling() {
        if (roomId == 0) return
        // The first poll waits 3 s; should it go out before loadMessages is answered, it still
        // carries id 0, so only messages past lastMsgId are added. delay sits outside the try, so
        // cancelling during the wait ends the loop.
        pollJob = lifecycleScope.launch {
            while (true) {
                delay(3000)
                try {
                    // The server is asked only for messages after lastMsgId, and the local filter
                    // also drops anything not newer. For example, with lastMsgId 40 and polled ids
                    // 39, 41 and 42, only 41 and 42 are appended and lastMsgId becomes 42.
                    apiClient.getMessages(roomId, lastMsgId).fold(
                        onSuccess = { polled ->
                            val newMsgs = polled.filter { it.id > lastMsgId }
                            if (newMsgs.isNotEmpty()) {
                                messages.addAll(newMsgs)
                                lastMsgId = newMsgs.maxOf { it.id }
                                // The adapter is rebuilt from the full list, which re-runs date
                                // grouping, and the list then scrolls to the newest row.
                                runOnUiThread {
                                    adapter.updateMessages(messages)
                                    scrollToBottom()
                                }
                            }
                        },
                        onFailure = { }
                    )
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Waits 100 ms so the rows just added are laid out before the scroll. The item count is read
     * when the delayed action runs, not when it is posted.
     */
    private fun scrollToBottom() {
        try {
            binding.recyclerMessages.postDelayed({
                if (adapter.itemCount > 0) {
                    binding.recyclerMessages.smoothScrollToPosition(adapter.itemCount - 1)
                }
            }, 100)
        } catch (e: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        pollJob?.cancel()
    }

    /**
     * Turns server-relative paths into absolute URLs. For example, "/uploads/a.png" becomes
     * BASE_URL followed by "/uploads/a.png". URLs that are already http or https, and blank
     * strings, come back unchanged.
     */
    private fun fixUrl(url: String): String {
        if (url.isBlank()) return url
        return if (url.startsWith("http://") || url.startsWith("https://")) url
        else "${ApiClient.BASE_URL}$url"
    }

    /**
     * Parses the server's "yyyy-MM-dd HH:mm:ss" timestamp and formats it as the day, the full
     * Russian month name and the year. The adapter uses this string both as header text and as the
     * key for grouping by day. Input that cannot be parsed is returned as it is.
     */
    private fun formatDateSafe(dateStr: String): String {
        if (dateStr.isBlank()) return ""
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outSdf = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
            outSdf.format(sdf.parse(dateStr) ?: return dateStr)
        } catch (e: Exception) { dateStr }
    }

    /**
     * Same parsing as formatDateSafe, but returns only hours and minutes. Unparseable input is
     * returned unchanged, and blank input gives an empty string.
     */
    private fun formatMsgTimeSafe(dateStr: String): String {
        if (dateStr.isBlank()) return ""
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            outSdf.format(sdf.parse(dateStr) ?: return dateStr)
        } catch (e: Exception) { dateStr }
    }

    /**
     * Takes the first letters of the first two whitespace-separated words, or the first two
     * characters of a single word, in upper case. For example, "team room" gives "TR", "general"
     * gives "GE", and a blank name gives "?".
     */
    fun getInitials(name: String): String {
        if (name.isBlank()) return "?"
        val parts = name.trim().split("\\s+".toRegex())
        return when {
            parts.size >= 2 -> (parts[0].firstOrNull()?.uppercaseChar()?.toString() ?: "") + (parts[1].firstOrNull()?.uppercaseChar()?.toString() ?: "")
            parts.isNotEmpty() -> parts[0].take(2).uppercase()
            else -> "?"
        }
    }

    // --- Message Adapter ---
    inner class MessageAdapter(
        private val myUserId: Int,
        private val onFileClick: (Message, View) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The view type codes used by getItemViewType and onCreateViewHolder. Sent and received
         * rows differ only by whether the message's userId equals myUserId.
         */
        private val TYPE_DATE = 0
        private val TYPE_SENT = 1
        private val TYPE_RECEIVED = 2
        /**
         * Holds String rows for date headers and Message rows for messages. Its type at each
         * position decides the view type.
         */
        private val items = mutableListOf<Any>()
        /**
         * Sender colours for received messages. A sender's name always hashes to the same entry,
         * so a sender keeps one colour.
         */
        private val msgColors = arrayOf("#258f83", "#6366f1", "#ec4899", "#f59e0b", "#ef4444", "#8b5cf6", "#14b8a6", "#f97316", "#0ea5e9", "#84cc16")

        /**
         * Rebuilds every row from the given list, placing a header before a message whenever its
         * formatted day differs from the previous message's. For example, messages on days A, A
         * and B give A, m1, m2, B, m3. Only neighbouring messages are compared, so the list is
         * expected to be in time order.
         */
        fun updateMessages(messages: List<Message>) {
            items.clear()
            var lastDateDay = ""
            for (msg in messages) {
                val day = formatDateSafe(msg.createdAt)
                if (day != lastDateDay) { items.add(day); lastDateDay = day }
                items.add(msg)
            }
            // Since every row can shift when a header is inserted, the whole list is redrawn.
            notifyDataSetChanged()
        }

        override fun getItemViewType(position: Int): Int {
            return when (val item = items[position]) {
                is String -> TYPE_DATE
                is Message -> if (item.userId == myUserId) TYPE_SENT else TYPE_RECEIVED
                else -> TYPE_RECEIVED
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_DATE -> DateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_date_separator, parent, false))
                TYPE_SENT -> SentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_sent, parent, false))
                else -> ReceivedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_received, parent, false))
            }
        }

        /**
         * Any exception while binding is caught, and the row keeps whatever it showed before.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            try {
                when (holder) {
                    is DateViewHolder -> holder.tvDate.text = items[position] as String
                    is SentViewHolder -> {
                        val msg = items[position] as Message
                        holder.tvText.text = msg.message ?: ""
                        // Rows with a file and no text hide the text view entirely, so no empty
                        // bubble is shown.
                        holder.tvText.visibility = if (msg.message.isNullOrEmpty()) View.GONE else View.VISIBLE
                        holder.tvTime.text = formatMsgTimeSafe(msg.createdAt)
                        bindFileAttachment(holder.ivFile, holder.tvFileName, msg, onFileClick)
                    }
                    is ReceivedViewHolder -> {
                        val msg = items[position] as Message
                        holder.tvSender.text = msg.userName ?: "Пользователь"
                        holder.tvText.text = msg.message ?: ""
                        holder.tvText.visibility = if (msg.message.isNullOrEmpty()) View.GONE else View.VISIBLE
                        holder.tvTime.text = formatMsgTimeSafe(msg.createdAt)
                        val name = msg.userName ?: "?"
                        // The colour index is the absolute hash of the sender's name modulo the
                        // palette size, so a missing name always uses the colour of "?".
                        val colorIdx = Math.abs(name.hashCode()) % msgColors.size
                        if (!msg.userAvatar.isNullOrEmpty()) {
                            Coil.imageLoader(holder.ivAvatar.context).enqueue(
                                ImageRequest.Builder(holder.ivAvatar.context).data(fixUrl(msg.userAvatar)).target(holder.ivAvatar).crossfade(true)
                                    .error(CircleDrawable(msgColors[colorIdx], getInitials(name))).build()
                            )
                        } else {
                            holder.ivAvatar.setImageDrawable(CircleDrawable(msgColors[colorIdx], getInitials(name)))
                        }
                        bindFileAttachment(holder.ivFile, holder.tvFileName, msg, onFileClick)
                    }
                }
            } catch (e: Exception) {}
        }

        /**
         * Recycled views may still show an earlier message's attachment, so both branches set
         * visibility explicitly. Images are loaded into ivFile and their name label is hidden.
         * Other files show a file icon and their name. Both views open the file when clicked.
         */
        private fun bindFileAttachment(ivFile: ImageView, tvFileName: TextView, msg: Message, onFileClick: (Message, View) -> Unit) {
            try {
                if (!msg.fileUrl.isNullOrEmpty()) {
                    ivFile.visibility = View.VISIBLE
                    tvFileName.visibility = View.VISIBLE
                    tvFileName.text = "📧 ${msg.fileName ?: "Файл"}"
                    // Only the declared MIME type decides whether the attachment is previewed. A
                    // null fileType counts as not an image.
                    val isImage = msg.fileType?.startsWith("image/") == true
                    if (isImage) {
                        ivFile.visibility = View.VISIBLE
                        tvFileName.visibility = View.GONE
                        Coil.imageLoader(ivFile.context).enqueue(
                            ImageRequest.Builder(ivFile.context).data(fixUrl(msg.fileUrl)).target(ivFile).crossfade(true).build()
                        )
                    } else ivFile.setImageResource(R.drawable.ic_file)
                    ivFile.setOnClickListener { onFileClick(msg, ivFile) }
                    tvFileName.setOnClickListener { onFileClick(msg, tvFileName) }
                } else {
                    ivFile.visibility = View.GONE
                    tvFileName.visibility = View.GONE
                }
            } catch (e: Exception) {}
        }

        override fun getItemCount() = items.size

        /**
         * The view holders look up their child views once at creation, so binding does not repeat
         * findViewById for each row.
         */
        inner class DateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvDate: TextView = view.findViewById(R.id.tvDate)
        }

        inner class SentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvText: TextView = view.findViewById(R.id.tvMessageText)
            val tvTime: TextView = view.findViewById(R.id.tvMessageTime)
            val ivFile: ImageView = view.findViewById(R.id.ivFile)
            val tvFileName: TextView = view.findViewById(R.id.tvFileName)
        }

        inner class ReceivedViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
            val tvSender: TextView = view.findViewById(R.id.tvSenderName)
            val tvText: TextView = view.findViewById(R.id.tvMessageText)
            val tvTime: TextView = view.findViewById(R.id.tvMessageTime)
            val ivFile: ImageView = view.findViewById(R.id.ivFile)
            val tvFileName: TextView = view.findViewById(R.id.tvFileName)
        }
    }
}
