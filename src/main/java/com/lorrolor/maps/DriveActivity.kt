package com.lorrolor.maps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Driving screen. Shows speed, the limit of the matched road and whatever lies on the route ahead.
 * Map-matching is done locally against the loaded tile.
 */
class DriveActivity : AppCompatActivity() {

    /**
     * Created on first use, so no location client exists until onResume or onPause touches it.
     */
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * A single background thread, so tile loads, limit declarations and queue flushes run one at a
     * time in the order they were submitted; each posts its outcome back through main.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Every view or field change that follows background work goes through this handler, so that
     * state is only touched on the main thread; the simulated drive also runs its steps here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One instance serves every fix for the life of the screen, and valutaCosaCiAspetta hands it
     * each new batch of events.
     */
    private val sentinella = Sentinella()
    private val impostazioni by lazy { Settings(this) }
    /**
     * Set only by avviaSimulazione and cleared by fermaSimulazione. While it is true, onResume
     * requests no real fixes, onLocation loads no tile, and a declaration or report does not drop
     * the tile.
     */
    private var simulando = false
    private var guardiaFinta: Guardia? = null
    private var viaggio: List<Location> = emptyList()
    /**
     * Index of the next fix in viaggio to play; the simulation runnable advances it.
     */
    private var passo = 0

    /**
     * Null until getMapAsync delivers the map, and seguiSullaMappa does nothing before then.
     */
    private var map: GoogleMap? = null
    /**
     * Created on the first fix after the map is ready, then only moved and rotated.
     */
    private var freccia: Marker? = null
    /**
     * Set by ensureTile's background result or by the simulation, and set back to null after a
     * successful declaration or report so the next real fix loads it again.
     */
    private var tile: Tile? = null
    /**
     * True while a load is in flight, so repeated fixes don't queue duplicate downloads. It is
     * cleared on the main thread after a result, or 15 seconds after a failure.
     */
    private var loadingTile = false
    /**
     * Latest fix. It places the map once the map arrives, and it is what dichiaraIlLimite and
     * reportMobileCamera work from.
     */
    private var lastLocation: Location? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix of a batch is used; older ones in the same result are dropped.
            result.lastLocation?.let { onLocation(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drive)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Intestazione.monta(this, getString(R.string.drive_title))

        // Running this before onResume means simulando is already true there, so real updates are
        // never requested during a simulated drive.
        if (intent.getBooleanExtra(EXTRA_SIMULA, false)) avviaSimulazione()

        findViewById<Button>(R.id.drive_report).setOnClickListener { reportMobileCamera() }
        findViewById<TextView>(R.id.drive_limit).setOnClickListener { dichiaraIlLimite() }
        findViewById<Button>(R.id.drive_mute).setOnClickListener { silenziaAvvisi() }

        (supportFragmentManager.findFragmentById(R.id.drive_map) as? SupportMapFragment)
            ?.getMapAsync { gm ->
                gm.uiSettings.isMyLocationButtonEnabled = false
                gm.uiSettings.isZoomControlsEnabled = false
                map = gm
                // A fix may arrive before the map, so the marker and camera catch up with it now
                // rather than waiting for the next one.
                lastLocation?.let { seguiSullaMappa(it) }
            }
    }

