/*
 * Paces network traffic: a position is published when urgent, before any send, or after 20 s in
 * DIRETTA and 60 s otherwise; reconnect delays double per attempt with ±20% jitter.
 */
package com.lorrolor.maps

import kotlin.math.pow

object RitmoRete {
    const val NORMALE_MS = 60_000L
    const val RAPIDO_MS = 20_000L
    const val MAX_RICONNESSIONE_MS = 120_000L

    enum class Uso { NORMALE, GUIDA_LOCALE, DIRETTA }

    fun devePubblicare(
        ultimoInvioMs: Long,
        adessoMs: Long,
        uso: Uso,
        urgente: Boolean,
    ): Boolean {
        if (urgente || ultimoInvioMs <= 0L) return true
        val soglia = if (uso == Uso.DIRETTA) RAPIDO_MS else NORMALE_MS
        return adessoMs - ultimoInvioMs >= soglia
    }

    fun ritardoRiconnessione(
        tentativo: Int,
        rumore: Double,
    ): Long {
        val esponente = tentativo.coerceIn(0, 10)
        val base = (1_000L * 2.0.pow(esponente)).toLong().coerceAtMost(MAX_RICONNESSIONE_MS)
        val variabile = rumore.coerceIn(0.0, 1.0)
        // Example: tentativo 3, rumore 0.5 gives base 8000 and 8000 ms; rumore 1.0 gives 9600 ms.
        val ritardo = base * (0.8 + variabile * 0.4)
        // Capped again because jitter can lift 120000 to 144000.
        return ritardo.toLong().coerceAtMost(MAX_RICONNESSIONE_MS)
    }
}
