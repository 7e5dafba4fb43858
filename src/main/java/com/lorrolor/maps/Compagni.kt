package com.lorrolor.maps

/** I compagni di viaggio vicini, che possono dire gli avvisi al posto di questo telefono. */
object Compagni {
    /** True se a dire gli avvisi è un altro compagno. Per ora nessuno. */
    fun parlaUnAltro(deviceId: String, priorita: Int): Boolean = false
}
