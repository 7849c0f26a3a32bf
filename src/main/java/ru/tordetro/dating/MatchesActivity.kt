/*
 * Shows the user's matches and opens ChatActivity for the one tapped. The list is requested again
 * on each onResume with the stored token. The reply is sorted by status into a login redirect, the
 * ban dialog, an error text in tvError or the match list, and the progress bar is hidden in every
 * case. tvError and tvEmpty are switched so that at most one of them is visible after a load.
 */
package ru.tordetro.dating

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.Match
import ru.tordetro.dating.ui.MatchesAdapter
import ru.tordetro.dating.utils.ErrorHandler

class MatchesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    /**
     * Holds the last load's failure text; it stays hidden on success because each load hides it
     * first.
     */
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matches)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Совпадения"

        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvError = findViewById(R.id.tvError)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume()
        // Loaded on every resume (also the first), so a return from the chat shows the new last message
        loadMatches()
    }

    private fun loadMatches() {
        val token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", null)
        if (token == null) {
            ErrorHandler.redirectToLogin(this)
            return
        }
        progressBar.visibility = View.VISIBLE
        // A reload clears an earlier error, so a successful retry does not leave the old message
        // on screen.
        tvError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val response = ApiService.authService.getMatches(token)
                val body = response.body()
                // Status branches are ordered: 401 and 403 come before the generic failure, and a
                // 2xx body must report success true before its matches are used.
                when {
                    response.code() == 401 -> ErrorHandler.redirectToLogin(this@MatchesActivity)
                    response.code() == 403 -> ErrorHandler.showBanDialogAndLogout(this@MatchesActivity)
                    !response.isSuccessful -> showError(ErrorHandler.getErrorMessage(HttpException(response)))
                    body?.success != true -> showError(body?.error ?: "Ошибка загрузки")
                    else -> showMatches(body.matches ?: emptyList())
                }
            } catch (e: Exception) {
                showError(ErrorHandler.getErrorMessage(e))
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun showMatches(matches: List<Match>) {
        tvEmpty.visibility = if (matches.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.adapter = MatchesAdapter(matches) { match ->
            val intent = Intent(this, ChatActivity::class.java).apply {
                putExtra("match_id", match.matchId)
                putExtra("partner_name", match.partnerName)
                putExtra("partner_photo", match.partnerPhoto)
            }
            startActivity(intent)
        }
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
        // The list adapter from an earlier load is left in place, so old rows can stay visible
        // under the error.
        tvEmpty.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
