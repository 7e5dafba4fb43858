package com.lorrolor.maps

import org.json.JSONObject

/** Un riquadro di mappa: i suoi confini, le strade e gli autovelox. */
class Tile(
    val key: String,
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
    val roads: List<Road>,
    val cameras: List<Camera>,
) {
    /** Il punto sta nel riquadro, bordi compresi. */
    fun covers(lat: Double, lon: Double): Boolean = lat in south..north && lon in west..east

    companion object {
        /** Legge { tile, bounds, roads, cameras }; senza "bounds" lancia JSONException. */
        fun parse(json: JSONObject): Tile {
            val b = json.getJSONObject("bounds")
            return Tile(
                key = json.optString("tile"),
                south = b.getDouble("south"), west = b.getDouble("west"),
                north = b.getDouble("north"), east = b.getDouble("east"),
                roads = json.optJSONArray("roads").mapObjects { r ->
                    val a = r.optJSONArray("pts")
                    Road(
                        id = r.optString("id"), name = r.optString("name"), ref = r.optString("ref"),
                        kind = r.optString("kind"),
                        maxspeed = if (r.isNull("maxspeed")) null else r.optInt("maxspeed"),
                        pts = (0 until (a?.length() ?: 0)).map { i ->
                            a!!.getJSONArray(i).let { p -> doubleArrayOf(p.getDouble(0), p.getDouble(1)) }
                        },
                        fonte = r.optString("fonte"), verificatoDa = r.optString("verificatoDa"),
                    )
                },
                cameras = json.optJSONArray("cameras").mapObjects { c ->
                    Camera(
                        c.optString("id"), c.getDouble("lat"), c.getDouble("lon"),
                        c.optString("kind", "fixed"),
                        if (c.isNull("maxspeed")) null else c.optInt("maxspeed"),
                        if (c.isNull("bearing")) null else c.optDouble("bearing"),
                        c.optString("source"),
                    )
                },
            )
        }
    }
}
