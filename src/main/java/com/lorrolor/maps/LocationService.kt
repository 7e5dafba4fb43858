/*
 * A foreground service that receives location fixes, passes each one to Guardia for the driving
 * alerts and, while sharing is on, queues it, saves the queue to a JSON file and sends it in
 * batches when RitmoRete allows. The main thread gets the location callbacks and runs the periodic
 * giro runnable. The single io executor owns the queue, the network calls, command polling and
 * state reports. A second executor plays incoming intercom audio, and a dedicated thread records
 * outgoing audio. Each giro pass reposts itself, so polling for commands and retrying sends go on
 * for as long as the service lives.
 */
package com.lorrolor.maps

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** Il servizio in sottofondo che condivide la posizione. */
class LocationService : Service() {

    /**
     * Created in onCreate and then read from the main thread, the io thread and the recording
     * thread.
     */
    private lateinit var settings: Settings
    /** Gli avvisi di guida: ogni lettura passa anche da qui. Solo sul thread principale. */
    internal lateinit var guardia: Guardia
    /**
     * Built on first use, which is the location request in onStartCommand.
     */
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Drives giro, the delayed send retries and the work that must return to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Rete, coda e comandi: un solo thread, così nulla va toccato due volte insieme. */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Only this thread creates, writes and releases altoparlante, so a blocking audio write never
     * holds up the network work on io.
     */
    private val voce = Executors.newSingleThreadExecutor()

    // Le posizioni non ancora mandate, copiate su disco: nessuna si perde se il servizio riparte.
    private val coda = ArrayList<Fix>()
    /**
     * Read once in onCreate and rewritten in full by salvaCoda after every change to coda.
     */
    private val fileCoda by lazy { File(filesDir, "posizioni.json") }
    /**
     * Time of the last successful send; RitmoRete compares it with the current time.
     */
    private var ultimoInvioMs = 0L
    /**
     * Consecutive send failures: it picks the backoff step, only the first failure is logged, and
     * a success resets it to 0.
     */
    private var tentativi = 0
    /**
     * True while a retry is scheduled, so non-urgent sends wait for that retry instead of starting
     * another chain.
     */
    private var inAttesa = false
    /**
     * Set by the "live" command; until this time pubblica uses RitmoRete.Uso.DIRETTA.
     */
    @Volatile private var direttaFinoMs = 0L
    /**
     * Set by subito and read and cleared in posizione, so only the first fix after a request
     * counts as urgent.
     */
    @Volatile private var urgente = false
    /**
     * Fingerprint of the last state report that succeeded; it changes only on success, so a failed
     * report is tried again on the next pass.
     */
    private var ultimaImpronta = ""
    private var ultimoStatoMs = 0L
    private var ultimoQuartoMs = 0L
    private var ultimaFamigliaMs = 0L
    private var ultimaVoceMs = 0L
    /**
     * Guards giro so it is posted once, even though onStartCommand runs on every start.
     */
    private var avviato = false
    /**
     * Snooze state the notification currently shows; giro compares it with guardia.zittita.
     */
    private var zittaMostrata = false
    /**
     * The recording thread. trasmetti loops only while this still points to its own thread, so
     * setting it to null or to another thread stops it.
     */
    @Volatile private var registra: Thread? = null
    private var altoparlante: AudioTrack? = null

