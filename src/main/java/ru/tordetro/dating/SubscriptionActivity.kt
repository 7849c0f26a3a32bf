/*
 * Drives one payment attempt: onCreate reads the token and requests an invoice, whose payment_url
 * is loaded into the WebView. Back and the up arrow both go through leave, which asks the server
 * whether the subscription is active before setting the result and closing. The token is read once
 * and shared by both requests.
 */
package ru.tordetro.dating

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.utils.ErrorHandler

/**
 * Creates a subscription invoice and opens its payment page in the web view. On leaving it asks
 * the server again and returns RESULT_OK only when the subscription is active.
 */
class SubscriptionActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    /**
     * Set in onCreate before createSubscription runs; leave reads it too.
     */
    private lateinit var token: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Подписка"

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)
        // Страница оплаты открывается внутри экрана, а не во внешнем браузере
        webView.webViewClient = WebViewClient()

        // With no saved token the screen shows a toast, opens login and returns before any
        // request.
        token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", null) ?: run {
            Toast.makeText(this, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
            ErrorHandler.redirectToLogin(this)
            return
        }
        createSubscription()
    }

    private fun createSubscription() {
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val response = ApiService.authService.createSubscription(token)
                val url = response.body()?.payment_url
                // Branch order matters: a 2xx reply with success false or without payment_url ends
                // at the second branch, so success true with a null url shows the body's error or
                // "Не удалось создать счёт"; 401 and 403 are only reached for non-2xx replies.
                when {
                    response.body()?.success == true && url != null -> webView.loadUrl(url)
                    response.isSuccessful -> showError(response.body()?.error ?: "Не удалось создать счёт")
                    response.code() == 401 -> ErrorHandler.redirectToLogin(this@SubscriptionActivity)
                    response.code() == 403 -> ErrorHandler.showBanDialogAndLogout(this@SubscriptionActivity)
                    else -> showError(ErrorHandler.getErrorMessage(HttpException(response)))
                }
            } catch (e: Exception) {
                showError(ErrorHandler.getErrorMessage(e))
            }
            // Hidden once the invoice request ends; the loading of the payment page itself is not
            // tracked by this bar.
            progressBar.visibility = View.GONE
        }
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    /**
     * The payment result is not trusted from the page: only the server's check counts.
     */
    private fun leave() {
        lifecycleScope.launch {
            val active = try {
                ApiService.authService.checkSubscription(token).body()?.active == true
            } catch (e: Exception) {
                // A failed check counts as not active.
                false
            }
            if (active) {
                // Otherwise no result is set, so the caller gets the default RESULT_CANCELED.
                setResult(RESULT_OK)
            } else {
                Toast.makeText(this@SubscriptionActivity, "Оплата не завершена", Toast.LENGTH_SHORT).show()
            }
            // The screen closes only after the check returns, in both cases.
            finish()
        }
    }

    override fun onBackPressed() {
        // super is not called, so back never closes the screen without the server check.
        leave()
    }

    override fun onSupportNavigateUp(): Boolean {
        leave()
        return true
    }
}
