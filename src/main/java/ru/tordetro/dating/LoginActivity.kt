/*
 * Runs the login screen: the user picks a country code in a spinner, types or pastes a phone
 * number and a password, and the screen sends them to the server. The selected code drives
 * everything else: it chooses the mask in countryFormats and the digit count in
 * requiredDigitsCount. These in turn control the hint, the live formatting in the phone
 * TextWatcher, the prefix stripping on paste and the check in attemptLogin. On success the token
 * and user id go into the "auth" preferences and HomeActivity replaces this screen.
 */
package ru.tordetro.dating

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.content.ClipboardManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.AuthResponse
import ru.tordetro.dating.model.LoginRequest

class LoginActivity : AppCompatActivity() {

    private lateinit var spinnerCountryCode: Spinner
    private lateinit var etPhone: EditText
    private lateinit var btnPaste: ImageButton
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var tvForgotPassword: TextView
    private lateinit var tvTerms: TextView
    private lateinit var tvPrivacy: TextView

    /**
     * Until the spinner reports a selection this is "+7". After that it holds the spinner item's
     * text before its first space, or the whole item if it has no space.
     */
    private var selectedCountryCode = "+7"
    /**
     * True only while afterTextChanged rewrites the field. The rewrite fires the watcher again,
     * and this flag makes that nested call return at once.
     */
    private var ignoreTextChange = false
    private var beforeRawDigits = ""

    /**
     * In each mask, '#' is one digit slot and every other character is copied as it is. Each mask
     * has exactly as many '#' as requiredDigitsCount gives for its key. A code with no entry falls
     * back to fourteen bare slots.
     */
    private val countryFormats = mapOf(
        "+7" to "(###) ###-##-##",
        "+380" to "(##) ###-##-##",
        "+375" to "(##) ###-##-##",
        "+77" to "(##) ###-##-##",
        "+1" to "(###) ###-####",
        "+44" to "(####) ######",
        "+49" to "(####) ######",
        "+33" to "# ## ## ## ##",
        "+34" to "### ### ###",
        "+39" to "### ### ####"
    )

    /**
     * Counts only the local digits, without the country code, so "+7" expects 10 digits after the
     * 7. A code missing here is treated as needing 10.
     */
    private val requiredDigitsCount = mapOf(
        "+7" to 10, "+380" to 9, "+375" to 9, "+77" to 9,
        "+1" to 10, "+44" to 10, "+49" to 10, "+33" to 9,
        "+34" to 9, "+39" to 10
    )

