/*
 * Login screen. On start, if a user is saved, it checks the session with ApiClient and opens the
 * chat list on success, or clears the saved user on failure. Otherwise doLogin validates the typed
 * credentials, calls ApiClient.login on the IO dispatcher, then either saves the user and opens
 * the chat list or shows the error. openChatList hands the user's fields to the next screen as
 * extras and finishes this activity, so Back does not return here.
 */
package com.chat.client.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.chat.client.api.ApiClient
import com.chat.client.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var apiClient: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // apiClient must exist before the auto-login check and the click handlers, because all of
        // them use it.
        apiClient = ApiClient(this)

        // Авто-вход
        val savedUser = apiClient.getSavedUser()
        if (savedUser != null) {
            // The progress bar stays visible until the check fails; on success the activity
            // finishes instead of hiding it.
            binding.progressBar.visibility = View.VISIBLE
            lifecycleScope.launch {
                val result = apiClient.checkSession()
                if (result.isSuccess) {
                    openChatList(result.getOrThrow())
                } else {
                    apiClient.clearUser()
                    binding.progressBar.visibility = View.GONE
                }
            }
        }

        binding.btnLogin.setOnClickListener { doLogin() }
        binding.tvRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        // Returning true consumes the keyboard action after starting login, unless one runs.
        binding.etPassword.setOnEditorActionListener { _, _, _ ->
            if (binding.btnLogin.isEnabled) doLogin(); true
        }
    }

    private fun doLogin() {
        val login = binding.etLogin.text.toString().trim()
        val password = binding.etPassword.text.toString()

        // The login is trimmed before the empty check, so input made only of spaces counts as
        // empty; the password is not trimmed.
        if (login.isEmpty()) { binding.etLogin.error = "Введите логин"; return }
        if (password.isEmpty()) { binding.etPassword.error = "Введите пароль"; return }

        binding.progressBar.visibility = View.VISIBLE
        // Disabling the button prevents a second request while one is running, and the editor
        // action checks isEnabled for the same reason.
        binding.btnLogin.isEnabled = false

        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    apiClient.login(login, password)
                }
                
                // Сначала возвращаемся в UI поток для обновления кнопок
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    binding.btnLogin.isEnabled = true
                }

                if (result.isSuccess) {
                    val user = result.getOrThrow()
                    // Saving the user here is what lets getSavedUser find it and trigger
                    // auto-login on the next start.
                    apiClient.saveUser(user)
                    openChatList(user)
                } else {
                    val error = result.exceptionOrNull()
                    Log.e("LOGIN", "Login failed", error)
                    // Falls back to a fixed text when there is no exception or its message is
                    // null.
                    Toast.makeText(this@LoginActivity, error?.message ?: "Ошибка входа", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e("LOGIN", "Login crash", e)
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    binding.btnLogin.isEnabled = true
                    Toast.makeText(this@LoginActivity, "Ошибка: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun openChatList(user: com.chat.client.api.models.User) {
        val intent = Intent(this, ChatListActivity::class.java).apply {
            putExtra("user", user.name)
            // A null groupName or role is sent as an empty string, so these extras are never null.
            putExtra("group", user.groupName ?: "")
            putExtra("login", user.login)
            putExtra("role", user.role ?: "")
        }
        startActivity(intent)
        finish()
    }
}
