package com.lorrolor.maps

import android.content.Context

/**
 * Typed access to the "maps" preferences file; every getter falls back to a default when the key
 * is unset.
 */
class Settings(context: Context) {
    /**
     * Application context, so an Activity passed in is not kept alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("maps", Context.MODE_PRIVATE)

    var server: String
        get() = prefs.getString("server", "https://maps.example") ?: "https://maps.example"
        set(v) = prefs.edit().putString("server", v.trimEnd('/')).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    var deviceId: String
        get() = prefs.getString("deviceId", "") ?: ""
        set(v) = prefs.edit().putString("deviceId", v).apply()

    var memberName: String
        get() = prefs.getString("memberName", "") ?: ""
        set(v) = prefs.edit().putString("memberName", v).apply()

    var sharing: Boolean
        get() = prefs.getBoolean("sharing", true)
        set(v) = prefs.edit().putBoolean("sharing", v).apply()

    /** Avvisi sospesi fino a questo istante (epoch ms). 0 = attivi. */
    var avvisiSospesiFinoMs: Long
        get() = prefs.getLong("avvisi_sospesi_fino", 0L)
        set(v) = prefs.edit().putLong("avvisi_sospesi_fino", v).apply()

    /** True se gli avvisi sono attivi adesso (nessuna sospensione in corso). */
    val avvisiAttivi: Boolean
        get() = System.currentTimeMillis() >= avvisiSospesiFinoMs

    /** Modalità degli avvisi in guida (predefinita "auto"). */
    var avvisiGuida: String
        get() = prefs.getString("avvisi_guida", "auto") ?: "auto"
        set(v) = prefs.edit().putString("avvisi_guida", v).apply()

    /** Navigazione come riquadro sopra le altre app. */
    var sovrimpressione: Boolean
        get() = prefs.getBoolean("sovrimpressione", false)
        set(v) = prefs.edit().putBoolean("sovrimpressione", v).apply()

    /** Capo da seguire in guida (deviceId); vale fino a [capoGuidaFinoMs] (epoch ms). */
    var capoGuidaId: String
        get() = prefs.getString("capo_guida_id", "") ?: ""
        set(v) = prefs.edit().putString("capo_guida_id", v).apply()

    /**
     * The default 0 leaves [capoGuidaAttivo] false.
     */
    var capoGuidaFinoMs: Long
        get() = prefs.getLong("capo_guida_fino", 0L)
        set(v) = prefs.edit().putLong("capo_guida_fino", v).apply()

    /**
     * Needs both a non-blank id and an unexpired time; changing the device clock moves the expiry.
     */
    val capoGuidaAttivo: Boolean
        get() = capoGuidaId.isNotBlank() && System.currentTimeMillis() < capoGuidaFinoMs

    /** Evita strade a pedaggio nel calcolo del percorso. */
    var evitaPedaggi: Boolean
        get() = prefs.getBoolean("evita_pedaggi", false)
        set(v) = prefs.edit().putBoolean("evita_pedaggi", v).apply()

    /** Evita autostrade. */
    var evitaAutostrade: Boolean
        get() = prefs.getBoolean("evita_autostrade", false)
        set(v) = prefs.edit().putBoolean("evita_autostrade", v).apply()

    /** Evita tratte in traghetto. */
    var evitaTraghetti: Boolean
        get() = prefs.getBoolean("evita_traghetti", false)
        set(v) = prefs.edit().putBoolean("evita_traghetti", v).apply()

    /** I toggle attivi separati da virgola; "" se nessuno. */
    val evitaTesto: String
        get() = listOfNotNull(
            "pedaggi".takeIf { evitaPedaggi },
            "autostrade".takeIf { evitaAutostrade },
            "traghetti".takeIf { evitaTraghetti },
        ).joinToString(",")

    /** Ha già chiesto una volta di ignorare l'ottimizzazione batteria. */
    var chiestaBatteria: Boolean
        get() = prefs.getBoolean("chiesta_batteria", false)
        set(v) = prefs.edit().putBoolean("chiesta_batteria", v).apply()

    /** Ruolo dell'utente; "admin" rende vero [isAdmin]. */
    var role: String
        get() = prefs.getString("role", "") ?: ""
        set(v) = prefs.edit().putString("role", v).apply()

    /**
     * Exact, case-sensitive match.
     */
    val isAdmin: Boolean get() = role == "admin"

    /**
     * Only checks that a token is stored; it is not validated here.
     */
    val paired: Boolean get() = token.isNotEmpty()

    // Coda in sospeso (JSON array).
    var pending: String
        get() = prefs.getString("pending", "[]") ?: "[]"
        set(v) = prefs.edit().putString("pending", v).apply()

    // Ultimo controllo aggiornamenti (epoch ms).
    var lastUpdateCheckMs: Long
        get() = prefs.getLong("lastUpdateCheck", 0L)
        set(v) = prefs.edit().putLong("lastUpdateCheck", v).apply()

    /**
     * Removes every key, token included, so [paired] turns false and all getters fall back to
     * their defaults.
     */
    fun clear() = prefs.edit().clear().apply()
}
