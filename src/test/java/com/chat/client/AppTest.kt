package com.chat.client

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import com.chat.client.api.ApiClient
import com.chat.client.ui.ChatListActivity
import com.chat.client.ui.LoginActivity
import com.chat.stub.ChatServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Each test gets a fresh stand-in server, and the app's server setting points at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ChatServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // A user who has allowed notifications: the chat list then asks for nothing.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        server = ChatServer().start()
        System.setProperty("chat.server.url", server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
        // WorkManager keeps its instance in a static that would outlive this test's application.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    /** Signs in through the app's own client, as LoginActivity does, so the session is saved. */
    fun signIn(login: String, password: String) = runBlocking {
        val api = ApiClient(app)
        api.saveUser(api.login(login, password).getOrThrow())
    }

    /** Opens the chat list the way a returning user gets there: LoginActivity with a saved session. */
    fun chatListAs(login: String, password: String): ChatListActivity {
        signIn(login, password)
        val launcher = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitUntil("session check") { launcher.isFinishing }
        return next(launcher, ChatListActivity::class.java)
    }

    /** Another user on their own connection to the stand-in, with their own session. */
    inner class Peer(login: String, password: String) {
        private var cookie = ""

        init { call("action" to "login", "login" to login, "password" to password) }

        fun call(vararg fields: Pair<String, Any>): JsonObject {
            val body = JsonObject()
            fields.forEach { (k, v) -> if (v is Number) body.addProperty(k, v) else body.addProperty(k, v.toString()) }
            val request = Request.Builder().url(server.baseUrl + "chat.php").header("Cookie", cookie)
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            OkHttpClient().newCall(request).execute().use { response ->
                response.header("Set-Cookie")?.let { cookie = it.substringBefore(";") }
                return Gson().fromJson(response.body!!.string(), JsonObject::class.java)
            }
        }
    }

    /** Builds the activity that [from] started last, with the intent it was started with. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, got $intent", intent?.component?.className == type.name)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The views of that type in this view's tree, in layout order. */
    fun <T : View> View.all(type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(this)) found += type.cast(this)!!
        if (this is ViewGroup) (0 until childCount).forEach { found += getChildAt(it).all(type) }
        return found
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun AlertDialog.click(text: String) =
        window!!.decorView.all(TextView::class.java).first { it.text.toString() == text }.performClick()

    fun RecyclerView.texts(id: Int): List<String> {
        measure(0, 0); layout(0, 0, 1080, 4000)
        return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }
}
