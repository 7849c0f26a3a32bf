/*
 * Holds one user's profile, with @SerializedName mapping the snake_case JSON keys to camelCase
 * properties; the other properties use their JSON key names unchanged.
 */
package ru.tordetro.dating.model

import com.google.gson.annotations.SerializedName

data class Profile(
    val id: Int,
    val phone: String,
    val name: String,
    @SerializedName("birth_date") val birthDate: String,
    val gender: String,
    val city: String?,
    val lat: Double?,
    val lng: Double?,
    val bio: String?,
    val coins: Int?,
    val age: Int?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("main_photo") val mainPhoto: String?,
    val photos: List<Photo>?,
    @SerializedName("is_online") val isOnline: Boolean = false,
    // Расширенные поля
    val height: Int? = null,
    val weight: Int? = null,
    @SerializedName("body_type") val bodyType: String? = null,
    @SerializedName("relationship_goal") val relationshipGoal: String? = null,
    val interests: List<String>? = null,
    @SerializedName("marital_status") val maritalStatus: String? = null,
    val education: String? = null,
    val occupation: String? = null
)
