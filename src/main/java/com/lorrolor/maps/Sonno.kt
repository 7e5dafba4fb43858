package com.lorrolor.maps

import kotlin.math.abs

/**
 * Il sistema che protegge la salute del guidatore.
 *
 * Tiene i conti della vigilanza del pilota e segnala due cose:
 *   1. gli SBANDAMENTI: la rotta oscilla in fretta ma avanti comunque
 *      (zig-zag ripetuto a sinistra-destra, segno di sonno/colpo);
 *   2. il TROPPO DI GUIDA senza una sosta vera.
 *
 * Conta solo la guida ATTIVA: un fermo breve non rompe la striscia; una sosta
 * di 5 minuti sì, e vale come riposo. Niente Android qui: è logica pura.
 */
class Sonno {

    enum class Avviso { SBANDAMENTI, TROPPE_ORE }

    private class Oscillazione(val tsMs: Long, val verso: Int)

    // Guida attiva: quando è cominciata (0 = non in striscia) e dall'ultima volta ferma.
    private var guidaDaMs = 0L
    private var fermoDaMs = 0L

    // Rotta: ultima direzione e il verso dell'ultimo cambio rilevante.
    private var ultimaDirezione: Double? = null
    private var ultimoTsMs = 0L
    private var ultimoVerso = 0
    private val oscillazioni = ArrayDeque<Oscillazione>()

    private var ultimoAvvisoMs: Long? = null
    private var ultimaLetturaMs = 0L

    /** Da chiamare a ogni lettura della telemetria. Ritorna l'avviso da dire, se scatta. */
    fun aggiungi(tsMs: Long, velocitaKmh: Double, direzione: Double?): Avviso? {
        // Salti grossi della telemetria: riparti da zero.
        if (ultimaLetturaMs != 0L && tsMs - ultimaLetturaMs >= SOSTA_MS) {
            guidaDaMs = 0L; fermoDaMs = 0L; oscillazioni.clear(); ultimaDirezione = null
        }
        ultimaLetturaMs = tsMs

        contaLeOre(tsMs, velocitaKmh)

        // I colpi di volante si misurano solo a velocità di rotta e con direzione valida.
        if (velocitaKmh < VELOCITA_MINIMA_KMH || direzione == null) {
            ultimaDirezione = null
            return maybeOre(tsMs)
        }
        val prima = ultimaDirezione
        val tsPrima = ultimoTsMs
        ultimaDirezione = direzione
        ultimoTsMs = tsMs
        if (prima == null || tsMs <= tsPrima) return maybeOre(tsMs)

        val dt = (tsMs - tsPrima) / 1000.0
        // Over 3 s apart the rate is not meaningful, so no reversal is measured.
        if (dt <= 0 || dt > 3.0) return maybeOre(tsMs)
        // Differenza di rotta normalizzata (-180..+180).
        val delta = (direzione - prima + 540) % 360 - 180
        val velInDegSec = delta / dt
        if (abs(velInDegSec) < CORREZIONE_GRADI_S) return maybeOre(tsMs) // tratto dritto

        val verso = if (velInDegSec > 0) 1 else -1
        // Only sign changes count; straight stretches keep ultimoVerso, so one long turn adds at
        // most one.
        if (verso != ultimoVerso) {
            ultimoVerso = verso
            val ultima = oscillazioni.lastOrNull()
            // A reversal too close to the last is dropped, yet ultimoVerso has already flipped, so
            // the next one can count.
            if (ultima == null || tsMs - ultima.tsMs >= DISTANZA_FRA_INVERSIONI_MS) {
                oscillazioni.addLast(Oscillazione(tsMs, verso))
            }
        }
        while (oscillazioni.isNotEmpty() && tsMs - oscillazioni.first().tsMs > FINESTRA_MS) {
            oscillazioni.removeFirst()
        }
        // ultimoAvvisoMs is shared, so either warning silences both for 20 minutes.
        if (oscillazioni.size >= INVERSIONI_PER_AVVISO && puoAvvisare(tsMs)) {
            ultimoAvvisoMs = tsMs
            oscillazioni.clear()
            return Avviso.SBANDAMENTI
        }
        return maybeOre(tsMs)
    }

    /** Inversioni recenti nella finestra. */
    val inversioni: Int get() = oscillazioni.size

    private fun puoAvvisare(tsMs: Long): Boolean {
        val ultimo = ultimoAvvisoMs
        return ultimo == null || tsMs - ultimo > SILENZIO_MS
    }

    private fun contaLeOre(tsMs: Long, velocitaKmh: Double) {
        if (velocitaKmh >= 20.0) {
            fermoDaMs = 0L
            if (guidaDaMs == 0L) guidaDaMs = tsMs
            return
        }
        // Fermo: un fermo breve no, ma una vera sosta azzera la striscia.
        if (fermoDaMs == 0L) fermoDaMs = tsMs
        // Once reset, moving again starts a new streak from that reading.
        if (tsMs - fermoDaMs >= SOSTA_MS) guidaDaMs = 0L
    }

    private fun maybeOre(tsMs: Long): Avviso? {
        if (guidaDaMs == 0L) return null
        if (tsMs - guidaDaMs < GUIDA_CONTINUA_MS) return null
        if (!puoAvvisare(tsMs)) return null
        ultimoAvvisoMs = tsMs
        // Restarts the count: from T, warnings come at T + 7_200_000 ms, then T + 14_400_000 ms;
        // while silenced, it retries on each reading.
        guidaDaMs = tsMs // il prossimo richiamo tra altre 2 ore
        return Avviso.TROPPE_ORE
    }

    companion object {
        /** Sotto questa velocità non si misurano le correzioni di volante. */
        const val VELOCITA_MINIMA_KMH = 55.0
        /** 2 ore di guida senza sosta vera. */
        const val GUIDA_CONTINUA_MS = 2 * 60 * 60 * 1000L
        /** 5 minuti fermi = sosta vera, azzera la striscia. */
        const val SOSTA_MS = 5 * 60 * 1000L

        /** Variazione di rotta oltre 3°/s = volante stretto. */
        const val CORREZIONE_GRADI_S = 3.0
        /**
         * Reversals within FINESTRA_MS needed for SBANDAMENTI.
         */
        const val INVERSIONI_PER_AVVISO = 10
        /** Finestra in cui contare le inversioni (90 s). */
        const val FINESTRA_MS = 90_000L
        /** Distanza minima fra due inversioni contate. */
        const val DISTANZA_FRA_INVERSIONI_MS = 1_500L
        /** Da non ripetere più di un avviso entro 20 minuti. */
        const val SILENZIO_MS = 20 * 60 * 1000L
    }
}
