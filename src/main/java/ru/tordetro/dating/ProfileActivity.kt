/*
 * Shows another user's profile and lets the viewer like it, unlike it or open a chat with them.
 * Data comes from intent extras, or from getUserById when only an ID is passed. The nullable
 * profile fields are shared state: parseIntent or loadProfileFromApi fills them, and the update*
 * methods and setupPhotoGallery read them. isMatch, isLiked and matchId decide which buttons
 * setupButtons shows, and sendLike and sendUnlike change them later. initViews must run before
 * anything writes to views.
 */
package ru.tordetro.dating

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.Photo
import ru.tordetro.dating.ui.UserPhotoAdapter
import ru.tordetro.dating.utils.ErrorHandler
import ru.tordetro.dating.workers.NotificationWorker

class ProfileActivity : AppCompatActivity() {
    private lateinit var viewPager: ViewPager2
    private lateinit var dotsContainerProfile: LinearLayout
    private lateinit var tvNameAge: TextView
    private lateinit var ivOnlineStatus: ImageView
    private lateinit var tvCity: TextView
    private lateinit var tvBio: TextView

    // Физические параметры
    private lateinit var llPhysical: LinearLayout
    private lateinit var tvHeight: TextView
    private lateinit var tvWeight: TextView
    private lateinit var tvBodyType: TextView

    // Цель
    private lateinit var tvGoal: TextView

    private lateinit var tvMaritalStatus: TextView
    private lateinit var tvEducation: TextView
    private lateinit var tvOccupation: TextView

    // Интересы
    private lateinit var chipGroupInterests: ChipGroup

    private lateinit var btnLike: Button
    private lateinit var btnChat: Button

    /**
     * Zero means no ID was passed. Otherwise it is sent as to_user_id in like and unlike requests
     * and used to fetch the profile.
     */
    private var userId: Int = 0
    private var partnerName: String = ""
    /**
     * Main photo URL. setupPhotoGallery shows it only when photos is null, and openChat passes it
     * to the chat screen.
     */
    private var partnerPhoto: String? = null
    private var isMatch: Boolean = false
    /**
     * Zero means there is no chat to open. openChat refuses to start ChatActivity in that case.
     */
    private var matchId: Int = 0
    private var isLiked: Boolean = false

    /**
     * Optional profile attributes. A null or blank value hides the matching row or section instead
     * of showing an empty label.
     */
    private var height: Int? = null
    private var weight: Int? = null
    private var bodyType: String? = null
    private var relationshipGoal: String? = null
    private var maritalStatus: String? = null
    private var education: String? = null
    private var occupation: String? = null
    private var interests: List<String>? = null
    private var photos: List<Photo>? = null

    companion object {
        private const val TAG = "ProfileActivity"
        /**
         * Kept in the companion object, so it survives across ProfileActivity instances in the
         * same process. The tap hint therefore appears only for the first gallery set up in that
         * process.
         */
        private var hintShownThisSession = false
    }

    private lateinit var btnUnlike: Button
    /**
     * Request code for SubscriptionActivity, matched again in onActivityResult.
     */
    private val REQUEST_SUBSCRIPTION = 1002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        // parseIntent writes into the text views, so the views must be found first or the lateinit
        // fields would throw.
        initViews()
        parseIntent()

