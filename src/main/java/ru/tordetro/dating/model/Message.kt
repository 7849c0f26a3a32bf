/*
 * One message between two user ids, with an Int read flag, a timestamp string and an optional
 * attachment.
 */
package ru.tordetro.dating.model

data class Message(
    val id: Int,
    val from_user_id: Int,
    val to_user_id: Int,
    val message: String,
    val is_read: Int,
    val created_at: String,
    val attachment_url: String? = null,
    val attachment_type: String? = null
)
