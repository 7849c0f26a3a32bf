/*
 * Wraps a matches reply: a success flag plus an optional list, count and error text, each null
 * when absent.
 */
package ru.tordetro.dating.model

data class MatchesResponse(
    val success: Boolean,
    val matches: List<Match>? = null,
    val count: Int? = null,
    val error: String? = null
)
