package com.lorrolor.maps

/**
 * Un evento rilevato, con distanza, limite ed etichetta.
 */
data class Evento(
    val id: String,
    val tipo: Tipo,
    val distanzaM: Double,
    /** Limite di velocità, quando noto. */
    val limite: Int?,
    /** Etichetta descrittiva, vuota se assente. */
    val etichetta: String = "",
)
