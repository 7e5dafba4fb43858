package com.lorrolor.maps

/**
 * Chi sta parlando adesso, per decidere se gli avvisi guida vanno detti
 * da questo dispositivo o lasciati a un altro partecipante.
 */
object VoceVicina {
    /** Istante fino al quale [deviceId] è considerato ancora il parlante. */
    @Volatile
    var finoMs: Long = 0L

    /**
     * If this is blank or equal to this device's id, it never silences this device.
     */
    @Volatile
    var deviceId: String = ""

    /** True se gli avvisi guida li dice un altro partecipante e non questo
     *  dispositivo: in base all'impostazione "avvisi guida", al capo-guida
     *  attivo, a chi ha parlato di recente o, infine, ai compagni. */
    fun parlaUnAltro(settings: Settings): Boolean = when (settings.avvisiGuida) {
        "sempre" -> false
        "mai" -> true
        else -> {
            // The capo-guida rule overrides both the recent speaker and the companions. The
            // capo-guida device itself gets false and speaks.
            if (settings.capoGuidaAttivo) {
                // Con capo-guida attivo parla solo lui.
                settings.capoGuidaId != settings.deviceId
            } else if (deviceId.isNotBlank() && System.currentTimeMillis() < finoMs &&
                deviceId != settings.deviceId
            ) {
                // Un altro dispositivo ha parlato di recente.
                true
            } else {
                Compagni.parlaUnAltro(settings.deviceId, if (!settings.isAdmin) 2 else 1)
            }
        }
    }
}
