/*
 * Carries an authentication result: a success flag and an optional user id, token or error.
 */
package ru.tordetro.dating.model

data class AuthResponse(
    val success: Boolean,
    val user_id: Int? = null,
    val token: String? = null,
    val error: String? = null
)