        // Если переданы только ID, догружаем данные
        if (userId != 0 && partnerName.isEmpty()) {
            loadProfileFromApi()
        } else {
            setupPhotoGallery()
            setupButtons()
        }
    }

    private fun initViews() {
        viewPager = findViewById(R.id.viewPagerProfile)
        dotsContainerProfile = findViewById(R.id.dotsContainerProfile)
        tvNameAge = findViewById(R.id.tvNameAge)
        ivOnlineStatus = findViewById(R.id.ivOnlineStatus)
        tvCity = findViewById(R.id.tvCity)
        tvBio = findViewById(R.id.tvBio)

        // Физические параметры
        llPhysical = findViewById(R.id.llPhysical)
        tvHeight = findViewById(R.id.tvHeight)
        tvWeight = findViewById(R.id.tvWeight)
        tvBodyType = findViewById(R.id.tvBodyType)

        // Цель
        tvGoal = findViewById(R.id.tvGoal)

        tvMaritalStatus = findViewById(R.id.tvMaritalStatus)
        tvEducation = findViewById(R.id.tvEducation)
        tvOccupation = findViewById(R.id.tvOccupation)

        // Интересы
        chipGroupInterests = findViewById(R.id.chipGroupInterests)

        btnLike = findViewById(R.id.btnLike)
        btnChat = findViewById(R.id.btnChat)
        btnUnlike = findViewById(R.id.btnUnlike)
    }

    /**
     * Copies every extra into fields or locals. Views are filled only when a name was passed,
     * because an empty name sends onCreate to the API path instead.
     */
    private fun parseIntent() {
        userId = intent.getIntExtra("user_id", 0)
        partnerName = intent.getStringExtra("user_name") ?: ""
        val partnerAge = intent.getIntExtra("user_age", 0)
        val partnerCity = intent.getStringExtra("user_city") ?: ""
        val partnerBio = intent.getStringExtra("user_bio") ?: ""
        partnerPhoto = intent.getStringExtra("user_photo")
        isMatch = intent.getBooleanExtra("is_match", false)
        matchId = intent.getIntExtra("match_id", 0)
        val isOnline = intent.getBooleanExtra("is_online", false)
        isLiked = intent.getBooleanExtra("is_liked", false)

        // getIntExtra has no way to signal a missing key, so 0 stands for absent. For example, a
        // missing height extra gives 0, becomes null, and updatePhysicalInfo then leaves out the
        // height text.
        height = intent.getIntExtra("height", 0).takeIf { it != 0 }
        weight = intent.getIntExtra("weight", 0).takeIf { it != 0 }
        bodyType = intent.getStringExtra("body_type")
        relationshipGoal = intent.getStringExtra("relationship_goal")
        maritalStatus = intent.getStringExtra("marital_status")
        education = intent.getStringExtra("education")
        occupation = intent.getStringExtra("occupation")
        interests = intent.getStringArrayListExtra("interests")

        // Фото
        val photoUrls = intent.getStringArrayListExtra("photos") ?: arrayListOf()
        if (photoUrls.isNotEmpty()) {
            // Each URL is wrapped in a Photo with the same constant values for the other
            // arguments. An empty or missing list leaves photos null, so the gallery falls back to
            // partnerPhoto.
            photos = photoUrls.map { url -> Photo(0, url, 0, "") }
        }

        // Age is shown even when its extra is missing, in which case it reads as 0, e.g. "Anna,
        // 0".
        if (partnerName.isNotEmpty()) {
            tvNameAge.text = "$partnerName, $partnerAge"
            tvCity.text = partnerCity
            tvBio.text = partnerBio
            ivOnlineStatus.visibility = if (isOnline) View.VISIBLE else View.GONE

            updatePhysicalInfo()
            updateGoal()
            updateMaritalStatus()
            updateEducation()
            updateOccupation()
            updateInterests()
        }
    }

    private fun loadProfileFromApi() {
        // Without a stored token nothing is fetched, and the screen stays with empty views and no
        // buttons set up.
        val token = getToken() ?: return

        lifecycleScope.launch {
            try {
                val response = ApiService.authService.getUserById(token, userId)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A successful response with a null profile updates nothing and does not close
                    // the screen. An explicit failure flag or a non-2xx status shows a toast and
                    // finishes the activity.
                    if (body?.success == true) {
                        val profile = body.profile
                        if (profile != null) {
                            // Fields are assigned before the update* calls because those methods
                            // read the fields, not the profile object. isMatch and isLiked are not
                            // taken from the profile, so setupButtons still uses the intent
                            // values.
                            runOnUiThread {
                                partnerName = profile.name ?: ""
                                partnerPhoto = profile.mainPhoto
                                height = profile.height
                                weight = profile.weight
                                bodyType = profile.bodyType
                                relationshipGoal = profile.relationshipGoal
                                maritalStatus = profile.maritalStatus
                                education = profile.education
                                occupation = profile.occupation
                                interests = profile.interests
                                photos = profile.photos

                                // A missing age prints as 0, the same as on the intent path.
                                tvNameAge.text = "$partnerName, ${profile.age ?: 0}"
                                tvCity.text = profile.city ?: ""
                                tvBio.text = profile.bio ?: ""

                                updatePhysicalInfo()
                                updateGoal()
                                updateMaritalStatus()
                                updateEducation()
                                updateOccupation()
                                updateInterests()
                                setupPhotoGallery()
                                setupButtons()
                            }
                        }
                    } else {
                        Toast.makeText(this@ProfileActivity, "Ошибка загрузки профиля", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    Toast.makeText(this@ProfileActivity, "Ошибка загрузки профиля", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                // Any exception, including network and parsing failures, closes the screen after a
                // toast.
                Log.e(TAG, "Error loading profile", e)
                Toast.makeText(this@ProfileActivity, "Ошибка сети", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Prefers the full photo list and falls back to the single main photo. If the API returned an
     * empty photos list, photos is non-null, so urls is empty and the pager is hidden even when
     * partnerPhoto is set.
     */
    internal fun setupPhotoGallery() {
        val urls = photos?.map { it.photo_url }
            ?: listOfNotNull(partnerPhoto)

        if (urls.isEmpty()) {
            viewPager.visibility = View.GONE
            return
        }
        viewPager.visibility = View.VISIBLE

        // A tap on a page opens the fullscreen viewer at that page, using the same URL list the
        // pager shows.
        viewPager.adapter = UserPhotoAdapter(urls) { position ->
            openFullscreenGallery(urls, position)
        }
        // The dots must be built before the page callback can restyle them. updateDots only
        // changes existing children.
        setupDotsIndicator(urls.size)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position, urls.size)
            }
        })

        // Показываем подсказку о полноэкранном просмотре
        if (!hintShownThisSession) {
            showTapHint()
            hintShownThisSession = true
        }
    }

    /**
     * Sends the URL list and the start index as extras. ArrayList is needed because
     * putStringArrayListExtra accepts only that type.
     */
    private fun openFullscreenGallery(photos: List<String>, startPosition: Int) {
        val intent = Intent(this, FullscreenPhotoActivity::class.java)
        intent.putStringArrayListExtra("photos", ArrayList(photos))
        intent.putExtra("position", startPosition)
        startActivity(intent)
    }

    /**
     * Builds one oval dot per photo, with the first one active to match page 0. Sizes and margins
     * are raw pixels, not dp. For example, 3 photos give dots of 18, 14 and 14 px with 8 px side
     * margins. A single photo or none hides the container.
     */
    private fun setupDotsIndicator(count: Int) {
        // Old dots are cleared first so a repeated call does not append a second set.
        dotsContainerProfile.removeAllViews()
        if (count <= 1) {
            dotsContainerProfile.visibility = View.GONE
            return
        }
        dotsContainerProfile.visibility = View.VISIBLE
        val dotSize = 14
        val activeSize = 18
        val goldColor = ContextCompat.getColor(this, R.color.gold_1)
        val dimColor = ContextCompat.getColor(this, R.color.warm_text)

        for (i in 0 until count) {
            val dot = ImageView(this)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(8, 0, 8, 0)
            dot.layoutParams = params
            val size = if (i == 0) activeSize else dotSize
            dot.setImageDrawable(GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == 0) goldColor else dimColor)
                setSize(size, size)
            })
            dotsContainerProfile.addView(dot)
        }
    }

    /**
     * Restyles the dots in place. The casts rely on every child being an ImageView holding a
     * GradientDrawable, as setupDotsIndicator builds them. Moving to page 2 of 3 makes dot 2 gold
     * at 18 px and the others dim at 14 px.
     */
    private fun updateDots(position: Int, totalCount: Int) {
        val dotSize = 14
        val activeSize = 18
        val goldColor = ContextCompat.getColor(this, R.color.gold_1)
        val dimColor = ContextCompat.getColor(this, R.color.warm_text)

        for (i in 0 until dotsContainerProfile.childCount) {
            val dot = dotsContainerProfile.getChildAt(i) as ImageView
            val drawable = dot.drawable as GradientDrawable
            val size = if (i == position) activeSize else dotSize
            drawable.setColor(if (i == position) goldColor else dimColor)
            drawable.setSize(size, size)
            // Changing the drawable's color and size does not redraw the view by itself, so each
            // dot is invalidated.
            dot.invalidate()
        }
    }


    /**
     * Only confirms that the subscription is active. The like the user attempted is not resent, so
     * they must tap the button again.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SUBSCRIPTION && resultCode == RESULT_OK) {
            Toast.makeText(this, "Подписка активирована! Теперь вы можете ставить лайки.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The physical block is hidden only when all three values are missing. Otherwise missing items
     * become empty strings, e.g. height 180 with no weight shows "Рост: 180 см" next to a blank
     * weight line.
     */
    internal fun updatePhysicalInfo() {
        if (height == null && weight == null && bodyType == null) {
            llPhysical.visibility = View.GONE
            return
        }

        llPhysical.visibility = View.VISIBLE
        tvHeight.text = if (height != null) "Рост: $height см" else ""
        tvWeight.text = if (weight != null) "Вес: $weight кг" else ""
        tvBodyType.text = bodyType ?: ""
    }

    internal fun updateGoal() {
        // Blank strings count as missing, just like null, so whitespace from the server hides the
        // row. The next three methods follow the same rule.
        if (!relationshipGoal.isNullOrBlank()) {
            tvGoal.text = "Цель: $relationshipGoal"
            tvGoal.visibility = View.VISIBLE
        } else {
            tvGoal.visibility = View.GONE
        }
    }

    internal fun updateMaritalStatus() {
        if (!maritalStatus.isNullOrBlank()) {
            tvMaritalStatus.text = "Семейное положение: $maritalStatus"
            tvMaritalStatus.visibility = View.VISIBLE
        } else {
            tvMaritalStatus.visibility = View.GONE
        }
    }

    internal fun updateEducation() {
        if (!education.isNullOrBlank()) {
            tvEducation.text = "Образование: $education"
            tvEducation.visibility = View.VISIBLE
        } else {
            tvEducation.visibility = View.GONE
        }
    }

    internal fun updateOccupation() {
        if (!occupation.isNullOrBlank()) {
            tvOccupation.text = "Работа: $occupation"
            tvOccupation.visibility = View.VISIBLE
        } else {
            tvOccupation.visibility = View.GONE
        }
    }

    /**
     * Removing the old chips first makes the method safe to call again after the API load without
     * duplicating interests.
     */
    internal fun updateInterests() {
        chipGroupInterests.removeAllViews()
        if (interests.isNullOrEmpty()) {
            chipGroupInterests.visibility = View.GONE
            return
        }

        chipGroupInterests.visibility = View.VISIBLE
        // The chips are display-only: they cannot be clicked or checked, and they are styled with
        // a gold outline on a dark background.
        interests?.forEach { interest ->
            val chip = Chip(this)
            chip.text = interest
            chip.isClickable = false
            chip.isCheckable = false
            chip.setTextColor(ContextCompat.getColor(this, R.color.warm_text))
            chip.setChipBackgroundColorResource(R.color.surface_dark)
            chip.setChipStrokeColorResource(R.color.gold_1)
            chip.chipStrokeWidth = 1f
            chipGroupInterests.addView(chip)
        }
    }

    /**
     * A match shows only the chat button. Otherwise exactly one of like or unlike is visible,
     * chosen by isLiked. Listeners are reattached on every call.
     */
    internal fun setupButtons() {
        if (isMatch) {
            btnChat.visibility = View.VISIBLE
            btnLike.visibility = View.GONE
            btnUnlike.visibility = View.GONE
            btnChat.setOnClickListener { openChat() }
        } else {
            // Всегда показываем либо "Нравится" либо "Не нравится"
            btnLike.visibility = if (isLiked) View.GONE else View.VISIBLE
            btnUnlike.visibility = if (isLiked) View.VISIBLE else View.GONE
            btnLike.setOnClickListener { sendLike() }
            btnUnlike.setOnClickListener { sendUnlike() }
        }
    }

    /**
     * Checks the subscription before each like. A non-2xx check or a missing or false active flag
     * counts as no subscription and opens the purchase dialog instead of liking. An exception
     * during the check goes to the catch block.
     */
    private fun sendLike() {
        val token = getToken() ?: return

        lifecycleScope.launch {
            try {
                val subscriptionResponse = ApiService.authService.checkSubscription(token)
                val subscription = if (subscriptionResponse.isSuccessful) subscriptionResponse.body() else null
                val hasSubscription = subscription?.active == true

                if (!hasSubscription) {
                    showSubscriptionDialog()
                    return@launch
                }

                val response = ApiService.authService.likeUser(token, mapOf("to_user_id" to userId))

                if (!response.isSuccessful) {
                    // A ban is detected only by text: a message containing "403" or "заблокирован"
                    // shows the ban dialog and logs out, and any other message becomes a toast.
                    val errorMsg = ErrorHandler.getErrorMessage(HttpException(response))
                    if (errorMsg.contains("403") || errorMsg.contains("заблокирован")) {
                        ErrorHandler.showBanDialogAndLogout(this@ProfileActivity)
                    } else {
                        Toast.makeText(this@ProfileActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                    return@launch
                }

                val result = response.body()
                if (result?.success == true) {
                    // The is_match flag returned by the server decides the new state. A match
                    // switches to the chat button. A null match_id stores 0, so the chat button
                    // would then show "Чат не найден".
                    val isMatchResult = result.is_match

                    // МГНОВЕННО показываем результат
                    if (isMatchResult) {
                        Toast.makeText(this@ProfileActivity, "Это взаимно! Теперь вы можете начать чат.", Toast.LENGTH_SHORT).show()
                        isMatch = true
                        matchId = result.match_id ?: 0
                        runOnUiThread {
                            btnLike.visibility = View.GONE
                            btnUnlike.visibility = View.GONE
                            btnChat.visibility = View.VISIBLE
                            btnChat.setOnClickListener { openChat() }
                        }
                    } else {
                        Toast.makeText(this@ProfileActivity, "Лайк отправлен", Toast.LENGTH_SHORT).show()
                        isLiked = true
                        runOnUiThread {
                            btnLike.visibility = View.GONE
                            btnUnlike.visibility = View.VISIBLE
                        }
                    }

                    // Started after every successful like, whether or not it produced a match.
                    NotificationWorker.startWorker(this@ProfileActivity)
                } else {
                    // success false with a 2xx status shows the server's error text, or a generic
                    // word when there is none.
                    val errorMsg = result?.error ?: "Ошибка"
                    Toast.makeText(this@ProfileActivity, errorMsg, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Like error", e)
                val errorMsg = ErrorHandler.getErrorMessage(e)
                if (errorMsg.contains("403") || errorMsg.contains("заблокирован")) {
                    ErrorHandler.showBanDialogAndLogout(this@ProfileActivity)
                } else {
                    Toast.makeText(this@ProfileActivity, errorMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Unlike has no subscription check. On success the like button returns, and if the server
     * reports that a match existed, the chat state is reset as well.
     */
    private fun sendUnlike() {
        val token = getToken() ?: return

        lifecycleScope.launch {
            try {
                val response = ApiService.authService.unlikeUser(token, mapOf("to_user_id" to userId))
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@ProfileActivity, "Лайк удалён", Toast.LENGTH_SHORT).show()
                    isLiked = false
                    runOnUiThread {
                        btnLike.visibility = View.VISIBLE
                        btnUnlike.visibility = View.GONE
                    }

                    // Если был матч, обновляем UI
                    if (response.body()?.was_match == true) {
                        isMatch = false
                        matchId = 0
                        runOnUiThread {
                            btnChat.visibility = View.GONE
                        }
                    }
                } else {
                    // A non-2xx status is turned into a message through HttpException. A 2xx
                    // response with success false uses the body's error text. Both then go through
                    // the same ban check by text.
                    val errorMsg = if (!response.isSuccessful) {
                        ErrorHandler.getErrorMessage(HttpException(response))
                    } else {
                        response.body()?.error ?: "Ошибка при удалении лайка"
                    }
                    if (errorMsg.contains("403") || errorMsg.contains("заблокирован")) {
                        ErrorHandler.showBanDialogAndLogout(this@ProfileActivity)
                    } else {
                        Toast.makeText(this@ProfileActivity, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                val errorMsg = ErrorHandler.getErrorMessage(e)
                if (errorMsg.contains("403") || errorMsg.contains("заблокирован")) {
                    ErrorHandler.showBanDialogAndLogout(this@ProfileActivity)
                } else {
                    Toast.makeText(this@ProfileActivity, errorMsg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The purchase goes through SubscriptionActivity, and its result comes back to
     * onActivityResult under REQUEST_SUBSCRIPTION.
     */
    internal fun showSubscriptionDialog() {
        AlertDialog.Builder(this)
            .setTitle("Подписка")
            .setMessage("Для отправки лайков необходима подписка. Приобрести за 199₽ в месяц?")
            .setPositiveButton("Купить") { _, _ ->
                val intent = Intent(this, SubscriptionActivity::class.java)
                startActivityForResult(intent, REQUEST_SUBSCRIPTION)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    internal fun openChat() {
        // matchId can be 0 when the intent had no match_id or the like response had none.
        if (matchId == 0) {
            Toast.makeText(this, "Чат не найден", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("match_id", matchId)
        intent.putExtra("partner_name", partnerName)
        intent.putExtra("partner_photo", partnerPhoto)
        startActivity(intent)
    }

    private fun getToken(): String? {
        // The token is read fresh on each call, so a logout between actions makes the callers
        // return silently.
        return getSharedPreferences("auth", MODE_PRIVATE).getString("token", null)
    }

    /**
     * Places the hint over the whole content frame without any layout changes. After 3000 ms it
     * fades to transparent and is removed from the frame once the fade ends.
     */
    private fun showTapHint() {
        val hintView = layoutInflater.inflate(R.layout.view_tap_hint, null)
        val contentFrame = findViewById<FrameLayout>(android.R.id.content)
        contentFrame.addView(hintView)

        Handler(Looper.getMainLooper()).postDelayed({
            hintView.animate()
                .alpha(0f)
                .withEndAction {
                    contentFrame.removeView(hintView)
                }
                .start()
        }, 3000)
    }

    /**
     * The up arrow simply closes this screen instead of navigating to a declared parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
