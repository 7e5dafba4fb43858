package com.lorrolor.maps

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Turn-by-turn screen. Three states, all in one screen:
 *
 *  1. search (big box) → after picking a place we draw the route
 *  2. preview → route drawn, camera frames the whole trip, "Start" button
 *  3. driving → camera follows and tilts behind the car, voice on, big banner
 */
class NavigationActivity : AppCompatActivity(), OnCameraMoveStartedListener {
    private val fused: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    /**
     * One thread runs all background work in order: search, route, tiles, suggestions and
     * following. A slow request delays the rest.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // Decides which of the upcoming limits and cameras deserve an alert.
    private val sentinella = Sentinella()

    private lateinit var settings: Settings
    private var map: GoogleMap? = null
    private var voice: Voce? = null
    private var engine: NavEngine? = null

    /**
     * Se settato, il percorso segue questa persona: la destinazione e' il
     * suo punto visto dal server. Si muove, quindi di tanto in tanto si va
     * a prendere il punto nuovo.
     */
    private var followDeviceId: String? = null
    private var ultimaDiretta = 0L

    private var destination: Triple<Double, Double, String>? = null
    private var route: Route? = null
    // Where the route on screen was drawn to: a followed person's move is measured from here.
    private var percorsoVerso: Pair<Double, Double>? = null

    private var routeLine: Polyline? = null
    private var destinationMarker: Marker? = null
    private var meMarker: Marker? = null
    private var following = true
    private var driving = false
    private var rerouting = false
    private var muted = false
    private var lastBearing = 0f
    private var lastLocation: Location? = null

    // Road info. Kept even before the engine starts, while browsing alone.
    private var tile: Tile? = null
    private var loadingTile = false
    // Velocita' mostrata, smussata tra un aggiornamento e l'altro.
    private var velocitaMostrata: Float? = null
    private val cameraMarkers = mutableListOf<Marker>()

    private var profile = "car"
    // Luoghi della famiglia, presi all'apertura: cosi' i suggerimenti
    // compaiono senza aspettare la rete.
    private var luoghi: List<Place> = emptyList()
    private val cercaSuggerimenti = Runnable { mostraSuggerimenti() }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let(::onLocation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        setContentView(R.layout.activity_navigation)
        // The map is the whole point: keep the phone awake while it is in view.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Intestazione.soloBarre(this)

        voice = Voce(this) { available ->
            if (!available) {
                Crash.note(
                    this,
                    "NavigationActivity.voce",
                    "nessuna voce italiana su questo telefono",
                )
                // The Toast goes through runOnUiThread, whichever thread reports that the voice is
                // available.
                runOnUiThread {
                    Toast.makeText(this, R.string.nav_voice_missing, Toast.LENGTH_LONG).show()
                }
            }
        }

        findViewById<Button>(R.id.nav_search_go).setOnClickListener { startSearch() }
        findViewById<EditText>(R.id.nav_search).setOnEditorActionListener { _, _, _ ->
            startSearch(); true
        }
        preparaSuggerimenti()

        cercaDaFuori(intent)

        // Cosa evitare: cambiando scelta il percorso si ricalcola.
        findViewById<View>(R.id.nav_opzioni).setOnClickListener { scegliCosaEvitare() }

        findViewById<Button>(R.id.nav_profile).setOnClickListener { cambiaMezzo() }
        findViewById<View>(R.id.nav_steps).setOnClickListener { mostraIndicazioni() }
        findViewById<Button>(R.id.nav_start).setOnClickListener { startDriving() }
        findViewById<View>(R.id.nav_stop).setOnClickListener { finish() }
        findViewById<View>(R.id.nav_recenter).setOnClickListener {
            following = true
            findViewById<View>(R.id.nav_recenter).visibility = View.GONE
            lastLocation?.let(::showMe)
        }
        findViewById<ImageButton>(R.id.nav_mute).setOnClickListener {
            muted = !muted
            findViewById<ImageButton>(R.id.nav_mute).apply {
                setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume)
                contentDescription = getString(
                    if (muted) R.string.nav_unmute else R.string.nav_mute,
                )
            }
            // The voice is muted too, not just say(), and anything being spoken is cut off.
            voice?.muta = muted
            if (muted) voice?.taci()
        }

        // If the fragment is missing, map stays null and every drawing method returns early.
        val f = supportFragmentManager.findFragmentById(R.id.nav_map) as? SupportMapFragment
        f?.getMapAsync { gmap ->
            gmap.isTrafficEnabled = true
            gmap.uiSettings.apply {
                isMapToolbarEnabled = false
                isCompassEnabled = true
                isZoomControlsEnabled = false
            }
            gmap.setOnCameraMoveStartedListener(this)
            map = gmap
            // A fix that arrived before the map was ready could not be drawn, and is drawn here.
            lastLocation?.let(::showMe)
        }

