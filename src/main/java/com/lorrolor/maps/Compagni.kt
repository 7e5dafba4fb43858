package com.lorrolor.maps

/** I compagni di viaggio vicini, che possono dire gli avvisi al posto di questo telefono. */
object Compagni {
    /** Entro questa distanza si viaggia insieme. */
    private const val VICINO_M = 300.0
    /** Una posizione più vecchia di così non dice più dove sia il compagno. */
    private const val FRESCA_MS = 2 * 60_000L

    /** I telefoni in viaggio con questo e la loro precedenza: 1 un amministratore, 2 gli altri. */
    @Volatile var vicini: List<Pair<String, Int>> = emptyList()
    /** Quando [vicini] è stato letto dalla famiglia: un elenco vecchio non vale più. */
    @Volatile private var lettiMs = 0L

    /** Dalla famiglia, i telefoni vicini a [lat], [lon] che si muovono. */
    fun aggiorna(famiglia: Family, deviceId: String, lat: Double, lon: Double) {
        val adesso = System.currentTimeMillis()
        lettiMs = adesso
        vicini = famiglia.devices.filter { it.id != deviceId }.mapNotNull { d ->
            val p = famiglia.positions[d.id] ?: return@mapNotNull null
            if (adesso - p.tsMs > FRESCA_MS || p.speedKmh == null || distanceM(lat, lon, p.lat, p.lon) > VICINO_M) null
            else d.id to if (famiglia.memberOf(d)?.isAdmin == true) 1 else 2
        }
    }

    /** True se a dire gli avvisi è un altro compagno: uno con precedenza migliore, o pari e id più basso. */
    fun parlaUnAltro(deviceId: String, priorita: Int): Boolean =
        System.currentTimeMillis() - lettiMs <= FRESCA_MS && vicini.any { (id, p) -> id != deviceId && (p < priorita || (p == priorita && id < deviceId)) }
}
