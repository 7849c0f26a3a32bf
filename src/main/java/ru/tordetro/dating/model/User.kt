package ru.tordetro.dating.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills this from JSON, and unannotated fields need keys of identical spelling. Not every
 * parameter has a default, so Gson skips the Kotlin defaults: an absent key leaves a field null or
 * false, even non-null ones like name.
 */
data class User(
    val id: Int,
    val name: String,
    val age: Int,
    val gender: String,
    val city: String?,
    val bio: String?,
    @SerializedName("main_photo")
    val mainPhoto: String?,
    @SerializedName("photos")
    val photos: List<String>? = null, // все фото пользователя
    @SerializedName("is_match")
    val isMatch: Boolean = false, // взаимный лайк
    @SerializedName("match_id")
    val matchId: Int? = null, // ID матча
    @SerializedName("is_online")
    val isOnline: Boolean = false, // онлайн ли пользователь
    @SerializedName("is_liked")
    val isLiked: Boolean = false, // пользователь понравился
    // Дополнительные поля для детальной анкеты
    val height: Int? = null, // рост
    val weight: Int? = null, // вес
    @SerializedName("body_type")
    val bodyType: String? = null, // тип телосложения
    @SerializedName("relationship_goal")
    val relationshipGoal: String? = null, // цель знакомств
    val interests: List<String>? = null, // интересы
    @SerializedName("marital_status")
    val maritalStatus: String? = null, // семейное положение
    val education: String? = null, // образование
    val occupation: String? = null // род деятельности
)
