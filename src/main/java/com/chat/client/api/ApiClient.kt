/*
 * Wraps the chat server's HTTP API for the Android client and keeps the signed-in user in shared
 * preferences. Each suspend method builds a request, either a typed request object or a Gson
 * JsonObject carrying an action name. It sends the request through a Retrofit service whose OkHttp
 * client shares one cookie jar, and turns the reply into a Result. A non-null error field, a
 * missing required field or any thrown error all end as Result.failure, so these methods hand
 * errors back as values instead of throwing. startPolling repeats getMessages on a timer and hands
 * non-empty batches to the main thread.
 */
package com.chat.client.api

import android.content.Context
import android.content.SharedPreferences
import com.chat.client.api.models.AvailableChat
import com.chat.client.api.models.AvailableChatsResponse
import com.chat.client.api.models.AvatarResponse
import com.chat.client.api.models.ChangePasswordResponse
import com.chat.client.api.models.Chat
import com.chat.client.api.models.ChatAvatarResponse
import com.chat.client.api.models.ChatsResponse
import com.chat.client.api.models.CheckSessionRequest
import com.chat.client.api.models.CheckSessionResponse
import com.chat.client.api.models.Circle
import com.chat.client.api.models.CirclesResponse
import com.chat.client.api.models.GenericResponse
import com.chat.client.api.models.GetChatsRequest
import com.chat.client.api.models.GetMessagesRequest
import com.chat.client.api.models.LoginRequest
import com.chat.client.api.models.LoginResponse
import com.chat.client.api.models.Message
import com.chat.client.api.models.MessagesResponse
import com.chat.client.api.models.MyJournal
import com.chat.client.api.models.MyJournalsResponse
import com.chat.client.api.models.RegisterCheckResponse
import com.chat.client.api.models.RegisterCompleteResponse
import com.chat.client.api.models.RegisterVerifyResponse
import com.chat.client.api.models.ScheduleLinkResponse
import com.chat.client.api.models.SendMessageRequest
import com.chat.client.api.models.SendMessageResponse
import com.chat.client.api.models.UploadFileResponse
import com.chat.client.api.models.User
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The context is read only by the property initializers below, to open the cookie jar and the
 * preferences file; it is not kept as a property of the instance.
 */
class ApiClient(context: Context) {
    
    /**
     * OkHttp offers this jar the cookies of every response and asks it for cookies on every
     * request made through okHttpClient; clearCookies asks it to clear.
     */
    private val cookieJar = PersistentCookieJar(context)
    /**
     * One Gson instance serves both the Retrofit converter and the User JSON kept in prefs, so
     * both use the same field mapping.
     */
    private val gson = Gson()
    
    /**
     * Connect and read each time out after 30 seconds and writes after 60, giving multipart
     * uploads longer to send their body. BASIC logging records request and response lines only,
     * not headers or bodies.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            })
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
    
    /**
     * Replies are decoded by Gson into whichever response model each service method declares.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
    
    /**
     * This property is not lazy, so constructing ApiClient forces retrofit, and with it
     * okHttpClient, to be built at once; the lazy delegates above only defer them until this
     * initializer runs.
     */
    private val api: ChatApiService = retrofit.create(ChatApiService::class.java)
    
    /**
     * MODE_PRIVATE limits the file to this app; in this class it holds only the KEY_USER entry.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    companion object {
        // Retrofit requires the base URL to end with a slash so relative endpoint paths resolve
        // under it. The one server address of the app; a run or a test points it elsewhere with
        // the system property chat.server.url.
        val BASE_URL: String
            get() = System.getProperty("chat.server.url") ?: "https://journal-server.example/journal/"
        private const val PREFS_NAME = "chat_prefs"
        // Holds the saved User as a single Gson JSON string.
        private const val KEY_USER = "current_user"
    }
    
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getSavedUser already sees the new user.
     */
    fun saveUser(user: User) {
        prefs.edit().putString(KEY_USER, gson.toJson(user)).apply()
    }
    
    /**
     * Returns null both when nothing is stored and when the stored JSON does not parse into User;
     * an unreadable entry stays in place until saveUser or clearUser replaces it.
     */
    fun getSavedUser(): User? {
        val json = prefs.getString(KEY_USER, null) ?: return null
        return try {
            gson.fromJson(json, User::class.java)
        } catch (e: Exception) {
            null
        }
    }
    
    fun clearUser() {
        prefs.edit().remove(KEY_USER).apply()
    }

    /**
     * Removes the saved user as clearUser does, then asks the jar to clear, ignoring any exception
     * from it so the caller never sees a failure from this step.
     */
    fun clearCookies() {
        prefs.edit().remove(KEY_USER).apply()
        try { cookieJar.clearAll() } catch (_: Exception) {}
    }
    
