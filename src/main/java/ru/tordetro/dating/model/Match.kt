/*
 * Holds one match with its partner's summary and latest message; Gson's @SerializedName maps each
 * snake_case JSON key onto its camelCase property.
 */
package ru.tordetro.dating.model

import com.google.gson.annotations.SerializedName

/**
 * Partner city, photo and both last-message fields may be null, so readers must handle their
 * absence; partnerOnline is false unless given.
 */
data class Match(
    @SerializedName("match_id")
    val matchId: Int,

    @SerializedName("match_created_at")
    val matchCreatedAt: String,

    @SerializedName("partner_id")
    val partnerId: Int,

    @SerializedName("partner_name")
    val partnerName: String,

    @SerializedName("partner_city")
    val partnerCity: String?,

    @SerializedName("partner_photo")
    val partnerPhoto: String?,

    @SerializedName("last_message")
    val lastMessage: String?,

    @SerializedName("last_message_time")
    val lastMessageTime: String?,  // Строка с временем

    @SerializedName("partner_online")
    val partnerOnline: Boolean = false
)
