/*
 * Tests LoginActivity: signing in from the form, empty-field checks, a refused password, reopening
 * with a saved session, cookie handling and a session the server rejects. form builds a fresh
 * activity and fills both fields without submitting, so each test chooses whether the button or
 * the keyboard sends. Saved users and cookies are read through new ApiClient and
 * PersistentCookieJar instances, so the asserted state outlives any one client object.
 */
package com.chat.client

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chat.client.api.ApiClient
import com.chat.client.api.PersistentCookieJar
import com.chat.client.api.models.User
import com.chat.client.ui.ChatListActivity
import com.chat.client.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    private fun form(login: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etLogin).setText(login)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        return activity
    }

    @Test
    fun loginFormOpensChatListWithUsersChats() {
        val login = form("ivan", "1234")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // Finishing the login activity is the sign that it has moved on to the chat list.
        waitUntil("login") { login.isFinishing }

        val list = next(login, ChatListActivity::class.java)
        assertEquals("Иван Петров", list.findViewById<TextView>(R.id.tvUserName).text.toString())
        assertEquals("ivan", ApiClient(app).getSavedUser()!!.login)
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerChats)
        waitUntil("chats") { recycler.adapter!!.itemCount == 2 }
        assertEquals(listOf("Гитара", "Группа 1"), recycler.texts(R.id.tvChatName))
    }

    @Test
    fun emptyFieldsAreMarkedAndNothingIsSent() {
        // A login of only spaces counts as empty.
        val noLogin = form("  ", "1234")
        noLogin.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals("Введите логин", noLogin.findViewById<EditText>(R.id.etLogin).error)

        val noPassword = form("ivan", "")
        noPassword.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals("Введите пароль", noPassword.findViewById<EditText>(R.id.etPassword).error)
        // Neither invalid form started an activity or saved a user.
        assertNull(shadowOf(noPassword).nextStartedActivity)
        assertNull(ApiClient(app).getSavedUser())
    }

    @Test
    fun refusedPasswordFromKeyboardShowsServersError() {
        val login = form("ivan", "wrong")
        // The keyboard's done action on the password field submits just as the button does.
        login.findViewById<EditText>(R.id.etPassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitForToast("Неверный логин или пароль")
        assertFalse(login.isFinishing)
        // After a refusal the form stays open and the button is enabled again.
        assertEquals(true, login.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertNull(ApiClient(app).getSavedUser())
    }

    @Test
    fun savedSessionOpensChatListAgain() {
        signIn("ivan", "1234")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a saved session the login screen finishes by itself and opens the chat list.
        waitUntil("session check") { login.isFinishing }
        val list = next(login, ChatListActivity::class.java)
        assertEquals("Иван Петров", list.findViewById<TextView>(R.id.tvUserName).text.toString())
    }

    @Test
    fun loggingInAgainKeepsOneSessionCookie() {
        signIn("ivan", "1234")
        signIn("ivan", "1234")
        // Two sign-ins must leave one cookie for the server URL, so the second session cookie
        // replaces the first.
        assertEquals(1, PersistentCookieJar(app).loadForRequest(server.baseUrl.toHttpUrl()).size)
    }

    @Test
    fun sessionServerNoLongerKnowsClearsUserAndShowsForm() {
        // A user saved locally without any session cookie; the server refuses the check, the saved
        // user is cleared and the form stays.
        ApiClient(app).saveUser(User(userId = 1, name = "Иван Петров", login = "ivan"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val progress = login.findViewById<View>(R.id.progressBar)
        waitUntil("session refused") { progress.visibility == View.GONE }
        assertNull(ApiClient(app).getSavedUser())
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
