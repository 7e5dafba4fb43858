package com.lorrolor.maps

import org.json.JSONArray
import org.json.JSONObject

/**
 * Null array gives an empty list; a non-object element throws JSONException.
 */
internal fun <T> JSONArray?.mapObjects(build: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { build(getJSONObject(it)) }

/**
 * 7,200 s ago gives "2 ore fa"; 100,000 s gives "ieri"; future times give "adesso".
 */
fun since(ms: Long?): String {
    if (ms == null || ms <= 0L) return "mai"
    val s = (System.currentTimeMillis() - ms) / 1000
    return when {
        s < 45 -> "adesso"
        s < 90 || s < 120 -> "1 minuto fa"
        s < 3600 -> "${s / 60} minuti fa"
        s < 86_400 -> "${s / 3600} ${if (s / 3600 == 1L) "ora" else "ore"} fa"
        s < 172_800 -> "ieri"
        else -> "${s / 86_400} giorni fa"
    }
}
