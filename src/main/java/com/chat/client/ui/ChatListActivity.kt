/*
 * Runs the main screen after login. It shows the user's chats and lets them open, create and join
 * chats. It also manages the profile: uploading or removing the avatar, changing the password and
 * logging out. onCreate takes the user fields from ApiClient's saved user, or from intent extras
 * when none is saved, wires the buttons, loads chats once and then polls every five seconds in
 * lifecycleScope. An update check stores the server's version data in fields that the update bar
 * and the downloader read later. userAvatarUrl is shared by the header image and the profile
 * dialog. onDestroy releases the poll job and the download-complete receiver.
 */
package com.chat.client.ui

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Outline
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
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
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.WorkManager

import coil.load

import com.chat.client.R
import com.chat.client.api.ApiClient
import com.chat.client.api.models.Chat
import com.chat.client.databinding.ActivityChatListBinding
import com.chat.client.notification.BootReceiver
import com.chat.client.notification.NotificationHelper
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

class ChatListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatListBinding
    private lateinit var adapter: ChatListAdapter
    /**
     * Kept so onDestroy can cancel the endless loop started by startPolling.
     */
    private var pollJob: Job? = null
    private lateinit var apiClient: ApiClient
    /**
     * Profile fields default to empty strings; every later check treats empty as absent, so
     * missing data simply drops lines from the profile dialog.
     */
    private var userName = ""
    private var userGroup = ""
    private var userLogin = ""
    private var userRole = ""
    /**
     * Only set from the saved user; when the screen is filled from intent extras it stays false.
     * It is forwarded to ChatActivity in openChat.
     */
    private var isAdmin = false
    /**
     * Null or empty means no avatar; relative paths are made absolute by fixUrl before loading.
     */
    private var userAvatarUrl: String? = null

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. A cancelled pick gives a null uri and nothing happens.
     */
    private val pickAvatarLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { uploadProfileAvatar(it) }
    }

    /**
     * Only a denial gets feedback; a grant needs no action because the channels and worker are set
     * up regardless.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            Toast.makeText(this, "Уведомления отключены", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ApiClient must exist before anything below, since the user fields come from it.
        apiClient = ApiClient(this)
        val savedUser = apiClient.getSavedUser()
        if (savedUser != null) {
            userName = savedUser.name
            userGroup = savedUser.groupName ?: ""
            userLogin = savedUser.login
            userRole = savedUser.role ?: ""
            userAvatarUrl = savedUser.avatarUrl
            isAdmin = savedUser.isAdmin
        } else {
            userName = intent.getStringExtra("user") ?: ""
            userGroup = intent.getStringExtra("group") ?: ""
            userLogin = intent.getStringExtra("login") ?: ""
            userRole = intent.getStringExtra("role") ?: ""
        }

        binding.tvUserName.text = userName

        // Аватарка
        loadMyAvatar()
        // Clipping to an oval outline makes the header avatar round. The outline is computed from
        // the view's current size, so it follows any layout size.
        binding.ivMyAvatar.clipToOutline = true
        binding.ivMyAvatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }

        // Кнопки для руководителей
        if (isAdmin || userRole != "user") {
            binding.btnCreateChat.visibility = View.VISIBLE
        }

        binding.avatarArea.setOnClickListener {
            showProfileDialog()
        }

        binding.btnCreateChat.setOnClickListener {
            showCreateChatDialog()
        }

        binding.btnJoinChat.setOnClickListener {
            showJoinChatDialog()
        }

        // The logout button opens the same profile dialog, whose negative button performs the
        // actual logout.
        binding.btnLogout.setOnClickListener {
            showProfileDialog()
        }

        // The permission request, channel creation and worker scheduling run on every creation of
        // the screen; scheduling is delegated to BootReceiver.
        requestNotificationPermission()
        NotificationHelper.createChannels(this)
        startNotificationWorker()

        // A tap on a row passes that Chat to openChat.
        adapter = ChatListAdapter { chat -> openChat(chat) }
        binding.recyclerChats.layoutManager = LinearLayoutManager(this)
        binding.recyclerChats.adapter = adapter
        binding.recyclerChats.addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
                // The non-null assertion throws if the divider drawable cannot be resolved.
                setDrawable(getDrawable(R.drawable.divider)!!)
            }
        )

        // Swipe-to-refresh, the initial load and the poll loop all end in adapter.updateChats with
        // a fresh list from getChats.
        binding.swipeRefresh.setOnRefreshListener { loadChats() }
        loadChats()
        startPolling()

        checkForUpdate()
    }

    private fun checkForUpdate() {
        // Runs on the IO dispatcher because OkHttp's execute() blocks the calling thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = "${ApiClient.BASE_URL}chat_update/version.json"
                val request = Request.Builder().url(url).build()
                val client = okhttp3.OkHttpClient()
                val response = client.newCall(request).execute()
                // A non-2xx reply closes the response and ends the check silently.
                if (!response.isSuccessful) { response.close(); return@launch }

                val body = response.body?.string() ?: return@launch
                // Gson parses an untyped JSON object into a Map whose numbers are Doubles, which
                // is why version_code is cast to Double.
                val json = Gson().fromJson(body, Map::class.java) as Map<*, *>

                // For example, "version_code": 12 is parsed as 12.0 and becomes 12. A missing or
                // non-numeric value gives 0, so the bar only appears when the server code is
                // higher than the installed one.
                latestVersionCode = (json["version_code"] as? Double)?.toInt() ?: 0
                // These fields are written here on the IO thread and read on the main thread by
                // showUpdateBar and downloadAndInstallUpdate.
                latestVersionName = json["version_name"] as? String ?: ""
                downloadUrl = json["download_url"] as? String ?: ""
                updateChangelog = json["changelog"] as? String ?: ""

                val currentVersion = getVersionCode()
                Log.d("UpdateCheck", "Server=$latestVersionCode, Current=$currentVersion")

                // Both a newer version and a download URL are required; otherwise nothing is
                // shown.
                if (latestVersionCode > currentVersion && downloadUrl.isNotEmpty()) {
                    // Views may only be touched on the main thread, hence the switch before
                    // showing the bar.
                    withContext(Dispatchers.Main) {
                        showUpdateBar()
                    }
                }
            } catch (e: Exception) {
                // Network, parse and cast failures all end here and are only logged.
                Log.e("UpdateCheck", "Failed", e)
            }
        }
    }

    /**
     * Returns the installed version code, which is compared with the server's.
     */
    private fun getVersionCode(): Int {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // From Android P on, the long version code is read and narrowed to Int; older versions
            // use the deprecated int field.
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pInfo.longVersionCode.toInt() else pInfo.versionCode
        } catch (e: Exception) {
            // If the package info cannot be read, 1 is used as the installed version.
            1
        }
    }

    private var latestVersionCode = 0
    private var latestVersionName = ""
    private var downloadUrl = ""
    private var updateChangelog = ""
    /**
     * -1 means nothing has been enqueued by this instance. Otherwise it is the DownloadManager id,
     * used both to detect a running download and to match the completion broadcast.
     */
    private var downloadId = -1L
    /**
     * Remembered so onDestroy can unregister a receiver whose download has not finished.
     */
    private var updateReceiver: BroadcastReceiver? = null

    /**
     * Shows the update bar and sets its text. For example, name "2.1" with changelog "Fixes"
     * becomes "Версия 2.1: Fixes"; an empty changelog leaves just "Версия 2.1".
     */
    private fun showUpdateBar() {
        binding.updateBar.visibility = View.VISIBLE
        val info = buildString {
            append("Версия $latestVersionName")
            if (updateChangelog.isNotEmpty()) append(": $updateChangelog")
        }
        binding.tvUpdateInfo.text = info

        binding.btnUpdate.setOnClickListener {
            downloadAndInstallUpdate()
        }
    }

    /**
     * Downloads the APK through DownloadManager into public Downloads and, on completion, launches
     * the package installer on it.
     */
    private fun downloadAndInstallUpdate() {
        if (downloadUrl.isEmpty()) return
        // The file name is the last path segment of the URL, e.g. ".../files/app.apk" gives
        // "app.apk".
        val fileName = downloadUrl.substringAfterLast("/")
        val mimeType = "application/vnd.android.package-archive"

        // Проверяем не скачивается ли уже
        if (downloadId != -1L) {
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = dm.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                when (status) {
                    DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PENDING -> {
                        Toast.makeText(this, "Загрузка уже начата", Toast.LENGTH_SHORT).show()
                        // The cursor is closed before the early return; the other paths close it
                        // below.
                        cursor.close()
                        return
                    }
                }
            }
            cursor?.close()
        }

        // Диалог с прогрессом
        val progressDialog = AlertDialog.Builder(this)
            .setTitle("Загрузка обновления...")
            .setView(android.widget.ProgressBar(this).apply {
                isIndeterminate = true
                setPaddingRelative(48, 0, 48, 0)
            })
            .setCancelable(false)
            .show()

        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("Обновление приложения")
            .setDescription("Загрузка ringo.apk")
            .setMimeType(mimeType)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        // The returned id replaces any earlier one, so the receiver and the duplicate check always
        // refer to the latest download.
        downloadId = dm.enqueue(request)

        val onComplete = object : BroadcastReceiver() {
            // The broadcast fires for every finished download on the device, so only the id
            // enqueued here is handled.
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    // Unregistered first so it runs once. The try absorbs the case where it is no
                    // longer registered, for example after onDestroy.
                    try { unregisterReceiver(this) } catch (e: Exception) { }
                    progressDialog.dismiss()

                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = dm.query(query)
                    if (cursor != null && cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        // The status and local URI are read before closing the cursor, since they
                        // decide between installing and reporting an error.
                        val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        cursor.close()

                        if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
                            val apkUri = Uri.parse(localUri)
                            // First attempt: view the URI exactly as DownloadManager reported it,
                            // with read permission and this package named as installer.
                            val installIntent = Intent(Intent.ACTION_VIEW, apkUri).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                putExtra("android.provider.extra.INSTALLER_PACKAGE_NAME", packageName)
                            }
                            try {
                                startActivity(installIntent)
                            } catch (e: Exception) {
                                // If the first start throws, the same file is wrapped in a content
                                // URI from FileProvider. The authority must match a provider
                                // declared for this package, and a URI without a path throws here
                                // and lands in the catch below.
                                try {
                                    val contentUri = FileProvider.getUriForFile(
                                        this@ChatListActivity,
                                        "$packageName.fileprovider",
                                        java.io.File(apkUri.path!!)
                                    )
                                    val installIntent2 = Intent(Intent.ACTION_VIEW, contentUri).apply {
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    }
                                    startActivity(installIntent2)
                                } catch (e2: Exception) {
                                    // The button is re-enabled with its normal label so the user
                                    // can try again; the failed-download branch below does the
                                    // same.
                                    binding.btnUpdate.isEnabled = true
                                    binding.btnUpdate.text = getString(R.string.update)
                                    Toast.makeText(this@ChatListActivity,
                                        "Ошибка установки. Откройте файл в Загрузках.", Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            binding.btnUpdate.isEnabled = true
                            binding.btnUpdate.text = getString(R.string.update)
                            Toast.makeText(this@ChatListActivity, "Ошибка загрузки", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Stored so onDestroy can unregister it if the screen closes before the download finishes.
        updateReceiver = onComplete

        // The button stays disabled until a failure branch in the receiver restores it.
        binding.btnUpdate.isEnabled = false
        binding.btnUpdate.text = "Загрузка..."
    }

    /**
     * Loads the header avatar: no URL shows ic_chat, otherwise Coil loads the fixed URL with
     * ic_chat as its error image.
     */
    private fun loadMyAvatar() {
        val url = userAvatarUrl
        if (url.isNullOrEmpty()) {
            binding.ivMyAvatar.setImageResource(R.drawable.ic_chat)
        } else {
            binding.ivMyAvatar.load(fixUrl(url)) {
                crossfade(true)
                error(R.drawable.ic_chat)
            }
        }
    }

    /**
     * Filled by the create-chat dialog's background request. Entry i matches position i + 1 of the
     * circle spinner, because position 0 is a hint.
     */
    private var myJournals: List<com.chat.client.api.models.MyJournal> = emptyList()

    private fun uploadProfileAvatar(uri: Uri) {
        // Runs in lifecycleScope. The picked content is copied into a cache file, with the current
        // milliseconds in its name so names do not clash, because uploadAvatar takes a File.
        lifecycleScope.launch {
            Toast.makeText(this@ChatListActivity, "Загрузка аватарки...", Toast.LENGTH_SHORT).show()
            try {
                // If the resolver cannot open the URI, the coroutine ends without further
                // feedback.
                val inputStream = contentResolver.openInputStream(uri) ?: return@launch
                val tempFile = java.io.File(cacheDir, "avatar_${System.currentTimeMillis()}")
                inputStream.use { input -> tempFile.outputStream().use { input.copyTo(it) } }

                // Falls back to image/jpeg when the resolver reports no type.
                val mime = contentResolver.getType(uri) ?: "image/jpeg"
                val result = apiClient.uploadAvatar(tempFile, mime)
                // On success, the field, the saved user copy and the header image are all updated,
                // so a restart shows the same avatar.
                result.fold(
                    onSuccess = { avatarUrl ->
                        userAvatarUrl = avatarUrl
                        val u = apiClient.getSavedUser()
                        if (u != null) apiClient.saveUser(u.copy(avatarUrl = avatarUrl))
                        loadMyAvatar()
                        Toast.makeText(this@ChatListActivity, "Аватарка обновлена", Toast.LENGTH_SHORT).show()
                    },
                    onFailure = { e ->
                        Toast.makeText(this@ChatListActivity, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    }
                )
                // The temp file is removed after either result of the upload.
                tempFile.delete()
            } catch (e: Exception) {
                Toast.makeText(this@ChatListActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds the profile dialog in code. Password change, logout and close are its buttons; avatar
     * upload and removal are links inside it.
     */
    private fun showProfileDialog() {
        // "user" and "admin" get Russian labels, any other role is shown as stored, and an empty
        // role stays empty so its line is dropped below.
        val roleText = when (userRole) {
            "user" -> "Ученик"
            "admin" -> "Педагог"
            else -> userRole
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }

        // Аватарка
        val dialogAvatar = userAvatarUrl
        val ivDialogAvatar = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(96, 96)
            // A circle with the user's initials is shown when there is no avatar and serves as
            // Coil's error image when loading fails.
            val avatarBg = CircleDrawable("#258f83", getInitials(userName))
            if (!dialogAvatar.isNullOrEmpty()) {
                load(fixUrl(dialogAvatar)) {
                    crossfade(true)
                    error(avatarBg)
                }
            } else {
                setImageDrawable(avatarBg)
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // The same oval outline as the header avatar makes the dialog image round.
        ivDialogAvatar.clipToOutline = true
        ivDialogAvatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        container.addView(ivDialogAvatar)

        val tvChangeAvatar = TextView(this).apply {
            text = "Изменить аватарку"
            textSize = 14f
            setTextColor(Color.parseColor("#258f83"))
            setPadding(0, 12, 0, 0)
            gravity = android.view.Gravity.CENTER
            setOnClickListener {
                // The picked image reaches uploadProfileAvatar through pickAvatarLauncher's
                // callback.
                pickAvatarLauncher.launch("image/*")
            }
        }
        container.addView(tvChangeAvatar)

        // Кнопка удалить аватарку
        if (!userAvatarUrl.isNullOrEmpty()) {
            val tvRemoveAvatar = TextView(this).apply {
                text = "Удалить аватарку"
                textSize = 13f
                setTextColor(Color.parseColor("#ef4444"))
                setPadding(0, 8, 0, 0)
                gravity = android.view.Gravity.CENTER
                setOnClickListener {
                    // On success, the field and the saved user are cleared, the dialog image
                    // switches to initials, this link hides itself through this@apply, and the
                    // header falls back to ic_chat.
                    lifecycleScope.launch {
                        val result = apiClient.deleteAvatar()
                        result.fold(
                            onSuccess = {
                                userAvatarUrl = null
                                apiClient.getSavedUser()?.let { apiClient.saveUser(it.copy(avatarUrl = null)) }
                                ivDialogAvatar.setImageDrawable(CircleDrawable("#258f83", getInitials(userName)))
                                this@apply.visibility = View.GONE
                                binding.ivMyAvatar.setImageResource(R.drawable.ic_chat)
                                Toast.makeText(this@ChatListActivity, "Аватарка удалена", Toast.LENGTH_SHORT).show()
                            },
                            onFailure = { e ->
                                Toast.makeText(this@ChatListActivity, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                            }
                        )
                    }
                }
            }
            container.addView(tvRemoveAvatar)
        }

        // Разделитель
        val divider = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1
            ).apply { topMargin = 24; bottomMargin = 16 }
            setBackgroundColor(Color.parseColor("#e0e0e0"))
        }
        container.addView(divider)

        // Информация
        val tvInfo = TextView(this).apply {
            textSize = 15f
            setTextColor(Color.parseColor("#1a1a1a"))
            // Lines with empty values are skipped and trim removes the final newline. For example,
            // name "Anna" with role "user" gives "Имя: Anna\nРоль: Ученик".
            val info = buildString {
                append("Имя: $userName\n")
                if (userLogin.isNotEmpty()) append("Логин: $userLogin\n")
                if (roleText.isNotEmpty()) append("Роль: $roleText\n")
                if (userGroup.isNotEmpty()) append("Группа: $userGroup\n")
            }
            text = info.trim()
        }
        container.addView(tvInfo)

        AlertDialog.Builder(this)
            .setTitle("Профиль")
            .setView(container)
            .setPositiveButton("Сменить пароль") { _, _ ->
                showChangePasswordDialog()
            }
            .setNegativeButton("Выйти") { _, _ ->
                apiClient.clearUser()
                stopNotificationWorker()
                // NEW_TASK with CLEAR_TASK clears the back stack, so Back cannot return to this
                // screen; finish ends this instance as well.
                startActivity(Intent(this, LoginActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                finish()
            }
            .setNeutralButton("Закрыть", null)
            .show()
    }

    /**
     * Asks for the current password and the new one twice, validates locally, then calls
     * changePassword.
     */
    private fun showChangePasswordDialog() {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }

        val etOld = EditText(this).apply {
            hint = "Текущий пароль"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val etNew1 = EditText(this).apply {
            hint = "Новый пароль (мин. 4)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val etNew2 = EditText(this).apply {
            hint = "Повторите новый пароль"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        container.addView(etOld)
        container.addView(etNew1)
        container.addView(etNew2)

        AlertDialog.Builder(this)
            .setTitle("Изменить пароль")
            .setView(container)
            .setPositiveButton("Сохранить") { _, _ ->
                val old = etOld.text.toString().trim()
                val new1 = etNew1.text.toString()
                val new2 = etNew2.text.toString()

                // Checks run in order: all fields filled, at least four characters, then both
                // entries equal. For example, "abc" fails at the length check. The dialog has
                // already closed, so a failed check only shows a toast.
                if (old.isEmpty() || new1.isEmpty() || new2.isEmpty()) {
                    Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (new1.length < 4) {
                    Toast.makeText(this, "Пароль минимум 4 символа", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                if (new1 != new2) {
                    Toast.makeText(this, "Пароли не совпадают", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                lifecycleScope.launch {
                    val result = apiClient.changePassword(old, new1)
                    result.fold(
                        onSuccess = {
                            Toast.makeText(this@ChatListActivity, "Пароль изменён", Toast.LENGTH_SHORT).show()
                        },
                        onFailure = { e ->
                            Toast.makeText(this@ChatListActivity, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                        }
                    )
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Builds the create-chat form: type, circle, name and description. It validates before closing
     * and fills the circle list in the background.
     */
    private fun showCreateChatDialog() {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 8)
        }

        // Тип чата
        val types = arrayOf("Групповой чат", "Общий чат кружка", "Чат сотрудников")
        // Parallel to types: the spinner position selects the id sent to the server, e.g. position
        // 1 gives "general".
        val typeIds = arrayOf("group", "general", "staff")
        val spinnerType = Spinner(this).apply {
            adapter = ArrayAdapter(this@ChatListActivity,
                android.R.layout.simple_spinner_item, types).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        }
        container.addView(TextView(this).apply {
            text = "Тип чата"; textSize = 14f; setPadding(0, 8, 0, 4)
        })
        container.addView(spinnerType)

        // Спиннер кружков
        val spinnerCircle = Spinner(this).apply {
            adapter = ArrayAdapter(this@ChatListActivity,
                android.R.layout.simple_spinner_item, mutableListOf<String>()).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        }
        // Starts visible, which matches the default first type, "group".
        val circleWrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // видимость задаётся слушателем выбора типа
            addView(TextView(this@ChatListActivity).apply {
                text = "Кружок"; textSize = 14f; setPadding(0, 8, 0, 4)
            })
            addView(spinnerCircle)
        }
        container.addView(circleWrap)

        // Название
        val etName = EditText(this).apply { hint = "Название чата" }
        container.addView(etName)

        // Описание
        val etDesc = EditText(this).apply { hint = "Описание (необязательно)" }
        container.addView(etDesc)

        // The positive button gets no listener here so the real one, set after show(), can keep
        // the dialog open.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Создать чат")
            .setView(container)
            .setPositiveButton("Создать", null)
            .setNegativeButton("Отмена", null)
            .show()

        // Проверяем поля перед закрытием и показываем ошибку
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = etName.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "Укажите название", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val chatType = typeIds[spinnerType.selectedItemPosition]
            // Первый пункт списка кружков — подсказка, а не кружок
            val circleIdx = spinnerCircle.selectedItemPosition - 1
            val selectedYearKey = if (circleIdx in myJournals.indices) myJournals[circleIdx].yearKey ?: "" else ""
            val desc = etDesc.text.toString().trim()

            dialog.dismiss()
            lifecycleScope.launch {
                // The chat color is fixed; the year key is empty unless a circle was picked.
                val result = apiClient.createChat(name, desc, chatType, selectedYearKey, "#258f83")
                result.fold(
                    onSuccess = {
                        Toast.makeText(this@ChatListActivity, "Чат создан", Toast.LENGTH_SHORT).show()
                        loadChats()
                    },
                    onFailure = { e ->
                        Toast.makeText(this@ChatListActivity, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    }
                )
            }
        }

        // Показываем/скрываем кружки
        spinnerType.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                circleWrap.visibility = if (typeIds[pos] == "group") View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        // Загружаем кружки в фоне
        lifecycleScope.launch {
            // On failure, the circle spinner stays empty and myJournals keeps its previous value.
            val result = apiClient.getMyJournals()
            result.onSuccess { journals ->
                myJournals = journals
                // Label example: circle "Robotics", years "2023" and "2024" give "Robotics
                // (2023-2024)". Without a circle name, the year key is shown, or an empty label.
                val items = journals.map {
                    val cn = it.circleName ?: ""
                    val yr = (it.yearStart ?: "") + "-" + (it.yearEnd ?: "")
                    if (cn.isNotEmpty()) "$cn ($yr)" else (it.yearKey ?: "")
                }.toMutableList()
                // Inserting the hint at index 0 creates the offset by one that the positive button
                // subtracts.
                items.add(0, "-- Выберите кружок --")
                spinnerCircle.adapter = ArrayAdapter(this@ChatListActivity,
                    android.R.layout.simple_spinner_item, items).apply {
                    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                }
            }
        }
    }

    /**
     * Fetches joinable chats and shows them as a pick list; choosing one calls joinChat and then
     * reloads the chat list.
     */
    private fun showJoinChatDialog() {
        // Показываем загрузку
        Toast.makeText(this, "Загрузка...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            val result = apiClient.getAvailableChats()
            result.fold(
                onSuccess = { chats ->
                    if (chats.isEmpty()) {
                        Toast.makeText(this@ChatListActivity,
                            "Нет доступных чатов", Toast.LENGTH_SHORT).show()
                        // fold is inline, so this return leaves the whole coroutine and no dialog
                        // is built.
                        return@launch
                    }

                    // Формируем список: "эмодзи Название"
                    val names = chats.map { c ->
                        val emoji = faToEmoji(c.circleIcon)
                        // The name gets a prefix from faToEmoji only when it returns something.
                        if (emoji.isNotEmpty()) "$emoji ${c.name}" else c.name
                    }.toTypedArray()

                    AlertDialog.Builder(this@ChatListActivity)
                        .setTitle("Войти в чат")
                        .setItems(names) { _, which ->
                            val chat = chats[which]
                            lifecycleScope.launch {
                                val joinResult = apiClient.joinChat(chat.id)
                                joinResult.fold(
                                    onSuccess = {
                                        Toast.makeText(this@ChatListActivity, "Вы вошли в чат", Toast.LENGTH_SHORT).show()
                                        loadChats()
                                    },
                                    onFailure = { e ->
                                        Toast.makeText(this@ChatListActivity, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                                    }
                                )
                            }
                        }
                        .setNegativeButton("Отмена", null)
                        .show()
                },
                onFailure = { e ->
                    Toast.makeText(this@ChatListActivity,
                        e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                }
            )
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 on; older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun startNotificationWorker() {
        BootReceiver.scheduleWorker(this)
    }

    private fun stopNotificationWorker() {
        // Cancels the unique work named BootReceiver.WORK_NAME, undoing startNotificationWorker at
        // logout.
        WorkManager.getInstance(this).cancelUniqueWork(BootReceiver.WORK_NAME)
    }

    /**
     * Shows the refresh spinner for the duration of getChats, then either replaces the adapter's
     * list or shows the error.
     */
    private fun loadChats() {
        lifecycleScope.launch {
            binding.swipeRefresh.isRefreshing = true
            val result = apiClient.getChats()
            binding.swipeRefresh.isRefreshing = false

            result.fold(
                onSuccess = { chats -> adapter.updateChats(chats) },
                onFailure = { e ->
                    Toast.makeText(this@ChatListActivity, e.message ?: "Ошибка загрузки чатов", Toast.LENGTH_SHORT).show()
                }
            )
        }
    }

    private fun startPolling() {
        // The delay comes first, so the first poll runs five seconds after the initial load. delay
        // is also where cancellation from onDestroy stops the loop.
        pollJob = lifecycleScope.launch {
            while (true) {
                delay(5000)
                // Failed results and thrown exceptions are ignored; the next poll simply tries
                // again.
                try {
                    val result = apiClient.getChats()
                    result.onSuccess { chats ->
                        runOnUiThread { adapter.updateChats(chats) }
                    }
                } catch (_: Exception) {}
            }
        }
    }

    private fun openChat(chat: Chat) {
        // Null chat fields become defaults before they are passed on: an empty string, the
        // standard color, or 0 for the creator. The avatar URL is passed as is, possibly null.
        val intent = Intent(this, ChatActivity::class.java).apply {
            putExtra("room_id", chat.id)
            putExtra("chat_name", chat.name)
            putExtra("chat_description", chat.description ?: "")
            putExtra("chat_color", chat.color ?: "#258f83")
            putExtra("chat_type", chat.type ?: "")
            putExtra("year_key", chat.yearKey ?: "")
            putExtra("chat_group", chat.groupName ?: "")
            putExtra("chat_avatar_url", chat.avatarUrl)
            putExtra("chat_circle_icon", chat.circleIcon ?: "")
            putExtra("chat_created_by", chat.createdBy ?: 0)
            putExtra("retention_days", chat.messageRetentionDays)
            putExtra("is_admin", isAdmin)
        }
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Сбрасываем все уведомления при возврате в приложение
        try {
            // Cancels all of this app's notifications each time the screen comes to the front; any
            // exception is ignored.
            androidx.core.app.NotificationManagerCompat.from(this).cancelAll()
        } catch (_: Exception) {}
    }

    /**
     * Absolute http or https URLs pass through unchanged. Anything else is appended to
     * ApiClient.BASE_URL, e.g. "uploads/a.png" becomes BASE_URL followed by "uploads/a.png".
     */
    private fun fixUrl(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return "${ApiClient.BASE_URL}$url"
    }

    /**
     * Blank names give "?". Two or more words give the first letters of the first two, e.g. "anna
     * petrova" gives "AP". One word gives its first two characters uppercased, e.g. "anna" gives
     * "AN".
     */
    private fun getInitials(name: String): String {
        if (name.isBlank()) return "?"
        val parts = name.trim().split("\\s+".toRegex())
        return if (parts.size >= 2) {
            "${parts[0].firstOrNull()?.uppercaseChar() ?: ""}${parts[1].firstOrNull()?.uppercaseChar() ?: ""}"
        } else {
            parts[0].take(2).uppercase()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the polling loop started in startPolling.
        pollJob?.cancel()
        // A download still running when the screen goes must not keep its receiver registered.
        updateReceiver?.let { try { unregisterReceiver(it) } catch (e: Exception) { } }
    }
}
