/*
 * Fetches a list of users with the token saved in the auth preferences and shows them in a
 * vertical RecyclerView, once per onCreate. Subclasses change only layoutId, screenTitle,
 * fetchUsers and openProfile; the view lookup, the status handling and the list display stay here.
 * A missing token or a 401 leads to login, a 403 to the ban dialog, and other failures to a short
 * toast.
 */
package ru.tordetro.dating

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import retrofit2.HttpException
import retrofit2.Response

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.LikedUsersResponse
import ru.tordetro.dating.model.User
import ru.tordetro.dating.ui.LikedUsersAdapter
import ru.tordetro.dating.ui.profileIntent
import ru.tordetro.dating.utils.ErrorHandler

/**
 * Users I liked. IncomingLikesActivity is the same screen over another layout and request.
 */
open class LikedUsersActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    /**
     * Any layout given here must contain the toolbar, recyclerView, progressBar and tvEmpty ids,
     * since onCreate looks all four up.
     */
    protected open val layoutId = R.layout.activity_liked_users
    protected open val screenTitle = "Мне понравились"

    /**
     * Returns the raw Response, not the body, so that loadUsers can still branch on the status
     * code.
     */
    protected open suspend fun fetchUsers(token: String): Response<LikedUsersResponse> =
        ApiService.authService.getLikedUsers(token)

    // Everyone in this list is liked by me
    protected open fun openProfile(user: User) = startActivity(profileIntent(this, user, isLiked = true))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = screenTitle

        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        recyclerView.layoutManager = LinearLayoutManager(this)

        loadUsers()
    }

    private fun loadUsers() {
        val token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", null)
        // Without a token no request is made and the user is sent to login.
        if (token == null) {
            ErrorHandler.redirectToLogin(this)
            return
        }
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val response = fetchUsers(token)
                val body = response.body()
                when {
                    // 401 and 403 are tested before isSuccessful so those codes get the redirect
                    // or the ban dialog rather than the generic toast.
                    response.code() == 401 -> ErrorHandler.redirectToLogin(this@LikedUsersActivity)
                    response.code() == 403 -> ErrorHandler.showBanDialogAndLogout(this@LikedUsersActivity)
                    !response.isSuccessful -> showToast(ErrorHandler.getErrorMessage(HttpException(response)))
                    // A 2xx reply with a null body or with success not true shows the body's error
                    // text or the default.
                    body?.success != true -> showToast(body?.error ?: "Ошибка загрузки")
                    else -> showUsers(body.users ?: emptyList())
                }
            } catch (e: Exception) {
                showToast(ErrorHandler.getErrorMessage(e))
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun showUsers(users: List<User>) {
        // An empty list still gets an adapter, so any previous rows are cleared and only tvEmpty
        // shows.
        tvEmpty.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.adapter = LikedUsersAdapter(users) { openProfile(it) }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