    /**
     * The views must be bound before the setup calls, because those calls and their listeners use
     * these lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        spinnerCountryCode = findViewById(R.id.spinnerCountryCode)
        etPhone = findViewById(R.id.etPhone)
        btnPaste = findViewById(R.id.btnPaste)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvForgotPassword = findViewById(R.id.tvForgotPassword)
        tvTerms = findViewById(R.id.tvTerms)
        tvPrivacy = findViewById(R.id.tvPrivacy)

        setupCountrySpinner()
        setupPhoneInput()
        setupPasteButton()

        btnLogin.setOnClickListener { attemptLogin() }
        tvForgotPassword.setOnClickListener { startActivity(Intent(this, ForgotPasswordActivity::class.java)) }
        tvTerms.setOnClickListener { startActivity(Intent(this, TermsActivity::class.java)) }
        tvPrivacy.setOnClickListener { startActivity(Intent(this, PrivacyActivity::class.java)) }
    }

    private fun setupCountrySpinner() {
        // Each entry is expected to start with the dialling code followed by a space, since
        // onItemSelected keeps only the text before the first space.
        val countries = resources.getStringArray(R.array.country_codes)
        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            countries
        ) {
            // The cast holds because simple_spinner_item is a single TextView. The same holds for
            // the dropdown layout below.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as TextView).setTextColor(ContextCompat.getColor(this@LoginActivity, R.color.warm_text))
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as TextView).setTextColor(ContextCompat.getColor(this@LoginActivity, R.color.warm_text))
                return view
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCountryCode.adapter = adapter

        spinnerCountryCode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Clearing the field runs afterTextChanged with no digits, which fills it with the new
            // code and its empty mask, e.g. "+7 (###) ###-##-##". The cursor then sits at 3, right
            // after "+7 ".
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selected = parent.getItemAtPosition(position).toString()
                selectedCountryCode = selected.substringBefore(" ")
                updateHint()
                etPhone.setText("")
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun updateHint() {
        val mask = countryFormats[selectedCountryCode] ?: "##############"
        // Both '#' and 'X' become '_', so "+7" shows "+7 (___) ___-__-__".
        etPhone.hint = "$selectedCountryCode ${mask.replace(Regex("[#X]"), "_")}"
    }

    private fun setupPhoneInput() {
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Запоминаем только цифры ДО изменения
                beforeRawDigits = s?.toString()?.filter { it.isDigit() } ?: ""
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Ничего не делаем, всё в afterTextChanged
            }

            override fun afterTextChanged(s: Editable?) {
                // A null editable or the watcher's own rewrite is passed over. Without this check
                // s.replace would recurse without end.
                if (ignoreTextChange || s == null) return

                val fullText = s.toString()
                // === 1. Извлекаем только цифры из текущего текста ===
                val allDigits = fullText.filter { it.isDigit() }
                val delta = allDigits.length - beforeRawDigits.length

                // === 2. Отделяем номер от кода страны ===
                val countryDigits = selectedCountryCode.filter { it.isDigit() }
                // maxDigits caps how many local digits the field keeps and sets the length the
                // error message asks for.
                val maxDigits = requiredDigitsCount[selectedCountryCode] ?: 10
                // The field starts with the code after the first format, so its digits are dropped
                // here. Example: "+7 (912) 345-67-89" gives "79123456789", then local "9123456789".
                // Bare digits, as the paste button sets them, are all local unless there are more
                // than a local number holds: a pasted "7012345678" keeps its 7.
                val localDigits = if (allDigits.startsWith(countryDigits) &&
                    (fullText.any { !it.isDigit() } || allDigits.length > maxDigits)) {
                    allDigits.substring(countryDigits.length)
                } else {
                    allDigits
                }

                // Any digit past the limit is dropped. Typing an eleventh digit into a full "+7"
                // number leaves the text as it was.
                val limitedLocalDigits = localDigits.take(maxDigits)

                // === 3. Форматируем номер ===
                val mask = countryFormats[selectedCountryCode] ?: "##############"
                // Typing "9" after the template "+7 " gives "+7 9(###) ###-##-##", digits "79" and
                // local "9". This formats to "(9##) ###-##-##", and newText becomes "+7 (9##)
                // ###-##-##".
                val formattedLocal = formatLocalNumber(limitedLocalDigits, mask)
                val newText = "$selectedCountryCode $formattedLocal"

                // === 4. Обновляем EditText ТОЛЬКО если текст изменился ===
                if (newText != fullText) {
                    // Set before replace because replace calls the watcher again synchronously.
                    ignoreTextChange = true

                    // Заменяем текст
                    s.replace(0, s.length, newText)

                    // Рассчитываем новую позицию курсора
                    val newCursorPos = calculateNewCursorPosition(
                        delta,
                        localDigits,
                        newText
                    )

                    // The position is clamped, so it can never fall outside the new text.
                    etPhone.setSelection(newCursorPos.coerceIn(0, newText.length))
                    ignoreTextChange = false
                }

                // === 5. Валидация ===
                if (limitedLocalDigits.isNotEmpty() && limitedLocalDigits.length != maxDigits) {
                    // limitedLocalDigits never exceeds maxDigits, so this flags only a partial
                    // number. "+7 (912) 3##-##-##" has 4 digits and shows the error, while an
                    // empty or full number clears it.
                    etPhone.error = "Ожидается $maxDigits цифр"
                } else {
                    etPhone.error = null
                }
            }
        })
    }

    /**
     * Walks the mask and fills each '#' or 'X' slot with the next digit. Unfilled slots keep their
     * mask character, and digits beyond the last slot are ignored. For example, "912" with "(###)
     * ###-##-##" gives "(912) ###-##-##".
     */
    private fun formatLocalNumber(digits: String, mask: String): String {
        val result = StringBuilder()
        var digitIndex = 0

        for (char in mask) {
            if (char == '#' || char == 'X') {
                if (digitIndex < digits.length) {
                    result.append(digits[digitIndex])
                    digitIndex++
                } else {
                    result.append(char)
                }
            } else {
                result.append(char)
            }
        }
        return result.toString()
    }

