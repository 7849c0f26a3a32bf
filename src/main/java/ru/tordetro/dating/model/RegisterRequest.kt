/*
 * Carries sign-up fields; city and bio default to null, coordinates to 0.0.
 */
package ru.tordetro.dating.model

data class RegisterRequest(
    val phone: String,
    val email: String,
    val password: String,
    val name: String,
    val birth_date: String,
    val gender: String,
    val city: String? = null,
    val lat: Double? = 0.0,
    val lng: Double? = 0.0,
    val bio: String? = null
)
