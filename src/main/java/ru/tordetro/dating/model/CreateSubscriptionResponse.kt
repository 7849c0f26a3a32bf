/*
 * Carries a subscription creation result: invoice id, payment URL, or error message.
 */
package ru.tordetro.dating.model

data class CreateSubscriptionResponse(
    val success: Boolean,
    val invoice_id: String? = null,
    val payment_url: String? = null,
    val error: String? = null
)
