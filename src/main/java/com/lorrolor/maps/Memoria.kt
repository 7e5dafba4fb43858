/*
 * puoDire decides whether a spoken hint may be said now and detto records it afterwards; puoDire
 * only sees hints passed to detto, and only the latest 30.
 */
package com.lorrolor.maps

/**
 * Segna i consigli vocali già detti. Evita di ripetere la stessa cosa
 * a distanza ravvicinata, salvo peggioramento dell'allerta.
 */
class Memoria(
    private val finestraMs: Long = 60_000,
    private val raggioM: Double = 400.0,
    private val peggioramentoMs: Long = 8_000,
    private val respiroMs: Long = 6_000,
) {
    private data class Detto(val chiave: String, val livello: Int, val ms: Long, val lat: Double, val lon: Double)
    private val detti = ArrayDeque<Detto>()
    private var ultimoMs = Long.MIN_VALUE / 2

    /** Posso dire questo consiglio adesso? */
    fun puoDire(chiave: String, livello: Int, adessoMs: Long, lat: Double, lon: Double): Boolean {
        // Levels below 2 wait respiroMs after the last hint; ultimoMs starts far in the past so
        // the first call passes.
        if (livello < 2 && adessoMs - ultimoMs < respiroMs) return false
        val uguale = detti.lastOrNull {
            it.chiave == chiave &&
                (adessoMs - it.ms < finestraMs || distanceM(lat, lon, it.lat, it.lon) < raggioM)
        }
        if (uguale == null) return true
        // E.g. level 1 at 0 ms, then level 2 at 5000 ms is refused, at 9000 ms allowed.
        return livello > uguale.livello && adessoMs - uguale.ms >= peggioramentoMs
    }

    fun detto(chiave: String, livello: Int, adessoMs: Long, lat: Double, lon: Double) {
        detti.addLast(Detto(chiave, livello, adessoMs, lat, lon))
        while (detti.size > 30) detti.removeFirst()
        ultimoMs = adessoMs
    }
}
