package com.lorrolor.maps

import android.location.Location
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dati finti per provare l'app senza server: un riquadro con due strade e un
 * rilevatore fisso, e un viaggio campionato che le percorre verso nord.
 */
object Simulazione {

    /** Punto di partenza della simulazione. */
    private const val LAT0 = 45.500
    /**
     * Roads, camera and trip all lie on this meridian; only latitude changes.
     */
    private const val LON0 = 10.900

    /** Metri per grado di latitudine. */
    private const val METRI_PER_GRADO = 111_320.0

    /** Il riquadro della simulazione: due strade in fila verso nord e un rilevatore fisso. */
    fun riquadro(): Tile {
        fun strada(nome: String, ref: String, maxspeed: Int, da: Double, a: Double): JSONObject {
            val pts = JSONArray()
            var m = da
            // Points every 100 m with both ends included: 0..1500 gives 16 points, and the two
            // roads share the point at 1500 m.
            while (m <= a) {
                pts.put(JSONArray().put(LAT0 + m / METRI_PER_GRADO).put(LON0))
                m += 100.0
            }
            return JSONObject().put("name", nome).put("ref", ref).put("maxspeed", maxspeed).put("kind", "secondary").put("pts", pts)
        }
        return Tile.parse(
            JSONObject()
                .put("tile", "simulazione")
                .put("bounds", JSONObject().put("south", 45.480).put("west", 10.880).put("north", 45.560).put("east", 10.920))
                .put(
                    "roads",
                    JSONArray()
                        .put(strada("Strada della Prova", "SP1", 90, 0.0, 1_500.0))
                        .put(strada("Via del Paese", "SP1", 50, 1_500.0, 4_000.0)),
                )
                .put(
                    "cameras",
                    JSONArray().put(
                        JSONObject()
                            .put("id", "simulazione-1")
                            // 2.600 m a nord del punto di partenza
                            .put("lat", 45.52335609054977)
                            .put("lon", LON0)
                            .put("kind", "fixed")
                            .put("maxspeed", 50)
                            .put("bearing", 0)
                            .put("source", "simulazione"),
                    ),
                ),
        )
    }

    /**
     * Il viaggio campionato ogni mezzo secondo: parte a 90, rallenta a 70,
     * passa a 48 e chiude a 80 zigzagando.
     */
    fun viaggio(): List<Location> {
        val campioni = ArrayList<Location>()
        var m = 0.0
        // Time advances exactly 500 ms per sample from the current wall clock.
        var t = System.currentTimeMillis()

        fun aggiungi(kmh: Double, bearing: Float) {
            campioni.add(
                Location("simulazione").apply {
                    latitude = LAT0 + m / METRI_PER_GRADO
                    longitude = LON0
                    accuracy = 5f
                    speed = (kmh / 3.6).toFloat()
                    this.bearing = bearing
                    time = t
                    elapsedRealtimeNanos = System.nanoTime()
                },
            )
            // Position advances after the sample is added, so the first one is at the start; at 90
            // km/h each step is 12.5 m.
            m += (kmh / 3.6) * 0.5
            t += 500L
        }

        repeat(20) { aggiungi(90.0, 0f) } // 10 s
        repeat(90) { aggiungi(90.0, 0f) } // 45 s
        repeat(60) { aggiungi(70.0, 0f) } // 30 s
        // These samples fall below Sonno's 55 km/h threshold, so its heading tracking restarts
        // after them.
        repeat(40) { aggiungi(48.0, 0f) } // 20 s
        // 60 s con la rotta che alterna 6° e 354° ogni 3 s
        repeat(120) { i -> aggiungi(80.0, if (i / 6 % 2 == 0) 6f else 354f) }

        // The trip ends about 3558 m north, short of the 4000 m road end, and passes the camera at
        // 2600 m during the zigzag stretch.
        return campioni
    }
}
