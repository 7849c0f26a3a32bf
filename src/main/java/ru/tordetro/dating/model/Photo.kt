/*
 * Holds one photo record whose property names match the JSON keys directly.
 */
package ru.tordetro.dating.model

data class Photo(
    val id: Int,
    val photo_url: String,
    val is_main: Int,
    val created_at: String
)
