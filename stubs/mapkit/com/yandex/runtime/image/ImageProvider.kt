// Stand-in for Yandex MapKit's runtime (not served by any registry here): only what NearbyMapActivity calls.
package com.yandex.runtime.image

import android.graphics.Bitmap

class ImageProvider private constructor() {
    companion object {
        // Nothing is drawn, so the bitmap is not kept.
        fun fromBitmap(bitmap: Bitmap) = ImageProvider()
    }
}
