/*
 * Carries a like result: success, match flag, optional match id, or error.
 */
package ru.tordetro.dating.model

data class LikeResponse(
    val success: Boolean,
    val is_match: Boolean = false,
    val match_id: Int? = null,
    val error: String? = null
)
