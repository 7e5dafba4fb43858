package com.lorrolor.maps

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder

/** Il servizio in sottofondo che condivide la posizione. */
class LocationService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, LocationService::class.java))
        }
    }
}

/**
 * A time of 0 or less falls back to now; missing accuracy becomes 0f, not null.
 */
internal fun Location.toFix(battery: Int?) = Fix(
    tsMs = if (time > 0) time else System.currentTimeMillis(),
    lat = latitude,
    lon = longitude,
    accuracyM = if (hasAccuracy()) accuracy else 0f,
    speedMps = if (hasSpeed()) speed else null,
    bearingDeg = if (hasBearing()) bearing else null,
    battery = battery,
)
