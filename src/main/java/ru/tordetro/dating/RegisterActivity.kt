/*
 * Runs a sign-up form. It formats the phone field live as the country prefix plus a mask, and on
 * submit it checks the fields in a fixed order before sending one registration request. The
 * country spinner, the phone watcher, the paste button and the submit check all read
 * selectedCountryCode. Each of them strips the prefix digits and compares the length against the
 * same requiredDigitsCount entry. A successful response stores the returned token and user id in
 * the "auth" preferences and replaces the task with the home screen. A rejected request, an
 * incomplete reply or a thrown error is shown as a toast.
 */
package ru.tordetro.dating

import android.content.ClipboardManager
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import java.time.LocalDate
import java.time.Period
import java.util.Calendar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.RegisterRequest

class RegisterActivity : AppCompatActivity() {

    private lateinit var etName: EditText
    private lateinit var spinnerCountryCode: Spinner
    private lateinit var etPhone: EditText
    private lateinit var btnPaste: ImageButton
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var spinnerDay: Spinner
    private lateinit var spinnerMonth: Spinner
    private lateinit var spinnerYear: Spinner
    private lateinit var rgGender: RadioGroup
    private lateinit var rbMale: RadioButton
    private lateinit var rbFemale: RadioButton
    private lateinit var cbTerms: CheckBox
    private lateinit var cbPrivacy: CheckBox
    private lateinit var tvTermsLink: TextView
    private lateinit var tvPrivacyLink: TextView
    private lateinit var btnRegister: Button

    /**
     * Holds the prefix taken from the chosen spinner entry. It is the key into both maps below and
     * starts as "+7".
     */
    private var selectedCountryCode = "+7"
    /**
     * Set while afterTextChanged rewrites the field itself, so the edit caused by that rewrite is
     * not formatted a second time.
     */
    private var ignoreTextChange = false
    /**
     * Holds the digits the field had just before the latest edit, as recorded by
     * beforeTextChanged.
     */
    private var beforeRawDigits = ""

    /**
     * Masks for the local part of a number: each '#' or 'X' takes one digit and every other
     * character is copied as is. A code not listed here falls back to fourteen '#'.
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
     * Gives the local digits a complete number needs, without the prefix digits; an unlisted code
     * falls back to 10. For every listed code the count equals the number of '#' in its mask, e.g.
     * "+33" has 9 in "# ## ## ## ##".
     */
    private val requiredDigitsCount = mapOf(
        "+7" to 10,
        "+380" to 9,
        "+375" to 9,
        "+77" to 9,
        "+1" to 10,
        "+44" to 10,
        "+49" to 10,
        "+33" to 9,
        "+34" to 9,
        "+39" to 10
    )

