// Stand-in for the chat backend that can't be had here: chat.php under /journal/, the files it
// serves and chat_update/version.json, on 127.0.0.1, keeping users, sessions, chats, messages,
// circles, journals, registration students and uploads in memory. Written from the app's own calls.
package com.chat.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

class ChatServer {

    class User(
        val id: Int, var name: String, val login: String, var password: String, val role: String,
        val groupName: String? = null, var avatarUrl: String? = null
    )

    class Chat(
        val id: Int, var name: String, var description: String, val color: String, val type: String,
        val yearKey: String?, val groupName: String?, val circleIcon: String?, val createdBy: Int,
        val members: MutableSet<Int>, var retentionDays: Int = 0, var avatarUrl: String? = null
    )

    class Message(
        val id: Int, val roomId: Int, val userId: Int, val text: String, val createdAt: Date,
        val fileUrl: String? = null, val fileName: String? = null, val fileType: String? = null
    )

    /** A circle's journal: who teaches it, its groups and its schedule. */
    class Journal(
        val id: Int, val institution: String, val circleName: String, val icon: String, val yearKey: String,
        val yearStart: String, val yearEnd: String, val teacherId: Int, val groups: List<String>
    )

    /** A pupil of a journal whom registration finds by SNILS, phone or email. */
    class Student(
        val journalId: Int, val name: String, val group: String, val snils: String, val phone: String,
        val email: String, val question: String, val answer: String, val isDateField: Boolean,
        var registered: Boolean = false
    )

    private class StoredFile(val bytes: ByteArray, val type: String)

    private val gson = Gson()
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, Int>()
    private val chats = mutableListOf<Chat>()
    private val messages = mutableListOf<Message>()
    private val journals = mutableListOf<Journal>()
    private val students = mutableListOf<Student>()
    private val files = mutableMapOf<String, StoredFile>()
    private var nextId = 100
    private var version = JsonObject()
    private lateinit var server: HttpServer

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/journal/"

    init {
        users += User(1, "Иван Петров", "ivan", "1234", "user", "Группа 1")
        users += User(2, "Анна Сергеевна", "anna", "teach", "admin")
        journals += Journal(11, "Дом творчества", "Гитара", "fa-music", "2024-guitar", "2024", "2025", 2, listOf("Группа 1"))
        journals += Journal(12, "Дом творчества", "Рисование", "fas fa-paint-brush", "2024-art", "2024", "2025", 2, listOf("Группа А"))
        students += Student(11, "Мария Иванова", "Группа 1", "12345678901", "79001234567", "maria@mail.example",
            "Дата рождения", "01.02.2010", true)
        students += Student(12, "Пётр Смирнов", "Группа А", "10987654321", "79007654321", "petr@mail.example",
            "Как зовут вашего педагога?", "Анна", false)
        chats += Chat(1, "Гитара", "Общий чат кружка", "#6366f1", "general", "2024-guitar", null, "fa-music", 2, mutableSetOf(1, 2))
        chats += Chat(2, "Группа 1", "", "#258f83", "group", "2024-guitar", "Группа 1", "fa-music", 2, mutableSetOf(1, 2))
        chats += Chat(3, "Педагоги", "", "#ef4444", "staff", null, null, null, 2, mutableSetOf(2))
        chats += Chat(4, "Рисование", "", "#f59e0b", "general", "2024-art", null, "fas fa-paint-brush", 2, mutableSetOf(2))
        val day = 24 * 3600 * 1000L
        messages += Message(1, 1, 2, "Добро пожаловать в кружок!", Date(System.currentTimeMillis() - 2 * day))
        messages += Message(2, 1, 1, "Спасибо!", Date(System.currentTimeMillis() - day))
        for (j in journals) {
            files["schedule/${j.yearKey}.html"] = StoredFile("<h1>${j.circleName}: вторник и четверг, 16:00</h1>".toByteArray(), "text/html")
        }
        publishUpdate(1, "1.0", "")
    }

