// Stand-in for Yandex MapKit (not served by any registry here): only what NearbyMapActivity calls.
package com.yandex.mapkit

import android.content.Context
import com.yandex.mapkit.map.MapWindow
import com.yandex.mapkit.user_location.UserLocationLayer

object MapKitFactory {
    private val mapKit = MapKit()

    fun initialize(context: Context) {}

    fun getInstance(): MapKit = mapKit
}

class MapKit {
    fun createUserLocationLayer(mapWindow: MapWindow) = UserLocationLayer()

    fun onStart() {}

    fun onStop() {}
}
