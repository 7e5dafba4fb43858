package com.lorrolor.maps

import android.content.Context
import android.util.Log
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

/**
 * Il "panino": il telefono tiene sul disco i riquadri (il pezzetto di mappa
 * locale) intorno alle posizioni già viste, così funziona anche senza rete.
 *
 * Quando la rete risponde scarica e salva il riquadro intorno alla
 * posizione; altrimenti usa il più recente salvato sul disco che contiene
 * il punto, e avvisa da quanti giorni è vecchio.
 */
object Riquadri {
    private const val TAG = "Riquadri"
    private const val CARTELLA = "riquadri"
    private const val MASSIMO = 200 // riquadri tenuti sul disco (poi i più vecchi)

    // backoff per le scariche che falliscono: senza, un server giù trasforma
    // ogni posizione in un nuovo tentativo di rete.
    @Volatile private var fallimentiConsecutivi = 0
    @Volatile private var prossimoTentativoReteMs = 0L

    private fun reteDisponibileOra(): Boolean =
        System.currentTimeMillis() >= prossimoTentativoReteMs

    private fun reteRiuscita() {
        fallimentiConsecutivi = 0
        prossimoTentativoReteMs = 0L
    }

    private fun reteFallita(errore: Exception) {
        // The count stops at 5, so the shift is at most 1 shl 4 = 16 minutes, which the cap lowers
        // to 15.
        fallimentiConsecutivi = (fallimentiConsecutivi + 1).coerceAtMost(5)
        val minuti = when {
            // Rate-limited or unavailable responses wait the full 15 minutes, whatever the count.
            errore.message?.contains("HTTP 429") == true -> 15L
            errore.message?.contains("HTTP 503") == true -> 15L
            else -> 1L shl (fallimentiConsecutivi - 1) // 1,2,4,8,15 min
        }.coerceAtMost(15L)
        // For example, a third consecutive failure gives 1 shl 2 = 4 minutes, which is 240_000 ms
        // from now.
        prossimoTentativoReteMs = System.currentTimeMillis() + minuti * 60_000L
    }

    /**
     * Il riquadro che serve intorno a (lat,lon): se il backoff lo permette
     * prova la rete (e salva); altrimenti, o se la rete fallisce, il pane dal
     * disco (se il punto è dentro il riquadro).
     * null solo se non c'è proprio nulla di quella zona.
     */
    fun prendi(context: Context, settings: Settings, lat: Double, lon: Double, quandoVecchio: (giorni: Long) -> Unit = {}): Tile? {
        // senza tentare la rete: vale l'ultimo salvato sul disco
        if (!reteDisponibileOra()) return daDisco(context, lat, lon)?.also { (_, giorni) -> quandoVecchio(giorni) }?.first
        return try {
            val json = Api.tileJson(settings.server, settings.token, lat, lon)
            salva(context, json)
            // salva swallows its own errors, so a disk failure never counts as a network failure.
            reteRiuscita()
            Tile.parse(json)
        } catch (e: Exception) {
            reteFallita(e)
            // la causa resta visibile nel log
            Log.d(TAG, "riquadro non scaricato: ${e.message}")
            daDisco(context, lat, lon)?.also { (_, giorni) -> quandoVecchio(giorni) }?.first
        }
    }

    /** Solo dal disco, istantaneo. */
    fun subito(context: Context, lat: Double, lon: Double): Tile? = daDisco(context, lat, lon)?.first

    private fun daDisco(context: Context, lat: Double, lon: Double): Pair<Tile, Long>? {
        val cartella = File(context.filesDir, CARTELLA)
        if (!cartella.isDirectory) return null
        var migliore: Pair<Tile, Long>? = null
        // Holds lastModified of the current best. The strict > keeps the first file listed on a
        // tie.
        var date = 0L
        for (file in cartella.listFiles() ?: emptyArray()) {
            // Unreadable or malformed files are skipped.
            val tile = runCatching { Tile.parse(JSONObject(file.readText())) }.getOrNull() ?: continue
            // Bounds are inclusive, so a point on the edge counts as inside.
            if (lat < tile.south || lat > tile.north || lon < tile.west || lon > tile.east) continue
            // il più nuovo tra quelli che contengono il punto
            if (file.lastModified() > date) {
                date = file.lastModified()
                // Age in whole days, truncated: a file saved 36 hours ago gives 1.
                migliore = tile to (System.currentTimeMillis() - file.lastModified()) / 86_400_000L
            }
        }
        migliore?.let { Log.i(TAG, "riquadro preso dal disco, vecchio di ${it.second} giorni") }
        return migliore
    }

    /**
     * Scarica e salva sul disco il riquadro dei punti che non ne hanno già
     * uno, fino a [massimo] scaricati. Al primo errore si ferma.
     */
    fun precarica(context: Context, settings: Settings, punti: List<DoubleArray>, massimo: Int = 30): Int {
        var presi = 0
        for (p in punti) {
            // Only downloads count toward massimo; points already covered on disk do not.
            if (presi >= massimo) break
            // se per quel punto c'è già un riquadro sul disco, non si scarica
            if (subito(context, p[0], p[1]) != null) continue
            try {
                salva(context, Api.tileJson(settings.server, settings.token, p[0], p[1]))
                presi++
            } catch (e: Exception) {
                Log.d(TAG, "precarico interrotto: ${e.message}")
                // Stops without touching the backoff.
                break
            }
        }
        if (presi > 0) Log.i(TAG, "precaricati $presi riquadri")
        return presi
    }

    /**
     * Il panino andando: scarica in anticipo il riquadro 2,5 km più avanti
     * nella direzione data, se sul disco non ce n'è già uno che lo copre.
     * Gli errori vengono ignorati.
     */
    fun avanti(context: Context, settings: Settings, lat: Double, lon: Double, direzione: Double) {
        val avantiMetri = 2500.0
        // Uses about 111_320 m per degree, with direction 0 = north and 90 = east. At lat 45
        // heading 90, lon grows by 2500 / (111320 × 0.707) ≈ 0.0318°.
        val plat = lat + (avantiMetri * cos(Math.toRadians(direzione))) / 111_320.0
        val plon = lon + (avantiMetri * sin(Math.toRadians(direzione))) / (111_320.0 * cos(Math.toRadians(lat)))
        if (subito(context, plat, plon) != null) return
        // Failures here leave the backoff untouched.
        runCatching { salva(context, Api.tileJson(settings.server, settings.token, plat, plon)) }
    }

    private fun salva(context: Context, riquadro: JSONObject) {
        runCatching {
            val cartella = File(context.filesDir, CARTELLA).apply { mkdirs() }
            // The name comes from "tile", or from south_west of the bounds. Saving the same tile
            // again overwrites its file and refreshes lastModified.
            val nome = riquadro.optString("tile").ifBlank {
                val b = riquadro.getJSONObject("bounds")
                "${b.getDouble("south")}_${b.getDouble("west")}"
            }.replace(Regex("""[^A-Za-z0-9_.-]"""), "_") + ".json"
            File(cartella, nome).writeText(riquadro.toString())
            // poda: tengo solo i più recenti
            (cartella.listFiles() ?: emptyArray()).sortedBy { it.lastModified() }.let { elenco ->
                elenco.take((elenco.size - MASSIMO).coerceAtLeast(0)).forEach { it.delete() }
            }
        }
    }
}