    fun start(): ChatServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/journal/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Puts a new build on the update channel: version.json names it and its file is served. */
    @Synchronized
    fun publishUpdate(versionCode: Int, versionName: String, changelog: String) {
        val path = "chat_update/chat-$versionName.apk"
        files[path] = StoredFile("apk $versionName".toByteArray(), "application/vnd.android.package-archive")
        version = JsonObject().apply {
            addProperty("version_code", versionCode)
            addProperty("version_name", versionName)
            addProperty("download_url", path)
            addProperty("changelog", changelog)
        }
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/journal/")
        if (ex.requestMethod == "GET") {
            if (path == "chat_update/version.json") {
                val v = version.deepCopy().apply { addProperty("download_url", baseUrl + get("download_url").asString) }
                return send(ex, 200, gson.toJson(v).toByteArray(), "application/json")
            }
            val file = files[path] ?: return send(ex, 404, "not found".toByteArray(), "text/plain")
            return send(ex, 200, file.bytes, file.type)
        }
        if (path != "chat.php") return send(ex, 404, "not found".toByteArray(), "text/plain")
        val body = ex.requestBody.readBytes()
        val action = ex.requestURI.query?.substringAfter("action=", "")?.substringBefore('&').orEmpty()
        val reply = try {
            if (action.isNotEmpty()) upload(ex, action, Multipart(ex.requestHeaders.getFirst("Content-Type"), body))
            else call(ex, gson.fromJson(String(body, Charsets.UTF_8), JsonObject::class.java))
        } catch (e: Refusal) {
            mapOf("error" to e.message)
        }
        send(ex, 200, gson.toJson(reply).toByteArray(), "application/json; charset=utf-8")
    }

    private class Refusal(message: String) : Exception(message)

