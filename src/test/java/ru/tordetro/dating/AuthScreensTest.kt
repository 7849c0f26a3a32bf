/*
 * Robolectric tests for registration, login, password reset and the terms and privacy screens, run
 * against the API with ApiServer as the server. Phone fields are filled the way a user would:
 * typing digit by digit at the cursor, or pasting from the clipboard through btnPaste. Results are
 * checked against the mask built by masked and against saved auth preferences and server data.
 * open waits for the country spinner to write "+7 (" first, so typed digits land after the prefix.
 */
package ru.tordetro.dating

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import java.util.Calendar
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.server.ApiServer

/** Jobs 2 (register), 3 (log in), 4 (forgot password) and 5 (terms and privacy). */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {

    /**
     * A getter, so each use reads the preferences afresh.
     */
    private val auth get() = TestSupport.app.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /** Opens the screen and waits until the country spinner has written "+7 " and its mask. */
    private fun <T : Activity> open(type: Class<T>): T {
        val activity = Robolectric.buildActivity(type).setup().get()
        // Country-code setup is asynchronous; typing before it lands would mix digits with the
        // prefix.
        TestSupport.waitFor("country code in the phone field") {
            activity.findViewById<EditText>(R.id.etPhone).text.startsWith("+7 (")
        }
        return activity
    }

    /** Types digit by digit at the cursor, as a keyboard does. */
    private fun type(field: EditText, digits: String) = digits.forEach { field.text.insert(field.selectionStart, "$it") }

    /**
     * Expects a 10-digit local number, e.g. 9012345678 gives "+7 (901) 234-56-78". Fewer than 8
     * characters throw.
     */
    private fun masked(local: String) =
        "+7 (${local.substring(0, 3)}) ${local.substring(3, 6)}-${local.substring(6, 8)}-${local.substring(8)}"

    /**
     * Sets the clipboard's primary clip for the paste button to read.
     */
    private fun clipboard(text: String) = (TestSupport.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("phone", text))

    /**
     * first throws if no item equals the value; items are compared as strings such as "15".
     */
    private fun Spinner.pick(value: String) = setSelection((0 until count).first { getItemAtPosition(it) == value })

    @Test
    fun registerRejectsShortPasswordThenRegistersAndOpensHome() {
        val activity = open(RegisterActivity::class.java)
        val phone = activity.findViewById<EditText>(R.id.etPhone)
        val password = activity.findViewById<EditText>(R.id.etPassword)
        val button = activity.findViewById<Button>(R.id.btnRegister)
        // A fresh 10-digit number per run, 8 plus the last nine digits of nanoTime. A remainder of
        // 42 gives 8000000042.
        val local = "8" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        type(phone, local)
        assertEquals(masked(local), phone.text.toString())
        activity.findViewById<EditText>(R.id.etName).setText("Ольга")
        activity.findViewById<EditText>(R.id.etEmail).setText("olga$local@mail.example")
        password.setText("12345")
        // The birth date is 15 June thirty years back, checked at the end as year-06-15.
        val year = Calendar.getInstance().get(Calendar.YEAR) - 30
        activity.findViewById<Spinner>(R.id.spinnerDay).pick("15")
        activity.findViewById<Spinner>(R.id.spinnerMonth).pick("6")
        activity.findViewById<Spinner>(R.id.spinnerYear).pick("$year")
        activity.findViewById<RadioButton>(R.id.rbMale).performClick()
        activity.findViewById<CheckBox>(R.id.cbTerms).performClick()
        // The button stays off until both terms and privacy are ticked.
        assertFalse(button.isEnabled)
        activity.findViewById<CheckBox>(R.id.cbPrivacy).performClick()
        assertTrue(button.isEnabled)

        button.performClick()
        // A 5-character password is refused in the field, and nothing opens.
        assertEquals("Пароль должен быть не менее 6 символов", password.error)
        assertNull(shadowOf(activity).nextStartedActivity)

        // The same number pasted with a leading 8; had the first attempt been sent, the phone would be taken now.
        clipboard("8 (${local.take(3)}) ${local.drop(3)}")
        activity.findViewById<View>(R.id.btnPaste).performClick()
        assertEquals(masked(local), phone.text.toString())
        password.setText("secret1")
        button.performClick()
        TestSupport.waitFor("registration") { activity.isFinishing }

        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val profile = runBlocking { ApiService.authService.getProfileWithToken(auth.getString("token", null)!!) }.body()!!.profile!!
        assertEquals(auth.getInt("user_id", 0), profile.id)
        // The phone is stored as +7 followed by the ten local digits.
        assertEquals(listOf("+7$local", "Ольга", "male", "$year-06-15"),
            listOf(profile.phone, profile.name, profile.gender, profile.birthDate))
    }

    @Test
    fun loginShowsServerErrorThenSignsIn() {
        val logged = mutableListOf<String>()
        // Collects OkHttp's java.util.logging output so the token can be searched for afterwards.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        val user = TestSupport.register("Ирина")
        val activity = open(LoginActivity::class.java)
        val phone = activity.findViewById<EditText>(R.id.etPhone)
        val password = activity.findViewById<EditText>(R.id.etPassword)
        // A local number that itself begins with 7 keeps that digit.
        clipboard("+7 701 234-56-78")
        activity.findViewById<View>(R.id.btnPaste).performClick()
        // Digits 77012345678 lose only the +7, leaving 7012345678.
        assertEquals(masked("7012345678"), phone.text.toString())
        clipboard(user.phone)
        activity.findViewById<View>(R.id.btnPaste).performClick()
        // user.phone begins with "+7", so drop(2) gives the local part.
        assertEquals(masked(user.phone.drop(2)), phone.text.toString())

        // A wrong password shows the server's message, opens nothing and stores no token.
        password.setText("wrong99")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        TestSupport.waitFor("server error") { ShadowToast.getTextOfLatestToast() == "Неверный номер телефона или пароль" }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(auth.getString("token", null))

        password.setText("secret1")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        TestSupport.waitFor("login") { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(user.id, auth.getInt("user_id", 0))
        val token = auth.getString("token", null)!!
        // Searches both OkHttp's log and Robolectric's ShadowLog.
        assertFalse("the session token is logged", logged.any { token in it } || ShadowLog.getLogs().any { token in it.msg })
        assertTrue(runBlocking { ApiService.authService.getProfileWithToken(token) }.isSuccessful)
    }

    @Test
    fun forgotPasswordChecksFieldAndSendsOnlyKnownEmail() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(ForgotPasswordActivity::class.java.name, intent.component?.className)
        // Built from the captured intent so any extras reach the new screen.
        val activity = Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get()
        val email = activity.findViewById<EditText>(R.id.etEmail)
        val send = activity.findViewById<Button>(R.id.btnSend)

        // An empty field is refused before any request.
        send.performClick()
        assertEquals("Введите email", email.error)

        // nanoTime makes an address unknown to the server on every run.
        email.setText("nobody${System.nanoTime()}@mail.example")
        send.performClick()
        TestSupport.waitFor("server error") { ShadowToast.getTextOfLatestToast() == "Пользователь с таким email не найден" }
        assertFalse(activity.isFinishing)

        val known = "reset${System.nanoTime()}@mail.example"
        TestSupport.register("Лена", email = known)
        email.setText(known)
        send.performClick()
        TestSupport.waitFor("reset request") { activity.isFinishing }
        // ApiServer records reset requests, so the test can see this one arrived.
        assertTrue(known in ApiServer.passwordResetRequests())
        assertEquals(activity.getString(R.string.forgot_password_instructions), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun termsAndPrivacyOpenFromLoginAndRegisterWithTheirTexts() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        opensText(login, R.id.tvTerms, TermsActivity::class.java, R.id.tvTermsText, R.string.terms_text)
        opensText(login, R.id.tvPrivacy, PrivacyActivity::class.java, R.id.tvPrivacyText, R.string.privacy_text)
        opensText(register, R.id.tvTermsLink, TermsActivity::class.java, R.id.tvTermsText, R.string.terms_text)
        opensText(register, R.id.tvPrivacyLink, PrivacyActivity::class.java, R.id.tvPrivacyText, R.string.privacy_text)
    }

    /**
     * Taps a link, checks which screen the intent names, then starts it and compares its text view
     * with the string resource.
     */
    private fun opensText(from: Activity, link: Int, screen: Class<out Activity>, textView: Int, text: Int) {
        from.findViewById<TextView>(link).performClick()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component?.className)
        val shown = Robolectric.buildActivity(screen, intent).setup().get()
        assertEquals(shown.getString(text), shown.findViewById<TextView>(textView).text.toString())
    }
}
