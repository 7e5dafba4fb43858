package com.lorrolor.maps

/** Il percorso in uso: i suoi punti [lat, lon], letti da [Guardia]. Null se non ce n'è. */
object PercorsoAttivo {
    @Volatile
    var punti: List<DoubleArray>? = null
        private set

    fun imposta(punti: List<DoubleArray>) { this.punti = punti }

    fun togli() { punti = null }
}
