/*
 * Runs the home screen after login: a two-column grid of menu tiles, a welcome line filled in from
 * the server profile, and a tile that opens incoming likes. Each call reads the auth token from
 * the "auth" shared preferences, and a missing token or a 401 reply sends the user back to login.
 * While the activity is in the foreground, a main-thread handler sends the device's last known
 * location to the server every two minutes. The loop starts in onResume and stops in onPause. On
 * creation the screen also asks for notification permission and enqueues a unique one-shot
 * notification worker.
 */
package ru.tordetro.dating

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.HomeMenuItem
import ru.tordetro.dating.ui.HomeMenuAdapter
import ru.tordetro.dating.utils.ErrorHandler
import ru.tordetro.dating.utils.LocationHelper
import ru.tordetro.dating.workers.NotificationWorker
import java.util.concurrent.TimeUnit

class HomeActivity : AppCompatActivity() {

    internal lateinit var tvWelcome: TextView
    private lateinit var cardIncomingLikes: CardView
    private lateinit var homeRecyclerView: RecyclerView
    private lateinit var menuAdapter: HomeMenuAdapter

    /**
     * List order sets tile order in the grid. Each id must also appear in the when block of
     * setupRecyclerView, or tapping that tile does nothing. Only the logout tile uses the pink
     * colour.
     */
    private val menuItems = listOf(
        HomeMenuItem(R.id.cardEditProfile, R.string.profile, R.drawable.ic_profile, R.color.mint_fresh),
        HomeMenuItem(R.id.cardMyPhotos, R.string.my_photos, R.drawable.ic_photo, R.color.mint_fresh),
        HomeMenuItem(R.id.cardViewUsers, R.string.users, R.drawable.ic_users, R.color.mint_fresh),
        HomeMenuItem(R.id.cardNearby, R.string.nearby, R.drawable.ic_map, R.color.mint_fresh),
        HomeMenuItem(R.id.cardMatches, R.string.matches, R.drawable.ic_matches, R.color.mint_fresh),
        HomeMenuItem(R.id.cardLikedUsers, R.string.liked_users, R.drawable.ic_like, R.color.mint_fresh),
        HomeMenuItem(R.id.cardSettings, R.string.settings, R.drawable.ic_settings, R.color.mint_fresh),
        HomeMenuItem(R.id.cardLogout, R.string.logout, R.drawable.ic_logout, R.color.pink)
    )

    private val pingHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable reposts itself after every run, so one post starts a loop that lasts until
     * removeCallbacks. Each run sends a location first and only then schedules the next one.
     */
    private val pingRunnable = object : Runnable {
        override fun run() {
            updateUserLocation()
            pingHandler.postDelayed(this, PING_INTERVAL)
        }
    }

    companion object {
        /**
         * 120_000 ms is 120 s between location pushes.
         */
        private const val PING_INTERVAL = 120_000L // 2 минуты
        private const val TAG = "HomeActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        initViews()
        setupRecyclerView()
        setupClickListeners()
        // LocationHelper is initialised here, before onResume starts the ping loop and before a
        // successful profile load asks it for permission or location.
        LocationHelper.init(this)
        loadProfile()
        askNotificationPermission()

        ensureWorkerScheduled()
    }

    override fun onResume() {
        super.onResume()
        // A post with no delay sends a location right away on every resume. The delayed reposts
        // then follow every two minutes.
        pingHandler.post(pingRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Removing the runnable also drops its pending repost, so no location pushes happen while
        // the screen is paused.
        pingHandler.removeCallbacks(pingRunnable)
    }

    private fun initViews() {
        tvWelcome = findViewById(R.id.tvWelcome)
        cardIncomingLikes = findViewById(R.id.cardIncomingLikes)
        homeRecyclerView = findViewById(R.id.homeRecyclerView)
    }

    private fun setupRecyclerView() {
        val layoutManager = GridLayoutManager(this, 2)
        homeRecyclerView.layoutManager = layoutManager

        // Clicks are dispatched on the item id, which is a layout id used here only as a key. Edit
        // profile goes through a result launcher so that a saved edit can reload the welcome name.
        menuAdapter = HomeMenuAdapter(menuItems) { menuItem ->
            when (menuItem.id) {
                R.id.cardEditProfile -> {
                    editProfileLauncher.launch(Intent(this, EditProfileActivity::class.java))
                }
                R.id.cardMyPhotos -> {
                    startActivity(Intent(this, PhotosActivity::class.java))
                }
                R.id.cardViewUsers -> {
                    startActivity(Intent(this, UsersActivity::class.java))
                }
                R.id.cardNearby -> {
                    startActivity(Intent(this, NearbyMapActivity::class.java))
                }
                R.id.cardMatches -> {
                    startActivity(Intent(this, MatchesActivity::class.java))
                }
                R.id.cardLikedUsers -> {
                    startActivity(Intent(this, LikedUsersActivity::class.java))
                }
                R.id.cardSettings -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                }
                R.id.cardLogout -> {
                    // Clearing the whole "auth" file removes the token, so getToken returns null
                    // afterwards and any later call redirects to login.
                    val sharedPref = getSharedPreferences("auth", MODE_PRIVATE)
                    sharedPref.edit {
                        clear()
                    }
                    ErrorHandler.redirectToLogin(this)
                }
            }
        }

        homeRecyclerView.adapter = menuAdapter
    }

