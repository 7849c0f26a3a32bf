/*
 * Validates the e-mail typed into etEmail and, if it passes, posts it to the password reset
 * endpoint in a coroutine tied to the activity's lifecycle. The send button and progress bar are
 * switched around the request. A reply with success true shows the instructions string and closes
 * the screen; every other outcome shows a toast and leaves the form open for another try.
 */
package ru.tordetro.dating

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.utils.ErrorHandler

/**
 * Asks for the account's e-mail and sends a password reset request. On success it shows the
 * instructions and closes.
 */
class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var btnSend: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Восстановление пароля"

        etEmail = findViewById(R.id.etEmail)
        btnSend = findViewById(R.id.btnSend)
        progressBar = findViewById(R.id.progressBar)

        btnSend.setOnClickListener { sendRequest() }
    }

    private fun sendRequest() {
        // Trimmed so that leading or trailing spaces neither fail the pattern check nor reach the
        // server.
        val email = etEmail.text.toString().trim()
        // Те же проверки, что и при регистрации
        if (email.isEmpty()) {
            etEmail.error = "Введите email"
            return
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.error = "Некорректный email"
            return
        }

        // Disabled while the request runs so repeated taps cannot send it twice; it is enabled
        // again once the try block ends.
        btnSend.isEnabled = false
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // The request body is a single-entry map with the key email.
                val response = ApiService.authService.requestPasswordReset(mapOf("email" to email))
                if (response.isSuccessful) {
                    val body = response.body()
                    // Only an explicit true counts: a null body or success false falls to the else
                    // branch and keeps the screen open.
                    if (body?.success == true) {
                        Toast.makeText(this@ForgotPasswordActivity, getString(R.string.forgot_password_instructions), Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this@ForgotPasswordActivity, body?.error ?: "Ошибка отправки запроса", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // A non-2xx reply is wrapped in HttpException so ErrorHandler words it the
                    // same way as a thrown error.
                    Toast.makeText(this@ForgotPasswordActivity, ErrorHandler.getErrorMessage(HttpException(response)), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@ForgotPasswordActivity, ErrorHandler.getErrorMessage(e), Toast.LENGTH_LONG).show()
            }
            btnSend.isEnabled = true
            progressBar.visibility = View.GONE
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
