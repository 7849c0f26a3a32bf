package ru.tordetro.dating.model

/**
 * Gson builds this class without calling its constructor, so Kotlin defaults like isOnline = false
 * are skipped, and a missing non-null field such as phone arrives as null.
 */
data class Profile(
    val id: Int,
    val phone: String,
    val name: String,
    @com.google.gson.annotations.SerializedName("birth_date") val birthDate: String,
    val gender: String,
    val city: String?,
    val lat: Double?,
    val lng: Double?,
    val bio: String?,
    val coins: Int?,
    val age: Int?,
    @com.google.gson.annotations.SerializedName("created_at") val createdAt: String?,
    @com.google.gson.annotations.SerializedName("main_photo") val mainPhoto: String?,
    val photos: List<Photo>?,
    @com.google.gson.annotations.SerializedName("is_online") val isOnline: Boolean = false,
    // Расширенные поля
    val height: Int? = null,
    val weight: Int? = null,
    @com.google.gson.annotations.SerializedName("body_type") val bodyType: String? = null,
    @com.google.gson.annotations.SerializedName("relationship_goal") val relationshipGoal: String? = null,
    val interests: List<String>? = null,
    @com.google.gson.annotations.SerializedName("marital_status") val maritalStatus: String? = null,
    val education: String? = null,
    val occupation: String? = null
)
