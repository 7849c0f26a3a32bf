/*
 * Carries a subscription check result: success, whether active, and optional end date.
 */
package ru.tordetro.dating.model

data class CheckSubscriptionResponse(
    val success: Boolean,
    val active: Boolean = false,
    val end_date: String? = null
)
