/*
 * Holds one nearby user's profile as Gson reads it from JSON, where @SerializedName maps
 * snake_case keys such as main_photo, lat and lng onto the property names; other properties use
 * their own names as keys.
 */
package ru.tordetro.dating.model

import com.google.gson.annotations.SerializedName

/**
 * The properties without a default are id, name, age, city, bio, mainPhoto, latitude, longitude
 * and distance; of these, city, bio and mainPhoto may be null.
 */
data class NearbyUser(
    val id: Int,
    val name: String,
    val age: Int,
    val city: String?,
    val bio: String?,
    val gender: String? = null,
    @SerializedName("main_photo") val mainPhoto: String?,
    @SerializedName("photos") val photos: List<String>? = null,
    @SerializedName("is_liked") val isLiked: Boolean = false,
    @SerializedName("match_id") val matchId: Int? = null,
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("lat") val latitude: Double,
    @SerializedName("lng") val longitude: Double,
    val distance: Double,
    val height: Int? = null,
    val weight: Int? = null,
    @SerializedName("body_type") val bodyType: String? = null,
    @SerializedName("relationship_goal") val relationshipGoal: String? = null,
    val interests: List<String>? = null,
    @SerializedName("marital_status") val maritalStatus: String? = null,
    val education: String? = null,
    val occupation: String? = null
)