    private fun refuse(message: String): Nothing = throw Refusal(message)

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sessionToken(ex: HttpExchange): String? = ex.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(";") }.map { it.trim() }.firstOrNull { it.startsWith("session=") }?.removePrefix("session=")

    private fun sessionUser(ex: HttpExchange): User? = users.firstOrNull { it.id == sessions[sessionToken(ex)] }

    /** Like a PHP session: the id the client already holds now belongs to this user. */
    private fun startSession(ex: HttpExchange, user: User) {
        val token = sessionToken(ex) ?: UUID.randomUUID().toString()
        sessions[token] = user.id
        ex.responseHeaders.add("Set-Cookie", "session=$token; Path=/")
    }

    private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    private fun JsonObject.int(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asInt ?: 0

    private fun call(ex: HttpExchange, req: JsonObject): Any {
        when (req.str("action")) {
            "login" -> {
                val user = users.firstOrNull { it.login == req.str("login") && it.password == req.str("password") }
                    ?: refuse("Неверный логин или пароль")
                startSession(ex, user)
                return mapOf("user" to userJson(user))
            }
            "get_circles" -> return mapOf("circles" to journals.map {
                mapOf("id" to it.id, "institution" to it.institution, "circle_name" to it.circleName)
            })
            "chat_register_check" -> return registerCheck(req)
            "chat_register_verify" -> {
                verifiedStudent(req)
                return mapOf("status" to "ok")
            }
            "chat_register_complete" -> return registerComplete(ex, req)
        }
        val me = sessionUser(ex) ?: refuse("Сессия истекла, войдите снова")
        return when (req.str("action")) {
            "check_session" -> mapOf("user" to userJson(me))
            "get_chats" -> mapOf("chats" to chats.filter { me.id in it.members }.map(::chatJson))
            "get_messages" -> {
                val chat = memberChat(me, req.int("room_id"))
                val keepFrom = System.currentTimeMillis() - (chat.retentionDays.takeIf { it > 0 } ?: 30) * 24 * 3600 * 1000L
                mapOf("messages" to messages.filter { it.roomId == chat.id && it.id > req.int("last_id") && it.createdAt.time >= keepFrom }
                    .map(::messageJson))
            }
            "send_message" -> {
                val chat = memberChat(me, req.int("room_id"))
                val text = req.str("message").trim()
                val fileUrl = req.str("file_url").ifEmpty { null }
                if (text.isEmpty() && fileUrl == null) refuse("Пустое сообщение")
                messages += Message(nextId++, chat.id, me.id, text, Date(), fileUrl,
                    req.str("file_name").ifEmpty { null }, req.str("file_type").ifEmpty { null })
                mapOf("status" to "ok")
            }
            "get_schedule_link" -> {
                val key = req.str("year_key")
                if (!files.containsKey("schedule/$key.html")) refuse("Расписание не найдено")
                mapOf("link" to "${baseUrl}schedule/$key.html")
            }
            "change_password" -> {
                if (me.password != req.str("old_password")) refuse("Неверный текущий пароль")
                if (req.str("new_password").length < 4) refuse("Пароль минимум 4 символа")
                me.password = req.str("new_password")
                mapOf("message" to "Пароль изменён")
            }
            "create_chat" -> {
                if (me.role == "user") refuse("Создавать чаты могут только педагоги")
                val name = req.str("name").trim().ifEmpty { refuse("Укажите название") }
                val journal = journals.firstOrNull { it.yearKey == req.str("year_key") }
                val chat = Chat(nextId++, name, req.str("description"), req.str("color").ifEmpty { "#258f83" },
                    req.str("type").ifEmpty { "group" }, req.str("year_key").ifEmpty { null }, null, journal?.icon, me.id,
                    mutableSetOf(me.id))
                chats += chat
                mapOf("room_id" to chat.id)
            }
            "get_available_chats" -> mapOf("chats" to available(me).map {
                mapOf("id" to it.id, "name" to it.name, "circle_icon" to it.circleIcon)
            })
            "join_chat" -> {
                val chat = available(me).firstOrNull { it.id == req.int("room_id") } ?: refuse("Чат недоступен")
                chat.members += me.id
                mapOf("status" to "ok")
            }
            "get_my_journals" -> mapOf("journals" to journals.filter { it.teacherId == me.id }.map {
                mapOf("year_key" to it.yearKey, "circle_name" to it.circleName, "year_start" to it.yearStart,
                    "year_end" to it.yearEnd, "circle_icon" to it.icon, "groups" to it.groups)
            })
            "edit_chat" -> {
                val chat = ownChat(me, req.int("room_id"))
                chat.name = req.str("name").trim().ifEmpty { refuse("Укажите название") }
                chat.description = req.str("description")
                chat.retentionDays = req.int("message_retention_days")
                mapOf("status" to "ok")
            }
            "delete_avatar" -> {
                me.avatarUrl = null
                mapOf("status" to "ok")
            }
            "delete_chat_avatar" -> {
                ownChat(me, req.int("room_id")).avatarUrl = null
                mapOf("status" to "ok")
            }
            else -> refuse("Неизвестное действие")
        }
    }

    private fun upload(ex: HttpExchange, action: String, form: Multipart): Any {
        val me = sessionUser(ex) ?: refuse("Сессия истекла, войдите снова")
        val part = form.files["avatar"] ?: form.files["file"] ?: refuse("Файл не передан")
        val url = "uploads/${nextId++}_${part.name}"
        files[url] = StoredFile(part.bytes, part.type)
        return when (action) {
            "upload_avatar" -> {
                me.avatarUrl = url
                mapOf("avatar_url" to url)
            }
            "upload_chat_avatar" -> {
                ownChat(me, form.fields["room_id"]?.toIntOrNull() ?: 0).avatarUrl = url
                mapOf("avatar_url" to url)
            }
            "upload_message_file" -> {
                memberChat(me, form.fields["room_id"]?.toIntOrNull() ?: 0)
                mapOf("ok" to true, "file_url" to url, "file_name" to part.name, "file_type" to part.type,
                    "file_size" to part.bytes.size)
            }
            else -> refuse("Неизвестное действие")
        }
    }

    private fun memberChat(me: User, roomId: Int): Chat =
        chats.firstOrNull { it.id == roomId && me.id in it.members } ?: refuse("Нет доступа к чату")

    private fun ownChat(me: User, roomId: Int): Chat {
        val chat = memberChat(me, roomId)
        if (chat.createdBy != me.id) refuse("Изменять чат может только его создатель")
        return chat
    }

    /** Chats one may join: not yet a member, and staff chats for teachers only. */
    private fun available(me: User) = chats.filter { me.id !in it.members && (it.type != "staff" || me.role != "user") }

    /** A phone as its digits, with a leading 8 of an 11-digit number read as 7, as the app sends it. */
    private fun phoneDigits(s: String) = s.filter { it.isDigit() }.let { if (it.length >= 11 && it.startsWith("8")) "7" + it.drop(1) else it }

    private fun findStudent(contact: String): Student? = students.firstOrNull {
        contact.isNotEmpty() && (it.snils == contact || it.email == contact.lowercase() || it.phone == phoneDigits(contact))
    }

    private fun registerCheck(req: JsonObject): Any {
        val snils = req.str("snils").filter { it.isDigit() }
        val phone = phoneDigits(req.str("phone"))
        val email = req.str("email").trim().lowercase()
        val inJournal = students.filter { it.journalId == req.int("journal_entry_id") }
        val (student, field) = inJournal.firstOrNull { snils.isNotEmpty() && it.snils == snils }?.let { it to "snils" }
            ?: inJournal.firstOrNull { email.isNotEmpty() && it.email == email }?.let { it to "email" }
            ?: inJournal.firstOrNull { phone.length >= 5 && it.phone == phone }?.let { it to "phone" }
            ?: refuse("Ученик не найден в этом кружке")
        if (student.registered) refuse("Ученик уже зарегистрирован")
        return mapOf("student_name" to student.name, "circle_name" to journals.first { it.id == student.journalId }.circleName,
            "student_group" to student.group, "search_field" to field, "question" to student.question,
            "is_date_field" to student.isDateField)
    }

    private fun verifiedStudent(req: JsonObject): Student {
        val student = findStudent(req.str("contact").trim()) ?: refuse("Ученик не найден")
        if (!student.answer.equals(req.str("answer").trim(), ignoreCase = true)) refuse("Неверный ответ")
        return student
    }

    private fun registerComplete(ex: HttpExchange, req: JsonObject): Any {
        val student = verifiedStudent(req)
        if (student.registered) refuse("Ученик уже зарегистрирован")
        val login = req.str("login").trim()
        if (login.length < 3 || req.str("password").length < 4) refuse("Логин минимум 3 символа, пароль минимум 4")
        if (users.any { it.login == login }) refuse("Логин уже занят")
        val user = User(nextId++, student.name, login, req.str("password"), "user", student.group)
        users += user
        student.registered = true
        val journal = journals.first { it.id == student.journalId }
        val added = chats.filter { it.yearKey == journal.yearKey && (it.type == "general" || it.groupName == student.group) }
        added.forEach { it.members += user.id }
        startSession(ex, user)
        return mapOf("user" to userJson(user), "added_chats" to added.map { it.name })
    }

    private fun userJson(u: User) = mapOf("user_id" to u.id, "name" to u.name, "login" to u.login, "group_name" to u.groupName,
        "role" to u.role, "avatar_url" to u.avatarUrl, "is_admin" to 0)

    private fun chatJson(c: Chat) = mapOf("id" to c.id, "name" to c.name, "description" to c.description, "color" to c.color,
        "type" to c.type, "year_key" to c.yearKey, "group_name" to c.groupName, "avatar_url" to c.avatarUrl,
        "circle_icon" to c.circleIcon, "created_by" to c.createdBy, "message_retention_days" to c.retentionDays)

    private fun messageJson(m: Message): Map<String, Any?> {
        val author = users.first { it.id == m.userId }
        return mapOf("id" to m.id, "user_id" to m.userId, "user_name" to author.name, "user_avatar" to author.avatarUrl,
            "message" to m.text, "created_at" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(m.createdAt),
            "file_url" to m.fileUrl, "file_name" to m.fileName, "file_type" to m.fileType)
    }
}
