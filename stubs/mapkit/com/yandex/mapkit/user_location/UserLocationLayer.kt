// Stand-in for Yandex MapKit (not served by any registry here): only what NearbyMapActivity calls.
package com.yandex.mapkit.user_location

class UserLocationLayer {
    var isVisible = false
}
