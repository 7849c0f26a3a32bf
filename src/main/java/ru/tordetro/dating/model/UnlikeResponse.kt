/*
 * Reports an unlike's outcome, whether the pair had matched, and any error.
 */
package ru.tordetro.dating.model

data class UnlikeResponse(
    val success: Boolean,
    val was_match: Boolean = false,
    val error: String? = null
)