    /**
     * Locations arrive on the main looper, as requested in onStartCommand, and each fix in a batch
     * goes through posizione.
     */
    internal val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { posizione(it) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The queue is reloaded on io. Because io is single-threaded, the saved fixes land in coda
     * before any later suIo task appends new ones. A missing or unreadable file leaves the queue
     * empty.
     */
    override fun onCreate() {
        super.onCreate()
        settings = Settings(this)
        guardia = Guardia(this, settings)
        io.execute {
            runCatching { JSONArray(fileCoda.readText()) }.getOrNull()
                ?.let { a -> for (i in 0 until a.length()) coda += Fix.fromJson(a.getJSONObject(i)) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Subito in primo piano: chi lo avvia con startForegroundService lo esige.
        runCatching { startForeground(NOTIFICA, notifica()) }
        // An unpaired device has nothing to share, so the service stops right after going to the
        // foreground.
        if (!settings.paired) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Ripetuta a ogni avvio: un permesso dato nel frattempo vale da subito.
        runCatching {
            // High accuracy every 5 seconds. Callbacks are delivered on the main looper, which
            // posizione and Guardia need.
            fused.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L).build(), callback, Looper.getMainLooper(),
            )
        }
        // On a sticky restart the intent is null, so only the setup runs and no action is handled.
        if (!avviato) {
            avviato = true
            main.post(giro)
        }
        when (intent?.action) {
            SOS -> sos(intent.getStringExtra("testo").orEmpty())
            SNOOZE -> { guardia.zittisci(); aggiornaNotifica() }
            // "tutti" makes telefoni pick every other device of the family.
            PARLA -> parla(intent.getStringExtra("a") ?: "tutti")
            TACI -> taci()
        }
        return START_STICKY
    }

    /**
     * Order matters: location updates stop, pending giro and retry posts are dropped, recording
     * ends and io shuts down. Tasks already queued on io still run, but suIo then skips new work.
     * The release is queued on voce before its shutdown, so it runs after any playback still
     * pending.
     */
    override fun onDestroy() {
        runCatching { fused.removeLocationUpdates(callback) }
        main.removeCallbacksAndMessages(null)
        taci()
        guardia.spegni()
        io.shutdown()
        voce.execute { altoparlante?.release() }
        voce.shutdown()
        super.onDestroy()
    }

    /**
     * The title follows the snooze state. The action sends SNOOZE back to this service. Request
     * codes 0 and 1 keep the two PendingIntents apart.
     */
    private fun notifica(): Notification = NotificationCompat.Builder(this, "servizio")
        .setSmallIcon(R.drawable.ic_app)
        .setContentTitle(getString(if (guardia.zittita) R.string.service_snoozed else R.string.service_sharing))
        .setOngoing(true)
        .setContentIntent(
            PendingIntent.getActivity(this, 0, Intent(this, FamilyActivity::class.java), PendingIntent.FLAG_IMMUTABLE),
        )
        .addAction(
            0, getString(R.string.service_snooze),
            PendingIntent.getService(this, 1, Intent(this, LocationService::class.java).setAction(SNOOZE), PendingIntent.FLAG_IMMUTABLE),
        )
        .build()

    /**
     * Records the state it shows, so giro only redraws the notification when the snooze state
     * changes again.
     */
    private fun aggiornaNotifica() {
        zittaMostrata = guardia.zittita
        runCatching { NotificationManagerCompat.from(this).notify(NOTIFICA, notifica()) }
    }

    /** Ogni lettura: agli avvisi di guida e, se si condivide, in coda. Sul thread principale. */
    private fun posizione(loc: Location) {
        // Guardia sees every fix, even when sharing is off.
        guardia.osserva(loc)
        val subito = urgente
        urgente = false
        // Read on the main thread before handing off, because guardia may only be touched there.
        val inMoto = guardia.velocitaVista > 0
        if (!settings.sharing) return
        // The battery level is read when the fix arrives, not when it is sent.
        val fix = loc.toFix(batteria())
        // Append, save to disk, then try to send. Companions are checked only while moving.
        suIo {
            coda += fix
            salvaCoda()
            pubblica(subito)
            if (inMoto) compagni(loc)
        }
    }

    private fun salvaCoda() {
        runCatching { fileCoda.writeText(JSONArray().also { a -> coda.forEach { a.put(it.toJson()) } }.toString()) }
    }

    /** Manda la coda quando [RitmoRete] lo dice; se non va, resta e si riprova più tardi. Solo su io. */
    private fun pubblica(urgente: Boolean) {
        // With a retry pending, only urgent sends go ahead.
        if (coda.isEmpty() || !settings.sharing || (inAttesa && !urgente)) return
        val adesso = System.currentTimeMillis()
        val uso = if (adesso < direttaFinoMs) RitmoRete.Uso.DIRETTA else RitmoRete.Uso.NORMALE
        if (!RitmoRete.devePubblicare(ultimoInvioMs, adesso, uso, urgente)) return
        // The send runs synchronously on io, so coda cannot grow meanwhile, and clearing the first
        // lotto.size entries removes exactly what was sent.
        val lotto = coda.toList()
        runCatching { Api.sendPositions(settings.server, settings.token, lotto) }
            .onSuccess {
                coda.subList(0, lotto.size).clear()
                salvaCoda()
                ultimoInvioMs = adesso
                tentativi = 0
            }
            .onFailure {
                if (tentativi == 0) Crash.note(this, TAG, "posizioni non mandate: ${it.message}")
                inAttesa = true
                // The postfix increment passes the old count: the first failure uses step 0 and
                // the next uses 1. The random number adds jitter to the delay.
                val pausa = RitmoRete.ritardoRiconnessione(tentativi++, Random.nextDouble())
                // The retry goes through main for the delay and then back to io, where it clears
                // inAttesa before trying again.
                main.postDelayed({ suIo { inAttesa = false; pubblica(false) } }, pausa)
            }
    }

    /** Una posizione subito: parte la coda e, appena arriva, una lettura fresca. */
    private fun subito() {
        // The flag makes the next fix bypass the waiting. The queue is pushed at once, and a fresh
        // high-accuracy reading is asked for on the main thread.
        urgente = true
        suIo { pubblica(true) }
        main.post {
            runCatching {
                fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener { loc -> loc?.let { posizione(it) } }
            }
        }
    }

    /**
     * Battery percentage; any value outside 0..100 becomes null.
     */
    private fun batteria(): Int? = getSystemService(BatteryManager::class.java)
        ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }

