/*
 * Holds profile fields to change; every field is optional and defaults to null.
 */
package ru.tordetro.dating.model

import com.google.gson.annotations.SerializedName

data class UpdateProfileRequest(
    val name: String? = null,
    val city: String? = null,
    val bio: String? = null,
    val height: Int? = null,
    val weight: Int? = null,
    @SerializedName("body_type") val bodyType: String? = null,
    @SerializedName("relationship_goal") val relationshipGoal: String? = null,
    val interests: List<String>? = null,
    @SerializedName("marital_status") val maritalStatus: String? = null,
    val education: String? = null,
    val occupation: String? = null
)
