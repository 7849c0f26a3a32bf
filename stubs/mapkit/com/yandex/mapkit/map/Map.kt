// Stand-in for Yandex MapKit (not served by any registry here): only what NearbyMapActivity calls.
// Nothing is drawn; the map keeps its camera position, placemarks and listeners.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider

class MapWindow {
    val map = Map()
}

class Map {
    val mapObjects = MapObjectCollection()
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 0f, 0f, 0f)
        private set
    private val cameraListeners = mutableListOf<CameraListener>()

    // The move is instant: listeners hear of it once, as finished.
    fun move(position: CameraPosition) {
        cameraPosition = position
        cameraListeners.forEach { it.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, true) }
    }

    fun addCameraListener(listener: CameraListener) {
        cameraListeners.add(listener)
    }

    fun removeCameraListener(listener: CameraListener) {
        cameraListeners.remove(listener)
    }
}

class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

enum class CameraUpdateReason { APPLICATION }

interface CameraListener {
    fun onCameraPositionChanged(map: Map, cameraPosition: CameraPosition, cameraUpdateReason: CameraUpdateReason, finished: Boolean)
}

open class MapObject {
    var userData: Any? = null
}

class PlacemarkMapObject(val geometry: Point) : MapObject() {
    var zIndex = 0f

    // Nothing is drawn, so the icon style is not kept.
    fun setIconStyle(style: IconStyle) {}
}

class IconStyle {
    var scale = 1f
}

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

class MapObjectCollection {
    private val added = mutableListOf<PlacemarkMapObject>()
    private val tapListeners = mutableListOf<MapObjectTapListener>()

    val placemarks: List<PlacemarkMapObject> get() = added

    // Nothing is drawn, so the image is not kept.
    fun addPlacemark(point: Point, image: ImageProvider) = PlacemarkMapObject(point).also { added.add(it) }

    fun remove(mapObject: MapObject) {
        added.remove(mapObject)
    }

    fun addTapListener(listener: MapObjectTapListener) {
        tapListeners.add(listener)
    }

    fun removeTapListener(listener: MapObjectTapListener) {
        tapListeners.remove(listener)
    }

    // Stands in for a user's tap on the placemark: listeners are asked in turn until one handles it.
    fun tap(placemark: PlacemarkMapObject) = tapListeners.any { it.onMapObjectTap(placemark, placemark.geometry) }
}
