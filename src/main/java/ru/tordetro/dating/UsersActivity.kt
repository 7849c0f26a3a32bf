/*
 * Shows user profiles as a horizontal pager that settles on one card at a time, and lets the user
 * skip or like the card on screen. A UsersViewModel supplies the user list, a loading flag and
 * error text through LiveData, and the observers set up in onCreate switch between the list, empty
 * and error views. currentPosition is the shared index of the shown card: scroll settling, the
 * skip and like buttons and updateUsers all read or move it, and getting near the end calls
 * loadUsers again. A like first checks the subscription over the network. Without an active
 * subscription, a dialog leads to SubscriptionActivity, and its RESULT_OK result retries the like.
 */
package ru.tordetro.dating

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.User
import ru.tordetro.dating.ui.UsersAdapter
import ru.tordetro.dating.ui.UsersViewModel
import ru.tordetro.dating.ui.UsersViewModelFactory
import ru.tordetro.dating.utils.ErrorHandler

class UsersActivity : AppCompatActivity() {
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var btnDislike: ImageButton
    private lateinit var btnLike: ImageButton
    private lateinit var adapter: UsersAdapter
    private lateinit var viewModel: UsersViewModel
    
    /**
     * Kept as a field because the scroll listener passes this same manager to findSnapView.
     */
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Makes each fling settle on exactly one card; the same instance is later asked which view it
     * snapped to.
     */
    private val snapHelper = PagerSnapHelper()
    
    /**
     * Index into the ViewModel's user list of the card treated as shown. It starts at 0 and is not
     * reset when a new list arrives.
     */
    private var currentPosition = 0
    
    companion object {
        private const val TAG = "UsersActivity"
        /**
         * Request code checked in onActivityResult to recognise the return from
         * SubscriptionActivity.
         */
        private const val REQUEST_SUBSCRIPTION = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_users)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Анкеты"

        initViews()
        setupRecyclerView()
        setupViewModel()
        setupButtons()

        // Tapping a card copies its fields into extras for ProfileActivity. A null matchId is sent
        // as 0, and interests and photos are added only when non-null, so the receiver sees them
        // as absent rather than empty.
        adapter = UsersAdapter(emptyList()) { user ->
            val intent = Intent(this, ProfileActivity::class.java).apply {
                putExtra("user_id", user.id)
                putExtra("user_name", user.name)
                putExtra("user_age", user.age)
                putExtra("user_city", user.city)
                putExtra("user_bio", user.bio)
                putExtra("user_photo", user.mainPhoto)
                putExtra("is_match", user.isMatch)
                putExtra("match_id", user.matchId ?: 0)
                putExtra("is_online", user.isOnline)
                putExtra("is_liked", user.isLiked)
                putExtra("height", user.height)
                putExtra("weight", user.weight)
                putExtra("body_type", user.bodyType)
                putExtra("relationship_goal", user.relationshipGoal)
                putExtra("marital_status", user.maritalStatus)
                putExtra("education", user.education)
                putExtra("occupation", user.occupation)
                user.interests?.let { putStringArrayListExtra("interests", ArrayList(it)) }
                user.photos?.let { putStringArrayListExtra("photos", ArrayList(it)) }
            }
            startActivity(intent)
        }
        recyclerView.adapter = adapter

