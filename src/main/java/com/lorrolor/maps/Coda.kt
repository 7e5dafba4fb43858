package com.lorrolor.maps

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le segnalazioni da mandare al server, in [Settings.pending]: la coda resta
 * anche se l'app si riavvia.
 */
object Coda {

    /** Mette in coda una voce di tipo [tipo] con i suoi dati. */
    @Synchronized
    fun accoda(context: Context, tipo: String, dati: JSONObject) {
        val settings = Settings(context)
        settings.pending = JSONArray(settings.pending).put(JSONObject().put("tipo", tipo).put("dati", dati)).toString()
    }

    /** Manda ogni voce in coda; quelle che non vanno restano. Torna quante sono andate. */
    @Synchronized
    fun svuota(context: Context, settings: Settings): Int {
        val coda = JSONArray(settings.pending)
        val restano = JSONArray()
        var andate = 0
        for (i in 0 until coda.length()) {
            val voce = coda.getJSONObject(i)
            runCatching { manda(settings, voce.getString("tipo"), voce.getJSONObject("dati")) }
                .onSuccess { andate++ }
                .onFailure {
                    restano.put(voce)
                    Crash.note(context, "Coda", "${voce.optString("tipo")} non mandato: ${it.message}")
                }
        }
        settings.pending = restano.toString()
        return andate
    }

    private fun manda(settings: Settings, tipo: String, dati: JSONObject) = when (tipo) {
        "autovelox" -> Api.reportCamera(
            settings.server, settings.token, dati.getDouble("lat"), dati.getDouble("lon"),
            if (dati.isNull("bearing")) null else dati.getDouble("bearing"),
        )
        else -> throw IllegalArgumentException("tipo sconosciuto: $tipo")
    }
}
