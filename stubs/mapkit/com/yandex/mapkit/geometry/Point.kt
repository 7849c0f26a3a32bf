// Stand-in for Yandex MapKit (not served by any registry here): only what NearbyMapActivity calls.
package com.yandex.mapkit.geometry

class Point(val latitude: Double, val longitude: Double)
