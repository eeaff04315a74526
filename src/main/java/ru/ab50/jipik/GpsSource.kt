/*
 * Turns GPS provider updates into PositionFix values for onFix and reports progress through
 * onStatus. start registers the one listener for updates about every second with no minimum
 * distance, delivered on the main looper, and does so only once and only when fine location is
 * granted. stop unregisters it and clears the flag, so a later start registers again.
 */
package ru.ab50.jipik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class GpsSource(
    private val context: Context,
    private val onFix: (PositionFix) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // One listener object, so start and stop always refer to the same registration.
    private val listener = LocationListener { location ->
        onFix(PositionFix(
            location.latitude,
            location.longitude,
            location.accuracy,
            location.elapsedRealtimeNanos / 1_000_000
        ))
    }
    private var registered = false

    fun start() {
        if (registered) return
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            onStatus("Разрешите доступ к геопозиции")
            return
        }
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, listener, Looper.getMainLooper())
        registered = true
        onStatus("Ожидаю точную позицию GPS")
    }

    fun stop() {
        manager.removeUpdates(listener)
        registered = false
    }
}
