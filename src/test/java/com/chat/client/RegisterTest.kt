/*
 * Tests RegisterActivity's steps: choosing a circle, looking up a student, answering a question,
 * then creating an account, followed by entry to the chat list. openRegistration starts from the
 * login screen and walks the steps up to the requested one by waiting for each step's text. The
 * helpers search the whole window: fill writes into TextInputLayouts in window order, press clicks
 * the last Button, and hasText looks for an exact TextView text.
 */
package com.chat.client

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.chat.client.api.ApiClient
import com.chat.client.ui.ChatListActivity
import com.chat.client.ui.LoginActivity
import com.chat.client.ui.RegisterActivity
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class RegisterTest : AppTest() {

    private inline fun <reified T : View> Activity.all() = window.decorView.all(T::class.java)

    /**
     * zip stops at the shorter list, so fewer texts leave the later fields as they were.
     */
    private fun Activity.fill(vararg texts: String) =
        all<TextInputLayout>().zip(texts).forEach { (til, text) -> til.editText!!.setText(text) }

    private fun Activity.press() = all<Button>().last().performClick()

    private fun Activity.hasText(text: String) = all<TextView>().any { it.text.toString() == text }

    /** Opens registration from the login screen and walks it up to the given step. */
    private fun openRegistration(toStep: Int): RegisterActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.tvRegister).performClick()
        val reg = next(login, RegisterActivity::class.java)
        // The circle list loads after the activity starts, so it may not exist yet.
        waitUntil("circles") { reg.all<ListView>().isNotEmpty() }
        val circles = reg.all<ListView>().single()
        assertEquals("Дом творчества — Гитара", circles.adapter.getItem(0))
        // Choosing the first circle moves to the lookup step, which is step 2.
        circles.performItemClick(null, 0, 0)
        if (toStep == 2) return reg
        // One lookup field filled; the question step follows.
        reg.fill("123-456-789 01")
        reg.press()
        waitUntil("question") { reg.hasText("Дата рождения") }
        if (toStep == 3) return reg
        // The answer to the "Дата рождения" question; a correct one leads to the account form.
        reg.fill("01.02.2010")
        reg.press()
        waitUntil("account form") { reg.hasText("Создание аккаунта") }
        return reg
    }

    @Test
    fun newStudentRegistersEntersChatListAndLogsInAgain() {
        val reg = openRegistration(toStep = 4)
        reg.fill("maria", "secret", "secret")
        reg.press()
        // Success is shown as an androidx AlertDialog, whose positive button leads into the app.
        waitUntil("success dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("enter") { reg.isFinishing }

        val list = next(reg, ChatListActivity::class.java)
        assertEquals("Мария Иванова", list.findViewById<TextView>(R.id.tvUserName).text.toString())
        val relogin = runBlocking { ApiClient(app).login("maria", "secret") }
        // A later login returns the group found during lookup, so the account is bound to that
        // student.
        assertEquals("Группа 1", relogin.getOrThrow().groupName)
    }

    @Test
    fun lookupNeedsAFieldAndAMatchingStudent() {
        val reg = openRegistration(toStep = 2)
        // With no field filled the lookup is refused before sending.
        reg.press()
        waitForToast("Заполните хотя бы одно поле")
        // Only the third lookup field is filled, with an address that matches no student.
        reg.fill("", "", "nobody@mail.example")
        reg.press()
        waitForToast("Ученик не найден в этом кружке")
    }

    @Test
    fun wrongAnswerIsRefusedByServer() {
        val reg = openRegistration(toStep = 3)
        reg.fill("02.02.2010")
        reg.press()
        waitForToast("Неверный ответ")
        // After a wrong answer the confirmation step stays on screen.
        assertTrue(reg.hasText("Подтверждение личности"))
    }

    @Test
    fun accountFormChecksLoginAndPasswords() {
        val reg = openRegistration(toStep = 4)
        // Each entry breaks one rule on the same form; the last passes the form checks but its
        // login already exists.
        listOf(
            listOf("ma", "secret", "secret") to "Логин минимум 3 символа",
            listOf("maria", "abc", "abc") to "Пароль минимум 4 символа",
            listOf("maria", "secret", "secreT") to "Пароли не совпадают",
            listOf("ivan", "secret", "secret") to "Логин уже занят"
        ).forEach { (fields, refusal) ->
            reg.fill(*fields.toTypedArray())
            reg.press()
            waitForToast(refusal)
        }
    }
}
