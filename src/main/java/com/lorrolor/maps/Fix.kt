/*
 * A single position sample that round-trips through JSON: toJson leaves out null optional fields,
 * and fromJson turns them back into null by checking has.
 */
package com.lorrolor.maps

import org.json.JSONObject

/** Una singola posizione rilevata. */
data class Fix(
    val tsMs: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float,
    val speedMps: Float?,
    val bearingDeg: Float?,
    val battery: Int?,
    /** Origine della posizione, di default "fused". */
    val source: String = "fused",
) {
    /**
     * Float fields are stored as Doubles, so fromJson narrows them back with toFloat.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("tsMs", tsMs); put("lat", lat); put("lon", lon); put("accuracyM", accuracyM.toDouble())
        if (speedMps != null) put("speedMps", speedMps.toDouble())
        if (bearingDeg != null) put("bearingDeg", bearingDeg.toDouble())
        if (battery != null) put("battery", battery)
        put("source", source)
    }

    companion object {
        /**
         * Missing keys give 0 for tsMs and NaN for lat, lon and accuracyM, while a missing source
         * falls back to fused.
         */
        fun fromJson(json: JSONObject) = Fix(
            tsMs = json.optLong("tsMs"), lat = json.optDouble("lat"), lon = json.optDouble("lon"),
            accuracyM = json.optDouble("accuracyM").toFloat(),
            speedMps = if (json.has("speedMps")) json.optDouble("speedMps").toFloat() else null,
            bearingDeg = if (json.has("bearingDeg")) json.optDouble("bearingDeg").toFloat() else null,
            battery = if (json.has("battery")) json.optInt("battery") else null,
            source = json.optString("source", "fused"),
        )
    }
}