    /**
     * A reply carrying an error becomes a failure with the server's text; a reply with neither
     * error nor user fails with a not-authorised message, so success always carries a User.
     */
    suspend fun checkSession(): Result<User> {
        return try {
            val resp = api.checkSession(CheckSessionRequest())
            if (resp.error != null) throw Exception(resp.error)
            resp.user?.let { Result.success(it) } ?: throw Exception("Не авторизован")
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    
    /**
     * A user counts only when its userId is non-zero: a reply with no error whose user has userId
     * 0 still fails. Storing the returned user is left to the caller through saveUser.
     */
    suspend fun login(login: String, password: String): Result<User> {
        return try {
            val resp = api.login(LoginRequest(login = login, password = password))
            if (resp.error != null) throw Exception(resp.error)
            val user = resp.user
            if (user != null && user.userId != 0) {
                Result.success(user)
            } else {
                throw Exception("Ошибка: сервер не вернул данные пользователя")
            }
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * An absent chats list in a successful reply becomes an empty list, so the caller cannot tell
     * "no chats" from "field missing".
     */
    suspend fun getChats(): Result<List<Chat>> {
        return try {
            val resp = api.getChats(GetChatsRequest())
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp.chats ?: emptyList())
        } catch (e: Throwable) { Result.failure(e) }
    }
    
    /**
     * lastId defaults to 0; startPolling passes whatever its provider returns each round, so the
     * caller decides which messages count as already received.
     */
    suspend fun getMessages(roomId: Int, lastId: Int = 0): Result<List<Message>> {
        return try {
            val resp = api.getMessages(GetMessagesRequest(roomId = roomId, lastId = lastId))
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp.messages ?: emptyList())
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Success only means the reply carried no error; nothing else in the reply is read.
     */
    suspend fun sendMessage(roomId: Int, text: String): Result<Unit> {
        return try {
            val resp = api.sendMessage(SendMessageRequest(roomId = roomId, message = text))
            if (resp.error != null) throw Exception(resp.error)
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Uses the same service call and request type as sendMessage, additionally filling the file
     * fields that sendMessage leaves at their defaults.
     */
    suspend fun sendMessageWithFile(
        roomId: Int, text: String,
        fileUrl: String, fileName: String, fileType: String, fileSize: Long
    ): Result<Unit> {
        return try {
            val resp = api.sendMessage(SendMessageRequest(
                roomId = roomId, message = text,
                fileUrl = fileUrl, fileName = fileName,
                fileType = fileType, fileSize = fileSize
            ))
            if (resp.error != null) throw Exception(resp.error)
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * The file goes as a multipart part named file, and the room as a plain form field room_id.
     * asRequestBody reads the file while OkHttp writes the body, so the file must exist until this
     * call returns. On success the whole reply is returned for the caller to read.
     */
    suspend fun uploadFile(roomId: Int, file: File, mimeType: String): Result<UploadFileResponse> {
        return try {
            val requestBody = file.asRequestBody(mimeType.toMediaType())
            val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
            val roomIdPart = MultipartBody.Part.createFormData("room_id", roomId.toString())
            val resp = api.uploadFile(part, roomIdPart)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp)
        } catch (e: Throwable) { Result.failure(e) }
    }
    
    /**
     * From here most calls post a JsonObject whose action property carries the operation name next
     * to snake_case parameters, instead of the typed request classes used above.
     */
    suspend fun getCircles(): Result<List<Circle>> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "get_circles")
            }
            val resp = api.getCircles(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp.circles ?: emptyList())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    
    /**
     * Returns the whole reply so the caller can read what it reports; only an error field turns it
     * into a failure.
     */
    suspend fun registerCheck(journalEntryId: Int, snils: String, phone: String, email: String): Result<RegisterCheckResponse> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "chat_register_check")
                addProperty("journal_entry_id", journalEntryId)
                addProperty("snils", snils)
                addProperty("phone", phone)
                addProperty("email", email)
            }
            val resp = api.registerCheck(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    
    suspend fun registerVerify(contact: String, answer: String): Result<RegisterVerifyResponse> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "chat_register_verify")
                addProperty("contact", contact)
                addProperty("answer", answer)
            }
            val resp = api.registerVerify(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    
    /**
     * Sends the contact and answer pair that registerVerify also takes, plus the chosen login and
     * password; a reply without a user fails even when it reports no error.
     */
    suspend fun registerComplete(contact: String, answer: String, login: String, password: String): Result<User> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "chat_register_complete")
                addProperty("contact", contact)
                addProperty("answer", answer)
                addProperty("login", login)
                addProperty("password", password)
            }
            val resp = api.registerComplete(body)
            if (resp.error != null) throw Exception(resp.error)
            resp.user?.let { Result.success(it) } ?: throw Exception("Ошибка регистрации")
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    
    /**
     * yearKey is forwarded unchanged as year_key; an absent link fails with a not-found message
     * rather than succeeding with an empty string.
     */
    suspend fun getScheduleLink(yearKey: String): Result<String> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "get_schedule_link")
                addProperty("year_key", yearKey)
            }
            val resp = api.getScheduleLink(body)
            if (resp.error != null) throw Exception(resp.error)
            resp.link?.let { Result.success(it) } ?: throw Exception("Ссылка на расписание не найдена")
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Falls back to a fixed confirmation text when the server sends no message, so success always
     * carries a string.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): Result<String> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "change_password")
                addProperty("old_password", oldPassword)
                addProperty("new_password", newPassword)
            }
            val resp = api.changePassword(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp.message ?: "Пароль изменён")
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Success carries the new room's id; a reply without one fails. type, color and yearKey are
     * forwarded as given, with no checks here.
     */
    suspend fun createChat(name: String, description: String, type: String, yearKey: String, color: String): Result<Int> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "create_chat")
                addProperty("name", name)
                addProperty("description", description)
                addProperty("type", type)
                addProperty("year_key", yearKey)
                addProperty("color", color)
            }
            val resp = api.createChat(body)
            if (resp.error != null) throw Exception(resp.error)
            resp.roomId?.let { Result.success(it) } ?: throw Exception("Ошибка создания")
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun joinChat(roomId: Int): Result<Unit> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "join_chat")
                addProperty("room_id", roomId)
            }
            val resp = api.joinChat(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * An absent chats list becomes empty, as in getChats.
     */
    suspend fun getAvailableChats(): Result<List<AvailableChat>> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "get_available_chats")
            }
            val resp = api.getAvailableChats(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp.chats ?: emptyList())
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * An absent journals list becomes empty, as in getChats.
     */
    suspend fun getMyJournals(): Result<List<MyJournal>> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "get_my_journals")
            }
            val resp = api.getMyJournals(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(resp.journals ?: emptyList())
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * retentionDays is sent as message_retention_days, and all four fields are sent on every call.
     */
    suspend fun editChat(roomId: Int, name: String, description: String, retentionDays: Int): Result<Unit> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "edit_chat")
                addProperty("room_id", roomId)
                addProperty("name", name)
                addProperty("description", description)
                addProperty("message_retention_days", retentionDays)
            }
            val resp = api.editChat(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Same multipart approach as uploadFile, but the part is named avatar and no room field is
     * added; success carries the avatar URL from the reply, and a reply without one fails.
     */
    suspend fun uploadAvatar(file: File, mimeType: String): Result<String> {
        return try {
            val requestBody = file.asRequestBody(mimeType.toMediaType())
            val part = MultipartBody.Part.createFormData("avatar", file.name, requestBody)
            val resp = api.uploadAvatar(part)
            if (resp.error != null) throw Exception(resp.error)
            resp.avatarUrl?.let { Result.success(it) } ?: throw Exception("Сервер не вернул URL аватарки")
        } catch (e: Throwable) { Result.failure(e) }
    }

    suspend fun deleteAvatar(): Result<Unit> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "delete_avatar")
            }
            val resp = api.deleteAvatar(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Adds a room_id field next to the avatar part, as uploadFile does, so the upload is tied to a
     * room; a reply without an avatar URL fails.
     */
    suspend fun uploadChatAvatar(roomId: Int, file: File, mimeType: String): Result<String> {
        return try {
            val requestBody = file.asRequestBody(mimeType.toMediaType())
            val part = MultipartBody.Part.createFormData("avatar", file.name, requestBody)
            val roomIdPart = MultipartBody.Part.createFormData("room_id", roomId.toString())
            val resp = api.uploadChatAvatar(part, roomIdPart)
            if (resp.error != null) throw Exception(resp.error)
            resp.avatarUrl?.let { Result.success(it) } ?: throw Exception("Сервер не вернул URL аватарки")
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Only the room id and action name are sent; success means the reply carried no error.
     */
    suspend fun deleteChatAvatar(roomId: Int): Result<Unit> {
        return try {
            val body = com.google.gson.JsonObject().apply {
                addProperty("action", "delete_chat_avatar")
                addProperty("room_id", roomId)
            }
            val resp = api.deleteChatAvatar(body)
            if (resp.error != null) throw Exception(resp.error)
            Result.success(Unit)
        } catch (e: Throwable) { Result.failure(e) }
    }

    /**
     * Launches a loop on the IO dispatcher that runs until the returned Job or its scope is
     * cancelled. Each round fetches messages from lastIdProvider's current value. If the list is
     * non-empty, it switches to Main for onNewMessages, so the callback may touch UI. A failed
     * fetch is dropped and retried next round. The delay follows each request, so with the default
     * 3000 ms and a 400 ms request, rounds start about 3.4 s apart.
     */
    fun startPolling(
        scope: CoroutineScope,
        roomId: Int,
        lastIdProvider: () -> Int,
        onNewMessages: (List<Message>) -> Unit,
        intervalMs: Long = 3000
    ): Job {
        return scope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    // Read afresh every round, so a caller that raises its last id inside
                    // onNewMessages moves the next request forward.
                    val lastId = lastIdProvider.invoke()
                    getMessages(roomId, lastId).onSuccess { messages ->
                        if (messages.isNotEmpty()) {
                            withContext(Dispatchers.Main) {
                                onNewMessages(messages)
                            }
                        }
                    }
                } catch (_: Exception) {}
                // This sits outside the try, so a cancellation thrown while waiting ends the loop
                // instead of being caught by the handler above.
                delay(intervalMs)
            }
        }
    }
}
