/*
 * A circle on the map. Construction throws IllegalArgumentException for NaN or out-of-range
 * coordinates, or a radius outside 50–5000 metres.
 */
package ru.ab50.jipik

data class StoryPlace(
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double
) {
    init {
        require(latitude.isFinite() && latitude in -90.0..90.0)
        require(longitude.isFinite() && longitude in -180.0..180.0)
        require(radiusMeters.isFinite() && radiusMeters in 50.0..5000.0)
    }
}
