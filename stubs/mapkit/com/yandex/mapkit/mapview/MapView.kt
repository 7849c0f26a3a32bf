// Stand-in for Yandex MapKit (not served by any registry here): only what NearbyMapActivity calls.
// A plain view that draws no map.
package com.yandex.mapkit.mapview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.yandex.mapkit.map.MapWindow

class MapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val mapWindow = MapWindow()

    fun onStart() {}

    fun onStop() {}
}
