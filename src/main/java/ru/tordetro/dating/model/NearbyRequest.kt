/*
 * Nearby query body: a latitude/longitude point and a search radius, all given as Doubles.
 */
package ru.tordetro.dating.model

data class NearbyRequest(
    val lat: Double,
    val lng: Double,
    val radius: Double
)
