package com.lorrolor.maps

/**
 * Una decisione: l'evento che comanda, il livello e la velocità consigliata.
 */
data class Decisione(
    val evento: Evento,
    val livello: Livello,
    val velocitaConsigliata: Int,
    val nuova: Boolean,
)
