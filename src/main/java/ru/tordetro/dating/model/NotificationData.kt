package ru.tordetro.dating.model

// Модели данных
data class NotificationData(
    val type: String,
    val title: String,
    val body: String,
    val matchId: Int? = null,
    val fromUserId: Int? = null,
    val partnerId: Int? = null,
    val fromUserPhoto: String? = null,
    val createdAt: String
)