    /** Batteria, ricarica, posizione accesa e squillo, quando [RitmoStato] lo dice. Solo su io. */
    private fun stato() {
        val batteria = batteria()
        val carica = getSystemService(BatteryManager::class.java)?.isCharging == true
        val accesa = getSystemService(LocationManager::class.java)?.let { LocationManagerCompat.isLocationEnabled(it) }
        val suona = Ringer.isRinging
        // For example "80|true|true|false"; RitmoStato decides from this and the last send time
        // whether a report is due.
        val impronta = "$batteria|$carica|$accesa|$suona"
        val adesso = System.currentTimeMillis()
        if (!RitmoStato.deveInviare(ultimaImpronta, ultimoStatoMs, impronta, adesso)) return
        runCatching { Api.sendState(settings.server, settings.token, batteria, carica, accesa, suona) }
            .onSuccess { ultimaImpronta = impronta; ultimoStatoMs = adesso }
    }

    /** Il giro periodico: notifica sul thread principale, il resto su io. */
    private val giro = Runnable {
        // Touches guardia, so it stays on the main thread; the rest of the pass runs on io.
        if (guardia.zittita != zittaMostrata) aggiornaNotifica()
        suIo(::passo)
    }

    /** Sul thread di rete, finché il servizio vive. */
    private fun suIo(lavoro: () -> Unit) {
        // execute on a shut-down executor would throw RejectedExecutionException, so work is
        // dropped once io is shutting down.
        if (!io.isShutdown) io.execute(lavoro)
    }

