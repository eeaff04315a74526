package ru.ab50.jipik

/**
 * A GPS fix. elapsedMillis is the SystemClock.elapsedRealtime time at which it was taken.
 */
data class PositionFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val elapsedMillis: Long
) {
    // Accurate to 50 m or better and at most 30 s old.
    fun usable(now: Long) = accuracyMeters <= 50f && now - elapsedMillis <= 30_000
}