        // Destinazione passata dalla lista: salto diretto all'anteprima.
        intent.getStringExtra(EXTRA_LABEL)?.let { label ->
            destination = Triple(
                intent.getDoubleExtra(EXTRA_LAT, 0.0),
                intent.getDoubleExtra(EXTRA_LON, 0.0),
                label,
            )
        }

        // Modalità inseguimento: la destinazione è una persona.
        followDeviceId = intent.getStringExtra(EXTRA_DEVICE)
        // destinationMoved returns early without a destination. toPerson always builds on to(), so
        // a followed trip arrives with a starting point that is already set above.
        if (followDeviceId != null) main.post(followPerson)
    }

    private val followPerson = object : Runnable {
        override fun run() {
            val id = followDeviceId ?: return
            io.execute {
                runCatching {
                    // Il comando "live" si rimanda al massimo ogni 90 secondi;
                    // la posizione si legge a ogni giro.
                    val adesso = System.currentTimeMillis()
                    // ultimaDiretta starts at 0, so the first round always sends "live". With
                    // rounds every 20 s, the next sends happen at 100 s, 200 s and so on, because
                    // 80 s is still under 90 s.
                    if (adesso - ultimaDiretta >= 90_000L) {
                        Api.command(settings.server, settings.token, id, "live", "120")
                        ultimaDiretta = adesso
                    }
                    val snap = Api.snapshot(settings.server, settings.token)
                    val here = snap.positions[id]
                    if (here != null) {
                        main.post { destinationMoved(here.lat, here.lon) }
                    }
                }
            }
            // This reschedules itself every 20 s whether or not the background round worked.
            // runCatching drops a failed round, and the loop ends only with removeCallbacks in
            // onDestroy.
            main.postDelayed(this, 20_000L)
        }
    }

    /**
     * La destinazione si stava muovendo: rifaccio il percorso solo quando
     * si e' spostata di oltre 100 m, altrimenti inseguirebbe il solo
     * errore del GPS.
     */
    private fun destinationMoved(lat: Double, lon: Double) {
        val d = destination ?: return
        val prima = percorsoVerso ?: (d.first to d.second)
        // The new point is stored even when no reroute follows, so the next route of any kind goes
        // to where the person was last seen.
        destination = Triple(lat, lon, d.third)
        val distanza = distanceM(prima.first, prima.second, lat, lon)
        // The distance is measured from where the route was drawn to, so small steps add up. The
        // route is redone only when a route is active, a fix exists for requestRoute, and no
        // reroute is already running.
        if (distanza > 100 && !rerouting && lastLocation != null && engine != null) {
            rerouting = true
            say("${d.third} si è spostato: rifaccio il percorso.")
            requestRoute()
        }
    }

    override fun onResume() {
        super.onResume()
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without permission, lastLocation stays null, so no route is ever requested.
            findViewById<TextView>(R.id.nav_instruction).setText(R.string.drive_need_permission)
            return
        }
        // Un aggiornamento ogni mezzo secondo, per muovere la freccia con fluidita'.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 500)
            .setMinUpdateIntervalMillis(500)
            .setMinUpdateDistanceMeters(0f)
            .setGranularity(Granularity.GRANULARITY_FINE)
            .setWaitForAccurateLocation(false)
            .build()
        // Updates come on the main looper, so onLocation can touch views directly. runCatching
        // drops a refusal from the provider.
        runCatching { fused.requestLocationUpdates(request, callback, mainLooper) }
    }

    override fun onPause() {
        super.onPause()
        // This is paired with onResume: location is tracked only while the screen is in front.
        runCatching { fused.removeLocationUpdates(callback) }
    }

    override fun onDestroy() {
        // Il percorso non resta attivo dopo la fine del viaggio.
        PercorsoAttivo.togli()

        // The follow loop is stopped before the executor shuts down, because each round submits
        // work to it.
        main.removeCallbacks(followPerson)
        // So is a suggestion lookup still waiting for its 300 ms.
        main.removeCallbacks(cercaSuggerimenti)
        voice?.spegni()
        io.shutdown()
        super.onDestroy()
    }

    // Touching the map stops the camera from fighting you; while driving it shows "re-center".
    override fun onCameraMoveStarted(reason: Int) {
        // Only user gestures count. Moves started by animateCamera here report other reasons, so
        // following never cancels itself.
        if (reason == OnCameraMoveStartedListener.REASON_GESTURE) {
            following = false
            if (driving) findViewById<View>(R.id.nav_recenter).visibility = View.VISIBLE
        }
    }

    private fun say(text: String) {
        if (muted) return
        voice?.parla(text)
    }

    /** I luoghi della famiglia, presi una volta all'apertura. */
    private fun preparaSuggerimenti() {
        io.execute {
            val trovati = runCatching {
                Api.snapshot(settings.server, settings.token, this).places
            }.getOrElse { emptyList() }
            // luoghi is only assigned on the main thread, where mostraSuggerimenti reads it. A
            // failed load leaves the list empty and shows only server results.
            main.post { luoghi = trovati }
        }
        findViewById<EditText>(R.id.nav_search).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // This is a debounce: each keystroke cancels the pending lookup, so typing
                    // "roma" quickly makes one lookup 300 ms after the last key.
                    main.removeCallbacks(cercaSuggerimenti)
                    main.postDelayed(cercaSuggerimenti, 300)
                }
                override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            },
        )
    }

    private fun mostraSuggerimenti() {
        val testo = findViewById<EditText>(R.id.nav_search).text.toString().trim()
        // The same 2-character minimum applies in startSearch and cercaDaFuori.
        if (testo.length < 2) {
            findViewById<View>(R.id.nav_suggerimenti).visibility = View.GONE
            return
        }

        // Subito i luoghi della famiglia, poi quelli trovati dal server.
        val deiMiei = luoghi.filter { it.name.contains(testo, ignoreCase = true) }.take(4)
        val proprii = deiMiei.map {
            Suggerimento(it.lat, it.lon, it.name, getString(R.string.nav_luogo_famiglia))
        }
        disegnaSuggerimenti(proprii)

        val da = lastLocation
        io.execute {
            val dalServer = runCatching {
                Api.suggerimenti(settings.server, settings.token, testo, da?.latitude, da?.longitude)
            }.getOrElse { emptyList() }

            main.post {
                // Nel frattempo potrebbe essere cambiato cio’ che si scrive.
                if (findViewById<EditText>(R.id.nav_search).text.toString().trim() != testo) return@post
                val suggeriti = dalServer.map { (lat, lon, etichetta) ->
                    // "Casa, Via Roma, Milano": il primo pezzo e' il titolo, il resto va sotto.
                    val parti = etichetta.split(", ")
                    Suggerimento(lat, lon, parti.first(), parti.drop(1).joinToString(", "))
                }
                disegnaSuggerimenti(proprii + suggeriti)
            }
        }
    }

    /** Una voce dei suggerimenti: luogo della famiglia o risultato della ricerca. */
    private data class Suggerimento(
        val lat: Double, val lon: Double, val titolo: String, val sotto: String,
    )

    private fun disegnaSuggerimenti(voci: List<Suggerimento>) {
        val elenco = findViewById<ListView>(R.id.nav_suggerimenti)
        if (voci.isEmpty()) {
            elenco.visibility = View.GONE
            return
        }
        val d = resources.displayMetrics.density

        elenco.adapter = object : BaseAdapter() {
            override fun getCount() = voci.size
            override fun getItem(i: Int) = voci[i]
            override fun getItemId(i: Int) = i.toLong()
            override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
                val voce = voci[i]
                return LinearLayout(this@NavigationActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    // 16 dp and 11 dp in pixels: at density 2.75, 44 px and 30 px.
                    val padOrizz = (16 * d).toInt()
                    val padVert = (11 * d).toInt()
                    setPadding(padOrizz, padVert, padOrizz, padVert)
                    addView(TextView(this@NavigationActivity).apply {
                        text = voce.titolo
                        setTextColor(getColor(R.color.text))
                        textSize = 16f
                    })
                    if (voce.sotto.isNotBlank()) {
                        addView(TextView(this@NavigationActivity).apply {
                            text = voce.sotto
                            setTextColor(getColor(R.color.muted))
                            textSize = 13f
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        })
                    }
                }
            }
        }

        elenco.setOnItemClickListener { _, _, i, _ ->
            val scelto = voci[i]
            elenco.visibility = View.GONE
            // This cancels a pending debounced lookup that would otherwise show the list again
            // after a choice.
            main.removeCallbacks(cercaSuggerimenti)
            // Chiudo la tastiera e parto.
            val campo = findViewById<EditText>(R.id.nav_search)
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(campo.windowToken, 0)
            // If there is no fix yet, requestRoute returns at once, and onLocation asks for the
            // route on the first fix.
            destination = Triple(scelto.lat, scelto.lon, scelto.titolo)
            // La meta scelta si ricorda.
            Mete.ricorda(this, Meta(scelto.lat, scelto.lon, scelto.titolo, scelto.sotto))
            requestRoute()
        }
        elenco.visibility = View.VISIBLE
    }

    private fun scegliCosaEvitare() {
        val etichette = arrayOf<CharSequence>(
            getString(R.string.nav_evita_pedaggi),
            getString(R.string.nav_evita_autostrade),
            getString(R.string.nav_evita_traghetti),
        )
        // The array holds the starting checks and is changed by the listener. Cancel leaves the
        // settings untouched. Indexes 0, 1 and 2 follow the order of etichette.
        val gia = booleanArrayOf(settings.evitaPedaggi, settings.evitaAutostrade, settings.evitaTraghetti)
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_evita_titolo)
            .setMultiChoiceItems(etichette, gia) { _, i, spuntato -> gia[i] = spuntato }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                settings.evitaPedaggi = gia[0]
                settings.evitaAutostrade = gia[1]
                settings.evitaTraghetti = gia[2]
                // Se c'e' gia' una destinazione si rifa' il percorso.
                if (destination != null) requestRoute()
            }
            .show()
    }

    /** Una ricerca arrivata con l'intent ([EXTRA_CERCA]) parte subito. */
    private fun cercaDaFuori(arrivato: Intent?) {
        val ricerca = arrivato?.getStringExtra(EXTRA_CERCA)?.trim().orEmpty()
        if (ricerca.length < 2) return
        // Letta una volta sola: uno schermo che si rigira non deve cercare daccapo.
        arrivato?.removeExtra(EXTRA_CERCA)
        findViewById<EditText>(R.id.nav_search).setText(ricerca)
        // setText fires the TextWatcher, which schedules a suggestion lookup. Cancelling it here,
        // after setText, keeps the list from popping up over a search already under way.
        main.removeCallbacks(cercaSuggerimenti)
        startSearch()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // requestRoute reads EXTRA_AVVIA from intent, so the new intent has to replace the old one
        // before the search starts.
        setIntent(intent)
        cercaDaFuori(intent)
    }

    private fun startSearch() {
        findViewById<View>(R.id.nav_suggerimenti).visibility = View.GONE
        val q = findViewById<EditText>(R.id.nav_search).text.toString().trim()
        if (q.length < 2) return
        val status = findViewById<TextView>(R.id.nav_instruction)
        status.setText(R.string.nav_searching)
        val near = lastLocation
        io.execute {
            try {
                val hit = Api.geocode(
                    settings.server, settings.token, q,
                    near?.latitude, near?.longitude,
                )
                if (hit == null) {
                    main.post { status.setText(R.string.nav_not_found) }
                    return@execute
                }
                // The destination and requestRoute, which touches views, go to the main thread.
                main.post { destination = hit; requestRoute() }
            } catch (e: Exception) {
                Crash.report(this, "NavigationActivity.search", e)
                main.post { status.setText(R.string.nav_search_failed) }
            }
        }
    }

    private fun requestRoute() {
        // A search or a move that answers after onDestroy finds the executor shut down.
        if (io.isShutdown) return
        // Both a destination and a fix are needed. Without either, this returns silently and
        // leaves the status text unchanged.
        val dest = destination ?: return
        val from = lastLocation ?: return
        val status = findViewById<TextView>(R.id.nav_instruction)
        status.setText(R.string.nav_calculating)
        io.execute {
            try {
                val r = Api.route(
                    settings.server, settings.token,
                    from.latitude, from.longitude,
                    dest.first, dest.second, dest.third, profile,
                    settings.evitaTesto,
                )
                main.post {
                    route = r
                    percorsoVerso = dest.first to dest.second
                    // Il percorso diventa quello attivo.
                    PercorsoAttivo.imposta(r.pts)
                    findViewById<View>(R.id.nav_steps).visibility = View.VISIBLE
                    // Every route, including a reroute, gets a fresh engine, so guidance restarts
                    // against the new points.
                    engine = NavEngine(r)
                    following = true
                    drawRoute(r)
                    precaricaIlPercorso(r)
                    findViewById<View>(R.id.nav_search_box).visibility = View.GONE
                    mostraTempo(r.distanceM, r.durationS)
                    findViewById<View>(R.id.nav_card).visibility =
                        if (driving) View.VISIBLE else View.GONE
                    if (driving) {
                        say("Percorso ricalcolato.")
                    } else {
                        findViewById<View>(R.id.nav_start).visibility = View.VISIBLE
                        showWholeRoute(r)
                        // Con EXTRA_AVVIA la guida parte da sola, una volta sola.
                        if (intent.getBooleanExtra(EXTRA_AVVIA, false)) {
                            // The extra is removed so a reroute or later route in the same visit
                            // does not start driving by itself again.
                            intent.removeExtra(EXTRA_AVVIA)
                            startDriving()
                        }
                        // The minutes are an integer division: 1790 s is read as 29 minutes.
                        say("Percorso pronto. ${readable(r.distanceM)}, circa ${r.durationS / 60} minuti.")
                    }
                }
            } catch (e: Exception) {
                Crash.report(this, "NavigationActivity.route", e)
                main.post { status.setText(R.string.nav_route_failed) }
            } finally {
                // Anche quando va male: altrimenti un errore di rete spegne
                // per sempre il ricalcolo in cammino. Cleared on the main thread, after the new
                // route is in place, so a fix in between starts no second reroute.
                main.post { rerouting = false }
            }
        }
    }

    private fun startDriving() {
        driving = true
        following = true
        findViewById<View>(R.id.nav_start).visibility = View.GONE
        findViewById<View>(R.id.nav_card).visibility = View.VISIBLE
        // Mostro subito la prima manovra, senza aspettare un aggiornamento del motore.
        lastLocation?.let { loc -> engine?.let { mostraManovra(it.peek(loc)) } }
        say(getString(R.string.nav_started))
        lastLocation?.let(::showMe)
    }

    /** Car → bike → foot → car. */
    private fun cambiaMezzo() {
        // Any unknown profile falls back to car.
        profile = when (profile) {
            "car" -> "bike"
            "bike" -> "foot"
            else -> "car"
        }
        findViewById<Button>(R.id.nav_profile).setText(
            when (profile) {
                "bike" -> R.string.nav_profile_bike
                "foot" -> R.string.nav_profile_foot
                else -> R.string.nav_profile_car
            },
        )
        // This recalculates only when a route already exists. Before that, the new profile is just
        // used for the next route.
        if (route != null && destination != null) requestRoute()
    }

    private fun mostraIndicazioni() {
        val r = route ?: return
        val steps = r.steps
        val items = steps.map { "${it.text}  ·  ${readable(it.distanceM)}" }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_steps_title)
            .setItems(items) { _, which ->
                following = false
                map?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(steps[which].lat, steps[which].lon), 17f,
                    ),
                )
            }
            .show()
    }

    private fun showWholeRoute(r: Route) {
        val m = map ?: return
        val b = LatLngBounds.builder()
        // pts entries are [lat, lon]. runCatching covers build() with no points and
        // newLatLngBounds before the map has a size. The padding is 80 px.
        r.pts.forEach { b.include(LatLng(it[0], it[1])) }
        runCatching { m.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 80)) }
    }

    private fun drawRoute(r: Route) {
        val m = map ?: return
        routeLine?.remove()
        routeLine = m.addPolyline(
            PolylineOptions()
                .addAll(r.pts.map { LatLng(it[0], it[1]) })
                .width(18f)
                .color(getColor(R.color.accent))
                .geodesic(true),
        )
        destinationMarker?.remove()
        destinationMarker = m.addMarker(
            MarkerOptions()
                .position(LatLng(r.pts.last()[0], r.pts.last()[1]))
                .title(r.destinationLabel),
        )
    }

    /* --- live guidance --------------------------------------------------- */

    private fun onLocation(loc: Location) {
        // This is computed before lastLocation is overwritten. It lets a destination chosen before
        // the first fix get its route as soon as that fix arrives.
        val firstFix = lastLocation == null
        lastLocation = loc
        showMe(loc)
        ensureTile(loc)
        showSpeed(loc)

        // The first good fix turns the waiting message into a real route.
        if (firstFix && destination != null && engine == null) requestRoute()

        val e = engine ?: return
        val state = e.update(loc)
        mostraManovra(state)
        mostraTempo(state.remainingM, state.remainingS)
        state.spoken?.let(::say)

        if (state.arrived) {
            findViewById<TextView>(R.id.nav_distance).text = ""
            findViewById<TextView>(R.id.nav_instruction).setText(R.string.nav_arrived)
            findViewById<ImageView>(R.id.nav_icon).setImageResource(R.drawable.ic_man_flag)
            findViewById<View>(R.id.nav_then_row).visibility = View.GONE
            // With engine null, later fixes stop at the early return above, so guidance ends while
            // the map and speed keep updating.
            engine = null
            PercorsoAttivo.togli()
        } else if (state.offRoute && !rerouting) {
            // The rerouting flag keeps successive off-route fixes from stacking requests.
            // requestRoute clears it in its finally block, even after a failure.
            rerouting = true
            say("Ricalcolo il percorso.")
            requestRoute()
        }
    }

    /** Disegna manovra e prossima: si chiama sia guidando sia in attesa, per
     * non lasciare la card con i suoi segnaposto prima della partenza. */
    private fun mostraManovra(state: NavState) {
        findViewById<TextView>(R.id.nav_instruction).text = state.instruction
        findViewById<TextView>(R.id.nav_distance).text = readable(state.toManeuverM)
        applicaFreccia(findViewById(R.id.nav_icon), state.instruction)
        val successiva = state.nextInstruction
        val riga = findViewById<View>(R.id.nav_then_row)
        // La manovra successiva si mostra solo se la prossima e' entro 1500 m.
        if (successiva != null && state.toManeuverM <= 1500) {
            riga.visibility = View.VISIBLE
            findViewById<TextView>(R.id.nav_then).text = successiva
            applicaFreccia(findViewById(R.id.nav_then_icon), successiva)
        } else {
            riga.visibility = View.GONE
        }
    }

    /** Sceglie icona e rotazione della freccia dalle parole della manovra. */
    private fun applicaFreccia(vista: ImageView, frase: String) {
        // Order matters: roundabout and U-turn come before any direction word, and "tieni
        // la"/"bivio" come before plain "sinistra"/"destra". Otherwise a keep-left would show a
        // full left turn.
        val f = frase.lowercase(Locale.ITALIAN)
        val (figura, gradi) = when {
            "rotonda" in f -> R.drawable.ic_man_roundabout to 0f
            "arrivat" in f -> R.drawable.ic_man_flag to 0f
            "inversione" in f -> R.drawable.ic_man_uturn to 0f
            "tieni la sinistra" in f || ("bivio" in f && "sinistra" in f) -> R.drawable.ic_man_straight to -35f
            "tieni la destra" in f || ("bivio" in f && "destra" in f) -> R.drawable.ic_man_straight to 35f
            "sinistra" in f -> R.drawable.ic_man_left to 0f
            "destra" in f -> R.drawable.ic_man_right to 0f
            "esci" in f || "rampa" in f || "immettiti" in f -> R.drawable.ic_man_straight to 35f
            else -> R.drawable.ic_man_straight to 0f
        }
        vista.setImageResource(figura)
        vista.rotation = gradi
    }

    /** Tempo e ora di arrivo, calcolati in locale per la quota ancora da fare. */
    private fun mostraTempo(metri: Int, secondi: Int) {
        // With more than 50 m still to go, the minutes never drop to 0. For example, 40 s and 300
        // m show 1 min. The arrival time is the device clock plus secondi.
        val min = (secondi / 60).coerceAtLeast(if (metri > 50) 1 else 0)
        findViewById<TextView>(R.id.nav_eta_min).text = getString(R.string.nav_remaining, min)
        val arriva = SimpleDateFormat("HH:mm", Locale.ITALIAN)
            .format(Date(System.currentTimeMillis() + secondi * 1000L))
        findViewById<TextView>(R.id.nav_remaining).text =
            getString(R.string.nav_eta_line, readable(metri), arriva)
    }

    /**
     * The vehicle is drawn as a flat arrow bitmap that turns with the bearing;
     * while driving the camera follows it, tilted.
     */
    private fun showMe(loc: Location) {
        val m = map ?: return
        val pos = LatLng(loc.latitude, loc.longitude)
        if (meMarker == null) {
            meMarker = m.addMarker(
                MarkerOptions()
                    .position(pos)
                    .anchor(0.5f, 0.5f)
                    .flat(true)
                    .icon(arrowIcon()),
            )
        }
        meMarker?.position = pos
        // A fix without a bearing leaves the arrow turned as it was.
        if (loc.hasBearing()) meMarker?.rotation = loc.bearing

        if (following && driving) {
            // Speed is in m/s: above 2 m/s, or 7.2 km/h, the bearing is trusted for the camera.
            // Slower, the camera keeps lastBearing.
            val inMovimento = loc.hasSpeed() && loc.speed > 2f
            if (loc.hasBearing() && inMovimento) lastBearing = loc.bearing
            val cam = CameraPosition.Builder()
                .target(pos)
                // Fermo si vede un pezzo di strada in piu'.
                .zoom(if (inMovimento) 18.5f else 17.5f)
                .tilt(65f)
                // A macchina ferma la bussola non ha dove guardare: si resta
                // come si era.
                .bearing(lastBearing)
                .build()
            // This is a 600 ms animation for fixes requested every 500 ms.
            m.animateCamera(CameraUpdateFactory.newCameraPosition(cam), 600, null)
        }
    }

    private fun arrowIcon(): BitmapDescriptor {
        val drawable = AppCompatResources.getDrawable(this, R.drawable.ic_nav_arrow)!!
        // The arrow is 72 dp square: at density 3, that is 216 px.
        val px = (72 * resources.displayMetrics.density).toInt()
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, px, px)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bmp)
    }

    /** Speed is smoothed across fixes so the number on screen does not jump. */
    private fun showSpeed(loc: Location) {
        // Senza velocita' nel fix si mostra un trattino invece di 0.
        val grezza = if (loc.hasSpeed()) loc.speed * 3.6f else null
        val vel = grezza?.let { nuova ->
            velocitaMostrata?.let { 0.4f * it + 0.6f * nuova } ?: nuova
        }
        // A fix without speed stores null, so the next reading starts fresh instead of blending
        // with a stale value.
        velocitaMostrata = vel
        // An unknown speed counts as 0 here, so it never turns the number red.
        val kmh = vel?.roundToInt() ?: 0
        findViewById<TextView>(R.id.nav_speed).text =
            vel?.roundToInt()?.toString() ?: "—"

        val road = tile?.let { RoadMatch.match(it, loc) }
        val limit = road?.maxspeed
        findViewById<TextView>(R.id.nav_limit).text = limit?.toString() ?: "—"

        // More than 5 km/h over the limit turns the number red.
        findViewById<TextView>(R.id.nav_speed).setTextColor(
            getColor(if (limit != null && kmh > limit + Allerta.TOLLERANZA_KMH) R.color.danger else R.color.text),
        )

        avvisaDiCosaArriva(loc, vel?.toDouble() ?: 0.0, limit)
    }

    /** Avvisi su limiti piu' bassi e autovelox davanti, decisi da [sentinella]. */
    private fun avvisaDiCosaArriva(loc: Location, velocitaKmh: Double, limiteQui: Int?) {
        val t = tile
        val riga = findViewById<TextView>(R.id.nav_camera)
        if (t == null || !settings.avvisiAttivi) { riga.visibility = View.GONE; return }

        val events = ArrayList<Evento>()

        // Solo i cambi verso un limite piu' basso di quello attuale.
        RoadMatch.cambiDiLimite(t, loc).forEach { c ->
            val limite = c.limite ?: return@forEach
            // Only drops are kept. Equal or higher limits are skipped, and with no current limit
            // every change is kept.
            if (limiteQui != null && limite >= limiteQui) return@forEach
            events.add(
                Evento(
                    id = "limite:${c.road.label}:$limite",
                    tipo = Tipo.LIMITE,
                    distanzaM = c.distanzaM,
                    limite = limite,
                    etichetta = c.road.label,
                ),
            )
        }

        // Cameras within 2000 m ahead are included. One without its own limit takes the limit of
        // the current road.
        RoadMatch.ahead(t, loc, Allerta.ORIZZONTE_M).forEach { (cam, dist) ->
            events.add(
                Evento(
                    id = "autovelox:${cam.id}",
                    tipo = Tipo.AUTOVELOX,
                    distanzaM = dist,
                    limite = cam.maxspeed ?: limiteQui,
                    etichetta = cam.kind,
                ),
            )
        }

        val decisione = sentinella.valuta(velocitaKmh, events, limiteQui)
        if (decisione == null) {
            // Senza avviso resta scritto l'autovelox piu' vicino entro 1200 m.
            val camera = events.filter { it.tipo == Tipo.AUTOVELOX }.minByOrNull { it.distanzaM }
            // With no alert, the nearest camera is still shown, but only within 1200 m, out of the
            // 2000 m searched.
            if (camera == null || camera.distanzaM > 1200.0) {
                riga.visibility = View.GONE
            } else {
                riga.visibility = View.VISIBLE
                riga.text = getString(R.string.nav_camera, camera.distanzaM.roundToInt())
            }
            return
        }

        val quanto = Allerta.distanzaDetta(decisione.evento.distanzaM)
        // An event without a limit leaves the row as it was on the previous fix.
        decisione.evento.limite?.let { limite ->
            val adesso = decisione.livello == Livello.RALLENTA
            riga.visibility = View.VISIBLE
            riga.text = when {
                decisione.evento.tipo == Tipo.AUTOVELOX && adesso -> getString(R.string.alert_camera_now, quanto, limite)
                decisione.evento.tipo == Tipo.AUTOVELOX -> getString(R.string.alert_camera_soon, quanto, limite)
                adesso -> getString(R.string.alert_limit_now, quanto, limite)
                else -> getString(R.string.alert_limit_soon, quanto, limite)
            }
        }
    }

    /**
     * Precarica i riquadri lungo il percorso, un campione ogni 1500 m,
     * per averli anche dove manca la rete.
     */
    private fun precaricaIlPercorso(route: Route) {
        val pts = route.pts
        if (pts.isEmpty()) return
        val campioni = ArrayList<DoubleArray>()
        var ultimo: DoubleArray? = null
        pts.forEach { p ->
            val u = ultimo
            // The first point is always kept, then each point more than 1500 m from the last kept
            // one. With points every 400 m, the kept ones are at 0, 1600 and 3200 m.
            if (u == null || distanceM(u[0], u[1], p[0], p[1]) > 1500) {
                campioni.add(p); ultimo = p
            }
        }
        // A route that arrives after onDestroy preloads nothing.
        if (io.isShutdown) return
        io.execute {
            val avute = Riquadri.precarica(this, settings, campioni)
            if (avute > 0) Crash.note(this, "Riquadri", "precaricati $avute riquadri per il percorso")
        }
    }

    private fun ensureTile(loc: Location) {
        val t = tile
        // Only one load runs at a time. A new one starts only when the current tile no longer
        // covers the position.
        if (loadingTile || (t != null && t.covers(loc.latitude, loc.longitude))) return
        loadingTile = true
        io.execute {
            try {
                val fresh = Riquadri.prendi(this, settings, loc.latitude, loc.longitude) { age: Long ->
                    Crash.note(this, "Riquadri", "riquadro dal disco, vecchio di $age giorni")
                }
                main.post {
                    if (fresh != null) { tile = fresh; drawCameras(fresh) }
                    // The flag is cleared on the main thread, where ensureTile reads it. A null
                    // result keeps the old tile, and the next fix tries again.
                    loadingTile = false
                }
            } catch (e: Exception) {
                // No road data: keep going without it and retry in 15 seconds.
                main.postDelayed({ loadingTile = false }, 15_000)
            }
        }
    }

    private fun drawCameras(tile: Tile) {
        val m = map ?: return
        // The camera markers always match the current tile, and the old ones are removed first.
        cameraMarkers.forEach { it.remove() }
        cameraMarkers.clear()
        tile.cameras.forEach { cam ->
            val marker = m.addMarker(
                MarkerOptions()
                    .position(LatLng(cam.lat, cam.lon))
                    .anchor(0.5f, 0.5f)
                    .icon(cameraIcon())
                    .title(
                        when (cam.kind) {
                            "mobile" -> getString(R.string.camera_mobile)
                            "tutor" -> getString(R.string.camera_tutor)
                            else -> getString(R.string.camera_fixed)
                        } + (cam.maxspeed?.let { " · $it km/h" } ?: ""),
                    ),
            )
            marker?.let(cameraMarkers::add)
        }
    }

    private fun cameraIcon(): BitmapDescriptor {
        val drawable = AppCompatResources.getDrawable(this, R.drawable.ic_camera_pin)!!
        val px = (30 * resources.displayMetrics.density).toInt()
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, px, px)
        drawable.draw(Canvas(bmp))
        return BitmapDescriptorFactory.fromBitmap(bmp)
    }

    /**
     * Under 1000 it stays in metres, so 999 gives "999 m". From 1000 up it is one decimal with an
     * Italian comma, so 2400 gives "2,4 km".
     */
    private fun readable(metres: Int): String =
        if (metres >= 1000) String.format(Locale.ITALIAN, "%.1f km", metres / 1000.0)
        else "$metres m"

    companion object {
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LON = "lon"
        private const val EXTRA_LABEL = "label"

        /** Presente e a `true`, il percorso parte da solo non appena è pronto. */
        const val EXTRA_AVVIA = "avvia"

        /** Una ricerca da fare appena si apre. */
        const val EXTRA_CERCA = "cerca"

        private const val EXTRA_DEVICE = "device"

        /**
         * This takes the lat, lon and label extras that onCreate reads into destination. toPerson
         * adds the device that turns on following.
         */
        fun to(context: Context, lat: Double, lon: Double, label: String): Intent =
            Intent(context, NavigationActivity::class.java)
                .putExtra(EXTRA_LAT, lat)
                .putExtra(EXTRA_LON, lon)
                .putExtra(EXTRA_LABEL, label)

        fun toPerson(
            context: Context, lat: Double, lon: Double, label: String, deviceId: String,
        ): Intent = to(context, lat, lon, label).putExtra(EXTRA_DEVICE, deviceId)
    }
}
