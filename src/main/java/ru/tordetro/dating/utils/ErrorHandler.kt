/*
 * Maps failures of network calls to Russian user-facing text and ends a session by sending the
 * user back to login. HttpException gets a text by status code, IOException a network text, and
 * anything else its own message. showBanDialogAndLogout ends in redirectToLogin once OK is tapped.
 */
package ru.tordetro.dating.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import retrofit2.HttpException
import ru.tordetro.dating.LoginActivity
import java.io.IOException

object ErrorHandler {

    // Callers look for "Сессия истекла" (401) and "заблокирован" (403) in this text.
    fun getErrorMessage(e: Throwable): String = when (e) {
        is HttpException -> when (e.code()) {
            401 -> "Сессия истекла. Войдите заново"
            // Any other code, e.g. 500, falls to the else branch and is shown with its number.
            403 -> "Ваш аккаунт заблокирован"
            else -> "Ошибка сервера (код ${e.code()})"
        }
        is IOException -> "Ошибка сети: проверьте подключение к интернету"
        else -> "Ошибка: ${e.message}"
    }

    // Стираем сохранённый вход и открываем экран входа новой задачей
    fun redirectToLogin(activity: Activity) {
        // clear() removes every key in "auth", not only the token; apply() empties the in-memory
        // copy at once and writes to disk later.
        activity.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().clear().apply()
        val intent = Intent(activity, LoginActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back cannot
            // return to a signed-in screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }

    fun showBanDialogAndLogout(activity: Activity) {
        // setCancelable(false) means neither Back nor an outside tap closes it, so OK and its
        // logout are the only way out.
        AlertDialog.Builder(activity)
            .setTitle("Аккаунт заблокирован")
            .setMessage("Ваш аккаунт заблокирован. Вы будете перенаправлены на экран входа.")
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> redirectToLogin(activity) }
            .show()
    }
}
