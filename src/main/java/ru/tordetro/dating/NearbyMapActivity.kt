/*
 * Shows nearby users as photo markers on a Yandex map and opens a profile when one is tapped.
 * onCreate sets up the map, the location layer and two listeners, then either asks for location
 * permission or centres the camera on the last known location. Half a second later loadNearbyUsers
 * fetches users within the saved radius, and addUserMarkers draws one bitmap per user in a
 * coroutine and adds it as a placemark. The users list, the placemarks list and the isMapMoving
 * flag are shared by these steps. clearMarkers must run before markers are re-added, and the
 * camera listener blocks marker taps during and just after a map move.
 */
package ru.tordetro.dating

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.runtime.image.ImageProvider

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.NearbyRequest
import ru.tordetro.dating.model.NearbyUser
import ru.tordetro.dating.utils.ErrorHandler
import ru.tordetro.dating.utils.LocationHelper

class NearbyMapActivity : AppCompatActivity() {

    private lateinit var mapView: MapView
    private lateinit var userLocationLayer: UserLocationLayer
    private var currentLocation: Point? = null
    private var users: List<NearbyUser> = emptyList()
    /**
     * Every placemark this screen adds is recorded here, so clearMarkers removes exactly these
     * from mapObjects and nothing else.
     */
    private val placemarks = mutableListOf<PlacemarkMapObject>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The pending Runnable that resets isMapMoving, kept so the next camera movement can cancel it
     * before it fires.
     */
    private var mapMoveTimer: Runnable? = null
    /**
     * True from the first unfinished camera update until 1000 ms after the last finished one;
     * while true the tap listener ignores marker taps.
     */
    private var isMapMoving = false
    /**
     * The running marker-building coroutine, kept so a new build can cancel the old one.
     */
    private var markersJob: Job? = null

    companion object {
        private const val TAG = "NearbyMap"
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to this screen's own
         * request.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 101
        private const val CAMERA_MOVE_DEBOUNCE_MS = 1000L
        private const val INITIAL_LOAD_DELAY_MS = 500L
    }

    /**
     * Returns true only after opening a profile; it returns false during map movement or when the
     * tapped object's userData is not a NearbyUser. addUserMarkers sets that userData.
     */
    private val mapObjectTapListener = MapObjectTapListener { mapObject, _ ->
        if (isMapMoving) return@MapObjectTapListener false

        val userData = mapObject.userData
        if (userData is NearbyUser) {
            showUserInfo(userData)
            return@MapObjectTapListener true
        }
        false
    }