    override fun onResume() {
        super.onResume()
        // La simulazione fornisce da sola le posizioni.
        if (simulando) return
        // Without fine location the screen only shows a message; permission is not asked for here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            findViewById<TextView>(R.id.drive_road).setText(R.string.drive_need_permission)
            return
        }
        // Asks for a fix every 500 ms with a zero minimum distance, so fixes keep arriving even
        // when the car stands still.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 500)
            .setMinUpdateIntervalMillis(500)
            .setMinUpdateDistanceMeters(0f)
            .setGranularity(Granularity.GRANULARITY_FINE)
            .build()
        // Any failure here just leaves the screen idle.
        runCatching {
            // Delivering on the main looper lets onLocation update views directly.
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper())
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume. The simulated drive is not stopped here; only onDestroy ends it.
        runCatching { fused.removeLocationUpdates(callback) }
    }

    /**
     * Play a simulated drive through the same alert pipeline as the real one.
     *
     * The fake fixes go through [onLocation] like real ones, and [guardiaFinta] observes each of
     * them too, working on the fixed simulation tile.
     */
    private fun avviaSimulazione() {
        simulando = true
        // A fixed tile is used, so ensureTile is never needed while simulating.
        tile = Simulazione.riquadro()
        viaggio = Simulazione.viaggio()
        guardiaFinta = Guardia(this, Settings(this)).also { it.riquadroFisso = tile }
        Toast.makeText(this, R.string.simula_avviata, Toast.LENGTH_LONG).show()

        val barra = findViewById<TextView>(R.id.drive_demo)
        barra.visibility = View.VISIBLE

        // Each run plays one fix and reposts itself PASSO_MS later, tagged with GIRO_PROVA. The
        // progress bar uses integer percent: after the 10th of 40 fixes passo is 10, giving
        // 100*10/40 = 25, and the last fix shows 100.
        val avanza = object : Runnable {
            override fun run() {
                // A run that was already queued when the simulation stopped ends here without
                // doing anything.
                if (!simulando) return
                if (passo >= viaggio.size) {
                    Toast.makeText(this@DriveActivity, R.string.simula_finita, Toast.LENGTH_LONG).show()
                    fermaSimulazione()
                    return
                }
                val punto = viaggio[passo++]
                barra.text = getString(R.string.simula_barra, 100 * passo / viaggio.size)
                // The simulated guard sees each fix before the screen's own pipeline does.
                guardiaFinta?.osserva(punto)
                onLocation(punto)
                main.postDelayed(this, GIRO_PROVA, PASSO_MS)
            }
        }
        // Even with zero delay, the first fix plays only after onCreate returns, because this post
        // waits behind the current main-thread work.
        main.postDelayed(avanza, GIRO_PROVA, 0)
    }

    /**
     * Also called from onDestroy when no simulation ran; each step then finds nothing to undo.
     */
    private fun fermaSimulazione() {
        simulando = false
        findViewById<TextView>(R.id.drive_demo).visibility = View.GONE
        // Removes only the posts tagged GIRO_PROVA, so the report button reset and the tile retry
        // stay queued.
        main.removeCallbacksAndMessages(GIRO_PROVA)
        guardiaFinta?.spegni()
        guardiaFinta = null
    }

    override fun onDestroy() {
        fermaSimulazione()
        // Lets tasks already queued finish but accepts no new ones.
        io.shutdown()
        super.onDestroy()
    }

    /** Asks for confirmation, then tells the location service to snooze its alerts. */
    private fun silenziaAvvisi() {
        // Nothing is sent unless the driver confirms. The snooze reaches LocationService as an
        // intent action passed to startService.
        AlertDialog.Builder(this)
            .setTitle(R.string.silenzia_titolo)
            .setMessage(R.string.silenzia_corpo)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.silenzia_conferma) { _, _ ->
                startService(
                    Intent(this, LocationService::class.java).setAction(LocationService.SNOOZE)
                )
                Toast.makeText(this, R.string.service_snoozed, Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Runs the whole per-fix pipeline on the main thread: tile upkeep, map, speed, matched road
     * and limit, colour, then the look-ahead warnings.
     */
    private fun onLocation(loc: Location) {
        lastLocation = loc
        // Un viaggio simulato usa il riquadro della simulazione.
        if (!simulando) ensureTile(loc)
        seguiSullaMappa(loc)

        // Speed arrives in m/s: 25 m/s × 3.6 = 90 km/h. A fix without speed counts as 0.
        val speedKmh = if (loc.hasSpeed()) loc.speed * 3.6 else 0.0
        findViewById<TextView>(R.id.drive_speed).text = speedKmh.roundToInt().toString()

        // Null when there is no tile yet or no road matches.
        val matched = tile?.let { RoadMatch.match(it, loc) }
        val limit = matched?.maxspeed
        findViewById<TextView>(R.id.drive_limit).text = limit?.toString() ?: "—"
        // The order matters: no road is checked first, then no limit, and only then the limit's
        // source.
        findViewById<TextView>(R.id.drive_limit_note).text = when {
            matched == null -> getString(R.string.drive_no_road)
            limit == null -> getString(R.string.drive_no_limit)
            // Say who verified the limit.
            matched.road.fonte == "famiglia" ->
                getString(R.string.drive_limit_family, matched.road.verificatoDa)
            // The limit is implied, not declared for this road.
            matched.road.fonte == "legge" -> getString(R.string.drive_limit_implied)
            else -> getString(R.string.drive_limit_declared)
        }
        // A match with a blank label shows the unnamed-road text, and no match shows the searching
        // text.
        findViewById<TextView>(R.id.drive_road).text =
            matched?.road?.label?.ifBlank { getString(R.string.drive_unnamed_road) }
                ?: getString(R.string.drive_searching)

        // Over only when strictly above limit plus Allerta.TOLLERANZA_KMH; with a limit of 50, a
        // speed of exactly 50 plus that tolerance keeps the normal colour. No limit is never over.
        val over = limit != null && speedKmh > limit + Allerta.TOLLERANZA_KMH
        findViewById<TextView>(R.id.drive_speed)
            .setTextColor(getColor(if (over) R.color.danger else R.color.text))

        valutaCosaCiAspetta(tile, loc, speedKmh, limit)
    }

    /** Collects what lies ahead and lets the [Sentinella] decide what to show. */
    private fun valutaCosaCiAspetta(
        riquadro: Tile?, loc: Location, speedKmh: Double, limit: Int?,
    ) {
        // With no tile, or with alerts turned off in settings, the banner is hidden and no events
        // are built.
        if (riquadro == null || !impostazioni.avvisiAttivi) {
            mostraAvviso(null)
            return
        }
        val eventi = mutableListOf<Evento>()

        // Limit changes ahead.
        for (s in RoadMatch.cambiDiLimite(riquadro, loc)) {
            // A change with no limit of its own gives nothing to warn about.
            val l = s.limite ?: continue
            // Only a limit lower than the current one is worth a warning.
            if (limit == null || l < limit) {
                // The id joins the road label and the new limit, so two changes to the same limit
                // on roads with the same label share an id.
                eventi += Evento(
                    "limite:${s.road.label}:$l", Tipo.LIMITE, s.distanzaM, l, s.road.label
                )
            }
        }

        // Speed cameras within 2 km ahead. A camera without its own limit takes the one in force here.
        for ((camera, dist) in RoadMatch.ahead(riquadro, loc, Allerta.ORIZZONTE_M)) {
            // Can still be null when neither the camera nor the current road has a limit.
            val limiteAutovelox = camera.maxspeed ?: limit
            eventi += Evento(
                "autovelox:${camera.id}", Tipo.AUTOVELOX, dist, limiteAutovelox, camera.kind
            )
        }

        // A null decision hides the banner.
        mostraAvviso(sentinella.valuta(speedKmh, eventi, limit))
    }

    /** Show the most urgent warning, or make the banner get out of the way. */
    private fun mostraAvviso(decisione: Decisione?) {
        val banner = findViewById<View>(R.id.drive_alert)
        if (decisione == null) {
            banner.visibility = View.GONE
            return
        }
        val e = decisione.evento
        val dist = Allerta.distanzaDetta(e.distanzaM)
        // When the chosen event has no limit, this returns after the banner was already left
        // visible, so it keeps its previous text and colour.
        val limite = e.limite ?: return
        // Only Livello.RALLENTA uses the alarm colour and the immediate wording; any other level
        // uses the warning colour and the upcoming wording.
        val ora = decisione.livello == Livello.RALLENTA

        banner.setBackgroundColor(getColor(if (ora) R.color.alarm else R.color.warn))
        banner.visibility = View.VISIBLE
        // Four texts are chosen by event type crossed with urgency; every event that is not an
        // AUTOVELOX gets the limit wording.
        findViewById<TextView>(R.id.drive_alert_title).text = when {
            e.tipo == Tipo.AUTOVELOX && ora ->
                getString(R.string.alert_camera_now, dist, limite)
            e.tipo == Tipo.AUTOVELOX ->
                getString(R.string.alert_camera_soon, dist, limite)
            ora ->
                getString(R.string.alert_limit_now, dist, limite)
            else ->
                getString(R.string.alert_limit_soon, dist, limite)
        }
        findViewById<TextView>(R.id.drive_alert_note).text =
            getString(R.string.alert_advice, decisione.velocitaConsigliata)
    }

    /** Lets the driver declare the limit of the road they are on. */
    private fun dichiaraIlLimite() {
        val riquadro = tile
        // Matches again against the last fix instead of reusing onLocation's result. It is null
        // when there is no tile, no fix yet, or no road matches.
        val strada = riquadro?.let { t -> lastLocation?.let { RoadMatch.match(t, it)?.road } }
        if (strada == null) {
            Toast.makeText(this, R.string.drive_no_road, Toast.LENGTH_SHORT).show()
            return
        }
        // Common limits only, so the list stays short.
        val valori = intArrayOf(30, 50, 70, 90, 110, 130)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.limite_titolo, strada.label.ifBlank { getString(R.string.drive_unnamed_road) }))
            .setItems(valori.map { getString(R.string.limite_valore, it) }.toTypedArray()) { _, i ->
                val impostazioni = Settings(this)
                // The network call runs on io, and both outcomes come back through main to show a
                // toast.
                io.execute {
                    runCatching { Api.dichiaraLimite(impostazioni.server, impostazioni.token, strada.id, valori[i]) }
                        .onSuccess {
                            main.post {
                                Toast.makeText(this, getString(R.string.limite_grazie, valori[i]), Toast.LENGTH_LONG).show()
                                // Forget the tile so the next fix loads it fresh. A simulated drive
                                // loads none, so it keeps its own.
                                if (!simulando) tile = null
                            }
                        }
                        .onFailure {
                            main.post { Toast.makeText(this, R.string.action_failed, Toast.LENGTH_LONG).show() }
                        }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun seguiSullaMappa(loc: Location) {
        val gm = map ?: return
        val pos = LatLng(loc.latitude, loc.longitude)
        // The marker is added once, with its centre on the position and lying flat so it turns
        // with the map.
        if (freccia == null) {
            freccia = gm.addMarker(
                MarkerOptions()
                    .position(pos).anchor(0.5f, 0.5f).flat(true)
                    .icon(frecciaIcona())
            )
        }
        freccia?.position = pos
        // Without a bearing the arrow keeps its last rotation.
        if (loc.hasBearing()) freccia?.rotation = loc.bearing

        // The camera follows the heading only above 2 m/s (7.2 km/h). When slower, such as
        // standing at a light, it keeps the map's current bearing.
        val cam = CameraPosition.Builder()
            .target(LatLng(loc.latitude, loc.longitude))
            .zoom(16.5f)
            .bearing(if (loc.hasBearing() && loc.speed > 2f) loc.bearing else gm.cameraPosition.bearing)
            .build()
        gm.animateCamera(CameraUpdateFactory.newCameraPosition(cam))
    }

    private fun frecciaIcona(): BitmapDescriptor {
        // Throws if the drawable can't be loaded.
        val d = AppCompatResources.getDrawable(this, R.drawable.ic_nav_arrow)!!
        // 72 dp in pixels: at density 2.0 this gives a 144×144 bitmap.
        val size = (72 * resources.displayMetrics.density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        d.setBounds(0, 0, size, size)
        d.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bmp)
    }

    /** Loads a tile around the position, but only when the current one doesn't cover it. */
    private fun ensureTile(loc: Location) {
        val current = tile
        // While a load is running, later fixes return at once, even if they are outside the
        // current tile.
        if (loadingTile) return
        // A tile that covers the fix is kept, so loads happen only when the car leaves it or after
        // the tile is dropped.
        if (current != null && current.covers(loc.latitude, loc.longitude)) return
        loadingTile = true
        val impostazioni = Settings(this)
        io.execute {
            try {
                // Runs on the io thread. The lambda writes a note through Crash.note with the age
                // value that Riquadri.prendi passes in.
                val scaricato = Riquadri.prendi(this, impostazioni, loc.latitude, loc.longitude) { eta ->
                    Crash.note(this, "Riquadri", "riquadro dal disco, vecchio di $eta giorni")
                }
                main.post {
                    // A null result keeps the current tile.
                    if (scaricato != null) tile = scaricato
                    // Cleared on the main thread, after the tile is swapped, so the next fix sees
                    // the new tile.
                    loadingTile = false
                }
            } catch (e: Exception) {
                // On failure loadingTile stays true for 15 seconds, so the fixes in that window
                // start no new loads.
                Crash.report(this, "DriveActivity.tile", e)
                // Retry after 15 seconds.
                main.postDelayed({ loadingTile = false }, 15_000)
            }
        }
    }

    /** Reports a mobile speed camera at the current position. */
    private fun reportMobileCamera() {
        // Does nothing before the first fix.
        val loc = lastLocation ?: return
        val impostazioni = Settings(this)
        val bottone = findViewById<Button>(R.id.drive_report)
        // Blocks repeat taps until the flush result comes back.
        bottone.isEnabled = false
        val payload = JSONObject()
            .put("lat", loc.latitude).put("lon", loc.longitude)
            .put("bearing", if (loc.hasBearing()) loc.bearing.toDouble() else JSONObject.NULL)
        // The report is queued on the main thread before the flush, so svuota sees it in the
        // queue.
        Coda.accoda(this, "autovelox", payload)
        io.execute {
            // Success means svuota returned a count above zero; zero counts as failure.
            val ok = Coda.svuota(this, impostazioni) > 0
            main.post {
                bottone.isEnabled = true
                bottone.setText(if (ok) R.string.drive_reported else R.string.drive_report_failed)
                // The button's label goes back to its normal text after 4 seconds.
                main.postDelayed({ bottone.setText(R.string.drive_report) }, 4000)
                // Forget the tile so the next fix loads it with the new report. A simulated drive
                // loads none, so it keeps its own.
                if (ok && !simulando) tile = null
            }
        }
    }

    companion object {
        /**
         * Key of the boolean intent extra that onCreate reads to start the simulated drive.
         */
        const val EXTRA_SIMULA = "simula"
        // Passo temporale del giro di prova: quattro aggiornamenti al secondo.
        private const val PASSO_MS = 250L
        /**
         * A unique object used only as the handler token, so the simulation's posts can be removed
         * together.
         */
        private val GIRO_PROVA = Any()
    }
}
