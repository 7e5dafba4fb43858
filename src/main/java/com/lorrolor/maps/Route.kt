/*
 * Builds a Route from a server JSON object, where pts is required, steps is optional and the
 * destination label comes from the caller.
 */
package com.lorrolor.maps

import org.json.JSONObject

/** Un percorso con i suoi punti e le istruzioni di navigazione. */
class Route(
    val pts: List<DoubleArray>, // [lat, lon] lungo il percorso
    val steps: List<NavStep>,
    val distanceM: Int,          // distanza totale
    val durationS: Int,
    val destinationLabel: String,
) {
    companion object {
        fun parse(json: JSONObject, destinationLabel: String): Route {
            val arr = json.getJSONArray("pts")
            val pts = ArrayList<DoubleArray>(arr.length())
            for (i in 0 until arr.length()) {
                val p = arr.getJSONArray(i)
                // Only the first two numbers of each point are kept, and a missing or non-numeric
                // entry throws JSONException.
                pts.add(doubleArrayOf(p.getDouble(0), p.getDouble(1)))
            }
            // A missing steps array gives an empty list, so the !! below runs only when stepsArr
            // exists.
            val stepsArr = json.optJSONArray("steps")
            val steps = ArrayList<NavStep>(stepsArr?.length() ?: 0)
            for (i in 0 until (stepsArr?.length() ?: 0)) {
                val s = stepsArr!!.getJSONObject(i)
                // Absent lat or lon become NaN through optDouble.
                steps.add(NavStep(s.optString("text"), s.optInt("distanceM"), s.optDouble("lat"), s.optDouble("lon")))
            }
            return Route(pts, steps, json.optInt("distanceM"), json.optInt("durationS"), destinationLabel)
        }
    }
}
