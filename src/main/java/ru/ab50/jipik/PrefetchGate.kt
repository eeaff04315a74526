package ru.ab50.jipik

class PrefetchGate {
    private var lastAttempt: Long? = null
    // The fix of the last completed prefetch, the centre of the stored area.
    private var centre: PositionFix? = null

    fun begin(fix: PositionFix, now: Long, online: Boolean, busy: Boolean): Boolean {
        if (!online || busy || !fix.usable(now)) return false
        lastAttempt?.let { if (now - it < 60_000) return false }
        centre?.let {
            if (GeoNarration.distanceMeters(it.latitude, it.longitude, fix.latitude, fix.longitude) <= 10_000) return false
        }
        lastAttempt = now
        return true
    }

    fun completed(fix: PositionFix) {
        centre = fix
    }
}
