package com.lorrolor.maps

/**
 * Stato condiviso del microfono.
 * "aperto" = citofono o sistema attivo.
 */
object Microfono {
    @Volatile var citofono: Boolean = false
    @Volatile var sistema: Boolean = false
    /** Fino a questo istante si resta in silenzio. */
    @Volatile var vicinoFinoMs: Long = 0L

    val aperto: Boolean get() = citofono || sistema
    /** Silenzio mentre il microfono è aperto o prima di vicinoFinoMs. */
    val silenzio: Boolean get() = aperto || System.currentTimeMillis() < vicinoFinoMs
}
