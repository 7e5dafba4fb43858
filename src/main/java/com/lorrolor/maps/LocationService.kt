package com.lorrolor.maps

import android.location.Location

/**
 * A time of 0 or less falls back to now; missing accuracy becomes 0f, not null.
 */
internal fun Location.toFix(battery: Int?) = Fix(
    time = if (time > 0) time else System.currentTimeMillis(),
    lat = latitude,
    lon = longitude,
    accuracy = if (hasAccuracy()) accuracy else 0f,
    speed = if (hasSpeed()) speed else null,
    bearing = if (hasBearing()) bearing else null,
    battery = battery,
)
