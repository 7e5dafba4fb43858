/*
 * Keeps up to eight recent destinations as a JSON array in the "maps" preferences; ricorda reads
 * them through recenti, puts the new one first, drops entries with the same title ignoring case or
 * within 100 m of it, and saves with apply.
 */
package com.lorrolor.maps

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Le destinazioni recenti, salvate nelle preferenze. */
object Mete {
    private const val CHIAVE = "mete_recenti"
    private const val MASSIMO = 8

    fun recenti(context: Context): List<Meta> {
        val raw = context.getSharedPreferences("maps", Context.MODE_PRIVATE)
            .getString(CHIAVE, null) ?: return emptyList()
        // Any parse error, such as a missing lat, yields an empty list, not a partial one.
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Meta(o.getDouble("lat"), o.getDouble("lon"),
                    o.optString("titolo"), o.optString("sotto"))
            }
        }.getOrDefault(emptyList())
    }

    fun ricorda(context: Context, meta: Meta) {
        // Nine candidates at most; take keeps the newest eight.
        val tutte = (listOf(meta) + recenti(context)
            .filterNot { it.titolo.equals(meta.titolo, ignoreCase = true) ||
                distanceM(it.lat, it.lon, meta.lat, meta.lon) <= 100 })
            .take(MASSIMO)
        val a = JSONArray()
        tutte.forEach { m ->
            a.put(JSONObject().put("lat", m.lat).put("lon", m.lon)
                .put("titolo", m.titolo).put("sotto", m.sotto))
        }
        context.getSharedPreferences("maps", Context.MODE_PRIVATE)
            .edit().putString(CHIAVE, a.toString()).apply()
    }
}