    /**
     * initViews must run first, because every later setup step reads the lateinit view fields and
     * those throw if read before they are assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        initViews()
        setupCountrySpinner()
        setupDateSpinners()
        setupPhoneInput()
        setupPasteButton()
        setupCheckboxes()
        setupLinks()
        setupRegisterButton()
    }

    private fun initViews() {
        etName = findViewById(R.id.etName)
        spinnerCountryCode = findViewById(R.id.spinnerCountryCode)
        etPhone = findViewById(R.id.etPhone)
        btnPaste = findViewById(R.id.btnPaste)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        spinnerDay = findViewById(R.id.spinnerDay)
        spinnerMonth = findViewById(R.id.spinnerMonth)
        spinnerYear = findViewById(R.id.spinnerYear)
        rgGender = findViewById(R.id.rgGender)
        rbMale = findViewById(R.id.rbMale)
        rbFemale = findViewById(R.id.rbFemale)
        cbTerms = findViewById(R.id.cbTerms)
        cbPrivacy = findViewById(R.id.cbPrivacy)
        tvTermsLink = findViewById(R.id.tvTermsLink)
        tvPrivacyLink = findViewById(R.id.tvPrivacyLink)
        btnRegister = findViewById(R.id.btnRegister)
    }

    private fun setupCountrySpinner() {
        // Each entry must begin with the code and a space, because the selection handler keeps
        // only the text before the first space.
        val countries = resources.getStringArray(R.array.country_codes)
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countries) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.warm_text))
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.warm_text))
                return view
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCountryCode.adapter = adapter

        spinnerCountryCode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selected = parent.getItemAtPosition(position).toString()
                // An entry with no space is used whole.
                selectedCountryCode = selected.substringBefore(" ")
                updateHint()
                // Clearing the field runs the phone watcher with no digits, so it writes the new
                // prefix and the bare mask, e.g. "+7 (###) ###-##-##".
                etPhone.setText("")
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun updateHint() {
        val format = countryFormats[selectedCountryCode] ?: "##############"
        // For "+7" this gives the hint "+7 (___) ___-__-__".
        val digitPlaceholder = format.replace(Regex("[#X]"), "_")
        etPhone.hint = "$selectedCountryCode $digitPlaceholder"
    }

    private fun setupDateSpinners() {
        val daysAdapter = buildSpinnerAdapter((1..31).map { it.toString() })
        spinnerDay.adapter = daysAdapter

        val monthsAdapter = buildSpinnerAdapter((1..12).map { it.toString() })
        spinnerMonth.adapter = monthsAdapter

        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Lists years newest first, from 18 back to 100 years before the current year, so index 0
        // is currentYear - 18.
        val yearsRange = (currentYear - 100..currentYear - 18).reversed().map { it.toString() }
        val yearsAdapter = buildSpinnerAdapter(yearsRange)
        spinnerYear.adapter = yearsAdapter
        val defaultYear = (currentYear - 25).toString()
        // currentYear - 25 is seven steps below the first entry, so it sits at index 7 and is
        // always found.
        val yearIndex = yearsRange.indexOf(defaultYear)
        if (yearIndex >= 0) spinnerYear.setSelection(yearIndex)

        spinnerDay.setSelection(0)
        spinnerMonth.setSelection(0)
    }

    /**
     * Gives the date spinners the same text colour as the country spinner, for both the closed
     * view and the drop-down rows.
     */
    private fun buildSpinnerAdapter(items: List<String>): ArrayAdapter<String> {
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.warm_text))
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.warm_text))
                return view
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    private fun setupPhoneInput() {
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                beforeRawDigits = s?.toString()?.filter { it.isDigit() } ?: ""
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The guard stops the re-entry caused by s.replace below; a null editable is
                // ignored.
                if (ignoreTextChange || s == null) return
                val currentText = s.toString()
                val newRawDigits = currentText.filter { it.isDigit() }
                val deltaDigits = newRawDigits.length - beforeRawDigits.length

                var numberPart = newRawDigits
                val countryDigits = selectedCountryCode.filter { it.isDigit() }
                // An unlisted code expects 10 digits.
                val requiredDigits = requiredDigitsCount[selectedCountryCode] ?: 10
                // The prefix's own digits are part of the text, so they are removed once before
                // the local digits are counted. Bare digits, as the paste button sets them, have
                // no prefix yet and are all local unless there are more than a local number holds.
                if (numberPart.startsWith(countryDigits) &&
                    (currentText.any { !it.isDigit() } || numberPart.length > requiredDigits)) {
                    numberPart = numberPart.substring(countryDigits.length)
                }

                // Keeps only the first requiredDigits local digits. With "+7", an eleventh digit
                // typed at the end is dropped and the field returns to the ten-digit text.
                if (numberPart.length > requiredDigits) {
                    numberPart = numberPart.substring(0, requiredDigits)
                }

                val format = countryFormats[selectedCountryCode] ?: "##############"
                // For "+7" and the digits "95", this gives "(95#) ###-##-##", so finalText is "+7
                // (95#) ###-##-##".
                val formattedLocal = formatLocalNumber(numberPart, format)
                val finalText = "$selectedCountryCode $formattedLocal"

                // Rewriting only when the text differs ends the cycle: the re-entry is blocked by
                // the flag, and an unchanged text causes no further edit.
                if (finalText != currentText) {
                    ignoreTextChange = true
                    s.replace(0, s.length, finalText)
                    // Places the cursor right after the last local digit, clamped to the new text.
                    val newCursorPos = calculateNewCursorPosition(deltaDigits, numberPart, finalText)
                    etPhone.setSelection(newCursorPos.coerceIn(0, finalText.length))
                    ignoreTextChange = false
                }

                // Flags a partly typed number. An empty local part or an exact count clears the
                // error.
                if (numberPart.isNotEmpty() && numberPart.length != requiredDigits) {
                    etPhone.error = "Ожидается $requiredDigits цифр"
                } else {
                    etPhone.error = null
                }
            }
        })
    }

    /**
     * Fills the mask placeholders from the left with the digits. Unfilled placeholders stay in the
     * text as non-digits, so the next edit treats them as separators and filters them out. For
     * example, "912" in "(###) ###-##-##" gives "(912) ###-##-##".
     */
    private fun formatLocalNumber(digits: String, format: String): String {
        val sb = StringBuilder()
        var index = 0
        for (ch in format) {
            if (ch == '#' || ch == 'X') {
                if (index < digits.length) {
                    sb.append(digits[index])
                    index++
                } else {
                    sb.append(ch)
                }
            } else {
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Starts just after the "<code> " prefix and walks the local text until it has passed as many
     * digits as numberPart holds. For "+7 (95#) ###-##-##" with numberPart "95", it starts at 3,
     * passes '(', '9' and '5', and returns 6, just after the '5'. An empty numberPart gives 3.
     */
    private fun calculateNewCursorPosition(deltaDigits: Int, numberPart: String, fullText: String): Int {
        val localText = fullText.substringAfter("$selectedCountryCode ")
        var digitCount = 0
        var position = selectedCountryCode.length + 1
        for (ch in localText) {
            // The check runs before the character is counted, so the walk stops on the first
            // character after the last digit rather than after it.
            if (digitCount >= numberPart.length) break
            if (ch.isDigit()) digitCount++
            position++
        }
        return position
    }

    private fun setupPasteButton() {
        btnPaste.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val pasted = clip.getItemAt(0).text.toString()
                val digitsOnly = pasted.filter { it.isDigit() }
                val countryDigits = selectedCountryCode.filter { it.isDigit() }
                var localDigits = digitsOnly
                // Strips the selected code's digits from a pasted full number. For "+7", a leading
                // 8 is also removed, so "8 912 345-67-89" becomes "9123456789".
                if (localDigits.startsWith(countryDigits)) {
                    localDigits = localDigits.substring(countryDigits.length)
                } else if (selectedCountryCode == "+7" && (localDigits.startsWith("7") || localDigits.startsWith("8"))) {
                    localDigits = localDigits.substring(1)
                }
                // Bare digits then go through the phone watcher. It keeps them all as local digits
                // unless they exceed the required count, and only then strips a leading prefix.
                etPhone.setText(localDigits)
            } else {
                Toast.makeText(this, "Буфер обмена пуст", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupCheckboxes() {
        // The register button is enabled only while both boxes are checked; each checkbox change
        // re-evaluates it.
        val enableRegister = {
            btnRegister.isEnabled = cbTerms.isChecked && cbPrivacy.isChecked
        }
        cbTerms.setOnCheckedChangeListener { _, _ -> enableRegister() }
        cbPrivacy.setOnCheckedChangeListener { _, _ -> enableRegister() }
    }

    private fun setupLinks() {
        tvTermsLink.setOnClickListener {
            startActivity(Intent(this, TermsActivity::class.java))
        }
        tvPrivacyLink.setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }
    }

    private fun setupRegisterButton() {
        btnRegister.setOnClickListener {
            attemptRegister()
        }
    }

    /**
     * Checks the date, age, name, phone, email and password in that order, stopping at the first
     * failure with a toast or a field error. Only after every check passes does it launch the
     * network call.
     */
    private fun attemptRegister() {
        val name = etName.text.toString().trim()
        // The field always begins with the prefix, so these digits include the code's own digits.
        // Mask placeholders are dropped by the filter.
        val rawPhoneInput = etPhone.text?.toString()?.filter { it.isDigit() } ?: ""
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString()
        val day = spinnerDay.selectedItem.toString().toInt()
        val month = spinnerMonth.selectedItem.toString().toInt()
        val year = spinnerYear.selectedItem.toString().toInt()
        // Builds an ISO date, e.g. year 1990, month 3, day 7 gives "1990-03-07".
        val birthDate = "%04d-%02d-%02d".format(year, month, day)

        // This check must come before LocalDate.parse below, which throws on a date such as
        // "…-02-31".
        if (!isValidDate(day, month, year)) {
            Toast.makeText(this, "Некорректная дата", Toast.LENGTH_SHORT).show()
            return
        }
        // The year spinner already ends 18 years back, but a later day or month in that last year
        // can still give an age of 17.
        val age = Period.between(LocalDate.parse(birthDate), LocalDate.now()).years
        if (age < 18) {
            Toast.makeText(this, "Вам должно быть не менее 18 лет", Toast.LENGTH_SHORT).show()
            return
        }
        if (name.isEmpty()) {
            etName.error = "Введите имя"
            return
        }
        if (rawPhoneInput.isEmpty()) {
            etPhone.error = "Введите номер телефона"
            return
        }

        val countryDigits = selectedCountryCode.filter { it.isDigit() }
        var localPhone = rawPhoneInput
        // Removes the prefix digits once, so "+7 (912) 345-67-89" yields "9123456789".
        if (localPhone.startsWith(countryDigits)) {
            localPhone = localPhone.substring(countryDigits.length)
        }
        val requiredDigits = requiredDigitsCount[selectedCountryCode] ?: 10
        if (localPhone.length != requiredDigits) {
            Toast.makeText(this, "Номер должен содержать $requiredDigits цифр", Toast.LENGTH_SHORT).show()
            return
        }
        // Sends the number without separators, e.g. "+79123456789".
        val fullPhone = "$selectedCountryCode$localPhone"

        if (email.isEmpty()) {
            etEmail.error = "Введите email"
            return
        }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.error = "Некорректный email"
            return
        }
        if (password.isEmpty()) {
            etPassword.error = "Введите пароль"
            return
        }
        if (password.length < 6) {
            etPassword.error = "Пароль должен быть не менее 6 символов"
            return
        }

        val gender = if (rbMale.isChecked) "male" else "female"

        val request = RegisterRequest(
            phone = fullPhone,
            email = email,
            password = password,
            name = name,
            birth_date = birthDate,
            gender = gender
        )

        // lifecycleScope cancels this request if the activity is destroyed. It runs on the main
        // thread, so the toasts and the navigation below can touch the UI directly.
        lifecycleScope.launch {
            try {
                val response = ApiService.authService.register(request)
                // Counts as success only when the response is successful and its body reports
                // success as true; any other case goes to the error branch.
                if (response.isSuccessful && response.body()?.success == true) {
                    // Сохраняем токен
                    val token = response.body()?.token
                    val userId = response.body()?.user_id
                    if (token != null && userId != null) {
                        getSharedPreferences("auth", MODE_PRIVATE).edit().apply {
                            putString("token", token)
                            putInt("user_id", userId)
                            apply()
                        }
                        Toast.makeText(this@RegisterActivity, "Регистрация успешна!", Toast.LENGTH_SHORT).show()
                        // Переходим на главный экран
                        startActivity(Intent(this@RegisterActivity, HomeActivity::class.java).apply {
                            // Clearing the task removes this screen and any earlier ones, so Back
                            // from HomeActivity does not return to the form.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        })
                        finish()
                    } else {
                        Toast.makeText(this@RegisterActivity, "Ошибка: неполный ответ сервера", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // Uses the server's error text when the body has one, otherwise the HTTP
                    // status code.
                    val errorMsg = response.body()?.error ?: "Ошибка регистрации (код ${response.code()})"
                    Toast.makeText(this@RegisterActivity, errorMsg, Toast.LENGTH_LONG).show()
                }
            } catch (e: CancellationException) {
                // The screen was closed during the request; that is no network error.
                throw e
            } catch (e: Exception) {
                Log.e("RegisterActivity", "Register error", e)
                Toast.makeText(this@RegisterActivity, "Ошибка сети: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Calendar is lenient by default, so an impossible date rolls over. For example, 31 February
     * becomes a day in March, and comparing the three fields back reveals the change and returns
     * false.
     */
    private fun isValidDate(day: Int, month: Int, year: Int): Boolean {
        return try {
            val cal = Calendar.getInstance()
            cal.set(year, month - 1, day)
            cal.get(Calendar.DAY_OF_MONTH) == day && cal.get(Calendar.MONTH) == month - 1 && cal.get(Calendar.YEAR) == year
        } catch (e: Exception) { false }
    }
}
