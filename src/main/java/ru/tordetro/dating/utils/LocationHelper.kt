/*
 * Returns the newest cached location fix without asking for fresh updates. The LocationManager
 * lives in an object field set by init from the application context, so no Activity is kept.
 * getLastKnownLocation initialises it on first use. @SuppressLint is needed because lint cannot
 * see that hasLocationPermission runs first.
 */
package ru.tordetro.dating.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat

object LocationHelper {

    private var locationManager: LocationManager? = null

    fun init(context: Context) {
        locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Newest last known fix over the enabled providers (the more accurate one on a tie);
     * null without the permission or any fix.
     */
    @SuppressLint("MissingPermission")
    suspend fun getLastKnownLocation(context: Context): Location? {
        if (!hasLocationPermission(context)) return null
        if (locationManager == null) init(context)
        val manager = locationManager ?: return null
        // Disabled providers and providers with no fix drop out, and an empty list gives null.
        // Later time wins. On equal time the key -accuracy makes the smaller radius win: fixes of
        // 5 m and 20 m give keys -5 and -20, and the 5 m fix is chosen.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxWithOrNull(compareBy<Location> { it.time }.thenBy { -it.accuracy })
    }
}
