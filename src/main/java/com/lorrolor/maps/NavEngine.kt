package com.lorrolor.maps

import android.location.Location
import kotlin.math.roundToInt

/** Heuristic turn-by-turn engine: tracks position along the route and
 *  produces spoken announcements at adaptive distances. */
class NavEngine(private val route: Route) {

    private var stepIndex = 0
    private var progress = 0          // segment index of the best match on route
    private var strikes = 0
    private val offRouteM = 60.0      // distance from the line counted as off route
    private val offRouteStrikes = 3
    private var announced = mutableSetOf<String>() // dedup keys of announcements already made

    /** Distances (m) at which we speak, adapted to current speed. */
    private fun thresholds(speed: Float): List<Int> =
        if (speed > 14f) listOf(1000, 400, 120) else listOf(300, 80)

    /** Stato navigazione senza consumare gli annunci e senza frase da dire. */
    fun peek(location: Location): NavState {
        // update() marks announcements as made, so the set is restored afterwards. progress,
        // strikes and stepIndex still advance.
        val salvati = announced.toMutableSet()
        val s = update(location)
        announced = salvati
        return s.copy(spoken = null)
    }

    fun update(location: Location): NavState {
        val here = doubleArrayOf(location.latitude, location.longitude)
        var spoken: String? = null

        // 1) advance progress along polyline (forward window)
        val from = progress
        // The search looks at most 60 segments ahead and never behind, so progress never moves
        // backwards.
        val to = minOf(route.pts.size - 1, progress + 60)
        var best = Double.MAX_VALUE
        var bestSeg = progress
        // At least one segment is always checked. At the last point, b is clamped to a.
        for (i in from until maxOf(from + 1, to)) {
            val a = route.pts[i]; val b = route.pts[minOf(i + 1, route.pts.size - 1)]
            val d = distanceToSegment(here[0], here[1], a[0], a[1], b[0], b[1])
            if (d < best) { best = d; bestSeg = i }
        }
        progress = bestSeg
        // Three fixes in a row more than 60 m away mean off route. One close fix resets the count.
        strikes = if (best > offRouteM) strikes + 1 else 0
        val offRoute = strikes >= offRouteStrikes

        // 2) advance to the step we are approaching
        while (stepIndex < route.steps.size - 1) {
            val s = route.steps[stepIndex]
            // Steps passed within 25 m are skipped. The last step is never skipped.
            if (distanceM(here[0], here[1], s.lat, s.lon) < 25) stepIndex++ else break
        }
        val cur = route.steps.getOrNull(stepIndex)
        val distToStep = cur?.let { distanceM(here[0], here[1], it.lat, it.lon) } ?: 0.0
        val remaining = remainingFrom(progress, here)

        // 3) arrival
        val dest = route.pts.lastOrNull()
        val arrived = dest != null && distanceM(here[0], here[1], dest[0], dest[1]) < 30
        // add() is true only the first time, so arrival is spoken once.
        if (arrived && announced.add("arrivo")) {
            spoken = "Sei arrivato a destinazione."
        } else if (cur != null && !offRoute) {
            // 4) turn announcements at adaptive thresholds
            val speed = if (location.hasSpeed()) location.speed else 0f
            // Only the nearest threshold reached is spoken, once: at 350 m while fast, 400 (not
            // 1000).
            for (t in thresholds(speed).reversed()) {
                if (distToStep <= t) {
                    val key = "$stepIndex:$t"
                    if (announced.add(key)) spoken = "Fra ${spoken(t)}, ${cur.text.lowercase()}"
                    break
                }
            }
            if (spoken == null && distToStep <= 30) {
                val key = "$stepIndex:now"
                if (announced.add(key)) spoken = cur.text
            }
        }

        // The total duration is scaled by the fraction left. With 1200 s and 3000 of 6000 m left,
        // that gives 600 s.
        val etaSec = if (route.distanceM > 0) (route.durationS * (remaining / route.distanceM)).roundToInt() else 0
        return NavState(stepIndex, cur?.text ?: "Prosegui", route.steps.getOrNull(stepIndex + 1)?.text,
            distToStep.roundToInt(), remaining.roundToInt(), etaSec, offRoute, arrived, spoken)
    }

    private fun remainingFrom(seg: Int, here: DoubleArray): Double {
        val next = route.pts.getOrNull(seg + 1) ?: return 0.0
        // The distance is straight to the next vertex, then follows the polyline to its end.
        var d = distanceM(here[0], here[1], next[0], next[1])
        for (i in seg + 1 until route.pts.size - 1)
            d += distanceM(route.pts[i][0], route.pts[i][1], route.pts[i + 1][0], route.pts[i + 1][1])
        return d
    }

    private fun spoken(m: Int): String = when {
        // 1000 gives "1 chilometro" and 2000 gives "2 chilometri".
        m >= 1000 && m % 1000 == 0 -> "${m / 1000} chilometr${if (m == 1000) "o" else "i"}"
        m >= 1000 -> "${m / 1000} chilometri e ${(m % 1000) / 100} "
        else -> "$m metri"
    }
}
