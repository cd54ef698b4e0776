/*
 * Runs a four-screen sign-up flow inside one activity, rebuilding the same vertical LinearLayout
 * (wrapped in a ScrollView) for each step. Step 1 loads circles from ApiClient and records the one
 * picked. Step 2 looks up a student by SNILS, phone or email. Step 3 sends the answer to the
 * server's identity question. Step 4 sends a login and password and, on success, saves the user
 * and opens ChatListActivity. The steps pass data through the activity's fields: step 2 fills the
 * contact and student details, step 3 the answer, and step 4 reads them all, so the steps must run
 * in this order. Each request runs in lifecycleScope, and a failure shows a Toast and leaves the
 * current screen in place.
 */
package com.chat.client.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.chat.client.api.ApiClient
import com.chat.client.api.models.Circle
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {

    /**
     * Created in onCreate before the first step is shown, so every step can use it without a null
     * check.
     */
    lateinit var apiClient: ApiClient

    /**
     * The only content holder. Each step starts with removeAllViews and then adds its own views,
     * so one screen's views never remain on the next.
     */
    private lateinit var container: LinearLayout

    // State across steps
    var journalEntryId: Int = 0
    /**
     * Set when a list item is clicked in step 1 and read by step 2's info box. It is reset to null
     * whenever step 1 is shown again.
     */
    private var selectedCircle: Circle? = null
    var regContact: String = "" // snils, phone or email for verify/complete
    var regAnswer: String = ""
    var studentName: String = ""
    var circleName: String = ""
    var studentGroup: String = ""
    var question: String = ""
    /**
     * Comes from the step-2 response and only switches step 3's placeholder to a date pattern; the
     * answer text is sent unchanged either way.
     */
    var isDateField: Boolean = false

    private var phoneRaw: String = ""
    /**
     * Holds the email already lowercased. It is used as the contact when the server reports
     * "email" as the search field.
     */
    var emailRaw: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        apiClient = ApiClient(this)

        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.TOP
            setPadding(48, 64, 48, 32)
        }

        val scrollView = android.widget.ScrollView(this).apply {
            addView(container)
            isFillViewport = true
        }
        setContentView(scrollView)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        // Sets the activity title, which the support action bar shows next to the up arrow enabled
        // above.
        title = "Регистрация"

        showStep1_ChooseCircle()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow just closes the activity, so any progress through the steps is lost rather
        // than stepping back.
        finish()
        return true
    }

    // ─── Step 1: Choose Circle ───

    private fun showStep1_ChooseCircle() {
        container.removeAllViews()
        selectedCircle = null

        addTitle("Выберите кружок")
        addSubtitle("Выберите кружок, в котором вы учитесь")

        val progressBar = ProgressBar(this)
        container.addView(progressBar)

        // The coroutine is tied to the activity's lifecycle, and its code after the suspend call
        // runs on the main thread, so it can change the views directly.
        lifecycleScope.launch {
            val result = apiClient.getCircles()
            // Removed before the result is checked, so the spinner goes away on both success and
            // failure.
            container.removeView(progressBar)

            if (result.isFailure) {
                showError(result.exceptionOrNull()?.message ?: "Ошибка загрузки кружков")
                return@launch
            }

            val circles = result.getOrNull() ?: emptyList()

            if (circles.isEmpty()) {
                addInfoText("Нет доступных кружков для регистрации")
                return@launch
            }

            // Build list view
            val listView = ListView(this@RegisterActivity)
            // Label is "institution — circle" when an institution is present. With a null
            // institution it is only the circle name, and a null circle name becomes "Кружок". For
            // example, institution "School 5" and circle "Chess" give "School 5 — Chess".
            val labels = circles.map { c ->
                "${c.institution?.let { it + " — " } ?: ""}${c.circleName ?: "Кружок"}"
            }
            val adapter = ArrayAdapter(this@RegisterActivity, android.R.layout.simple_list_item_1, labels)
            listView.adapter = adapter
            listView.dividerHeight = 1
            listView.setPadding(0, 24, 0, 0)

            // A weight of 1 in the vertical container lets the list take the remaining height.
            container.addView(listView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ))

            listView.setOnItemClickListener { _, _, position, _ ->
                selectedCircle = circles[position]
                // The circle id becomes the journal entry id that step 2 sends as the first
                // argument of registerCheck.
                journalEntryId = circles[position].id
                circleName = circles[position].circleName ?: ""
                showStep2_FindStudent()
            }
        }
    }

    // ─── Step 2: Find student ───

    private fun showStep2_FindStudent() {
        container.removeAllViews()

        // Selected circle info
        val infoText = "${selectedCircle?.institution ?: ""} — ${selectedCircle?.circleName ?: "Кружок"}"
        addInfoBox(infoText)

        addTitle("Найдите себя")
        addSubtitle("Заполните хотя бы одно поле: СНИЛС, телефон или email")

        val tilSnils = createTextInput("СНИЛС", "XXX-XXX-XXX XX или 11 цифр")
        val tilPhone = createTextInput("Телефон", "+7...")
        val tilEmail = createTextInput("Email", "email@example.com")

        container.addView(tilSnils)
        addOrLabel()
        container.addView(tilPhone)
        addOrLabel()
        container.addView(tilEmail)

        val btn = createPrimaryButton("Найти ученика")
        container.addView(btn)

        btn.setOnClickListener {
            val snilsRaw = tilSnils.editText?.text.toString().trim()
            val phone = tilPhone.editText?.text.toString().trim()
            val email = tilEmail.editText?.text.toString().trim()

            // Counts only digits, so "123-456-789 01" becomes "12345678901" (11 digits). Any 9 or
            // more digits count as a SNILS entry.
            val snilsDigits = snilsRaw.replace("[^\\d]".toRegex(), "")
            val hasSnils = snilsDigits.length >= 9
            // Plus signs are kept while counting, so "+7 912" counts as "+7912" (5 characters) and
            // passes, while a bare "+7" does not.
            val hasPhone = phone.replace("[^\\d+]".toRegex(), "").length >= 5
            val hasEmail = email.contains("@")

            if (!hasSnils && !hasPhone && !hasEmail) {
                Toast.makeText(this, "Заполните хотя бы одно поле", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Store for later step
            phoneRaw = phone
            emailRaw = email.lowercase()
            // Picks the first usable field in this order: SNILS, then email, then phone. The
            // server's searchField can replace this choice after the lookup.
            regContact = when {
                hasSnils -> snilsDigits
                hasEmail -> email.lowercase()
                else -> {
                    var digits = phone.replace("[^\\d]".toRegex(), "")
                    // Normalises a leading 8 to 7 for numbers of 11 or more digits. For example,
                    // "8 (912) 345-67-89" becomes digits "89123456789" and then "79123456789".
                    if (digits.length >= 11 && digits.startsWith("8")) digits = "7" + digits.substring(1)
                    digits
                }
            }

            btn.isEnabled = false
            btn.text = "Ищем..."

            lifecycleScope.launch {
                // SNILS and email are sent as empty strings unless they passed the checks above,
                // while the phone is sent as typed after trimming.
                val result = apiClient.registerCheck(
                    journalEntryId,
                    snils = if (hasSnils) snilsDigits else "",
                    phone = phone,
                    email = if (hasEmail) email else ""
                )

                btn.isEnabled = true
                btn.text = "Найти ученика"

                if (result.isFailure) {
                    Toast.makeText(this@RegisterActivity,
                        result.exceptionOrNull()?.message ?: "Ошибка",
                        Toast.LENGTH_LONG).show()
                    return@launch
                }

                // Reached only after the failure branch has returned, so the result holds a
                // successful value here.
                val resp = result.getOrNull()!!
                // The response names the field to use as regContact
                if (resp.searchField != null) {
                    regContact = when (resp.searchField) {
                        "snils" -> snilsDigits
                        "email" -> emailRaw
                        else -> {
                            var d = phone.replace("[^\\d]".toRegex(), "")
                            if (d.length >= 11 && d.startsWith("8")) d = "7" + d.substring(1)
                            d
                        }
                    }
                }
                studentName = resp.studentName ?: ""
                // Keeps the name of the circle picked in step 1 when the response has none.
                circleName = resp.circleName ?: circleName
                studentGroup = resp.studentGroup ?: ""
                question = resp.question ?: ""
                isDateField = resp.isDateField

                showStep3_Verify()
            }
        }
    }

    // ─── Step 3: Verify answer ───

    fun showStep3_Verify() {
        container.removeAllViews()

        // The group line appears only when the lookup returned a non-empty group.
        addInfoBox("${studentName}${if (studentGroup.isNotEmpty()) "\nГруппа: $studentGroup" else ""}")

        addTitle("Подтверждение личности")
        addSubtitle(question)

        val hint = if (isDateField) "дд.мм.гггг" else "Введите ответ"
        val tilAnswer = createTextInput("Ответ", hint)

        container.addView(tilAnswer)

        val btn = createPrimaryButton("Подтвердить")
        container.addView(btn)

        tilAnswer.editText?.setOnEditorActionListener { _, _, _ ->
            btn.performClick()
            true
        }

        btn.setOnClickListener {
            val answer = tilAnswer.editText?.text.toString().trim()
            if (answer.isEmpty()) {
                Toast.makeText(this, "Введите ответ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Stored before the request, because step 4 sends this same answer again together with
            // the contact.
            regAnswer = answer
            btn.isEnabled = false
            btn.text = "Проверяем..."

            lifecycleScope.launch {
                // Only success or failure matters here; no value from the response is read before
                // moving to step 4.
                val result = apiClient.registerVerify(regContact, regAnswer)

                btn.isEnabled = true
                btn.text = "Подтвердить"

                if (result.isFailure) {
                    Toast.makeText(this@RegisterActivity,
                        result.exceptionOrNull()?.message ?: "Ошибка",
                        Toast.LENGTH_LONG).show()
                    return@launch
                }

                showStep4_CreateAccount()
            }
        }
    }

    // ─── Step 4: Create account ───

    fun showStep4_CreateAccount() {
        container.removeAllViews()

        // Repeats the data found in step 2. The circle and group lines are left out when those
        // strings are empty.
        addInfoBox("✅ $studentName — подтверждён${if (circleName.isNotEmpty()) "\nКружок: $circleName" else ""}${if (studentGroup.isNotEmpty()) "\nГруппа: $studentGroup" else ""}")

        addTitle("Создание аккаунта")
        addSubtitle("Придумайте логин и пароль")

        val tilLogin = createTextInput("Логин", "Минимум 3 символа")
        val tilPass1 = createTextInput("Пароль", "Минимум 4 символа", password = true)
        val tilPass2 = createTextInput("Повторите пароль", "Повторите пароль", password = true)

        container.addView(tilLogin)
        container.addView(tilPass1)
        container.addView(tilPass2)

        val btn = createPrimaryButton("Зарегистрироваться")
        container.addView(btn)

        // The editor action on the second password field submits the form, unless a request runs.
        tilPass2.editText?.setOnEditorActionListener { _, _, _ ->
            if (btn.isEnabled) btn.performClick()
            true
        }

        btn.setOnClickListener {
            val login = tilLogin.editText?.text.toString().trim()
            // Passwords are not trimmed, so leading or trailing spaces count toward the
            // 4-character minimum and the match check, while the login is trimmed before its
            // 3-character check.
            val p1 = tilPass1.editText?.text.toString()
            val p2 = tilPass2.editText?.text.toString()

            if (login.isEmpty() || login.length < 3) {
                Toast.makeText(this, "Логин минимум 3 символа", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (p1.isEmpty() || p1.length < 4) {
                Toast.makeText(this, "Пароль минимум 4 символа", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (p1 != p2) {
                Toast.makeText(this, "Пароли не совпадают", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // regAnswer is set only by step 3's click handler with a non-empty answer. An empty
            // value means step 3 was not completed in this activity, so the form closes instead of
            // sending.
            if (regAnswer.isEmpty()) {
                Toast.makeText(this, "Ошибка верификации. Начните заново.", Toast.LENGTH_LONG).show()
                finish()
                return@setOnClickListener
            }

            btn.isEnabled = false
            btn.text = "Регистрация..."

            lifecycleScope.launch {
                // The contact and answer already checked in step 3 are sent again with the new
                // credentials.
                val result = apiClient.registerComplete(regContact, regAnswer, login, p1)

                btn.isEnabled = true
                btn.text = "Зарегистрироваться"

                if (result.isFailure) {
                    Toast.makeText(this@RegisterActivity,
                        result.exceptionOrNull()?.message ?: "Ошибка регистрации",
                        Toast.LENGTH_LONG).show()
                    return@launch
                }

                val user = result.getOrNull()!!
                // The user is stored before the dialog is shown, so it is saved even before
                // "Войти" is pressed.
                apiClient.saveUser(user)

                val msg = buildString {
                    append("Регистрация успешна! Логин: $login")
                    if (user.groupName != null) append("\nГруппа: ${user.groupName}")
                }

                // The dialog cannot be cancelled, so its single button is the only way to leave
                // it.
                AlertDialog.Builder(this@RegisterActivity)
                    .setTitle("Успешно")
                    .setMessage(msg)
                    .setPositiveButton("Войти") { _, _ ->
                        val intent = Intent(this@RegisterActivity, ChatListActivity::class.java).apply {
                            // Null group and role become empty strings so the next activity always
                            // gets string extras.
                            putExtra("user", user.name)
                            putExtra("group", user.groupName ?: "")
                            putExtra("login", user.login)
                            putExtra("role", user.role ?: "")
                        }
                        startActivity(intent)
                        // Closes registration after starting the chat list, so going back from the
                        // chat list does not return to this form.
                        finish()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    // ─── UI helpers ───

    private fun addTitle(text: String) {
        container.addView(TextView(this).apply {
            this.text = text
            // Padding values in these helpers are passed to setPadding and setMargin fields as raw
            // pixels, so their on-screen size depends on the screen density.
            textSize = 20f
            setTextColor(resources.getColor(android.R.color.black, theme))
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 32, 0, 8)
        })
    }

    private fun addSubtitle(text: String) {
        container.addView(TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(resources.getColor(android.R.color.darker_gray, theme))
            setPadding(0, 0, 0, 16)
        })
    }

    private fun addInfoText(text: String) {
        container.addView(TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(resources.getColor(android.R.color.darker_gray, theme))
            setPadding(0, 24, 0, 0)
        })
    }

    /**
     * Uses MATCH_PARENT width so the coloured background spans the whole column, with a 24-pixel
     * gap below.
     */
    private fun addInfoBox(text: String) {
        container.addView(TextView(this).apply {
            this.text = text
            textSize = 14f
            setPadding(40, 24, 40, 24)
            setTextColor(resources.getColor(android.R.color.black, theme))
            setBackgroundColor(resources.getColor(android.R.color.holo_blue_light, theme))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 24 }
        })
    }

    private fun addOrLabel() {
        container.addView(TextView(this).apply {
            this.text = "— или —"
            textSize = 12f
            gravity = android.view.Gravity.CENTER
            setTextColor(resources.getColor(android.R.color.darker_gray, theme))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 4; bottomMargin = 4 }
        })
    }

    /**
     * The layout's hint acts as the floating label, and the placeholder is set as the edit text's
     * own hint. Only password fields change the input type; the others keep the edit text's
     * default.
     */
    private fun createTextInput(hint: String, placeholder: String, password: Boolean = false): TextInputLayout {
        val til = TextInputLayout(this).apply {
            this.hint = hint
            isHintEnabled = true
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_FILLED
        }
        // Built with the layout's context so it uses the same theming as its TextInputLayout
        // before being added as its child.
        val et = TextInputEditText(til.context).apply {
            this.hint = placeholder
            // Single-line fields give the keyboard an action key, which the editor-action
            // listeners in steps 3 and 4 use to submit.
            isSingleLine = true
            if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        til.addView(et)
        til.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = 12 }
        return til
    }

    private fun createPrimaryButton(text: String): MaterialButton {
        return MaterialButton(this).apply {
            this.text = text
            // Keeps the button text in the given case instead of letting the button style turn it
            // into capitals.
            isAllCaps = false
            textSize = 15f
            cornerRadius = 12
            setTextColor(resources.getColor(android.R.color.white, theme))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 16 }
        }
    }

    /**
     * Used only when the step-1 circle load fails. The other steps build their Toasts inline.
     */
    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
