package com.chat.client

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chat.client.ui.ChatListActivity
import com.chat.client.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {

    @Test
    fun loginFormOpensChatListWithUsersChats() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etLogin).setText("ivan")
        login.findViewById<EditText>(R.id.etPassword).setText("1234")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        waitUntil("login") { login.isFinishing }

        val list = next(login, ChatListActivity::class.java)
        assertEquals("Иван Петров", list.findViewById<TextView>(R.id.tvUserName).text.toString())
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerChats)
        waitUntil("chats") { recycler.adapter!!.itemCount == 2 }
        assertEquals(listOf("Гитара", "Группа 1"), recycler.texts(R.id.tvChatName))
    }
}
