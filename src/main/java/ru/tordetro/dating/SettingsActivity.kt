/*
 * Shows and saves the user's notification, search radius and age preferences, and offers support
 * contact, subscription cancellation and profile deletion. onCreate binds the views, fills them
 * from the "settings" preferences, wires the buttons, then asks the server about the subscription
 * to decide whether the cancel button stays visible. Saving runs validateInput before
 * saveSettings, which writes the same keys loadSettings reads. Server calls take the token from
 * the "auth" preferences through getToken and run in lifecycleScope coroutines, turning HTTP,
 * network and other failures into toasts or the ErrorHandler ban dialog. A successful profile
 * deletion wipes both preference files and restarts at LoginActivity.
 */
package ru.tordetro.dating

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException
import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.utils.ErrorHandler

class SettingsActivity : AppCompatActivity() {
    /**
     * All view fields are lateinit and assigned in initViews, so any method touching them must run
     * after initViews or it throws UninitializedPropertyAccessException.
     */
    private lateinit var switchNotifications: SwitchMaterial
    private lateinit var sliderRadius: Slider
    private lateinit var tvRadiusValue: TextView
    private lateinit var etMinAge: EditText
    private lateinit var etMaxAge: EditText
    private lateinit var btnSave: Button
    private lateinit var btnDeleteProfile: Button
    private lateinit var btnSupport: Button
    private lateinit var btnCancelSubscription: Button

    companion object {
        /**
         * Log tag used by checkSubscriptionStatus when the token is missing or the request fails.
         */
        private const val TAG = "SettingsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Настройки"

        // Order matters: initViews must assign the view fields before loadSettings fills them and
        // setupListeners attaches to them; checkSubscriptionStatus comes last and may hide the
        // cancel button later, when its coroutine finishes.
        initViews()
        loadSettings()
        setupListeners()
        checkSubscriptionStatus()
    }

    private fun initViews() {
        switchNotifications = findViewById(R.id.switchNotifications)
        sliderRadius = findViewById(R.id.sliderRadius)
        tvRadiusValue = findViewById(R.id.tvRadiusValue)
        etMinAge = findViewById(R.id.etMinAge)
        etMaxAge = findViewById(R.id.etMaxAge)
        btnSave = findViewById(R.id.btnSave)
        btnSupport = findViewById(R.id.btnSupport)
        btnCancelSubscription = findViewById(R.id.btnCancelSubscription)
        btnDeleteProfile = findViewById(R.id.btnDeleteProfile)

        // Обновление значения радиуса при перемещении ползунка
        sliderRadius.addOnChangeListener { _, value, _ ->
            tvRadiusValue.text = "${value.toInt()} км"
        }
    }

