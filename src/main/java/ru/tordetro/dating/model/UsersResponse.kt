/*
 * Carries a user-list reply: a success flag plus optional users, count or error.
 */
package ru.tordetro.dating.model

data class UsersResponse(
    val success: Boolean,
    val users: List<User>? = null,
    val count: Int? = null,
    val error: String? = null
)
