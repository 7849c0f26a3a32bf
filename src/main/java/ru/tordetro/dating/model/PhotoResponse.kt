/*
 * Result of a photo request; fields other than success default to null.
 */
package ru.tordetro.dating.model

data class PhotoResponse(
    val success: Boolean,
    val photo_id: Int? = null,
    val photo_url: String? = null,
    val is_main: Boolean? = null,
    val error: String? = null
)
