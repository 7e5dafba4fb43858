package com.lorrolor.maps

import android.location.Location
import kotlin.math.abs
import kotlin.math.cos

// Distanza in metri tra due punti
fun distanceM(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val out = FloatArray(1)
    Location.distanceBetween(aLat, aLon, bLat, bLon, out)
    return out[0].toDouble()
}

// Distanza in metri dal punto P al segmento AB (proiezione piana locale)
fun distanceToSegment(
    pLat: Double, pLon: Double,
    aLat: Double, aLon: Double,
    bLat: Double, bLon: Double,
): Double {
    // Longitude is scaled by cos(latitude) so that degree offsets are comparable in a local plane.
    val cosLat = cos(Math.toRadians(pLat))
    val px = (pLon - aLon) * cosLat
    val py = pLat - aLat
    val dx = (bLon - aLon) * cosLat
    val dy = bLat - aLat
    val len2 = dx * dx + dy * dy
    // t is clamped to the segment. A zero-length segment measures to A.
    val t = if (len2 == 0.0) 0.0 else ((px * dx + py * dy) / len2).coerceIn(0.0, 1.0)
    // The foot point is rebuilt in degrees, and the final distance comes from distanceBetween.
    return distanceM(pLat, pLon, aLat + dy * t, aLon + (bLon - aLon) * t)
}

// Bearing iniziale in gradi (0-360) da A verso B
fun bearingBetween(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val out = FloatArray(2)
    Location.distanceBetween(aLat, aLon, bLat, bLon, out)
    // out[1] is in -180..180. Shifting it gives 0..360, for example -90 becomes 270.
    return ((out[1].toDouble() + 360.0) % 360.0)
}

// Differenza minima tra due angoli (0-180)
fun angleDelta(a: Double, b: Double): Double =
    abs(((a - b + 540) % 360) - 180)
