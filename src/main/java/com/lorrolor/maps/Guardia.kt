package com.lorrolor.maps

import android.content.Context
import android.location.Location
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Guardia tiene gli occhi sulla strada. Ogni lettura del GPS decide se il veicolo si muove,
 * chiede a [RoadMatch] dove sia e che cosa lo aspetti, e — se [Settings.avvisiAttivi] — chiede a
 * [Sentinella] se c'è qualcosa da dire e lo dice con [Voce].
 *
 * Due compiti:
 *  - Il tabellino (velocità, limite, prossimo autovelox) si aggiorna a ogni lettura in movimento;
 *    da fermo si azzera.
 *  - Parlare è un'altra cosa: solo se gli avvisi sono attivi ([Settings.avvisiAttivi]) e nessun
 *    altro sta già parlando.
 */
class Guardia(
    private val context: Context,
    private val settings: Settings,
) {

    /** Una riga leggibile con velocità e limite. Vuota da fermo. */
    var riga: String = ""
        private set

    /** Il prossimo autovelox entro un chilometro: distanza in metri e limite. */
    @Volatile var autoveloxVisto: Pair<Double, Int?>? = null
        private set

    /** Velocità GPS dell'ultima lettura, in km/h. Zero finché fermo. */
    @Volatile var velocitaVista: Int = 0
        private set

    /** Limite della strada su cui stai, se l'ha. */
    @Volatile var limiteVisto: Int? = null
        private set

    /** Stai andando più del limite da qualche secondo. */
    var inAllarme: Boolean = false
        private set

    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val sentinella = Sentinella()
    private val memoria = Memoria()
    private val sonno = Sonno()
    private var voce: Voce? = null

    /** Il riquadro in cui stai, usato per agganciare la strada e cercare cosa arriva. */
    private var riquadro: Tile? = null
    /**
     * Read here and written by tasks on io, so every access goes through synchronized(conosciuti).
     */
    private val conosciuti = LinkedHashMap<String, Tile>()
    private val inCarico = LinkedHashSet<String>()
    private var chiaviUnite = ""
    private var sopraDaMs = 0L

    /** Dove stavi un attimo fa — serve a [RoadMatch] perché non balli da una parallela all'altra. */
    private var stradaDiPrima: Road? = null

    private var ultimoPrecarico = 0L
    private var ultimoTonoMs = 0L
    private var ultimeParoleMs = 0L

    /**
     * Un riquadro fisso. Quando c'è, è quello e basta — niente griglia, niente caselle da
     * caricare.
     */
    var riquadroFisso: Tile? = null
        set(valore) {
            field = valore
            // Null leaves the current riquadro in place until the next lookup replaces it: the grid
            // union is forgotten, so that lookup rebuilds it even from the same cells.
            if (valore != null) riquadro = valore else chiaviUnite = ""
        }

    /**
     * Silenzio fino a questo istante. Il tabellino continua ad aggiornarsi anche mentre è zittita.
     */
    private var zittaFinoMs = 0L

    val zittita: Boolean get() = System.currentTimeMillis() < zittaFinoMs

    fun zittisci() {
        // Fifteen minutes from now; a second call restarts the count.
        zittaFinoMs = System.currentTimeMillis() + SNOOZE_MS
        inAllarme = false
        voce?.taci()
        Log.i(TAG, "zitta per un quarto d'ora")
    }

    /** Tace quello che sta dicendo adesso, senza toccare il resto del silenzio. */
    fun taci() { voce?.taci() }

    /** Spegne la voce e chiude l'esecutore in sottofondo. */
    fun spegni() {
        voce?.spegni()
        voce = null
        // Tasks already queued still run after shutdown; new ones are refused.
        io.shutdown()
    }

    /**
     * Una lettura GPS. Torna true se la riga del tabellino è cambiata.
     */
    fun osserva(location: Location): Boolean {
        val prima = riga
        // Speed is m/s; a reading without speed counts as 0, so as stationary.
        val kmh = if (location.hasSpeed()) location.speed * 3.6 else 0.0
        // Below 8 km/h the board clears. stradaDiPrima is kept for when movement resumes.
        if (kmh < FERMO_KMH) {
            // Da fermo si azzera tutto: non c'è niente da dire.
            sopraDaMs = 0L
            inAllarme = false
            riga = ""
            velocitaVista = 0
            limiteVisto = null
            autoveloxVisto = null
            return prima != riga
        }

        procuraRiquadro(location)
        val riquadroOra = riquadro
        val sotto = riquadroOra?.let { RoadMatch.match(it, location, stradaDiPrima) }
        stradaDiPrima = sotto?.road
        val limiteQui = sotto?.maxspeed

        velocitaVista = kmh.toInt()
        limiteVisto = limiteQui
        // Il prossimo autovelox della riga è quello della strada su cui stai.
        autoveloxVisto = riquadroOra
            ?.let { RoadMatch.ahead(it, location, 1000.0, sotto?.road).firstOrNull() }
            ?.let { (camera, distanza) -> distanza to (camera.maxspeed ?: limiteQui) }

        // Se sta già parlando un altro, qui si tace e l'allarme si azzera.
        val occupata = VoceVicina.parlaUnAltro(settings)
        // The other voice wins: the over-limit timer restarts from zero once it stops.
        if (occupata) { inAllarme = false; sopraDaMs = 0L }

        if (settings.avvisiAttivi && !occupata) {
            controllaCosaArriva(location, kmh, limiteQui)
            controllaEccesso(kmh, limiteQui)
        }
        // Fatigue runs even with warnings off; only another speaker stops it.
        if (!occupata) controllaStanchezza(location, kmh)
        guardaAvanti(location) // precarica i riquadri più avanti

        riga = if (limiteQui == null) "${kmh.toInt()} km/h" else "${kmh.toInt()} km/h · limite $limiteQui"
        return prima != riga
    }

    /**
     * Cambi di limite e autovelox finiscono nella stessa lista e passano dalla stessa
     * [Sentinella].
     */
    private fun controllaCosaArriva(location: Location, kmh: Double, limiteQui: Int?) {
        val riquadroOra = riquadro ?: return
        val eventi = ArrayList<Evento>()

        // Con un percorso attivo i cambi di limite si cercano lungo il percorso; senza, attorno
        // alla strada su cui stai.
        val punti = PercorsoAttivo.punti
        val lungoIlNastro = punti?.let { RoadMatch.cambiLungoIlPercorso(riquadroOra, it, location) }
        for (tratto in lungoIlNastro ?: RoadMatch.cambiDiLimite(riquadroOra, location, precedente = stradaDiPrima)) {
            val lim = tratto.limite ?: continue
            // Among equal limits, only the first occurrence in the list becomes an event.
            if (limiteQui != null && lim >= limiteQui) continue // solo i limiti più bassi di quello attuale
            if (eventi.any { it.tipo == Tipo.LIMITE && it.limite == lim }) continue
            eventi += Evento("limite:$lim", Tipo.LIMITE, tratto.distanzaM, lim, tratto.road.label)
        }

        // Autovelox entro due chilometri: lungo il percorso se c'è, altrimenti davanti sulla strada.
        for ((camera, distanza) in if (punti != null && lungoIlNastro != null)
            RoadMatch.autoveloxLungoIlPercorso(riquadroOra, punti, location, Allerta.ORIZZONTE_M)
        else RoadMatch.ahead(riquadroOra, location, Allerta.ORIZZONTE_M, stradaDiPrima)) {
            eventi += Evento("autovelox:${camera.id}", Tipo.AUTOVELOX, distanza, camera.maxspeed ?: limiteQui, camera.kind)
        }

        val decisione = sentinella.valuta(kmh, eventi, limiteQui)

        // Gli autovelox entro cinquecento metri si annunciano con una frase semplice, una volta sola.
        if (!zittita)
            for (ev in eventi) {
                if (ev.tipo != Tipo.AUTOVELOX) continue
                if (ev.distanzaM > Allerta.AUTOVELOX_ORIZZONTE_M) continue
                if (Allerta.troppoVicino(ev.distanzaM, kmh)) continue
                // Keyed by limit, not camera id, so cameras with the same limit share one memory
                // entry. Level 0 keeps it apart from the level 1 and 2 warnings below.
                val chiaveVicina = "autovelox:${ev.limite}"
                val ora0 = System.currentTimeMillis()
                if (!memoria.puoDire(chiaveVicina, 0, ora0, location.latitude, location.longitude)) continue
                if (!sentinella.daAnnunciare(ev)) continue
                // Recorded only after both memoria and sentinella agree, so a refused camera can
                // still be announced on a later reading.
                memoria.detto(chiaveVicina, 0, ora0, location.latitude, location.longitude)
                val ds = Allerta.distanzaDetta(ev.distanzaM)
                val lim = ev.limite
                val frase = if (lim != null)
                    context.getString(R.string.say_camera_plain_limit, ds, lim)
                else context.getString(R.string.say_camera_plain, ds)
                parla(frase, urgente = false)
            }

        // Only a decision marked new is spoken, and nothing while silenced.
        if (decisione == null || !decisione.nuova || zittita) return
        // Troppo vicino per servire a qualcosa: non si dice.
        if (Allerta.troppoVicino(decisione.evento.distanzaM, kmh)) return

        val rallenta = decisione.livello == Livello.RALLENTA
        // RALLENTA becomes level 2 and is spoken urgently; everything else is level 1.
        val livello = if (rallenta) 2 else 1

        val chiave = when (decisione.evento.tipo) {
            Tipo.AUTOVELOX -> "autovelox:${decisione.evento.limite}"
            else -> "limite:${decisione.evento.limite}"
        }
        val ora = System.currentTimeMillis()
        if (!memoria.puoDire(chiave, livello, ora, location.latitude, location.longitude)) return
        memoria.detto(chiave, livello, ora, location.latitude, location.longitude)

        val dist = Allerta.distanzaDetta(decisione.evento.distanzaM)
        val lim = decisione.evento.limite ?: return
        val cons = decisione.velocitaConsigliata

        val frase = when {
            decisione.evento.tipo == Tipo.AUTOVELOX && rallenta ->
                context.getString(R.string.say_camera_now, dist, lim)
            decisione.evento.tipo == Tipo.AUTOVELOX ->
                context.getString(R.string.say_camera_soon, dist, lim, cons)
            rallenta -> context.getString(R.string.say_limit_now, dist, lim)
            else -> context.getString(R.string.say_limit_soon, dist, lim, cons)
        }
        parla(frase, rallenta)
    }

    /**
     * Oltre il limite di più di cinque km/h per almeno [PAZIENZA_MS]: allarme, tono ogni
     * [RIPETI_MS] e la frase intera al massimo ogni [PAROLE_OGNI_MS].
     */
    private fun controllaEccesso(kmh: Double, limiteQui: Int?) {
        // Strictly more than limit + 5. At limit 50, 55 km/h resets the timer and 55.1 starts it.
        if (limiteQui == null || kmh <= limiteQui + Allerta.TOLLERANZA_KMH) {
            sopraDaMs = 0L
            inAllarme = false
            return
        }
        val ora = System.currentTimeMillis()
        // Zero means "not over the limit"; the first reading over starts the timer.
        if (sopraDaMs == 0L) sopraDaMs = ora
        if (ora - sopraDaMs < PAZIENZA_MS) return // un superamento breve non fa scattare nulla
        inAllarme = true
        // inAllarme stays true while silenced; only sound is suppressed.
        if (zittita) return
        if (ora - ultimoTonoMs < RIPETI_MS) return
        ultimoTonoMs = ora
        // La frase intera solo ogni tanto; le altre volte basta il tono.
        if (ora - ultimeParoleMs >= PAROLE_OGNI_MS) {
            ultimeParoleMs = ora
            parla(context.getString(R.string.say_over_limit, kmh.toInt(), limiteQui), urgente = false)
        } else suona(urgente = false)
    }

    /**
     * Segni di stanchezza rilevati da [Sonno]: si consiglia una sosta.
     */
    private fun controllaStanchezza(location: Location, kmh: Double) {
        // Heading is passed only above 20 km/h, where GPS bearing is steady enough to use.
        val direzione = if (location.hasBearing() && kmh > 20) location.bearing.toDouble() else null
        val avviso = sonno.aggiungi(System.currentTimeMillis(), kmh, direzione) ?: return
        if (zittita) return
        val frase = when (avviso) {
            Sonno.Avviso.SBANDAMENTI -> context.getString(R.string.say_weaving)
            Sonno.Avviso.TROPPE_ORE -> context.getString(R.string.say_rest)
        }
        Crash.note(context, TAG, "consigliata una sosta: $avviso")
        parla(frase, urgente = true)
    }

    /** Al massimo una volta al minuto, chiede a [Riquadri] di preparare i riquadri nella direzione di marcia. */
    private fun guardaAvanti(location: Location) {
        if (!location.hasBearing()) return
        val ora = System.currentTimeMillis()
        // At most one look-ahead per 60 s.
        if (ora - ultimoPrecarico < 60_000L) return
        ultimoPrecarico = ora
        val rotta = location.bearing.toDouble()
        // Plain values are copied so the background task does not read the Location later.
        val lat = location.latitude
        val lon = location.longitude
        io.execute { Riquadri.avanti(context, settings, lat, lon, rotta) }
    }

    private fun parla(frase: String, urgente: Boolean) {
        assicuraVoce()
        voce?.parla(frase, true, if (urgente) 2 else 1)
    }

    private fun suona(urgente: Boolean) {
        assicuraVoce()
        voce?.suona(urgente)
    }

    private fun assicuraVoce() {
        if (voce != null) return
        // Created lazily on the first sound. If no voice is ready, only a note is written.
        voce = Voce(context) { pronta ->
            if (!pronta) Crash.note(context, TAG, "nessuna voce italiana: restano i toni")
        }
    }

    // --- riquadri ---

    /** Chiave della casella di griglia da [GRADI_RIQUADRO] gradi che contiene il punto. */
    private fun chiave(lat: Double, lon: Double): String =
        "${floor(lat / GRADI_RIQUADRO).toInt()}:${floor(lon / GRADI_RIQUADRO).toInt()}"

    /**
     * Trova il riquadro per dove sei. Quando servono più caselle, le si unisce in un solo
     * riquadro così i bordi non tagliano strade e autovelox.
     */
    private fun procuraRiquadro(location: Location) {
        // A fixed tile overrides the grid entirely.
        if (riquadroFisso != null) return
        // Le caselle di dove sei e di qualche centinaio di metri più avanti.
        val punti = mutableListOf(doubleArrayOf(location.latitude, location.longitude))
        // location.speed is in m/s, so look-ahead cells need a bearing and more than 7.2 km/h.
        if (location.hasBearing() && location.speed > 2f) {
            for (metri in doubleArrayOf(350.0, 700.0)) punti += puntoAvanti(location, metri)
        }
        val tessere = mutableListOf<Tile>()
        // Nearby points often fall in the same cell; distinctBy makes each cell be looked up once.
        for ((k, punto) in punti.map { chiave(it[0], it[1]) to it }.distinctBy { it.first }) {
            var t = synchronized(conosciuti) { conosciuti[k] }
            if (t == null) {
                t = Riquadri.subito(context, punto[0], punto[1]) // dalla cache locale, se c'è
                if (t != null) synchronized(conosciuti) { conosciuti[k] = t }
                // add is true only for the first request of a key, so each cell is fetched once. A
                // successful key stays in inCarico and is never fetched again; a failed one is
                // removed so a later reading retries.
                if (synchronized(inCarico) { inCarico.add(k) }) io.execute { // in sottofondo si carica la casella
                    val fresca = runCatching { Riquadri.prendi(context, settings, punto[0], punto[1]) }.getOrNull()
                    synchronized(conosciuti) {
                        if (fresca != null) conosciuti[k] = fresca
                        // LinkedHashMap keeps insertion order, so this drops the oldest-inserted
                        // cells until eight remain. Re-putting an existing key does not move it.
                        while (conosciuti.size > 8) conosciuti.remove(conosciuti.keys.first())
                    }
                    if (fresca == null) synchronized(inCarico) { inCarico.remove(k) }
                }
            }
            if (t != null) tessere += t
        }
        // With no tile available yet, the previous riquadro is kept.
        if (tessere.isEmpty()) return
        // Si riunisce solo se l'insieme di tessere è cambiato.
        val unione = tessere.joinToString("|") { it.key + "@" + System.identityHashCode(it) }
        if (unione == chiaviUnite && riquadro != null) return
        chiaviUnite = unione
        riquadro = when {
            tessere.size == 1 -> tessere[0]
            else -> Tile(
                key = tessere[0].key,
                south = tessere.minOf { it.south },
                west = tessere.minOf { it.west },
                north = tessere.maxOf { it.north },
                east = tessere.maxOf { it.east },
                roads = tessere.flatMap { it.roads },
                cameras = tessere.flatMap { it.cameras }
                    .distinctBy { it.id.ifBlank { "${it.lat},${it.lon}" } },
            )
        }
    }

    private fun puntoAvanti(location: Location, metri: Double): DoubleArray {
        val r = Math.toRadians(location.bearing.toDouble())
        // Flat-earth step of 111,320 m per degree of latitude. For example, 350 m due north gives
        // dlat ≈ 0.00314°.
        val dlat = metri * cos(r) / 111_320.0
        // Longitude degrees shrink by cos(latitude). At 45°, 350 m due east gives dlon ≈ 350 /
        // 78,714 ≈ 0.00445°.
        val dlon = metri * sin(r) / (111_320.0 * cos(Math.toRadians(location.latitude)))
        return doubleArrayOf(location.latitude + dlat, location.longitude + dlon)
    }

    private companion object {
        const val TAG = "Guardia"
        const val FERMO_KMH = 8.0
        const val PAZIENZA_MS = 5_000L
        const val RIPETI_MS = 12_000L
        const val SNOOZE_MS = 15L * 60_000L
        const val PAROLE_OGNI_MS = 45_000L
        /**
         * Along longitude the cell is narrower: at 45°, 0.02° ≈ 1.57 km.
         */
        const val GRADI_RIQUADRO = 0.02 // ~2 km di griglia N-S
    }
}
