/*
 * A Robolectric test checks the nearby map. It places users around a fixed point through the
 * location API, stores a 10 km search radius, and gives the location manager a GPS fix at that
 * point. It then opens NearbyMapActivity and advances the looper past the screen's delays. It
 * checks that the camera is centred on the fix, that only the two users within range get
 * placemarks, and that tapping one opens her profile.
 */
package ru.tordetro.dating

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper

import com.yandex.mapkit.mapview.MapView

import java.time.Duration

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import ru.tordetro.dating.api.ApiService
import ru.tordetro.dating.model.NearbyUser
import ru.tordetro.dating.utils.LocationHelper

/** Job 12: the nearby map centres on the known location, marks users within the radius, a tap opens a profile. */
@RunWith(RobolectricTestRunner::class)
class NearbyMapTest {

    /**
     * Stores the user's coordinates on the server, blocking until the call returns.
     */
    private fun placeAt(user: TestUser, lat: Double, lng: Double) = runBlocking {
        ApiService.authService.updateLocation(user.token, lat, lng)
    }

    @Test
    fun mapMarksUsersWithinRadiusAndTapOpensProfile() {
        val lat = -54.28
        val lng = -36.51
        TestSupport.signIn(TestSupport.register("Пётр", gender = "male"))
        TestSupport.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("search_radius", 10).commit()
        val near = listOf(TestSupport.register("Ольга"), TestSupport.register("Нина"))
        // Both nearby users stay well inside 10 km. A 0.01° step in latitude is about 1.1 km. A
        // 0.02° step in longitude at latitude −54.28 is about 0.02 × 111.3 × cos 54.28° ≈ 1.3 km.
        placeAt(near[0], lat + 0.01, lng)
        placeAt(near[1], lat, lng + 0.02)
        // About 33 km away: within the default 50 km, outside the saved 10 km
        placeAt(TestSupport.register("Дарья"), lat + 0.3, lng)

        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        LocationHelper.init(TestSupport.app) // as HomeActivity does; the helper keeps the manager
        val manager = TestSupport.app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
        })

        val activity = Robolectric.buildActivity(NearbyMapActivity::class.java).setup().get()
        val map = activity.findViewById<MapView>(R.id.mapview).mapWindow.map
        // Past the 500 ms delayed load and the 1 s camera debounce
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The camera target has to equal the fix exactly.
        map.cameraPosition.target.run { assertEquals(listOf(lat, lng), listOf(latitude, longitude)) }

        TestSupport.waitFor("placemarks") { map.mapObjects.placemarks.size == 2 }
        Thread.sleep(300) // a third (far) marker would have had time to come
        shadowOf(getMainLooper()).idle()
        val placemarks = map.mapObjects.placemarks
        // Each placemark carries its NearbyUser as userData, so the users marked on the map are
        // compared by id.
        assertEquals(near.map { it.id }.toSet(), placemarks.map { (it.userData as NearbyUser).id }.toSet())
        val olga = placemarks.single { (it.userData as NearbyUser).id == near[0].id }
        // A delta of 0.0 means the marker sits at exactly the stored latitude.
        assertEquals(lat + 0.01, olga.geometry.latitude, 0.0)

        // Tapping the placemark must start ProfileActivity with that user's id and name.
        map.mapObjects.tap(olga)
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component?.className)
        assertEquals(near[0].id, profile.getIntExtra("user_id", 0))
        assertEquals("Ольга", profile.getStringExtra("user_name"))
    }
}
