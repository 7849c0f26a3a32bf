/*
 * Reply wrapping a success flag with an optional Profile or error text, both null by default.
 */
package ru.tordetro.dating.model

data class ProfileResponse(
    val success: Boolean,
    val profile: Profile? = null,
    val error: String? = null
)
