package ru.ab50.jipik

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class GeoNarration {
    /**
     * Ids of stories interrupted or finished here. Each stays suppressed until a usable fix lies
     * outside its place.
     */
    private val suppressed = mutableSetOf<String>()

    fun select(
        stories: List<Story>,
        fix: PositionFix,
        now: Long,
        blocked: Boolean,
        repeats: Boolean,
        heard: (Story) -> Boolean
    ): Story? {
        if (!fix.usable(now)) return null
        // Stories whose place holds the fix, each with its distance.
        val inside = stories.mapNotNull { story ->
            story.place?.let { place ->
                val distance = distanceMeters(fix.latitude, fix.longitude, place.latitude, place.longitude)
                if (distance <= place.radiusMeters) story to distance else null
            }
        }
        // Runs before the blocked check, so leaving a place ends suppression even while blocked.
        suppressed.retainAll(inside.map { it.first.id }.toSet())
        if (blocked) return null
        return inside
            .filter { (story, _) -> story.id !in suppressed && (repeats || !heard(story)) }
            .minByOrNull { it.second }
            ?.first
    }

    fun suppress(id: String) {
        suppressed += id
    }

    companion object {
        // Haversine distance on a sphere of radius 6 371 000 m.
        fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * 6_371_000.0 * asin(sqrt(a))
        }
    }
}