    /**
     * Debounces the end of a move. Example: a finished update at t=0 schedules the reset for
     * t=1000; an unfinished update at t=400 cancels it; a finished update at t=600 reschedules it
     * for t=1600.
     */
    private val cameraListener = object : CameraListener {
        override fun onCameraPositionChanged(
            map: Map,
            cameraPosition: CameraPosition,
            cameraUpdateReason: CameraUpdateReason,
            finished: Boolean
        ) {
            if (!finished) {
                isMapMoving = true
                mapMoveTimer?.let { mainHandler.removeCallbacks(it) }
            } else {
                mapMoveTimer?.let { mainHandler.removeCallbacks(it) }
                mapMoveTimer = Runnable {
                    isMapMoving = false
                }
                mainHandler.postDelayed(mapMoveTimer!!, CAMERA_MOVE_DEBOUNCE_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, which inflates the MapView.
        MapKitFactory.initialize(this)
        setContentView(R.layout.activity_nearby_map)

        mapView = findViewById(R.id.mapview)

        mapView.isFocusable = true
        mapView.isFocusableInTouchMode = true
        mapView.requestFocus()

        // The layer draws the device's own position on this map window.
        userLocationLayer = MapKitFactory.getInstance().createUserLocationLayer(mapView.mapWindow)
        userLocationLayer.isVisible = true

        mapView.mapWindow.map.addCameraListener(cameraListener)
        // Registered on the mapObjects collection, so it receives taps on every placemark later
        // added to that collection.
        mapView.mapWindow.map.mapObjects.addTapListener(mapObjectTapListener)

        if (hasLocationPermission()) {
            moveCameraToCurrentLocation()
        } else {
            requestLocationPermission()
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after the first onCreate, but users is still empty then, so the
        // first load only comes through moveCameraToCurrentLocation.
        if (users.isNotEmpty()) reloadMarkers()
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
        MapKitFactory.getInstance().onStart()
    }

    override fun onStop() {
        mapView.onStop()
        MapKitFactory.getInstance().onStop()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.mapWindow.map.removeCameraListener(cameraListener)
        mapView.mapWindow.map.mapObjects.removeTapListener(mapObjectTapListener)
        // Drops every pending post on this handler, including the delayed initial load and the
        // movement reset, so neither runs after destruction.
        mainHandler.removeCallbacksAndMessages(null)
        mapMoveTimer?.let { mainHandler.removeCallbacks(it) }
        clearMarkers()
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result array counts as a refusal and shows the denied toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                moveCameraToCurrentLocation()
            } else {
                Toast.makeText(this, getString(R.string.location_permission_denied), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun moveCameraToCurrentLocation() {
        lifecycleScope.launch {
            // A null location leaves currentLocation unset and loads nobody, because
            // loadNearbyUsers returns early without a location.
            val location = LocationHelper.getLastKnownLocation(this@NearbyMapActivity)
            if (location != null) {
                val lat = location.latitude
                val lon = location.longitude
                currentLocation = Point(lat, lon)

                // Zoom 14 with azimuth and tilt 0, centred on the device.
                mapView.mapWindow.map.move(
                    CameraPosition(currentLocation!!, 14.0f, 0.0f, 0.0f)
                )

                // Загрузка пользователей через 500 мс, если список ещё пуст
                mainHandler.postDelayed({
                    // The check happens when the callback fires, so a list already loaded by then
                    // is not fetched again.
                    if (users.isEmpty()) {
                        loadNearbyUsers()
                    }
                }, INITIAL_LOAD_DELAY_MS)
            } else {
                Toast.makeText(this@NearbyMapActivity, R.string.location_not_available, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getToken(): String? {
        // Returns null when no token was saved, and loadNearbyUsers then returns without any
        // message.
        val prefs = getSharedPreferences("auth", MODE_PRIVATE)
        return prefs.getString("token", null)
    }

    private fun loadNearbyUsers() {
        val token = getToken() ?: return
        val location = currentLocation ?: return
        // The radius is stored as an Int (default 50) and converted because NearbyRequest takes a
        // Double.
        val radius = getSharedPreferences("settings", MODE_PRIVATE).getInt("search_radius", 50).toDouble()

        lifecycleScope.launch {
            try {
                val response = ApiService.authService.getNearbyUsers(token, NearbyRequest(location.latitude, location.longitude, radius))
                if (response.isSuccessful) {
                    // A successful response with no body counts as an empty list.
                    users = response.body()?.users ?: emptyList()
                    if (users.isEmpty()) {
                        Toast.makeText(this@NearbyMapActivity, "No one nearby", Toast.LENGTH_SHORT).show()
                    } else {
                        addUserMarkers()
                    }
                } else {
                    // A non-2xx response is wrapped in HttpException only so ErrorHandler can
                    // build its message from it.
                    Toast.makeText(this@NearbyMapActivity, ErrorHandler.getErrorMessage(HttpException(response)), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading users", e)
                Toast.makeText(this@NearbyMapActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Clearing the list after removal keeps it in step with the map, so a later clear does not
     * remove the same objects twice.
     */
    private fun clearMarkers() {
        val mapObjects = mapView.mapWindow.map.mapObjects
        placemarks.forEach { mapObjects.remove(it) }
        placemarks.clear()
    }

    /**
     * Runs on Dispatchers.IO because Glide's submit().get() blocks until the image is ready. A
     * blank URL or any failure gives null, and the caller then draws a placeholder.
     */
    private suspend fun loadBitmap(url: String?): Bitmap? = withContext(Dispatchers.IO) {
        if (url.isNullOrBlank()) return@withContext null
        try {
            Glide.with(this@NearbyMapActivity)
                .asBitmap()
                .load(url)
                .submit(150, 150)
                .get()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load photo: $url", e)
            null
        }
    }

    /**
     * Worked sizes at density 2: a 220x260 px bitmap with centreX 110; a 190 px bubble from x=15
     * to 205 and y=0 to 190; the tail tip at y=238; the photo circle at x 46..174, y 12..140; the
     * text baseline at y=172.
     */
    private suspend fun createUserMarkerBitmap(user: NearbyUser): Bitmap {
        val density = resources.displayMetrics.density

        // Фиксированные размеры
        val markerWidth = (110 * density).toInt()
        val markerHeight = (130 * density).toInt()
        val bitmap = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Цвета
        val gradientStart = Color.parseColor("#FDE37F")
        val gradientEnd = Color.parseColor("#D49A27")
        val borderColor = Color.parseColor("#2196F3")
        val textColor = Color.parseColor("#1B1821")

        // Размеры пузыря
        val cornerRadius = 16 * density
        val bubbleSize = 95f * density
        val centerX = markerWidth / 2f

        // Размеры клина
        val tailWidth = 18 * density
        val tailHeight = 24 * density

        val bubbleRect = RectF(
            centerX - bubbleSize / 2f,
            0f,
            centerX + bubbleSize / 2f,
            bubbleSize
        )

        val bubblePath = Path().apply {
            // The rounded bubble and the tail triangle share one path, so a single fill and each
            // stroke cover both shapes. The triangle's top edge lies on the bubble's bottom edge.
            addRoundRect(bubbleRect, cornerRadius, cornerRadius, Path.Direction.CW)

            // Клин снизу - ТОЧНО под центром пузыря
            val tailLeft = centerX - tailWidth / 2f
            val tailRight = centerX + tailWidth / 2f

            moveTo(tailLeft, bubbleSize)
            lineTo(centerX, bubbleSize + tailHeight)
            lineTo(tailRight, bubbleSize)
            close()
        }

        // Заливка градиентом
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs diagonally across the bubble rectangle. CLAMP gives the tail,
            // which lies below that rectangle, colours clamped at the gradient's edge.
            shader = LinearGradient(
                bubbleRect.left, bubbleRect.top, bubbleRect.right, bubbleRect.bottom,
                gradientStart, gradientEnd,
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawPath(bubblePath, fillPaint)

        // Обводка (белая)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4 * density
            color = Color.WHITE
        }
        // The 4 dp white stroke comes first; the 2 dp blue one is drawn over its centre, leaving 1
        // dp of white on each side.
        canvas.drawPath(bubblePath, strokePaint)

        // Синяя обводка
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2 * density
            color = borderColor
        }
        canvas.drawPath(bubblePath, borderPaint)

        // Фото
        val photoSize = 64f * density
        val photoRadius = photoSize / 2f
        val photoY = photoRadius + bubbleRect.top + 6 * density
        val photoRect = RectF(
            centerX - photoRadius,
            photoY - photoRadius,
            centerX + photoRadius,
            photoY + photoRadius
        )

        // Suspends while loadBitmap works on the IO dispatcher; drawing continues here afterwards.
        val photoBitmap = loadBitmap(user.mainPhoto)
        if (photoBitmap != null) {
            val clipPath = Path().apply {
                addOval(photoRect, Path.Direction.CW)
            }
            // save/restore limits the oval clip to the photo, so the text drawn later is not
            // clipped.
            canvas.save()
            canvas.clipPath(clipPath)
            // The 150x150 photo from loadBitmap is scaled into photoRect.
            canvas.drawBitmap(photoBitmap, null, photoRect, null)
            canvas.restore()
        } else {
            // Any gender value other than "female", null included, gets the male placeholder.
            val placeholderRes = if (user.gender == "female") R.drawable.ic_female_placeholder else R.drawable.ic_male_placeholder
            // The placeholder is rendered at exactly photoSize, so it is drawn at photoRect's
            // corner without scaling.
            val placeholderBitmap = getVectorDrawableBitmap(placeholderRes, photoSize.toInt(), photoSize.toInt())
            canvas.drawBitmap(placeholderBitmap,
                photoRect.left,
                photoRect.top,
                null)
        }

        // Текст
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = 14f * density
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(2f * density, 0f, 1f * density, Color.WHITE)
        }

        var name = user.name
        // Names over 12 characters are cut to 10 plus an ellipsis: "ABCDEFGHIJKLMN" (14) becomes
        // "ABCDEFGHIJ…". A 12-character name stays whole.
        if (name.length > 12) name = name.take(10) + "…"
        val text = "$name, ${user.age}"

        // The text baseline sits 16 dp below the photo's bottom edge.
        val textY = photoY + photoRadius + 16 * density
        canvas.drawText(text, centerX, textY, textPaint)

        return bitmap
    }

    private fun getVectorDrawableBitmap(drawableId: Int, width: Int, height: Int): Bitmap {
        // The non-null assertion throws if the drawable id cannot be resolved; the drawable is
        // stretched to fill the requested size.
        val drawable = ContextCompat.getDrawable(this, drawableId)!!
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Clearing first stops the rebuilt placemarks from stacking on top of the old ones.
     */
    private fun reloadMarkers() {
        clearMarkers()
        addUserMarkers()
    }

    private fun addUserMarkers() {
        val mapObjects = mapView.mapWindow.map.mapObjects

        // An earlier run still loading photos would add its markers after a clear, so it stops.
        markersJob?.cancel()
        // Placemarks appear one at a time, in users order, as each bitmap is finished. The
        // coroutine runs on lifecycleScope's main dispatcher, so mapObjects is touched on the main
        // thread. Users at latitude and longitude both 0.0 are skipped.
        markersJob = lifecycleScope.launch {
            users.forEach { user ->
                if (user.latitude == 0.0 && user.longitude == 0.0) return@forEach

                val point = Point(user.latitude, user.longitude)

                val markerBitmap = createUserMarkerBitmap(user)

                // userData links the placemark to its user for the tap listener. The 0.7 scale
                // shrinks the drawn bitmap on the map, and zIndex 100 places these markers above
                // lower-zIndex map objects.
                val placemark = mapObjects.addPlacemark(point, ImageProvider.fromBitmap(markerBitmap)).apply {
                    userData = user
                    zIndex = 100f
                    setIconStyle(IconStyle().apply { scale = 0.7f })
                }
                placemarks.add(placemark)
            }
        }
    }

    private fun showUserInfo(user: NearbyUser) {
        val intent = Intent(this, ProfileActivity::class.java).apply {
            putExtra("user_id", user.id)
            putExtra("user_name", user.name)
            putExtra("user_age", user.age)
            putExtra("user_city", user.city)
            putExtra("user_bio", user.bio)
            putExtra("user_photo", user.mainPhoto)
            // is_match is derived from matchId being present; match_id falls back to 0 when it is
            // absent.
            putExtra("is_match", user.matchId != null)
            putExtra("match_id", user.matchId ?: 0)
            putExtra("is_online", user.isOnline)
            // The cast to Serializable? selects the putExtra overload that accepts null, so a
            // missing height or weight is still stored under its key.
            putExtra("height", user.height as Serializable?)
            putExtra("weight", user.weight as Serializable?)
            putExtra("body_type", user.bodyType)
            putExtra("relationship_goal", user.relationshipGoal)
            putExtra("marital_status", user.maritalStatus)
            putExtra("education", user.education)
            putExtra("occupation", user.occupation)
            // Interests and photos are copied into ArrayLists as putStringArrayListExtra requires;
            // when either is null its key is left out of the intent.
            user.interests?.let { putStringArrayListExtra("interests", ArrayList(it)) }
            user.photos?.let { putStringArrayListExtra("photos", ArrayList(it)) }
        }
        startActivity(intent)
    }
}
