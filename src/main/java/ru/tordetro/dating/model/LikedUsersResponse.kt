/*
 * Carries a liked-users result: an optional user list with count, or error.
 */
package ru.tordetro.dating.model

data class LikedUsersResponse(
    val success: Boolean,
    val users: List<User>? = null,
    val count: Int? = null,
    val error: String? = null
)