    /**
     * Missing keys fall back to notifications on, a 50 km radius and ages 18 to 99; the catch
     * applies the same defaults if reading fails, for example when a key holds a value of another
     * type.
     */
    private fun loadSettings() {
        try {
            val prefs: SharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)

            // Загрузка сохраненных настроек
            val notificationsEnabled = prefs.getBoolean("notifications_enabled", true)
            switchNotifications.isChecked = notificationsEnabled

            val radius = prefs.getInt("search_radius", 50)
            // The radius is stored as an Int but the slider works in floats, so 50 becomes 50f;
            // the label is also set directly so it matches before the slider is moved.
            sliderRadius.value = radius.toFloat()
            tvRadiusValue.text = "$radius км"

            // Значения возраста
            val minAge = prefs.getInt("min_age", 18)
            val maxAge = prefs.getInt("max_age", 99)
            etMinAge.setText(minAge.toString())
            etMaxAge.setText(maxAge.toString())
        } catch (e: Exception) {
            // Установка значений по умолчанию при ошибке
            switchNotifications.isChecked = true
            sliderRadius.value = 50f
            tvRadiusValue.text = "50 км"
            etMinAge.setText("18")
            etMaxAge.setText("99")
        }
    }

    private fun setupListeners() {
        // finish runs only when validation passes; saveSettings catches its own errors, so the
        // screen closes even if saving failed.
        btnSave.setOnClickListener {
            if (validateInput()) {
                saveSettings()
                finish()
            }
        }

        btnSupport.setOnClickListener {
            openSupportEmail()
        }

        btnDeleteProfile.setOnClickListener {
            showDeleteConfirmationDialog()
        }

        btnCancelSubscription.setOnClickListener {
            showCancelSubscriptionDialog()
        }
    }

    /**
     * Checks run in order and the first failure shows its toast and returns false; empty or
     * non-numeric text gives null and fails the first or second branch. Example: min 30 and max 25
     * pass both range checks and fail the third.
     */
    private fun validateInput(): Boolean {
        return try {
            val minAge = etMinAge.text.toString().toIntOrNull()
            val maxAge = etMaxAge.text.toString().toIntOrNull()

            when {
                minAge == null || minAge < 18 || minAge > 99 -> {
                    Toast.makeText(this, "Минимальный возраст должен быть от 18 до 99", Toast.LENGTH_SHORT).show()
                    false
                }
                maxAge == null || maxAge < 18 || maxAge > 99 -> {
                    Toast.makeText(this, "Максимальный возраст должен быть от 18 до 99", Toast.LENGTH_SHORT).show()
                    false
                }
                minAge > maxAge -> {
                    Toast.makeText(this, "Минимальный возраст не может быть больше максимального", Toast.LENGTH_SHORT).show()
                    false
                }
                else -> true
            }
        } catch (e: NumberFormatException) {
            Toast.makeText(this, "Введите корректные значения возраста", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Writes the same keys loadSettings reads; apply saves in the background, so the call returns
     * before the write is done.
     */
    private fun saveSettings() {
        try {
            val prefs: SharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)
            val editor: SharedPreferences.Editor = prefs.edit()

            editor.putBoolean("notifications_enabled", switchNotifications.isChecked)
            // The float slider value is truncated, so 37.8 is stored as 37.
            editor.putInt("search_radius", sliderRadius.value.toInt())

            // The fallbacks to 18 and 99 only matter if this runs without validateInput, which
            // rejects non-numeric text before the save button reaches this point.
            val minAge = etMinAge.text.toString().toIntOrNull() ?: 18
            editor.putInt("min_age", minAge)

            val maxAge = etMaxAge.text.toString().toIntOrNull() ?: 99
            editor.putInt("max_age", maxAge)

            editor.apply()

            Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка при сохранении настроек: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openSupportEmail() {
        try {
            // ACTION_SENDTO with a mailto URI targets only apps that handle mail links, with the
            // subject and body prefilled.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:support@mail.example")
                putExtra(Intent.EXTRA_SUBJECT, "Поддержка TordeTro")
                putExtra(Intent.EXTRA_TEXT, "Опишите вашу проблему или вопрос...")
            }

            // With no app able to handle the intent, the address goes to the clipboard instead of
            // startActivity throwing.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                handleEmailFallback()
            }
        } catch (e: Exception) {
            handleEmailFallback()
        }
    }

    /**
     * Also used when building or starting the mail intent throws; if the clipboard fails too, only
     * a toast is shown.
     */
    private fun handleEmailFallback() {
        try {
            // Попытка скопировать email в буфер обмена
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Email", "support@mail.example")
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Email скопирован в буфер обмена", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Если даже это не сработало, показываем сообщение об ошибке
            Toast.makeText(this, "Не удалось скопировать email", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only ever hides the cancel button and never shows it, so it stays as laid out only when the
     * response succeeds with a body that is active and has a non-null end_date. A missing token
     * returns early and leaves the button untouched.
     */
    private fun checkSubscriptionStatus() {
        val token = getToken() ?: run {
            Log.e(TAG, "Token is null, cannot check subscription")
            return
        }

        lifecycleScope.launch {
            try {
                val response = ApiService.authService.checkSubscription(token)
                if (response.isSuccessful) {
                    val subscriptionResponse = response.body()
                    if (subscriptionResponse == null || !subscriptionResponse.active || subscriptionResponse.end_date == null) {
                        btnCancelSubscription.visibility = View.GONE
                    }
                } else {
                    btnCancelSubscription.visibility = View.GONE
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking subscription", e)
                btnCancelSubscription.visibility = View.GONE
            }
        }
    }

    /**
     * The negative button has no listener, so it just dismisses the dialog; only the positive
     * button calls cancelSubscription.
     */
    private fun showCancelSubscriptionDialog() {
        AlertDialog.Builder(this)
            .setTitle("Отмена подписки")
            .setMessage("Вы уверены, что хотите отменить подписку? Доступ сохранится до конца оплаченного периода.")
            .setPositiveButton("Отменить") { _, _ ->
                cancelSubscription()
            }
            .setNegativeButton("Оставить", null)
            .show()
    }

    /**
     * Success needs both an HTTP success and a body whose success flag is true; otherwise the
     * body's error text is shown, or a default message when the body is null.
     */
    private fun cancelSubscription() {
        val token = getToken() ?: run {
            Toast.makeText(this, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                val response = ApiService.authService.cancelSubscription(token)
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@SettingsActivity, "Подписка отменена", Toast.LENGTH_LONG).show()
                    btnCancelSubscription.visibility = View.GONE
                } else {
                    val errorMessage = response.body()?.error ?: "Ошибка при отмене подписки"
                    Toast.makeText(this@SettingsActivity, errorMessage, Toast.LENGTH_LONG).show()
                }
            } catch (e: HttpException) {
                val errorMessage = ErrorHandler.getErrorMessage(e)
                // A ban is detected from the message text: one containing "403" or the word for
                // blocked opens the ban dialog and logout instead of a toast.
                if (errorMessage.contains("403") || errorMessage.contains("заблокирован")) {
                    ErrorHandler.showBanDialogAndLogout(this@SettingsActivity)
                } else {
                    Toast.makeText(this@SettingsActivity, errorMessage, Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                // IOException is caught before the general Exception branch so network failures
                // get their own message.
                Toast.makeText(this@SettingsActivity, "Ошибка сети: проверьте подключение к интернету", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                val errorMessage = ErrorHandler.getErrorMessage(e)
                if (errorMessage.contains("403") || errorMessage.contains("заблокирован")) {
                    ErrorHandler.showBanDialogAndLogout(this@SettingsActivity)
                } else {
                    Toast.makeText(this@SettingsActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The catch only covers building and showing the dialog; deleteProfile runs later from the
     * button callback.
     */
    private fun showDeleteConfirmationDialog() {
        try {
            AlertDialog.Builder(this)
                .setTitle("Удаление профиля")
                .setMessage("Вы уверены, что хотите удалить свой профиль? Это действие необратимо. Все ваши данные, включая фото, лайки, мэтчи и сообщения, будут безвозвратно удалены.")
                .setPositiveButton("Удалить") { _, _ ->
                    deleteProfile()
                }
                .setNegativeButton("Отмена", null)
                .show()
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка при отображении диалога", Toast.LENGTH_SHORT).show()
        }
    }

    private fun deleteProfile() {
        val token = getToken()
        // Unlike cancelSubscription, an empty token is rejected as well as a null one.
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                val response = ApiService.authService.deleteProfile(token)
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@SettingsActivity, "Профиль удалён", Toast.LENGTH_LONG).show()
                    clearPreferencesAndLogout()
                } else if (response.isSuccessful) {
                    val errorMessage = response.body()?.error ?: "Ошибка при удалении профиля"
                    Toast.makeText(this@SettingsActivity, errorMessage, Toast.LENGTH_LONG).show()
                } else {
                    // Сообщение по HTTP-коду ответа
                    val errorMessage = when (response.code()) {
                        401 -> "Ошибка авторизации"
                        500 -> "Внутренняя ошибка сервера"
                        403 -> "Доступ запрещен"
                        404 -> "Профиль не найден"
                        else -> "Ошибка сервера: ${response.code()}"
                    }
                    // A 403 is treated as a ban and logs the user out instead of showing a toast.
                    if (response.code() == 403) {
                        ErrorHandler.showBanDialogAndLogout(this@SettingsActivity)
                    } else {
                        Toast.makeText(this@SettingsActivity, errorMessage, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: HttpException) {
                val errorMessage = ErrorHandler.getErrorMessage(e)
                if (errorMessage.contains("403") || errorMessage.contains("заблокирован")) {
                    ErrorHandler.showBanDialogAndLogout(this@SettingsActivity)
                } else {
                    Toast.makeText(this@SettingsActivity, errorMessage, Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                Toast.makeText(this@SettingsActivity, "Ошибка сети: проверьте подключение к интернету", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                val errorMessage = ErrorHandler.getErrorMessage(e)
                if (errorMessage.contains("403") || errorMessage.contains("заблокирован")) {
                    ErrorHandler.showBanDialogAndLogout(this@SettingsActivity)
                } else {
                    Toast.makeText(this@SettingsActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs only after the server confirms deletion; clearing "auth" removes the token, so later
     * getToken calls return null.
     */
    private fun clearPreferencesAndLogout() {
        try {
            // Очищаем токен и данные пользователя
            getSharedPreferences("auth", MODE_PRIVATE).edit().clear().apply()
            // Clearing "settings" makes the next loadSettings fall back to its defaults.
            getSharedPreferences("settings", MODE_PRIVATE).edit().clear().apply()

            // Переход на экран входа
            val intent = Intent(this, LoginActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from the
                // login screen cannot return here.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка при выходе из аккаунта", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns null when no token is stored or reading the preferences throws; callers treat null
     * as not logged in.
     */
    private fun getToken(): String? {
        return try {
            getSharedPreferences("auth", MODE_PRIVATE).getString("token", null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The toolbar up arrow behaves like Back and closes the screen without saving.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
