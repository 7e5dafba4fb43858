package com.lorrolor.maps

import android.graphics.DashPathEffect
import android.os.SystemClock
import org.osmdroid.views.overlay.Polyline

/** Fa scorrere il tratteggio del percorso e fa pulsare la trasparenza degli aloni. */
internal class PercorsoTick(
    private val periodo: Float,
    private val fili: List<Polyline>,
    private val aloni: List<Polyline>,
    private val activity: FamilyActivity,
) : Runnable {
    override fun run() {
        val ora = SystemClock.uptimeMillis()
        val fase = (ora % 1000) / 1000f
        // One-pixel dash, then a gap of periodo - 1; the phase offset slides the pattern a full
        // period each second, so it appears to flow.
        val effetto = DashPathEffect(floatArrayOf(1f, periodo - 1f), -fase * periodo)
        fili.forEach { it.outlinePaint.pathEffect = effetto }

        // Aloni: trasparenza che pulsa con un ciclo di 2,4 s.
        val onda = (Math.sin(2 * Math.PI * (ora / 2400.0)) + 1) / 2.0
        // Wave 0..1 maps alpha to 35..90 out of 255.
        val alfa = (35 + (55 * onda)).toInt()
        aloni.forEach { it.outlinePaint.alpha = alfa }

        activity.map.invalidate()
        // Reposts itself every 40 ms, about 25 updates a second.
        activity.main.postDelayed(this, 40)
    }
}
