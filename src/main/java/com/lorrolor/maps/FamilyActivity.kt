/*
 * Shows every family device on an osmdroid map and in a card list below it, and opens a menu of
 * actions for any person or for the whole app. A snapshot is fetched every 30 seconds on the
 * single background executor. It is posted back to the main handler, stored in family, and then
 * drawn: draw removes and rebuilds the overlays, rebuilds the cards, and redraws any open follow
 * sheet. All network calls share that executor and return their results through main, because
 * views and overlays are only touched on the main thread. Polling and the trail animation run
 * between onResume and onPause. onDestroy clears every pending post and shuts the executor down,
 * so load stops scheduling new work.
 */
package com.lorrolor.maps

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.max
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/**
 * La mappa della famiglia: dove sono tutti, e che cosa si può fare con
 * ognuno.
 */
class FamilyActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate. Every Api call in this activity reads the server and token from
     * it.
     */
    private lateinit var settings: Settings

    /**
     * Assigned in onCreate before anything else uses it. It is the target of every overlay, zoom
     * and centring call below.
     */
    internal lateinit var map: MapView
    /**
     * One worker thread, so requests run one at a time in the order they were submitted. It is
     * shut down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Background results are posted here so views and map overlays change only on the main thread.
     * The refresh, trail and follow-sheet timers also run on it.
     */
    internal val main = Handler(Looper.getMainLooper())

    /**
     * The latest snapshot, or null until the first load succeeds. The menu and actions read it and
     * handle null by doing less or nothing.
     */
    internal var family: Family? = null
    /**
     * Once true, draw no longer fits the view to everyone. It becomes true on the first draw that
     * has points, or when the user centres on someone.
     */
    private var centrata = false
    /**
     * The polylines of the trail now on the map. togliPercorso removes them before a new trail is
     * drawn.
     */
    private var trail: List<Polyline> = emptyList()

    /**
     * The device markers from the last draw. The next draw removes them from the overlays before
     * adding new ones.
     */
    private val markers = mutableListOf<Marker>()
    /**
     * The trail's animation runnable. It is removed in onPause and posted again in onResume, so
     * the animation runs only while the activity is visible.
     */
    private var trailTick: Runnable? = null

    /** Chi si sta seguendo da vicino: null vuol dire nessuno. */
    private var following: String? = null
    /** Le videocamere in zona, se l'utente le ha accese. */
    private var camerasOn = false

    /**
     * Camera markers, kept apart from device markers so turning cameras off removes only these.
     */
    private val cameraMarkers = mutableListOf<Marker>()
    /** Quando è stata chiesta l'ultima volta la posizione viva di ogni
     *  telefono. */
    private val liveSince = mutableMapOf<String, Long>()
    /** Se il foglio con l'elenco è aperto. */
    internal var elencoAperto = true

    /**
     * Set once in onCreate. It runs when the handle is tapped and again at the start of every
     * drawCards.
     */
    private var aggiornaElenco: (() -> Unit)? = null

    /**
     * Non-null only while a follow sheet is open. draw calls it so the sheet redraws with each new
     * snapshot, and the sheet's dismiss listener clears it.
     */
    private var aggiornaSchedaSegui: (() -> Unit)? = null
    /**
     * Place circles and accuracy halos from the last draw, removed together at the start of the
     * next one.
     */
    private val areas = mutableListOf<Polygon>()

    /**
     * Loads a snapshot and then schedules itself again in 30 seconds. onResume posts it at once
     * and onPause removes the pending copy, so polling happens only while the screen is visible.
     */
    private val refresh = object : Runnable {
        override fun run() {
            load()
            main.postDelayed(this, 30_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)

        // also(File::mkdirs) creates the folder if needed and still yields the File, so the tile
        // cache folder can be nested under it.
        val base = File(filesDir, "mappe").also(File::mkdirs)
        val tessere = File(base, "tessere").also(File::mkdirs)
        // This is set before setContentView inflates the MapView, so the map starts with these
        // paths and this user agent.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = base
            osmdroidTileCache = tessere
            // The cache may grow to 512 MiB and is trimmed back to 480 MiB. Tiles count as fresh
            // for 30 days: 86,400,000 ms per day × 30 = 2,592,000,000 ms.
            tileFileSystemCacheMaxBytes = 512L * 1024 * 1024
            tileFileSystemCacheTrimBytes = 480L * 1024 * 1024
            expirationOverrideDuration = 86_400_000L * 30
        }

        setContentView(R.layout.activity_family)
        map = findViewById(R.id.family_map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        // The zoom buttons are hidden. Zooming is done by pinching, which
        // setMultiTouchControls(true) enables.
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        map.controller.setZoom(13.0)

        Intestazione.monta(
            this,
            getString(R.string.app_name),
            false,
        )
        findViewById<View>(R.id.intestazione_menu).setOnClickListener { showMenu() }

        Aggiornamento.controlla(this)

        // Il foglio con l'elenco si apre e si chiude dalla maniglia.
        val foglio = findViewById<View>(R.id.family_sheet)
        val maniglia = findViewById<TextView>(R.id.family_maniglia)
        val grigio = getColor(R.color.muted)
        // 18 dp converted to pixels and truncated. For example, at density 2.75 it gives 49.5,
        // which becomes 49.
        val lato = (18 * resources.displayMetrics.density).toInt()
        // It is called once right away so the sheet starts in the state of elencoAperto, which is
        // open.
        aggiornaElenco = MostraFoglioAction(foglio, this, maniglia, grigio, lato)
        aggiornaElenco?.invoke()
        // Each tap flips the open state and lets the same action apply it.
        maniglia.setOnClickListener {
            elencoAperto = !elencoAperto
            aggiornaElenco?.invoke()
        }

        val chiaro = getColor(R.color.text)
        findViewById<Button>(R.id.family_drive).apply {
            Icone.mettiSu(this, Icone.GUIDA, chiaro)
            setOnClickListener { startActivity(Intent(this@FamilyActivity, DriveActivity::class.java)) }
        }
        findViewById<Button>(R.id.family_sos).apply {
            Icone.mettiSu(this, Icone.AIUTO, chiaro)
            setOnClickListener { Aiuto.chiedi(this@FamilyActivity) }
        }

        // An unpaired phone is sent to pairing and this screen closes. Permissions are only
        // requested once the phone is paired.
        if (!settings.paired) {
            startActivity(Intent(this, PairActivity::class.java))
            finish()
        } else {
            // Posizione e, da Android 13, notifiche: si chiede quel che manca all'apertura, non a
            // ogni ritorno, così un rifiuto non si ripete. Al ritorno onResume riavvia il servizio.
            val mancano = listOfNotNull(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU })
                .filter { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            if (mancano.isNotEmpty()) ActivityCompat.requestPermissions(this, mancano.toTypedArray(), 78)
        }
    }

    /** Una voce del menù: icona, scritta, e che cosa fa. */
    private fun voceMenu(icona: Int, titolo: String, fai: () -> Unit) = Icone.Voce(icona, titolo) { fai() }

    /** Il menù: le voci raggruppate, ognuna con la sua icona. */
    private fun showMenu() {
        // admin is false when there is no snapshot yet or no own member in it.
        val f = family
        val admin = f?.me?.isAdmin == true
        // Copies the current member's role into settings each time the menu opens.
        f?.me?.let { Settings(this).role = it.role }
        // The tools group always has simulation and settings. The intercom to everyone and
        // diagnostics are added only for an admin.
        val strumenti = buildList {
            add(voceMenu(Icone.PROVA, getString(R.string.menu_simula)) {
                startActivity(Intent(this@FamilyActivity, DriveActivity::class.java).putExtra(DriveActivity.EXTRA_SIMULA, true))
            })
            if (admin) add(voceMenu(Icone.MICROFONO, getString(R.string.citofono_a_tutti)) {
                tieniPremutoPerParlare("tutti", getString(R.string.citofono_a_tutti))
            })
            if (admin) add(voceMenu(Icone.DIAGNOSTICA, getString(R.string.menu_diagnostics)) { open(FamilyListActivity.DIAGNOSTICS) })
            add(voceMenu(Icone.IMPOSTAZIONI, getString(R.string.menu_settings)) {
                startActivity(Intent(this@FamilyActivity, MainActivity::class.java))
            })
        }
        // The labels for cameras and follow are chosen when the menu opens, from camerasOn and
        // following at that moment.
        Icone.mostraGruppi(
            this,
            getString(R.string.menu_title),
            listOf(
                Icone.Gruppo(
                    null,
                    0,
                    listOf(
                        Icone.Voce(Icone.AIUTO, getString(R.string.menu_help)) {
                            Aiuto.chiedi(this)
                        },
                    ),
                ),
                Icone.Gruppo(
                    getString(R.string.gruppo_spostarsi),
                    Icone.NAVIGA,
                    buildList {
                        add(Icone.Voce(Icone.NAVIGA, getString(R.string.menu_route)) {
                            startActivity(Intent(this@FamilyActivity, NavigationActivity::class.java))
                        })
                        add(Icone.Voce(Icone.VAI, getString(R.string.menu_vai)) {
                            Intestazione.chiediDoveAndare(this@FamilyActivity)
                        })
                    },
                ),
                Icone.Gruppo(
                    getString(R.string.gruppo_mappa),
                    Icone.MAPPA,
                    listOf(
                        Icone.Voce(
                            Icone.AUTOVELOX,
                            getString(if (camerasOn) R.string.menu_cameras_off else R.string.menu_cameras_on),
                        ) { toggleCameras() },
                        Icone.Voce(Icone.INQUADRA, getString(R.string.menu_fit)) { fitToFamily() },
                        Icone.Voce(
                            Icone.SEGUI,
                            getString(if (following != null) R.string.menu_unfollow else R.string.menu_follow),
                        ) { cambiaInseguimento() },
                    ),
                ),
                Icone.Gruppo(
                    getString(R.string.gruppo_famiglia),
                    Icone.PERSONE,
                    listOf(
                        Icone.Voce(Icone.LUOGHI, getString(R.string.menu_places)) { open(FamilyListActivity.PLACES) },
                        Icone.Voce(Icone.PERSONE, getString(R.string.menu_people)) { open(FamilyListActivity.PEOPLE) },
                        Icone.Voce(Icone.STATISTICHE, getString(R.string.menu_stats)) { open(FamilyListActivity.STATS) },
                        Icone.Voce(Icone.DIARIO, getString(R.string.menu_diary)) { open(FamilyListActivity.DIARY) },
                    ),
                ),
                Icone.Gruppo(
                    getString(R.string.gruppo_strumenti),
                    Icone.IMPOSTAZIONI,
                    strumenti,
                ),
            ),
        )
    }

    /** Si sceglie chi seguire, e la mappa lo porta dietro da sola. */
    private fun cambiaInseguimento() {
        // When someone is already being followed, this call only stops following. Choosing a
        // person needs a second call.
        if (following != null) {
            following = null
            toast(getString(R.string.menu_unfollowed))
            return
        }
        val f = family ?: return
        // The names line up by index with f.devices, and f is captured now, so index i picks the
        // right device even if a newer snapshot arrives while the dialog is open.
        val nomi = f.devices.map { it.memberName.ifBlank { it.name } }.toTypedArray()
        if (nomi.isEmpty()) return
        AlertDialog.Builder(this).setTitle(R.string.menu_follow)
            .setItems(nomi) { _, i ->
                val d = f.devices[i]
                // From here on every draw recentres on this device and asks it for a live position
                // again.
                following = d.id
                askLive(d)
                f.positions[d.id]?.let { map.controller.animateTo(GeoPoint(it.lat, it.lon)) }
                toast(getString(R.string.menu_following, nomi[i]))
            }.show()
    }

    /** Stringe tutti dentro lo schermo. */
    private fun fitToFamily() {
        // Uses only devices that have a position.
        val f = family ?: return
        val punti = f.positions.values.map { GeoPoint(it.lat, it.lon) }
        if (punti.isEmpty()) return
        // With one point the map only centres and keeps its zoom. With more points it animates to
        // their bounding box, enlarged by 1.3.
        if (punti.size == 1) map.controller.setCenter(punti.first())
        else map.zoomToBoundingBox(BoundingBox.fromGeoPoints(punti).increaseByScale(1.3f), true)
    }

    /**
     * Accende o spegne le videocamere.
     *
     * Le cerca nella zona che si vede, non in tutto il paese.
     */
    private fun toggleCameras() {
        // Turning off only removes the markers and needs no request.
        camerasOn = !camerasOn
        if (!camerasOn) {
            cameraMarkers.forEach { map.overlays.remove(it) }
            cameraMarkers.clear()
            map.invalidate()
            return
        }
        toast(getString(R.string.cameras_loading))
        // The box is captured when the request starts, so panning afterwards does not fetch
        // cameras for the new area.
        val box = map.boundingBox
        io.execute {
            try {
                val cams = Api.cameras(
                    settings.server, settings.token,
                    box.latSouth, box.lonWest, box.latNorth, box.lonEast,
                )
                main.post {
                    // Switched off while the request ran: its cameras are not shown.
                    if (!camerasOn) return@post
                    // Clearing first means that if two requests finish one after another, the
                    // later result replaces the earlier markers instead of adding to them.
                    cameraMarkers.forEach { map.overlays.remove(it) }
                    cameraMarkers.clear()
                    for (cam in cams) {
                        val m = Marker(map)
                        m.position = GeoPoint(cam.lat, cam.lon)
                        m.setAnchor(0.5f, 0.5f)
                        m.icon = getDrawable(R.drawable.ic_camera_pin)
                        // Any kind other than "mobile" or "tutor" is labelled fixed. A speed limit
                        // is appended when present, for example a tutor with limit 130 gets its
                        // label plus " · 130 km/h".
                        m.title = (when (cam.kind) {
                            "mobile" -> getString(R.string.camera_mobile)
                            "tutor" -> getString(R.string.camera_tutor)
                            else -> getString(R.string.camera_fixed)
                        }) + (cam.maxspeed?.let { " · $it km/h" } ?: "")
                        map.overlays.add(m)
                        cameraMarkers += m
                    }
                    map.invalidate()
                    toast(
                        if (cams.isEmpty()) getString(R.string.cameras_none)
                        else getString(R.string.cameras_found, cams.size),
                    )
                }
            } catch (_: Exception) {
                // Failure switches cameras back off, so the menu offers to turn them on again and
                // the next tap retries.
                main.post {
                    camerasOn = false
                    toast(getString(R.string.cameras_failed))
                }
            }
        }
    }

    /**
     * Opens the list screen in the given mode, such as places, people, stats or diary.
     */
    private fun open(mode: String) =
        startActivity(Intent(this, FamilyListActivity::class.java).putExtra(FamilyListActivity.EXTRA_MODE, mode))

    /**
     * The location service is started on every return, which also covers a permission just granted
     * in onCreate. Posting refresh at once loads a fresh snapshot without waiting 30 seconds.
     */
    override fun onResume() {
        super.onResume()
        LocationService.start(this)
        map.onResume()
        trailTick?.let { main.post(it) }
        main.post(refresh)
        chiediUnaVoltaDiNonSpegnermi()
    }

    /**
     * Asks at most once to be exempted from battery optimisation, and only on a paired phone that
     * is not yet exempt.
     */
    private fun chiediUnaVoltaDiNonSpegnermi() {
        if (settings.chiestaBatteria || !settings.paired) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // The flag is saved before launching, so even if the settings screen fails to open
        // (runCatching swallows that), the request is not made again.
        settings.chiestaBatteria = true
        runCatching {
            startActivity(
                Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    .setData(Uri.parse("package:$packageName")),
            )
        }
    }

    /**
     * Stops polling and the trail animation. trailTick itself is kept so onResume can restart it.
     */
    override fun onPause() {
        super.onPause()
        map.onPause()
        main.removeCallbacks(refresh)
        trailTick?.let { main.removeCallbacks(it) }
    }

    override fun onDestroy() {
        // Every tick posted here stops: the trail's, and that of a follow sheet still open, which
        // gets no dismiss; its redraws stop too.
        main.removeCallbacksAndMessages(null)
        // Unregisters the follow sheet's redraw, so a route result that arrives later finds
        // nothing to call.
        aggiornaSchedaSegui = null
        // Tasks already queued still run. load checks isShutdown so it does not try to queue more.
        io.shutdown()
        super.onDestroy()
    }

    private fun load() {
        // An answer that comes after onDestroy finds the executor shut down: nothing to reload.
        if (io.isShutdown) return
        // The snapshot call runs off the main thread and is passed this activity as its context.
        io.execute {
            try {
                val f = Api.snapshot(settings.server, settings.token, this)
                main.post {
                    // The snapshot is stored before drawing, so the menu and actions opened later
                    // read the same data that is shown.
                    family = f
                    draw(f)
                    // When ferma is set, the user is told when the map resumes, shown as HH:mm if
                    // riprendeMs is positive. Otherwise a different message is shown. The snapshot
                    // is still drawn either way.
                    if (f.ferma) {
                        if (f.riprendeMs > 0) {
                            val d = SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(f.riprendeMs))
                            toast(getString(R.string.quota_ferma, d))
                        } else {
                            toast(getString(R.string.mappa_dal_telefono))
                        }
                    }
                }
            } catch (e: Api.QuotaFinita) {
                val d = SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(e.riprendeMs))
                main.post { toast(getString(R.string.quota_finita, d)) }
            } catch (e: Exception) {
                // Any other failure is reported and a toast says the map is offline. family keeps
                // the previous snapshot, so what is on screen stays.
                Crash.report(this, "FamilyActivity.load", e)
                main.post { toast(getString(R.string.family_offline)) }
            }
        }
    }

    /**
     * Rebuilds every place circle, accuracy halo and device marker from f, then the cards and any
     * open follow sheet.
     */
    private fun draw(f: Family) {
        // Old overlays are removed before new ones are added, so repeated refreshes do not stack
        // copies.
        markers.forEach { map.overlays.remove(it) }
        areas.forEach { map.overlays.remove(it) }
        markers.clear()
        areas.clear()

        // Le zone vanno sotto a tutto, altrimenti coprono i marker.
        for (place in f.places) {
            val zona = Polygon(map)
            zona.points = Polygon.pointsAsCircle(GeoPoint(place.lat, place.lon), place.radiusM)
            // Verde e leggera, per non prendersi lo sguardo.
            zona.fillPaint.color = Color.argb(30, 34, 197, 94)
            zona.outlinePaint.color = Color.argb(140, 34, 197, 94)
            zona.outlinePaint.strokeWidth = 3f
            zona.title = place.name
            // Inserting at index 0 puts each polygon under everything already in the list, so
            // markers and trail lines added later draw on top.
            map.overlays.add(0, zona)
            areas.add(zona)
        }

        val punti = mutableListOf<GeoPoint>()
        for (device in f.devices) {
            // A device with no position gets no marker and is left out of the first fit, but it
            // still gets a card.
            val pos = f.positions[device.id] ?: continue
            val point = GeoPoint(pos.lat, pos.lon)
            punti += point

            // Dove si sa che è, e dove potrebbe essere davvero. Senza questo
            // cerchio un punto sembra preciso quando non lo è.
            if (pos.accuracyM > 15) {
                // A halo is drawn only when the accuracy is worse than 15 m. For example, accuracy
                // 40 m gives an orange circle with a 40 m radius around the point.
                val alone = Polygon(map)
                alone.points = Polygon.pointsAsCircle(point, pos.accuracyM)
                alone.fillPaint.color = Color.argb(26, 255, 122, 47)
                alone.outlinePaint.color = Color.argb(90, 255, 122, 47)
                alone.outlinePaint.strokeWidth = 2f
                map.overlays.add(0, alone)
                areas.add(alone)
            }

            val m = Marker(map)
            m.position = point
            // Anchoring at the bottom centre puts the tip of the pin on the position.
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            m.title = device.memberName.ifBlank { device.name }
            m.snippet = describe(f, device, pos)
            // Returning true marks the tap as handled, so osmdroid's default info window does not
            // open and the action menu opens instead.
            m.setOnMarkerClickListener { _, _ ->
                actionsFor(device)
                true
            }
            // La foto arriva un attimo dopo e prende il posto dell'icona.
            val lato = (72 * resources.displayMetrics.density).toInt()
            Avatar.chiedi(
                this,
                f.memberOf(device)?.avatar.orEmpty(),
                lato,
                MarkerIconSetter(m, this, lato, f, device),
            )
            // Chi sta arrivando da qualche parte lo si vede anche sulla mappa.
            f.attesaDi(device.memberEmail)?.let {
                // An open arrival replaces the status line with the arrival's label.
                m.snippet = getString(R.string.segui_attivo, it.label)
            }
            map.overlays.add(m)
            markers += m
        }

        // Only the first draw with points fits the view. Later refreshes leave the user's pan and
        // zoom alone.
        if (punti.isNotEmpty() && !centrata) {
            centrata = true
            if (punti.size == 1) {
                map.controller.setCenter(punti.first())
                map.controller.setZoom(15.5)
            } else {
                // Several people: fit their box enlarged by 1.6, without animation. The zoom is
                // then capped at 16.5 so people close together do not zoom in too far.
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(punti).increaseByScale(1.6f), false)
                if (map.zoomLevelDouble > 16.5) map.controller.setZoom(16.5)
            }
        }

        // Chi si segue resta al centro, e gli si chiede la posizione viva.
        following?.let { fid ->
            f.positions[fid]?.let { map.controller.animateTo(GeoPoint(it.lat, it.lon)) }
            // askLive sends at most once every two minutes per device, so the 30-second refresh
            // does not resend the request each time.
            f.devices.find { it.id == fid }?.let { askLive(it) }
        }
        map.invalidate()
        // The cards and the follow sheet are redrawn after the map, from the same snapshot.
        drawCards(f)
        aggiornaSchedaSegui?.invoke()
    }

    /**
     * Builds the status line shared by the marker snippet and the card.
     */
    private fun describe(f: Family, device: FamilyDevice, pos: FamilyPosition): String {
        val place = f.placeOf(pos)
        // A point counts as fresh if it is under 10 minutes old. Speed is shown only for fresh
        // points.
        val fresca = System.currentTimeMillis() - pos.tsMs < 10 * 60_000
        val movimento = if (fresca) pos.speedKmh else null
        // A known place wins even while moving. For example, a 3-minute-old point at 42 km/h
        // outside any place starts "In movimento", then the time since, then " · 42 km/h".
        val nome = place?.name ?: if (movimento != null) "In movimento" else "Fuori zone note"
        // La batteria è quella del punto, se c'è; altrimenti quella del
        // telefono.
        val bat = pos.battery ?: device.battery
        return buildString {
            append(nome).append(" · ").append(since(pos.tsMs))
            if (movimento != null) append(" · $movimento km/h")
            if (bat != null) append(" · $bat%")
            // " in carica" has no separator, so it reads as part of the battery entry before it.
            if (device.charging) append(" in carica")
            if (device.ringing) append(" · Suoneria attiva")
            if (!device.locationOn) append(" · posizione spenta")
        }
    }

    /**
     * Clears and rebuilds the whole card list from f on every draw.
     */
    private fun drawCards(f: Family) {
        aggiornaElenco?.invoke()
        val box = findViewById<LinearLayout>(R.id.family_cards)
        box.removeAllViews()

        // With no devices, one muted message replaces the cards.
        if (f.devices.isEmpty()) {
            box.addView(TextView(this).apply {
                text = getString(R.string.family_empty)
                setTextColor(getColor(R.color.muted))
                setPadding(8, 16, 8, 16)
            })
            return
        }

        for (device in f.devices) {
            // pos may be null. The card then shows either no-position or location-off, depending
            // on locationOn.
            val pos = f.positions[device.id]
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(16, 14, 16, 14)
                setBackgroundResource(R.drawable.card_background)
                isClickable = true
                setOnClickListener { actionsFor(device) }
            }
            // Chi ha un arrivo aperto ha la scheda bordata d'oro.
            val attesa = f.attesaDi(device.memberEmail)
            if (attesa != null) {
                // The gold-bordered shape replaces the card's background drawable, keeping the
                // corner radius in dp and the surface colour.
                card.background = GradientDrawable().apply {
                    cornerRadius = 14f * resources.displayMetrics.density
                    setColor(getColor(R.color.surface))
                    setStroke((2 * resources.displayMetrics.density).toInt(), getColor(R.color.oro))
                }
            }

            // La foto della persona, a sinistra.
            val lato = (36 * resources.displayMetrics.density).toInt()
            val foto = ImageView(this)
            card.addView(
                foto,
                LinearLayout.LayoutParams(lato, lato).apply { marginEnd = (12 * resources.displayMetrics.density).toInt() },
            )
            // The photo arrives through a callback and is set on this card's own ImageView.
            Avatar.chiedi(
                this,
                f.memberOf(device)?.avatar.orEmpty(),
                lato,
            ) { immagine ->
                foto.setImageDrawable(Avatar.metti(this, immagine, device.memberName, device.memberEmail, lato))
            }

            val testo = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // Width 0 with weight 1 gives the text column all the width left after the photo.
            card.addView(testo, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            testo.addView(TextView(this).apply {
                text = device.memberName.ifBlank { device.name }
                setTextColor(getColor(R.color.text))
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
            })
            testo.addView(TextView(this).apply {
                text = pos?.let { describe(f, device, it) }
                    ?: getString(if (device.locationOn) R.string.family_no_position else R.string.family_location_off)
                // Online devices get the accent colour, offline ones are muted.
                setTextColor(getColor(if (device.online) R.color.accent else R.color.muted))
                textSize = 13f
            })
            attesa?.let { arrivo ->
                testo.addView(TextView(this).apply {
                    text = getString(R.string.segui_attivo, arrivo.label)
                    setTextColor(getColor(R.color.oro))
                    textSize = 13f
                })
            }

            box.addView(
                card,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    // This margin is in raw pixels, not dp.
                    bottomMargin = 10
                },
            )
        }
    }

    /**
     * Builds and shows the grouped action menu for one device.
     */
    private fun actionsFor(device: FamilyDevice) {
        // Aprendo la scheda si chiede subito la posizione viva.
        askLive(device)
        // True only when the snapshot's own member has the same email as the device's member,
        // ignoring case. It is false when there is no snapshot.
        val sonoIo = family?.me?.email?.equals(device.memberEmail, ignoreCase = true) == true
        val sonoIoAdmin = family?.me?.isAdmin == true
        // Whether this device is the driving leader comes from local settings, not from the
        // snapshot.
        val sonoCapo = settings.capoGuidaAttivo && settings.capoGuidaId == device.id
        val gruppi = buildList {
            add(
                Icone.Gruppo(
                    null,
                    0,
                    listOf(
                        Icone.Voce(Icone.INQUADRA, getString(R.string.mostra_sulla_mappa)) {
                            mostraSullaMappa(device)
                        },
                        Icone.Voce(
                            if (device.ringing) Icone.NON_SUONARE else Icone.SUONA,
                            getString(if (device.ringing) R.string.action_stop_ring else R.string.action_ring),
                        ) {
                            // Whether to ring or stop is decided from device.ringing when the menu
                            // opens. send reloads afterwards so the next menu shows the new state.
                            send(device, if (device.ringing) "stop_ring" else "ring")
                        },
                    ),
                ),
            )
            add(
                Icone.Gruppo(
                    getString(R.string.gruppo_posizione),
                    Icone.LUOGHI,
                    listOf(
                        Icone.Voce(Icone.SEGUI, getString(R.string.action_locate)) { send(device, "locate") },
                        Icone.Voce(Icone.PERCORSO, getString(R.string.action_trail)) { showTrail(device) },
                        Icone.Voce(Icone.STATISTICHE, getString(R.string.action_stats)) {
                            startActivity(
                                Intent(this@FamilyActivity, FamilyListActivity::class.java)
                                    .putExtra(FamilyListActivity.EXTRA_MODE, FamilyListActivity.STATS)
                                    .putExtra(FamilyListActivity.EXTRA_DEVICE, device.id),
                            )
                        },
                    ),
                ),
            )
            add(
                Icone.Gruppo(
                    getString(R.string.gruppo_raggiungere),
                    Icone.NAVIGA,
                    buildList {
                        // For someone else with an open arrival, the gold entry opens the follow
                        // sheet. Without one, the "when does she arrive" entry appears. Your own
                        // device gets neither entry, and no navigation entry.
                        val attesa = family?.attesaDi(device.memberEmail)
                        if (!sonoIo && attesa != null) {
                            add(
                                Icone.Voce(
                                    Icone.SEGUITO,
                                    getString(R.string.segui_attivo, attesa.label),
                                    colore = getColor(R.color.oro),
                                ) { schedaSegui(device) },
                            )
                        } else if (!sonoIo) {
                            add(Icone.Voce(Icone.OROLOGIO, getString(R.string.quando_arriva)) { quandoArriva(device) })
                        }
                        if (!sonoIo) {
                            add(Icone.Voce(Icone.NAVIGA, getString(R.string.action_navigate)) { navigateTo(device) })
                        }
                    },
                ),
            )
            add(
                Icone.Gruppo(
                    getString(R.string.gruppo_comunicare),
                    Icone.MESSAGGIO,
                    buildList {
                        add(Icone.Voce(Icone.MESSAGGIO, getString(R.string.action_message)) { askMessage(device) })
                        if (!sonoIo) {
                            add(Icone.Voce(
                                Icone.MICROFONO,
                                getString(R.string.citofono_parla),
                            ) { tieniPremutoPerParlare(device.memberEmail, device.memberName.ifBlank { device.name }) })
                        }
                    },
                ),
            )
            add(
                Icone.Gruppo(
                    getString(R.string.gruppo_altro),
                    Icone.IMPOSTAZIONI,
                    buildList {
                        if (sonoIoAdmin) {
                            add(Icone.Voce(
                                Icone.CAPO,
                                getString(if (sonoCapo) R.string.capo_togli else R.string.capo_attiva),
                            ) { cambiaCapo(device, sonoCapo) })
                        }
                        add(Icone.Voce(Icone.PERSONA, getString(R.string.persona_scheda)) {
                            PersonaActivity.apri(this@FamilyActivity, device)
                        })
                    },
                ),
            )
        }
        // The distance line appears only for another person, and only when both their position and
        // this phone's own position are known.
        val pos = family?.positions?.get(device.id)
        val mie = family?.positions?.get(settings.deviceId)
        val distanza = when {
            sonoIo || pos == null || mie == null -> null
            else -> {
                val d = distanceM(mie.lat, mie.lon, pos.lat, pos.lon)
                getString(R.string.segui_da_te, distanzaLeggibile(d))
            }
        }
        // Titled groups that end up empty, such as "reach" for your own device, are dropped. The
        // untitled first group is always kept.
        Icone.mostraGruppi(
            this,
            device.memberName.ifBlank { device.name },
            gruppi.filter { it.titolo == null || it.voci.isNotEmpty() },
            distanza,
        )
    }

    /**
     * La scheda di chi si sta seguendo: da quando, quanto manca e dove sta
     * andando.
     */
    private fun schedaSegui(device: FamilyDevice) {
        // A dialog that redraws itself, from each snapshot and every 30 seconds, while it stays
        // open.
        val d = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * d).toInt(), (8 * d).toInt(), (24 * d).toInt(), 0)
        }
        // manca holds the last estimate text. mancaPer is the timestamp of the position that
        // estimate was requested for. Starting at 0 means the first draw with a position always
        // requests a route.
        var manca: String? = null
        var mancaPer = 0L
        val orario = SimpleDateFormat("HH:mm", Locale.ITALIAN)

        fun riga(titolo: Int, valore: String) {
            val r = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 0, 0, (12 * d).toInt())
            }
            r.addView(TextView(this).apply {
                text = getString(titolo)
                setTextColor(getColor(R.color.muted))
                textSize = 13f
            })
            r.addView(TextView(this).apply {
                text = valore
                setTextColor(getColor(R.color.text))
                textSize = 16f
            })
            box.addView(r)
        }

        // lateinit because the close button's lambda refers to the dialog before create() returns
        // it.
        lateinit var finestra: AlertDialog
        // Redraws the sheet and reposts itself every 30 seconds. It is stopped by the dismiss
        // listener, or by onDestroy's removal of every post.
        val tick = object : Runnable {
            override fun run() {
                aggiornaSchedaSegui?.invoke()
                main.postDelayed(this, 30_000)
            }
        }

        // Reads family each time, so every redraw uses the newest snapshot. p is the device's
        // current copy, falling back to the one passed in.
        fun disegna() {
            val f = family ?: return
            val arrivo = f.attesaDi(device.memberEmail)
            val p = f.devices.firstOrNull { it.id == device.id } ?: device
            box.removeAllViews()

            if (arrivo == null) {
                // È arrivata, oppure qualcuno l'ha fermata mentre la
                // guardavi.
                riga(R.string.segui_verso, getString(R.string.segui_tolto))
                return
            }

            val pos = f.positions[device.id]
            val mie = f.positions[settings.deviceId]
            riga(R.string.segui_verso, arrivo.label)
            // A creation time of 0 or less means it is unknown, and that row is skipped.
            if (arrivo.createdMs > 0) {
                riga(
                    R.string.segui_da_quando,
                    getString(
                        R.string.segui_da_quando_valore,
                        since(arrivo.createdMs).removeSuffix(" fa"),
                        orario.format(Date(arrivo.createdMs)),
                    ),
                )
            }
            // When location is off, the age of the last position gets a "location off" note.
            riga(
                R.string.segui_aggiornata,
                if (p.locationOn) since(pos?.tsMs) else "${since(pos?.tsMs)} · ${getString(R.string.persona_posizione_spenta)}",
            )
            if (pos != null && mie != null) {
                val metri = distanceM(mie.lat, mie.lon, pos.lat, pos.lon)
                riga(R.string.segui_distanza, distanzaLeggibile(metri))
            }

            // Without a position there is nothing to measure or route from, so the sheet stops
            // here.
            if (pos == null) return
            // Emails are compared ignoring case. Someone not in inViaggio is shown as arrived, and
            // no route is requested.
            val inViaggio = arrivo.inViaggio.any { it.equals(device.memberEmail, ignoreCase = true) }
            if (!inViaggio) {
                riga(R.string.segui_quanto_manca, getString(R.string.segui_arrivata))
                return
            }
            riga(R.string.segui_quanto_manca, manca ?: getString(R.string.quando_arriva_calcolo))
            // Il tragitto si richiede solo quando arriva una posizione nuova.
            if (mancaPer != pos.tsMs) {
                // The timestamp is recorded before the request, so redraws during the request do
                // not send it again.
                mancaPer = pos.tsMs
                io.execute {
                    val r = runCatching {
                        Api.route(settings.server, settings.token, pos.lat, pos.lon, arrivo.lat, arrivo.lon, arrivo.label)
                    }.getOrNull()
                    main.post {
                        manca = if (r != null && r.durationS > 0) {
                            // Seconds are rounded up to whole minutes, at least 1. For example, 61
                            // s gives (61+59)/60 = 2. The arrival clock is now plus the duration.
                            val m = max(1, (r.durationS + 59) / 60)
                            val orarioArrivo = orario.format(Date(System.currentTimeMillis() + r.durationS * 1000L))
                            getString(R.string.segui_manca_valore, m, distanzaLeggibile(r.distanceM.toDouble()), orarioArrivo)
                        } else {
                            // Senza tragitto resta la linea d'aria.
                            getString(
                                R.string.segui_manca_aria_valore,
                                distanzaLeggibile(distanceM(pos.lat, pos.lon, arrivo.lat, arrivo.lon)),
                            )
                        }
                        // Redraws with the new text. If the sheet has closed, this is null and
                        // nothing happens.
                        aggiornaSchedaSegui?.invoke()
                    }
                }
            }
        }
        // Registering here is what lets draw refresh the sheet on each snapshot.
        aggiornaSchedaSegui = { disegna() }
        disegna()

        finestra = AlertDialog.Builder(this)
            .setCustomTitle(
                Icone.titoloConChiusura(
                    this,
                    getString(R.string.segui_titolo, device.memberName.ifBlank { device.name }),
                ) { finestra.dismiss() },
            )
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton(R.string.segui_smetti) { _, _ -> smettiDiSeguire(device.memberEmail) }
            .setPositiveButton(R.string.chiudi, null)
            .create()
        finestra.setOnShowListener {
            // Buttons exist only once the dialog is shown, so the danger colour is applied in the
            // show listener.
            finestra.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(getColor(R.color.danger))
        }
        // Whichever way the dialog closes, its timer stops and draw stops redrawing it.
        finestra.setOnDismissListener {
            main.removeCallbacks(tick)
            aggiornaSchedaSegui = null
        }
        Icone.arrotonda(this, finestra)
        finestra.show()
        // Finché è aperta si aggiorna da sola.
        main.postDelayed(tick, 30_000)
    }

    /** Riporta la mappa su di lui, stringendo un po'. */
    private fun mostraSullaMappa(device: FamilyDevice) {
        // Setting centrata keeps the first-draw fit from moving the map away afterwards.
        val pos = family?.positions?.get(device.id)
        if (pos == null) {
            toast(getString(R.string.quando_arriva_senza_posizione, device.memberName.ifBlank { device.name }))
            return
        }
        centrata = true
        map.controller.setZoom(16.5)
        map.controller.animateTo(GeoPoint(pos.lat, pos.lon))
    }

    /** Toglie tutti gli arrivi aperti di chi si seguiva. */
    private fun smettiDiSeguire(email: String) {
        // Every open arrival for that email is removed one after another. The first failure stops
        // the rest, and the whole attempt is reported as failed. Success reloads, so the gold
        // marks go away.
        val aperti = family?.atteseDi(email) ?: return
        if (aperti.isEmpty()) return
        io.execute {
            val r = runCatching { aperti.forEach { Api.togliArrivo(settings.server, settings.token, it.id) } }
            main.post {
                toast(getString(if (r.isSuccess) R.string.segui_tolto else R.string.action_failed))
                if (r.isSuccess) load()
            }
        }
    }

    /**
     * Chiede verso quale luogo della famiglia sta andando, e poi stima
     * quando ci arriva.
     */
    private fun quandoArriva(device: FamilyDevice) {
        val f = family
        // Only the first word of the name is used in the messages.
        val chi = device.memberName.ifBlank { device.name }.substringBefore(' ')
        // Places are sorted ignoring case, with ties ordered by exact name. The chosen index is
        // looked up in this same sorted list.
        val luoghi = (f?.places ?: emptyList()).sortedWith(compareBy<Place>({ it.name.lowercase() }, { it.name }))
        if (luoghi.isEmpty()) {
            toast(getString(R.string.quando_arriva_niente_luoghi))
            return
        }
        // The position is captured now. The estimate uses it even if a newer snapshot arrives
        // while the list is open.
        val pos = f?.positions?.get(device.id)
        if (pos == null) {
            toast(getString(R.string.quando_arriva_senza_posizione, chi))
            return
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.quando_arriva_dove, chi))
            .setItems(luoghi.map { it.name }.toTypedArray()) { _, i ->
                stimaArrivo(device, chi, pos, luoghi[i])
            }
            .show()
    }

    private fun stimaArrivo(device: FamilyDevice, chi: String, pos: FamilyPosition, luogo: Place) {
        // Already inside the place's radius: it says so without any network request.
        val metri = distanceM(pos.lat, pos.lon, luogo.lat, luogo.lon)
        if (metri <= luogo.radiusM) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.quando_arriva_gia, chi, luogo.name))
                .setPositiveButton(R.string.chiudi, null)
                .show()
            return
        }
        toast(getString(R.string.quando_arriva_calcolo))
        io.execute {
            val route = runCatching {
                Api.route(settings.server, settings.token, pos.lat, pos.lon, luogo.lat, luogo.lon, luogo.name)
            }.getOrNull()
            main.post {
                // A result that arrives after the activity started finishing is dropped instead of
                // opening a dialog.
                if (isFinishing) return@post
                val righe = mutableListOf<String>()
                if (route != null && route.durationS > 0) {
                    val minuti = max(1, (route.durationS + 59) / 60)
                    val ora = SimpleDateFormat("HH:mm", Locale.ITALIAN)
                        .format(Date(System.currentTimeMillis() + route.durationS * 1000L))
                    righe += getString(
                        R.string.quando_arriva_stima, chi, distanzaLeggibile(route.distanceM.toDouble()), luogo.name, minuti, ora,
                    )
                } else {
                    // Senza tragitto si parla solo di distanza, e lo si dice.
                    righe += getString(R.string.quando_arriva_distanza, chi, distanzaLeggibile(metri), luogo.name)
                }
                // No speed means the person looks stopped, and a note says so.
                if (pos.speedKmh == null) righe += getString(R.string.quando_arriva_fermo)
                // Whole minutes since the point. For example, 7.5 minutes becomes 7, which is at
                // least 5, so a note about the old position is added.
                val min = ((System.currentTimeMillis() - pos.tsMs) / 60_000).toInt()
                if (min >= 5) righe += getString(R.string.quando_arriva_vecchia, min)
                AlertDialog.Builder(this)
                    .setTitle(luogo.name)
                    .setMessage(righe.joinToString(" "))
                    .setPositiveButton(R.string.quando_arriva_avvisami) { _, _ ->
                        avvisamiAllArrivo(device, chi, luogo)
                    }
                    .setNegativeButton(R.string.chiudi, null)
                    .show()
            }
        }
    }

    /** Chiede al server di avvisare quando arriva al luogo scelto. */
    private fun avvisamiAllArrivo(device: FamilyDevice, chi: String, luogo: Place) {
        // Asks the server to create an arrival for this member at the place's centre and radius.
        // The toast reports which way it went.
        io.execute {
            val fatto = runCatching {
                Api.creaArrivo(settings.server, settings.token, device.memberEmail, luogo.name, luogo.lat, luogo.lon, luogo.radiusM)
            }
            main.post {
                if (fatto.isSuccess) toast(getString(R.string.quando_arriva_avviso_ok, chi, luogo.name))
                if (fatto.exceptionOrNull() != null) toast(getString(R.string.action_failed))
            }
        }
    }

    /**
     * 1000 m and over: kilometres with one decimal and an Italian comma, for example 1534 → "1,5
     * km". Under 1000: truncated metres, for example 999.9 → "999 m".
     */
    private fun distanzaLeggibile(metri: Double): String =
        if (metri >= 1000) "%.1f km".format(Locale.ITALIAN, metri / 1000)
        else "${metri.toInt()} m"

    /** Attiva o toglie il capo guida su questo telefono. */
    private fun cambiaCapo(device: FamilyDevice, giaCapo: Boolean) {
        // An empty id clears the leader, otherwise this device becomes it. The returned id and end
        // time are saved in settings. A blank id means it was cleared.
        io.execute {
            val r = runCatching {
                Api.impostaCapoGuida(settings.server, settings.token, if (giaCapo) "" else device.id)
            }
            main.post {
                r.onSuccess { (id, fino) ->
                    settings.capoGuidaId = id
                    settings.capoGuidaFinoMs = fino
                    toast(
                        if (id.isBlank()) getString(R.string.capo_tolto)
                        else getString(R.string.capo_attivato, device.memberName.ifBlank { device.name }),
                    )
                }
                r.onFailure { toast(getString(R.string.action_failed)) }
            }
        }
    }

    /**
     * Il citofono: si tiene premuto per parlare, e il microfono si chiede
     * solo quando serve.
     */
    private fun tieniPremutoPerParlare(destinatario: String, chi: String) {
        // Without the microphone permission it requests it (code 77) and returns. The user must
        // open the intercom again after granting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 77)
            toast(getString(R.string.citofono_serve_permesso))
            return
        }
        // Un tasto grande da tenere premuto col dito.
        val tasto = Button(this).apply {
            text = getString(R.string.citofono_parla)
            setTextColor(getColor(R.color.text))
            minHeight = (96 * resources.displayMetrics.density).toInt()
            textSize = 18f
        }
        val finestra = AlertDialog.Builder(this)
            .setTitle(chi)
            .setView(tasto)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Press starts talking to the recipient through the location service. Release or cancel
        // stops it. Returning true keeps the touch events coming to this button after the first
        // press.
        tasto.setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    startService(Intent(this, LocationService::class.java)
                        .setAction(LocationService.PARLA).putExtra("a", destinatario))
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    startService(Intent(this, LocationService::class.java)
                        .setAction(LocationService.TACI))
                }
            }
            true
        }
        // Chiudendo la finestra il microfono si spegne.
        finestra.setOnDismissListener {
            startService(Intent(this, LocationService::class.java)
                .setAction(LocationService.TACI))
        }
        finestra.show()
    }

    /**
     * Sends one command in the background. Only ring and stop_ring reload the snapshot afterwards,
     * so the ringing state shown updates.
     */
    private fun send(device: FamilyDevice, kind: String, text: String = "") {
        io.execute {
            val ok = runCatching { Api.command(settings.server, settings.token, device.id, kind, text) }.isSuccess
            main.post {
                toast(getString(if (ok) R.string.action_sent else R.string.action_failed))
                if (ok && (kind == "ring" || kind == "stop_ring")) load()
            }
        }
    }

    /** Chiede al telefono una posizione subito, per qualche minuto. */
    private fun askLive(device: FamilyDevice, seconds: Int = 180) {
        // At most one live request per device every two minutes. The time is stored before
        // sending, so even a failed send blocks a retry until then. For example, calls at 0 s and
        // 90 s send once, and a call at 130 s sends again.
        val prima = liveSince[device.id] ?: 0L
        if (System.currentTimeMillis() - prima < 2 * 60_000) return // basta, è già partita
        liveSince[device.id] = System.currentTimeMillis()
        io.execute { runCatching { Api.command(settings.server, settings.token, device.id, "live", seconds.toString()) } }
    }

    /**
     * The text is trimmed, and an empty message is not sent.
     */
    private fun askMessage(device: FamilyDevice) {
        val input = EditText(this).apply {
            hint = getString(R.string.action_message_hint)
            setTextColor(getColor(R.color.text))
            setPadding(40, 30, 40, 30)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.action_message_title, device.memberName.ifBlank { device.name }))
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.action_message_send) { _, _ ->
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) send(device, "message", text)
            }
            .show()
    }

    /** Il percorso di oggi, da mezzanotte a adesso. */
    private fun showTrail(device: FamilyDevice) {
        io.execute {
            try {
                // Local midnight today, used as the start of the history.
                val inizio = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis

                val r = Api.history(settings.server, settings.token, device.id, 24, inizio)
                val punti = r.punti
                // Statistics are optional. If they fail, the toast shows the point count instead
                // of the day's kilometres.
                val medie = runCatching {
                    Api.stats(settings.server, settings.token, device.id, 1)
                }.getOrNull()?.firstOrNull()?.giorni?.lastOrNull()

                main.post {
                    // The old trail goes even when the new day has no trail to show.
                    togliPercorso()
                    if (punti.size < 2) {
                        toast(getString(R.string.family_no_trail))
                        return@post
                    }
                    // Se il server manda già i tratti spezzati si disegnano
                    // quelli, altrimenti si spezzano qui.
                    val tratti = r.tratti?.takeIf { it.isNotEmpty() }
                        ?.map { t -> t.map { GeoPoint(it[0], it[1]) } }
                        ?: spezza(punti)
                    if (tratti.isEmpty()) {
                        toast(getString(R.string.family_no_trail))
                        return@post
                    }
                    disegnaPercorso(tratti)
                    // The map centres on the latest point.
                    map.controller.setCenter(GeoPoint(punti.last()[0], punti.last()[1]))
                    map.invalidate()

                    val testo = if (medie != null) {
                        getString(
                            R.string.family_trail_stats,
                            "%.1f".format(Locale.ITALIAN, medie.km),
                            medie.kmhMedia?.let { getString(R.string.family_trail_media, it) } ?: "",
                        )
                    } else {
                        getString(R.string.family_trail_shown, punti.size)
                    }
                    toast(testo)
                }
            } catch (_: Exception) {
                main.post { toast(getString(R.string.action_failed)) }
            }
        }
    }

    /**
     * The animation is stopped before its lines are removed, so it no longer changes lines that
     * are off the map.
     */
    private fun togliPercorso() {
        trailTick?.let { main.removeCallbacks(it) }
        trailTick = null
        trail.forEach { map.overlays.remove(it) }
        trail = emptyList()
    }

    /**
     * Il tracciato di un giorno spezzato in tratti continui.
     *
     * Ogni punto porta l'orario: se tra due punti passa troppo tempo, o per
     * coprire quella distanza si sarebbe dovuti andare troppo veloci, il
     * telefono non ha visto il percorso in mezzo e il tratto si interrompe.
     */
    private fun spezza(punti: List<DoubleArray>): List<List<GeoPoint>> {
        // Each point is [lat, lon, timeMs]. For example, 1000 m in 10 s is 100 m/s, over 70, so it
        // is a jump. A gap of 3 minutes is also a jump. A segment left with one point is dropped.
        val tratti = mutableListOf<List<GeoPoint>>()
        var vagone = mutableListOf<GeoPoint>()
        var prima: DoubleArray? = null
        for (p in punti) {
            val a = prima
            if (a != null) {
                val dtMs = p[2] - a[2]
                val metri = distanceM(a[0], a[1], p[0], p[1])
                // Più di due minuti di buco, oppure oltre 70 m/s: non è un
                // movimento ma un salto.
                val salto = dtMs > 2 * 60_000L || (dtMs > 0 && metri / (dtMs / 1000.0) > 70)
                if (salto) {
                    if (vagone.size > 1) tratti.add(vagone)
                    vagone = mutableListOf()
                }
            }
            vagone.add(GeoPoint(p[0], p[1]))
            prima = p
        }
        if (vagone.size > 1) tratti.add(vagone)
        return tratti
    }

    /**
     * Each segment gets four lines in this drawing order: an 18 dp glow, a 10 dp mid line, a 5 dp
     * core, and a 2.5 dp pale light.
     */
    private fun disegnaPercorso(tratti: List<List<GeoPoint>>) {
        val d = resources.displayMetrics.density
        // Per ogni tratto gli strati più tenui vanno sotto, altrimenti
        // l'alone copre la linea.
        val alone = mutableListOf<Polyline>()
        val luce = mutableListOf<Polyline>()
        val fiamma = mutableListOf<Polyline>()
        for (t in tratti) {
            // L'alone non è opaco, o all'incrocio farebbe una macchia densa.
            val a = lineaPercorso(d, t, 18f, "#FF5A1F", 45)
            val o = lineaPercorso(d, t, 2.5f, "#FFE8A3", 255)
            alone += a
            luce += o
            fiamma += a
            fiamma += lineaPercorso(d, t, 10f, "#FF5A1F", 110)
            fiamma += lineaPercorso(d, t, 5.0f, "#FF5A1F", 255)
            fiamma += o
        }
        // trail holds every line, in that drawing order, so togliPercorso removes all of them.
        trail = fiamma
        trail.forEach { map.overlays.add(it) }

        // Da qui la traccia si anima: la luce scorre lungo il percorso e
        // l'alone respira.
        val lunghezza = d * 24f
        // The glow and light lines passed here are the same objects added to the map, so the
        // animation changes what is drawn. The length is 24 dp in pixels.
        val passo = PercorsoTick(lunghezza, luce, alone, this)
        // Stored so onPause, onResume and togliPercorso can stop or restart it.
        trailTick = passo
        main.post(passo)
    }

    /**
     * Width is in dp, multiplied by density. alpha is set after color because the parsed colour
     * has full alpha and would otherwise overwrite it.
     */
    private fun lineaPercorso(d: Float, t: List<GeoPoint>, w: Float, hex: String, alpha: Int) =
        Polyline(map).apply {
            setPoints(t)
            outlinePaint.apply {
                color = Color.parseColor(hex)
                this.alpha = alpha
                strokeWidth = w * d
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        }

    /**
     * Needs a known position. It hands the coordinates, name and device id to navigation.
     */
    private fun navigateTo(device: FamilyDevice) {
        val pos = family?.positions?.get(device.id)
        if (pos == null) {
            toast(getString(R.string.family_no_position))
            return
        }
        startActivity(
            NavigationActivity.toPerson(
                this, pos.lat, pos.lon, device.memberName.ifBlank { device.name }, device.id,
            ),
        )
    }

    /**
     * Every message appears 220 px above the bottom edge.
     */
    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.BOTTOM, 0, 220)
        }.show()
    }
}