        // First fetch. Without a stored token, loadData shows a toast and redirects to login
        // instead.
        loadData()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from the subscription request retries. handleLike reads
        // currentPosition at that moment, so it likes whichever card is current on return.
        if (requestCode == REQUEST_SUBSCRIPTION && resultCode == RESULT_OK) {
            // После успешной оплаты пробуем поставить лайк
            handleLike()
        }
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.usersRecyclerView)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnDislike = findViewById(R.id.btnDislike)
        btnLike = findViewById(R.id.btnLike)
    }

    private fun setupRecyclerView() {
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Position is taken only once scrolling has fully stopped. A snapped child with
                // NO_POSITION is ignored and currentPosition keeps its old value.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val snapView = snapHelper.findSnapView(layoutManager)
                    if (snapView != null) {
                        val newPosition = recyclerView.getChildAdapterPosition(snapView)
                        if (newPosition != RecyclerView.NO_POSITION) {
                            currentPosition = newPosition
                            checkAndLoadMore()
                        }
                    }
                }
            }
        })
    }

    private fun checkAndLoadMore() {
        // Returns without loading if the list has never been set.
        val users = viewModel.users.value ?: return
        // Prefetch threshold: with 10 users, settling on index 7 or higher (7 >= 10 - 3) calls
        // loadData.
        if (currentPosition >= users.size - 3) {
            loadData()
        }
    }

    private fun setupButtons() {
        btnDislike.setOnClickListener {
            handleDislike()
        }

        btnLike.setOnClickListener {
            handleLike()
        }
    }

    private fun handleDislike() {
        val users = viewModel.users.value ?: return
        if (users.isEmpty()) return
        // A skip makes no server call; it only advances the card.
        moveToNextCard()
    }

    private fun handleLike() {
        val users = viewModel.users.value ?: return
        if (users.isEmpty()) return
        // A reload may leave currentPosition past the end; updateUsers then shows the last card,
        // so that card is liked.
        val user = users[currentPosition.coerceAtMost(users.size - 1)]
        checkSubscriptionBeforeLike(user)
    }

    private fun checkSubscriptionBeforeLike(user: User) {
        // With no token the like is dropped silently, unlike loadData, which redirects to login.
        val token = getToken() ?: return
        
        // The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val response = ApiService.authService.checkSubscription(token)
                if (response.isSuccessful) {
                    // A null body, active false and a non-successful response all lead to the
                    // purchase dialog.
                    if (response.body()?.active == true) {
                        performLike(user)
                    } else {
                        showSubscriptionDialog(user)
                    }
                } else {
                    showSubscriptionDialog(user)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking subscription", e)
                val errorMessage = ErrorHandler.getErrorMessage(e)
                // A ban is detected only by substrings of the error message text. Any other
                // failure just shows a toast.
                if (errorMessage.contains("403") || errorMessage.contains("заблокирован")) {
                    ErrorHandler.showBanDialogAndLogout(this@UsersActivity)
                } else {
                    Toast.makeText(this@UsersActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    internal fun performLike(user: User) {
        val token = getToken() ?: return
        // moveToNextCard runs right after likeUser returns, without checking the result of the
        // like.
        viewModel.likeUser(user.id, token)
        moveToNextCard()
    }

    internal fun showSubscriptionDialog(user: User) {
        AlertDialog.Builder(this)
            .setTitle("Подписка")
            .setMessage("Для отправки лайков необходима подписка. Приобрести за 199₽ в месяц?")
            .setPositiveButton("Купить") { _, _ ->
                // Переходим на экран приобретения подписки
                val intent = Intent(this, SubscriptionActivity::class.java)
                // The result comes back to onActivityResult tagged with REQUEST_SUBSCRIPTION.
                startActivityForResult(intent, REQUEST_SUBSCRIPTION)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun moveToNextCard() {
        val users = viewModel.users.value ?: return
        // On the last card there is nothing to scroll to. With 5 users and currentPosition 4,
        // loadData runs and currentPosition stays 4.
        if (currentPosition < users.size - 1) {
            currentPosition++
            recyclerView.smoothScrollToPosition(currentPosition)
        } else {
            loadData()
        }
    }

    private fun setupViewModel() {
        val factory = UsersViewModelFactory(application)
        // The provider scopes the ViewModel to this activity, so it and its LiveData survive
        // configuration changes. The observers below follow the activity lifecycle.
        viewModel = ViewModelProvider(this, factory)[UsersViewModel::class.java]

        viewModel.users.observe(this) { users ->
            updateUsers(users)
        }

        viewModel.isLoading.observe(this) { isLoading ->
            progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            // When loading ends with a null or empty list, the empty text replaces the list;
            // otherwise the list is shown.
            if (!isLoading && (viewModel.users.value == null || viewModel.users.value!!.isEmpty())) {
                tvEmpty.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                tvEmpty.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
        }

        viewModel.error.observe(this) { error ->
            if (error != null) {
                when {
                    // Order matters: "401" is checked before "403", so a message containing both
                    // goes to login.
                    error.contains("401") || error.contains("Сессия истекла") -> {
                        ErrorHandler.redirectToLogin(this)
                    }
                    error.contains("403") || error.contains("заблокирован") -> {
                        ErrorHandler.showBanDialogAndLogout(this)
                    }
                    else -> {
                        // Any other error text replaces both the list and the empty text.
                        tvError.visibility = View.VISIBLE
                        tvError.text = error
                        recyclerView.visibility = View.GONE
                        tvEmpty.visibility = View.GONE
                    }
                }
            } else {
                // A null error hides only the error view; list visibility is left to the other
                // observers.
                tvError.visibility = View.GONE
            }
        }
    }

    private fun updateUsers(users: List<User>) {
        if (users.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.updateData(users)
            // A new list keeps the current card in place. If the list shrank, the scroll target is
            // clamped: with currentPosition 8 and 5 users, it scrolls to 4 while currentPosition
            // stays 8.
            if (currentPosition == 0) {
                recyclerView.scrollToPosition(0)
            } else {
                recyclerView.scrollToPosition(currentPosition.coerceAtMost(users.size - 1))
            }
        }
    }

    private fun loadData() {
        val token = getToken()
        if (token != null) {
            viewModel.loadUsers(token)
        } else {
            Toast.makeText(this, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
            ErrorHandler.redirectToLogin(this)
        }
    }

    private fun getToken(): String? {
        // The token is read from the private "auth" preferences on every call and is null when
        // absent.
        val prefs = getSharedPreferences("auth", MODE_PRIVATE)
        return prefs.getString("token", null)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar Up arrow simply finishes this activity and returns to whatever is below it
        // in the back stack.
        finish()
        return true
    }
}