    /**
     * Counts the characters after "code " until as many digits have been passed as the local
     * number holds. Mask placeholders are not digits, so the cursor stops right after the last
     * real digit.
     */
    private fun calculateNewCursorPosition(
        delta: Int,
        newLocalDigits: String,
        newText: String
    ): Int {
        // Курсор ставится сразу после последней введённой цифры номера
        var pos = selectedCountryCode.length + 1 // "+7 "
        var digitCount = 0
        // newText always starts with the code and a space, so this is exactly the formatted local
        // part.
        val localStart = newText.substringAfter("$selectedCountryCode ")

        // For local "91" in "+7 (91#) ###-##-##", pos starts at 3, passes '(', '9' and '1', and
        // stops at 6, before the first '#'.
        for (char in localStart) {
            if (digitCount >= newLocalDigits.length) break
            if (char.isDigit()) digitCount++
            pos++
        }
        return pos
    }

    private fun setupPasteButton() {
        btnPaste.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                // Only the first clip item's digits are used, so "8 (912) 345-67-89" becomes
                // "89123456789".
                var pasted = clip.getItemAt(0).text.toString().filter { it.isDigit() }
                val countryDigits = selectedCountryCode.filter { it.isDigit() }

                // For "+7", a leading 7 is caught here and the next branch removes only a leading
                // 8. "89123456789" becomes "9123456789".
                if (pasted.startsWith(countryDigits)) {
                    pasted = pasted.substring(countryDigits.length)
                } else if (selectedCountryCode == "+7" && (pasted.startsWith("7") || pasted.startsWith("8"))) {
                    pasted = pasted.substring(1)
                }

                // Setting bare digits runs the watcher, which formats them as a local number, e.g.
                // "+7 (912) 345-67-89".
                etPhone.setText(pasted)
            } else {
                Toast.makeText(this, "Буфер обмена пуст", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The field holds the code as well, so "+7 (912) 345-67-89" gives digits "79123456789".
     */
    private fun attemptLogin() {
        val rawPhone = etPhone.text?.toString() ?: ""
        var phoneDigits = rawPhone.filter { it.isDigit() }
        val password = etPassword.text.toString()

        // An emptied field still shows the code's digits, e.g. "7" from "+7 (###)…". So it passes
        // this check and fails the length check below instead.
        if (phoneDigits.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Заполните все поля", Toast.LENGTH_SHORT).show()
            return
        }

        val required = requiredDigitsCount[selectedCountryCode] ?: 10
        val countryDigits = selectedCountryCode.filter { it.isDigit() }

        // Removes the code digits, turning "79123456789" into the 10-digit "9123456789".
        if (phoneDigits.startsWith(countryDigits)) {
            phoneDigits = phoneDigits.substring(countryDigits.length)
        }

        if (phoneDigits.length != required) {
            Toast.makeText(this, "Номер должен содержать $required цифр", Toast.LENGTH_SHORT).show()
            return
        }

        // The server receives the code with its plus and the local digits, e.g. "+79123456789".
        val fullPhone = selectedCountryCode + phoneDigits
        val request = LoginRequest(fullPhone, password)

        // lifecycleScope cancels the request when the activity is destroyed and resumes on the
        // main thread, so the toasts and navigation below run on the UI thread.
        lifecycleScope.launch {
            try {
                val response = ApiService.authService.login(request)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true) {
                        val token = body.token
                        val userId = body.user_id
                        // Both the token and the user id are needed. A success reply missing
                        // either one is reported as an incomplete server response.
                        if (token != null && userId != null) {
                            // Сохраняем токен
                            getSharedPreferences("auth", MODE_PRIVATE).edit().apply {
                                putString("token", token)
                                putInt("user_id", userId)
                                apply()
                            }
                            Toast.makeText(this@LoginActivity, "Вход выполнен", Toast.LENGTH_SHORT).show()
                            // Переходим на главный экран
                            val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                            // Clearing the task together with finish() removes the login screen,
                            // so Back from the home screen does not return here.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        } else {
                            Toast.makeText(this@LoginActivity, "Ошибка: неполный ответ сервера", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Сервер вернул ошибку
                        val errorMsg = body?.error ?: "Ошибка входа (код ${response.code()})"
                        Toast.makeText(this@LoginActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                } else {
                    // HTTP ошибка (404, 500 и т.д.): body() здесь пуст, текст сервера лежит в errorBody
                    val errorMsg = runCatching { Gson().fromJson(response.errorBody()?.string(), AuthResponse::class.java)?.error }.getOrNull()
                        ?: "Ошибка входа (код ${response.code()})"
                    Toast.makeText(this@LoginActivity, errorMsg, Toast.LENGTH_LONG).show()
                }
            } catch (e: CancellationException) {
                // The screen was closed during the request; that is no network error.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as no connection or an unreadable reply, is logged with
                // its stack trace and shown with its message.
                Log.e("LoginActivity", "Login error", e)
                Toast.makeText(this@LoginActivity, "Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