    private fun setupClickListeners() {
        cardIncomingLikes.setOnClickListener {
            startActivity(Intent(this, IncomingLikesActivity::class.java))
        }
    }

    /**
     * Needs a stored token: without one it shows a toast and redirects immediately. Otherwise it
     * fetches the profile in a lifecycle-bound coroutine.
     */
    private fun loadProfile() {
        val token = getToken()
        if (token == null) {
            Toast.makeText(this, "Токен не найден. Войдите заново.", Toast.LENGTH_LONG).show()
            ErrorHandler.redirectToLogin(this)
            return
        }

        lifecycleScope.launch {
            try {
                val response = ApiService.authService.getProfileWithToken(token)
                if (response.isSuccessful) {
                    val profileResponse = response.body()
                    if (profileResponse?.success == true) {
                        // A successful reply with no profile or no name still greets the user with
                        // the fallback "Пользователь".
                        val name = profileResponse.profile?.name ?: "Пользователь"
                        tvWelcome.text = getString(R.string.welcome_text, name)
                        // Location permission is requested only after the server has confirmed the
                        // profile.
                        checkLocationPermissionAndUpdate()
                    } else {
                        // An HTTP success that carries success false, or an empty body, only shows
                        // the server error or the fallback text; the user stays on this screen.
                        val errorMsg = profileResponse?.error ?: "Неизвестная ошибка"
                        Toast.makeText(this@HomeActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                } else {
                    // The failed response is wrapped in HttpException so ErrorHandler can map it
                    // to a message. Of all error codes, only 401 also logs the user out to the
                    // login screen.
                    val errorMessage = ErrorHandler.getErrorMessage(HttpException(response))
                    Toast.makeText(this@HomeActivity, errorMessage, Toast.LENGTH_LONG).show()
                    if (response.code() == 401) {
                        ErrorHandler.redirectToLogin(this@HomeActivity)
                    }
                }
            } catch (e: Exception) {
                // Network or parsing failures show a message but never redirect.
                val errorMessage = ErrorHandler.getErrorMessage(e)
                Toast.makeText(this@HomeActivity, errorMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * With permission granted, a location is sent at once. Otherwise the system dialog opens and
     * requestPermissionLauncher handles the answer.
     */
    internal fun checkLocationPermissionAndUpdate() {
        if (LocationHelper.hasLocationPermission(this)) {
            updateUserLocation()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Called from the ping loop, the permission result and the profile load, so several pushes can
     * happen close together at startup. It gives no user-visible feedback: failures are only
     * logged.
     */
    private fun updateUserLocation() {
        val token = getToken()
        if (token == null) {
            ErrorHandler.redirectToLogin(this)
            return
        }
        lifecycleScope.launch {
            try {
                val location = LocationHelper.getLastKnownLocation(this@HomeActivity)
                // No cached location yet means this round is skipped; the ping loop tries again
                // two minutes later.
                if (location == null) {
                    Log.d(TAG, "Location not available yet")
                    return@launch
                }
                val response = ApiService.authService.updateLocation(
                    token,
                    location.latitude,
                    location.longitude
                )
                if (response.isSuccessful) {
                    Log.d(TAG, "Location updated: lat=${location.latitude}, lng=${location.longitude}")
                } else {
                    Log.e(TAG, "Failed to update location: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error updating location", e)
            }
        }
    }

    /**
     * Returns null when no token was ever saved or after logout cleared the file.
     */
    private fun getToken(): String? {
        val sharedPref = getSharedPreferences("auth", MODE_PRIVATE)
        return sharedPref.getString("token", null)
    }

    /**
     * Launchers are registered as property initialisers, which run during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    private val editProfileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only RESULT_OK reloads, so backing out of the editor keeps the current greeting.
            loadProfile()
        }
    }

    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // A denial only shows a toast. The ping loop still calls updateUserLocation on its own
            // schedule, since it does not check permission.
            updateUserLocation()
        } else {
            Toast.makeText(this, "Для работы приложения желательно разрешить геолокацию", Toast.LENGTH_LONG).show()
        }
    }

    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Log.d(TAG, "Notification permission granted")
        } else {
            Toast.makeText(this, "Вы не будете получать уведомления", Toast.LENGTH_LONG).show()
        }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "Notification permission already granted")
            } else {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            Log.d(TAG, "Notification permission not required")
        }
    }

    /**
     * REPLACE means every onCreate, including after a configuration change, cancels any pending or
     * running "notification_worker" and enqueues a fresh one-time run about one second later.
     */
    private fun ensureWorkerScheduled() {
        // Планируем воркер при открытии HomeActivity
        val workManager = WorkManager.getInstance(this)
        val request = OneTimeWorkRequestBuilder<NotificationWorker>()
            .setInitialDelay(1, TimeUnit.SECONDS) // первый запуск через секунду
            .build()
        workManager.enqueueUniqueWork(
            "notification_worker",
            ExistingWorkPolicy.REPLACE,
            request
        )
        Log.d(TAG, "Notification worker initially enqueued")
    }
}
