package com.lorrolor.maps

object RitmoStato {
    /**
     * 30 minutes: a send still happens this often even when the impronta is unchanged.
     */
    const val CHECKPOINT_MS = 30L * 60L * 1_000L

    /**
     * Lo stato va inviato se forzato, se l'impronta è cambiata o se dall'ultimo
     * invio è passato almeno il checkpoint.
     */
    fun deveInviare(
        ultimaImpronta: String,
        ultimoInvioMs: Long,
        impronta: String,
        adessoMs: Long,
        forza: Boolean = false,
    ): Boolean = forza || impronta != ultimaImpronta || adessoMs - ultimoInvioMs >= CHECKPOINT_MS
}