    /**
     * The finally block reposts giro whatever happens in the pass, including the unpaired exit:
     * after 500 ms while Microfono.vicinoFinoMs is in the future, otherwise after GIRO_MS.
     */
    private fun passo() {
        try {
            // Senza abbinamento non c'è niente da fare: il servizio si ferma.
            if (!settings.paired) return stopSelf()
            // A failure while polling commands is swallowed, so the state report and the send
            // still run.
            runCatching { comandi() }
            stato()
            pubblica(false)
            val adesso = System.currentTimeMillis()
            // ultimoQuartoMs starts at 0, so the first pass already runs this block, and then it
            // runs every 15 minutes.
            if (adesso - ultimoQuartoMs >= QUARTO_MS) {
                ultimoQuartoMs = adesso
                Crash.flush(this)
                // Gli avvisi di guida di questa persona si decidono sul server.
                runCatching {
                    // With no "me" in the snapshot, the driving-alert setting is left as it is.
                    val me = Api.snapshot(settings.server, settings.token).me ?: return@runCatching
                    settings.avvisiGuida = Api.avvisiPersona(settings.server, settings.token, me.email).first
                }
            }
        } finally {
            // Mentre un compagno parla al citofono si chiede spesso, per sentirlo mentre parla.
            main.postDelayed(giro, if (System.currentTimeMillis() < Microfono.vicinoFinoMs) 500L else GIRO_MS)
        }
    }

    private fun comandi() {
        // Each command is acknowledged even when it fails; a failure is reported under its kind.
        for (c in Api.pendingCommands(settings.server, settings.token)) {
            runCatching { esegui(c) }.onFailure { Crash.report(this, "$TAG.${c.optString("kind")}", it) }
            Api.ack(settings.server, settings.token, c.optString("id"))
        }
    }

    private fun esegui(c: JSONObject) {
        val testo = c.optString("text")
        // The display name falls back to the raw "from" field.
        val chi = c.optString("fromName").ifBlank { c.optString("from") }
        // For "live", a text of "300" keeps direct mode for 300 000 ms, and text that is not a
        // number gives 120 seconds.
        when (c.optString("kind")) {
            "ring" -> squilla(c.optString("id"), getString(R.string.ring_title), getString(R.string.ring_default_note))
            "stop_ring" -> Ringer.stop(this)
            "locate" -> subito()
            "live" -> direttaFinoMs = System.currentTimeMillis() + (testo.toLongOrNull() ?: 120L) * 1000L
            "message" -> avvisa(c.optString("id"), getString(R.string.message_title, chi), testo)
            "sos" -> {
                val titolo = getString(R.string.sos_alert_title, chi)
                // The note for the ring screen joins title and text, and trim drops the newline
                // when the text is blank.
                squilla(c.optString("id"), titolo, testo.ifBlank { getString(R.string.sos_body) }, "$titolo\n$testo".trim())
                // The alarm dialog appears only if FamilyActivity is the top activity.
                main.post { (MapsApp.inCima as? FamilyActivity)?.let { Aiuto.allarme(it, chi) } }
            }
            "citofono" -> ascolta(Base64.decode(testo, Base64.NO_WRAP))
            "capo_guida" -> testo.split(" ").let {
                // Il capo guida messo dall'admin vale per ogni telefono; un testo vuoto lo toglie.
                settings.capoGuidaId = it[0]
                // A missing or non-numeric second word gives 0.
                settings.capoGuidaFinoMs = it.getOrNull(1)?.toLongOrNull() ?: 0L
            }
            "voce" -> {
                // Un compagno dice gli avvisi; se lo diciamo insieme, vince l'id più basso.
                val da = c.optString("fromDevice")
                // The announcement is taken if we have not announced ourselves within VOCE_MS, or
                // if the sender's id sorts lower as a string. Example: we announced 30 s ago, ours
                // is "a" and theirs is "b", so it is ignored.
                if (System.currentTimeMillis() - ultimaVoceMs >= VOCE_MS || da < settings.deviceId) {
                    VoceVicina.deviceId = da
                    // The text carries the sender's expiry time, adesso + VOCE_MS, as set in
                    // compagni.
                    VoceVicina.finoMs = testo.toLongOrNull() ?: 0L
                }
            }
        }
    }

