package ru.tordetro.dating.model

/**
 * Property names double as JSON keys; phone is the full number with its country code.
 */
data class LoginRequest(
    val phone: String,
    val password: String
)
