package com.lorrolor.maps

/** Posizione di un dispositivo della famiglia. */
data class FamilyPosition(
    val deviceId: String, val tsMs: Long, val lat: Double, val lon: Double,
    val accuracyM: Double, val speedMps: Double?, val battery: Int?,
) {
    /** Velocità in km/h, null se sotto i 5 km/h. */
    val speedKmh: Int?
        get() = speedMps?.times(3.6)?.toInt()?.takeIf { it >= 5 }
}