    /** Suona; la notifica apre, sopra la mappa e anche a telefono bloccato, la schermata per fermarlo. */
    private fun squilla(id: String, titolo: String, testo: String, nota: String = testo) {
        Ringer.start(this)
        avvisa(id, titolo, testo, Intent(this, RingActivity::class.java).putExtra("nota", nota))
    }

    private fun avvisa(id: String, titolo: String, testo: String, schermo: Intent? = null) {
        val mappa = Intent(this, FamilyActivity::class.java)
        // Without a screen, a tap opens the map. With one, the map and then that screen form the
        // back stack, and it is also used as the full-screen intent. FLAG_UPDATE_CURRENT makes the
        // latest nota replace the older extras.
        val tocca = if (schermo == null) PendingIntent.getActivity(this, 2, mappa, PendingIntent.FLAG_IMMUTABLE)
        else PendingIntent.getActivities(this, 3, arrayOf(mappa, schermo), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, "message")
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(titolo)
            .setContentText(testo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(testo))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tocca)
            .apply { if (schermo != null) setFullScreenIntent(tocca, true) }
            .build()
        // The id comes from the command id's hash, so the same command replaces its notification
        // and different commands stack.
        runCatching { NotificationManagerCompat.from(this).notify(id.hashCode(), n) }
    }

    /** Gli altri telefoni della famiglia: di [email], o tutti con "tutti". */
    private fun telefoni(email: String = "tutti"): List<String> =
        Api.snapshot(settings.server, settings.token).devices
            .filter { it.id != settings.deviceId && (email == "tutti" || it.memberEmail.equals(email, true)) }
            .map { it.id }

    private fun sos(testo: String) {
        // The fresh position is asked for first; the sos commands then go to every other device
        // from io.
        subito()
        suIo {
            runCatching { telefoni().forEach { Api.command(settings.server, settings.token, it, "sos", testo) } }
                .onFailure { Crash.report(this, "$TAG.sos", it) }
        }
    }

    /** In viaggio: chi viaggia con noi e, se gli avvisi li diciamo noi, glielo si dice. Solo su io. */
    private fun compagni(loc: Location) {
        val adesso = System.currentTimeMillis()
        // The snapshot and companion list are refreshed at most once every RitmoRete.NORMALE_MS.
        if (adesso - ultimaFamigliaMs >= RitmoRete.NORMALE_MS) {
            ultimaFamigliaMs = adesso
            runCatching {
                Compagni.aggiorna(Api.snapshot(settings.server, settings.token), settings.deviceId, loc.latitude, loc.longitude)
            }
        }
        // Re-announcing after half of VOCE_MS, that is 60 s, renews the 120 s claim before
        // neighbours drop it.
        if (!settings.avvisiAttivi || VoceVicina.parlaUnAltro(settings) || adesso - ultimaVoceMs < VOCE_MS / 2) return
        val vicini = Compagni.vicini
        if (vicini.isEmpty()) return
        ultimaVoceMs = adesso
        for ((id, _) in vicini) {
            // The text is the time at which our claim expires.
            runCatching { Api.command(settings.server, settings.token, id, "voce", (adesso + VOCE_MS).toString()) }
        }
    }

    // --- citofono ---

    private fun parla(a: String) {
        if (!settings.sharing) {
            Toast.makeText(this, R.string.citofono_serve_condivisione, Toast.LENGTH_LONG).show()
            return
        }
        // Only one recording at a time.
        if (registra != null) return
        Microfono.citofono = true
        // Driving alerts fall silent while we talk.
        guardia.taci()
        val t = Thread { trasmetti(a) }
        registra = t
        t.start()
    }

    private fun taci() {
        registra = null
        Microfono.citofono = false
    }

    /** Registra e manda a pezzi di mezzo secondo, finché non si tace. Sul suo thread. */
    private fun trasmetti(a: String) {
        val questo = Thread.currentThread()
        var rec: AudioRecord? = null
        try {
            // The recipients are fetched once, on this thread, at the start of the session.
            val chi = telefoni(a)
            // The buffer is at least one chunk of PEZZO bytes.
            rec = AudioRecord(
                MediaRecorder.AudioSource.MIC, HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), PEZZO),
            )
            rec.startRecording()
            // 8 000 bytes are 4 000 16-bit samples, which is half a second at 8 kHz.
            val pezzo = ByteArray(PEZZO)
            while (registra === questo) {
                var n = 0
                // Fills the chunk; a read result of 0 or an error ends the filling early, and a
                // partial chunk is still sent.
                while (n < pezzo.size && registra === questo) {
                    val letti = rec.read(pezzo, n, pezzo.size - n)
                    if (letti <= 0) break
                    n += letti
                }
                // Nothing read means the microphone gave no data, so the session ends.
                if (n == 0) break
                val testo = Base64.encodeToString(pezzo, 0, n, Base64.NO_WRAP)
                // A failure to one recipient does not stop the chunk from going to the others.
                chi.forEach { runCatching { Api.command(settings.server, settings.token, it, "citofono", testo) } }
            }
        } catch (e: Exception) {
            Crash.report(this, "$TAG.citofono", e)
        } finally {
            // stop can throw if recording never started, so it is wrapped, while release always
            // runs.
            rec?.let { runCatching { it.stop() }; it.release() }
            // Clears the state only if no newer session has replaced this thread meanwhile.
            if (registra === questo) taci()
        }
    }

    /** La voce di un compagno, suonata come arriva; intanto gli avvisi tacciono. */
    private fun ascolta(pcm: ByteArray) {
        val adesso = System.currentTimeMillis()
        // Adds the clip length, bytes × 500 / HZ ms: 8 000 bytes give 500 ms. Starting from the
        // later of now and the old end lets chunks queue back to back, and this window is what
        // switches giro to 500 ms polling.
        Microfono.vicinoFinoMs = maxOf(Microfono.vicinoFinoMs, adesso) + pcm.size * 500L / HZ
        voce.execute {
            // The track is built once on the voce thread, started at once and reused. Its buffer
            // is four chunks, two seconds.
            val a = altoparlante ?: AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(HZ).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(PEZZO * 4)
                .build().also { it.play(); altoparlante = it }
            // In stream mode this write blocks until the data is queued, which is why it runs on
            // voce.
            a.write(pcm, 0, pcm.size)
        }
    }

    companion object {
        const val SOS = "com.lorrolor.maps.SOS"
        const val SNOOZE = "com.lorrolor.maps.SNOOZE"
        const val PARLA = "com.lorrolor.maps.PARLA"
        const val TACI = "com.lorrolor.maps.TACI"
        private const val TAG = "LocationService"
        private const val NOTIFICA = 1
        private const val GIRO_MS = 15_000L
        private const val QUARTO_MS = 15 * 60_000L
        /** Per quanto vale l'annuncio di chi dice gli avvisi. */
        private const val VOCE_MS = 120_000L
        /** Citofono: 8 kHz, 16 bit, mono; un pezzo è mezzo secondo. */
        private const val HZ = 8_000
        /**
         * One chunk is HZ bytes, half a second of 16-bit mono audio.
         */
        private const val PEZZO = HZ

        /**
         * startForegroundService requires startForeground soon after, which onStartCommand calls
         * first.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, LocationService::class.java))
        }
    }
}

/**
 * A missing time is replaced with the current time, a missing accuracy becomes 0, and a missing
 * speed or bearing becomes null.
 */
internal fun Location.toFix(battery: Int?) = Fix(
    tsMs = if (time > 0) time else System.currentTimeMillis(),
    lat = latitude,
    lon = longitude,
    accuracyM = if (hasAccuracy()) accuracy else 0f,
    speedMps = if (hasSpeed()) speed else null,
    bearingDeg = if (hasBearing()) bearing else null,
    battery = battery,
)
