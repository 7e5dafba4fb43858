/*
 * Runs the real NavigationActivity and DriveActivity under Robolectric against a Server from
 * Banco, with this device paired to it. The tests cover search, suggestions, route options, spoken
 * guidance, rerouting, following another device, tile caching, and the drive screen's limit,
 * alert, report, snooze and simulation controls. Fixes go straight into each activity's private
 * callback, and private fields such as route, tile, voice and destination are read by reflection.
 * Banco.aspetta waits on work done in the background. TextToSpeech is Robolectric's shadow: the
 * tests mark it ready and clear Voce's pause before checking speech. After each test the server is
 * stopped and PercorsoAttivo and the tile backoff are cleared, because both outlive the activity.
 */
package com.lorrolor.maps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.GoogleMap
import com.lorrolor.maps.stub.Server
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Navigation, the go-to dialog and the driving screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class GuidaTest {
    private lateinit var server: Server
    private lateinit var mio: Api.Paired
    private val app get() = Banco.app

    @Before fun su() {
        // A new server for each test, with this device paired to it; mio's token is used to save
        // places directly.
        server = Banco.server(); mio = Banco.abbina(server)
        // Fine location is granted in advance, so the screens receive fixes without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Italian is made available on the shadow engine, matching the language pronta reports
        // ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY)
    }

    @After fun giu() {
        server.stop()
        // PercorsoAttivo holds the active route outside any screen, so it must be cleared between
        // tests.
        PercorsoAttivo.togli()
        // The tile backoff lives in an object and in real time: a failed download must not reach the next test.
        Riquadri::class.java.getDeclaredField("prossimoTentativoReteMs").apply { isAccessible = true }.set(null, 0L)
    }

    private fun fix(lat: Double, lon: Double, kmh: Float? = null, rotta: Float? = null) = Location("fused").apply {
        // time is the wall clock, so smoothing and pauses treat each fix as happening now.
        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        // Speed (in m/s) and bearing are set only when given.
        kmh?.let { speed = it / 3.6f }; rotta?.let { bearing = it }
    }

    /**
     * Reads a private field by name; renaming the field breaks the test with NoSuchFieldException.
     */
    private fun campo(o: Any, nome: String): Any? = o.javaClass.getDeclaredField(nome).apply { isAccessible = true }.get(o)
    /**
     * Runs whatever is due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun testo(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun visibile(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Drains the looper after the click, so the work it posts has run before the asserts.
     */
    private fun clic(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    /** A fix handed to the screen's own callback, as the fused provider would. */
    private fun dai(a: Activity, loc: Location) {
        (campo(a, "callback") as LocationCallback).onLocationResult(LocationResult.create(listOf(loc)))
        // Drains the looper so the screen updates posted by the callback have run.
        idle()
    }

    /** The engine reports ready with Italian, as a real one does some time after it is made. */
    private fun pronta(voce: Any) = (voce as Voce).onInit(TextToSpeech.SUCCESS)
    /**
     * Every phrase the screen's engine was asked to speak, oldest first.
     */
    private fun parlato(voce: Any): List<String> = shadowOf(campo(voce, "motore") as TextToSpeech).spokenTextList
    /** Voce keeps a pause between phrases on the wall clock; the tests don't wait it out. */
    private fun respira(voce: Any) = voce.javaClass.getDeclaredField("finePrevistaMs").apply { isAccessible = true }.set(voce, 0L)

    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Depth-first search for the first view of the type, the view itself included; returns null if
     * none is found.
     */
    private fun <T : View> dentro(v: View, tipo: Class<T>): T? {
        if (tipo.isInstance(v)) return tipo.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) dentro(v.getChildAt(i), tipo)?.let { return it }
        return null
    }

    private var schermo: ActivityController<*>? = null
    /**
     * Keeps the controller in schermo so a test can destroy the screen, and marks the voice ready
     * at once so phrases are spoken from the first fix.
     */
    private fun nav(i: Intent = Intent(app, NavigationActivity::class.java)): NavigationActivity =
        Robolectric.buildActivity(NavigationActivity::class.java, i).also { schermo = it }.setup().get()
            .also { pronta(campo(it, "voice")!!) }

    // Borgo di Prova: Via Roma runs east along 45.44, the Municipio is 800 m east of its start, Piazza Grande
    // just north of where Viale della Stazione crosses it, the Supermercato by the Tangenziale Sud.
    private val viaRoma = 45.4400 to 10.9800
    private val municipio = 45.4402 to 10.9903
    private val piazza = 45.4410 to 10.9895

    /** Waits for a route other than [prima]. */
    private fun percorsoPronto(a: NavigationActivity, prima: Any? = null) = Banco.aspetta { campo(a, "route").let { it != null && it !== prima } }

    @Test
    fun searchFindsNotFoundAndFailure() {
        val a = nav()
        // The screen gets a position first, which becomes the route's start.
        dai(a, fix(viaRoma.first, viaRoma.second))
        fun cerca(q: String, su: NavigationActivity = a) { su.findViewById<EditText>(R.id.nav_search).setText(q); clic(su, R.id.nav_search_go) }

        cerca("Zzzz")
        // A query the server cannot place ends with the not-found text.
        Banco.aspetta { testo(a, R.id.nav_instruction) == a.getString(R.string.nav_not_found) }

        cerca("Municipio")
        percorsoPronto(a)
        // The route ends at the Municipio's latitude.
        assertEquals(45.4402, PercorsoAttivo.punti!!.last()[0], 1e-6)
        assertTrue(visibile(a, R.id.nav_start)); assertFalse(visibile(a, R.id.nav_card))
        assertFalse(visibile(a, R.id.nav_search_box)); assertTrue(visibile(a, R.id.nav_steps))
        // The spoken announcement begins with the route length, 812 m.
        assertTrue(parlato(campo(a, "voice")!!).last().startsWith("Percorso pronto. 812 m"))

        // A search still running when its screen closes: its answer asks for no route, and the
        // suggestions waiting for their 300 ms never look.
        val b = nav()
        dai(b, fix(viaRoma.first, viaRoma.second))
        // The search starts and the screen is destroyed while the server's monitor is held.
        synchronized(server) { cerca("Stazione", b); schermo!!.destroy() }
        // Waits for the late answer to reach the closed screen; the 300 ms that follow would let a
        // waiting suggestion lookup fire.
        Banco.aspetta { campo(b, "destination") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        // With the server stopped, a search ends with the failure text.
        server.stop()
        cerca("Stazione")
        Banco.aspetta { testo(a, R.id.nav_instruction) == a.getString(R.string.nav_search_failed) }
    }

    @Test
    fun suggestionsWhileTypingFamilyPlacesFirst() {
        val a = nav()
        dai(a, fix(viaRoma.first, viaRoma.second))
        // The saved places must be loaded before typing so they can lead the list.
        Banco.aspetta { (campo(a, "luoghi") as List<*>).isNotEmpty() }
        a.findViewById<EditText>(R.id.nav_search).setText("Ca")
        // Suggestions wait 300 ms after typing, so the clock is moved past that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val elenco = a.findViewById<ListView>(R.id.nav_suggerimenti)
        Banco.aspetta { (elenco.adapter?.count ?: 0) > 1 }
        val titoli = (0 until elenco.adapter.count).map { campo(elenco.adapter.getItem(it), "titolo") }
        // Saved places come before other matches: two Casa entries, then Supermercato.
        assertEquals(listOf("Casa", "Casa", "Supermercato"), titoli)
        // The first entry is labelled as a family place.
        assertEquals(a.getString(R.string.nav_luogo_famiglia), campo(elenco.adapter.getItem(0), "sotto"))

        // Choosing Supermercato hides the list, records it as the latest destination and routes to
        // its latitude, 45.4260.
        elenco.performItemClick(null, 2, 2); idle()
        assertFalse(visibile(a, R.id.nav_suggerimenti))
        assertEquals("Supermercato", Mete.recenti(a).first().titolo)
        percorsoPronto(a)
        assertEquals(45.4260, PercorsoAttivo.punti!!.last()[0], 1e-6)
    }

    @Test
    fun profileAndAvoidOptionsRedoTheRoute() {
        // to puts the destination in the intent, so routing starts once a fix arrives.
        val a = nav(NavigationActivity.to(app, 45.4260, 11.0060, "Supermercato"))
        dai(a, fix(viaRoma.first, viaRoma.second))
        percorsoPronto(a)
        assertEquals("3 min", testo(a, R.id.nav_eta_min))

        // Each tap moves to the next profile; the ETA goes from 3 to 13 to 39 min.
        clic(a, R.id.nav_profile)
        assertEquals(a.getString(R.string.nav_profile_bike), testo(a, R.id.nav_profile))
        Banco.aspetta { testo(a, R.id.nav_eta_min) == "13 min" }
        clic(a, R.id.nav_profile)
        Banco.aspetta { testo(a, R.id.nav_eta_min) == "39 min" }
        fun svolta() = (campo(a, "route") as Route).steps[1].text
        // On this profile the route turns onto the Raccordo Autostradale.
        assertEquals("Svolta a destra su Raccordo Autostradale", svolta())

        val prima = campo(a, "route")
        clic(a, R.id.nav_opzioni)
        val d = dialogo()
        // The first option, once confirmed, saves "pedaggi" and recalculates, showing the
        // calculating text until a route arrives that turns onto Viale della Stazione instead.
        d.listView.performItemClick(null, 0, 0)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("pedaggi", Settings(a).evitaTesto)
        assertEquals(a.getString(R.string.nav_calculating), testo(a, R.id.nav_instruction))
        percorsoPronto(a, prima)
        assertEquals("Svolta a destra su Viale della Stazione", svolta())
    }

    @Test
    fun drivingCardVoiceStepsRerouteAndArrival() {
        val a = nav(NavigationActivity.to(app, piazza.first, piazza.second, "Piazza Grande"))
        val voce = campo(a, "voice")!!
        dai(a, fix(viaRoma.first, viaRoma.second))
        percorsoPronto(a)

        // Start replaces the overview button with the driving card, which shows the next manoeuvre
        // and the one after.
        clic(a, R.id.nav_start)
        assertTrue(visibile(a, R.id.nav_card)); assertFalse(visibile(a, R.id.nav_start))
        assertEquals("Svolta a sinistra su Viale della Stazione", testo(a, R.id.nav_instruction))
        assertTrue(visibile(a, R.id.nav_then_row)); assertEquals("Sei arrivato", testo(a, R.id.nav_then))
        // The card icon is the left-turn drawable.
        assertEquals(R.drawable.ic_man_left, shadowOf(a.findViewById<ImageView>(R.id.nav_icon).drawable).createdFromResId)

        clic(a, R.id.nav_steps)
        val passi = dialogo().listView.adapter
        // Each step reads as its text and distance, joined by a spaced dot.
        assertEquals("Parti verso est su Via Roma  ·  780 m", passi.getItem(0).toString())
        dialogo().dismiss()

        // Clears Voce's pause so the next phrase is spoken at once.
        respira(voce)
        // Heading east at 40 km/h, the phrase names 300 metres and lower-cases the street name.
        dai(a, fix(45.4400, 10.9870, 40f, 90f))
        assertEquals("Fra 300 metri, svolta a sinistra su viale della stazione", parlato(voce).last())

        // Three fixes 150 m north of the line: off the route, a new one from here.
        respira(voce)
        // Three fixes are needed, because one or two off the line do not count as leaving it.
        repeat(3) { dai(a, fix(45.4414, 10.9860, 40f, 90f)) }
        assertEquals("Ricalcolo il percorso.", parlato(voce).last())
        // The new route starts at the off-route fix.
        Banco.aspetta { PercorsoAttivo.punti!!.first()[0] == 45.4414 }

        respira(voce)
        // Arriving clears PercorsoAttivo, and both the card and the voice say so.
        dai(a, fix(piazza.first, piazza.second, 20f, 90f))
        assertEquals(a.getString(R.string.nav_arrived), testo(a, R.id.nav_instruction))
        assertEquals("Sei arrivato a destinazione.", parlato(voce).last())
        assertNull(PercorsoAttivo.punti)
    }

    @Test
    fun muteRecenterAndClosing() {
        val a = nav(NavigationActivity.to(app, municipio.first, municipio.second, "Municipio"))
        val voce = campo(a, "voice")!!
        dai(a, fix(viaRoma.first, viaRoma.second))
        percorsoPronto(a)
        // Muting stops the engine at once, and later phrases, such as the one on Start, are not
        // queued.
        clic(a, R.id.nav_mute)
        assertEquals(a.getString(R.string.nav_unmute), a.findViewById<View>(R.id.nav_mute).contentDescription)
        assertTrue(shadowOf(campo(voce, "motore") as TextToSpeech).isStopped)
        respira(voce)
        val detti = parlato(voce).size
        clic(a, R.id.nav_start)
        assertEquals(detti, parlato(voce).size)

        // A gesture on the map (the map calls this) stops following; re-center brings it back.
        a.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        assertTrue(visibile(a, R.id.nav_recenter)); assertFalse(campo(a, "following") as Boolean)
        clic(a, R.id.nav_recenter)
        assertFalse(visibile(a, R.id.nav_recenter)); assertTrue(campo(a, "following") as Boolean)

        assertTrue(PercorsoAttivo.punti != null)
        // Destroying the screen clears the active route.
        schermo!!.destroy()
        assertNull(PercorsoAttivo.punti)
    }

    @Test
    fun limitAndCameraLineTilesPreloadedAndReadFromDisk() {
        // East along the Tangenziale Sud (limit 90), a fixed camera 940 m on, the end in the next tile.
        val a = nav(NavigationActivity.to(app, 45.4250, 11.0150, "Fine"))
        // Heading east at 30 km/h; the first fix starts loading the tile, and the second is read
        // on it.
        val inizio = fix(45.4250, 10.9700, 30f, 90f)
        dai(a, inizio)
        Banco.aspetta { campo(a, "tile") != null && campo(a, "route") != null }
        dai(a, inizio)
        assertEquals("90", testo(a, R.id.nav_limit))
        // The camera distance is the straight line to 10.9820, about 940 m once rounded.
        assertEquals(a.getString(R.string.nav_camera, distanceM(45.4250, 10.9700, 45.4250, 10.9820).roundToInt()), testo(a, R.id.nav_camera))

        // The shown speed is smoothed: the second fix at 120 is over the limit.
        dai(a, fix(45.4250, 10.9795, 120f, 90f))
        // At 10.9805 the camera is about 100 m ahead, and the speed is now above 90.
        dai(a, fix(45.4250, 10.9805, 120f, 90f))
        assertEquals("Autovelox fra 100 metri · limite 90", testo(a, R.id.nav_camera))

        // The next tile along the route is fetched ahead and saved under riquadri in filesDir.
        val dopo = File(a.filesDir, "riquadri/t454_110.json")
        Banco.aspetta { dopo.exists() }
        // With the server stopped, crossing into that tile loads it from the file.
        server.stop()
        dai(a, fix(45.4250, 11.0100, 30f, 90f))
        Banco.aspetta { (campo(a, "tile") as Tile).key == "t454_110" }
    }

    @Test
    fun followingAPersonSendsLiveAndFollowsTheirMoves() {
        // A second device on the same server, not this one (mio = false), whose position the
        // screen follows.
        val marco = Banco.abbina(server, Banco.MARCO, "Telefono di Marco", mio = false)
        fun marcoE(lat: Double, lon: Double) =
            Api.sendPositions(server.url, marco.token, listOf(Fix(System.currentTimeMillis(), lat, lon, 5f, null, null, null)))
        // Commands waiting for that device whose kind is live.
        fun dirette() = Api.pendingCommands(server.url, marco.token).filter { it.optString("kind") == "live" }
        marcoE(municipio.first, municipio.second)
        // toPerson also passes the device id, so the screen can ask that device to send live
        // positions.
        val a = nav(NavigationActivity.toPerson(app, municipio.first, municipio.second, "Marco", marco.deviceId))
        val voce = campo(a, "voice")!!
        dai(a, fix(viaRoma.first, viaRoma.second))
        // Exactly one live request, carrying the text 120.
        Banco.aspetta { dirette().size == 1 }
        assertEquals("120", dirette()[0].optString("text"))
        percorsoPronto(a)

        // Marco walks south, 40 to 50 m a round: the route is redone once he is over 100 m from its end.
        respira(voce)
        for (lat in listOf(45.43975, 45.43935)) {
            marcoE(lat, municipio.second)
            // 20 s of main-looper time lets the screen's timed check run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
            Banco.aspetta { (campo(a, "destination") as Triple<*, *, *>).first == lat }
            // Moves of about 40 and 95 m update destination but keep the route's end.
            assertEquals(municipio.first, PercorsoAttivo.punti!!.last()[0], 1e-9)
        }
        marcoE(45.4390, municipio.second)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // At 45.4390, about 134 m south of the first end, the route is redone to the new spot and
        // the change is spoken.
        Banco.aspetta { PercorsoAttivo.punti!!.last()[0] == 45.4390 }
        assertEquals("Marco si è spostato: rifaccio il percorso.", parlato(voce).last())
        // No second live request is sent while following.
        assertEquals(1, dirette().size)
    }

    @Test
    fun goToDialogPlacesRecentAndSuggestionsThenGuidanceStartsByItself() {
        // A place added now carries its date and comes before the seeded Casa, which has none.
        Api.savePlace(server.url, mio.token, "Palestra", 45.4450, 10.9800, 100, false)
        Api.snapshot(server.url, mio.token, app)
        Mete.ricorda(app, Meta(45.4305, 10.9902, "Stazione", "Borgo di Prova"))
        // The dialog needs an activity as its host; DriveActivity serves.
        val host = Robolectric.buildActivity(DriveActivity::class.java).setup().get()
        Intestazione.chiediDoveAndare(host); idle()
        val d = dialogo()
        val elenco = dentro(d.window!!.decorView, ListView::class.java)!!
        fun titoli() = (0 until elenco.adapter.count).map { ((elenco.adapter.getItem(it) as Pair<*, *>).second as Meta).titolo }
        // Recent destinations such as Stazione follow the saved places.
        assertEquals(listOf("Palestra", "Casa", "Stazione"), titoli())

        dentro(d.window!!.decorView, EditText::class.java)!!.setText("Mu")
        // The dialog's search waits 250 ms after typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Banco.aspetta { titoli() == listOf("Municipio") }
        // Choosing a suggestion closes the dialog, records it as the latest destination and starts
        // navigation.
        elenco.performItemClick(null, 0, 0); idle()
        assertFalse(d.isShowing)
        assertEquals("Municipio", Mete.recenti(app).first().titolo)
        // Closed while a search waits its 250 ms: that search never runs.
        Intestazione.chiediDoveAndare(host); idle()
        dentro(dialogo().window!!.decorView, EditText::class.java)!!.setText("Pa")
        dialogo().dismiss()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))

        // The activity started by that choice; with this intent, guidance begins without a tap on
        // Start, opening with "Si parte.".
        val a = nav(shadowOf(host).nextStartedActivity)
        dai(a, fix(viaRoma.first, viaRoma.second))
        percorsoPronto(a)
        assertTrue(visibile(a, R.id.nav_card)); assertFalse(visibile(a, R.id.nav_start))
        assertEquals("Si parte.", parlato(campo(a, "voice")!!).first())
    }

    private fun drive(i: Intent = Intent(app, DriveActivity::class.java)): DriveActivity =
        Robolectric.buildActivity(DriveActivity::class.java, i).setup().get()

    /** A fix, the tile it loads, and the same fix again on that tile. */
    private fun conRiquadro(a: Activity, loc: Location) { dai(a, loc); Banco.aspetta { campo(a, "tile") != null }; dai(a, loc) }

    @Test
    fun driveSpeedRoadLimitAndNoteThenDeclaringALimit() {
        val a = drive()
        fun vedo(strada: String, limite: String, nota: String) {
            assertEquals(strada, testo(a, R.id.drive_road)); assertEquals(limite, testo(a, R.id.drive_limit))
            assertEquals(nota, testo(a, R.id.drive_limit_note))
        }
        // On Via Roma at 40 km/h, heading east.
        val viaRomaQui = fix(45.4400, 10.9825, 40f, 90f)
        conRiquadro(a, viaRomaQui)
        assertEquals("40", testo(a, R.id.drive_speed))
        // Via Roma's 50 is declared on the road.
        vedo("Via Roma", "50", a.getString(R.string.drive_limit_declared))
        dai(a, fix(45.4525, 10.9925, 40f, 35f))
        // Via dei Campi has no declared limit, so 90 is shown as implied.
        vedo("Via dei Campi", "90", a.getString(R.string.drive_limit_implied))
        dai(a, fix(45.4430, 10.9850, 20f, 0f))
        // Vicolo Stretto has no limit, shown as a dash.
        vedo("Vicolo Stretto", "—", a.getString(R.string.drive_no_limit))

        dai(a, viaRomaQui)
        // Tapping the limit offers values; choosing the first one declares 30.
        clic(a, R.id.drive_limit)
        dialogo().listView.performItemClick(null, 0, 0); idle()
        Banco.aspetta { ShadowToast.getTextOfLatestToast() == a.getString(R.string.limite_grazie, 30) }
        // Declaring drops the tile, so the next fixes reload it with the new 30, credited to a
        // family member.
        assertNull(campo(a, "tile"))
        conRiquadro(a, viaRomaQui)
        vedo("Via Roma", "30", a.getString(R.string.drive_limit_family, "Anna"))
    }

    @Test
    fun driveAlertBanner() {
        val a = drive()
        // South on Viale della Stazione (limit 50), the fixed camera at 45.4350.
        conRiquadro(a, fix(45.4380, 10.9900, 40f, 180f))
        assertFalse(visibile(a, R.id.drive_alert))
        // At 80 km/h, 200 m before the camera, the banner shows the distance, the limit and
        // advice.
        dai(a, fix(45.4370, 10.9900, 80f, 180f))
        assertTrue(visibile(a, R.id.drive_alert))
        assertEquals("Autovelox fra 200 metri · limite 50", testo(a, R.id.drive_alert_title))
        assertEquals(a.getString(R.string.alert_advice, 50), testo(a, R.id.drive_alert_note))
        dai(a, fix(45.4358, 10.9900, 80f, 180f))
        // At about 89 m, shown as 80, the title adds "rallenta!".
        assertEquals("Autovelox fra 80 metri · limite 50: rallenta!", testo(a, R.id.drive_alert_title))
    }

    @Test
    fun reportingAMobileCameraGoesThroughTheQueue() {
        val a = drive()
        val qui = fix(45.4400, 10.9825, 40f, 90f)
        conRiquadro(a, qui)
        // The report goes through the pending queue, which is empty again once the report
        // succeeds.
        clic(a, R.id.drive_report)
        Banco.aspetta { testo(a, R.id.drive_report) == a.getString(R.string.drive_reported) }
        assertEquals("[]", Settings(a).pending)
        conRiquadro(a, qui)
        // After reloading, the tile holds the reported camera as mobile, with source famiglia.
        assertEquals("mobile", (campo(a, "tile") as Tile).cameras.single { it.source == "famiglia" }.kind)

        server.stop()
        clic(a, R.id.drive_report)
        // With the server stopped, the report stays in the queue with tipo autovelox.
        Banco.aspetta { testo(a, R.id.drive_report) == a.getString(R.string.drive_report_failed) }
        assertEquals("autovelox", JSONArray(Settings(a).pending).getJSONObject(0).getString("tipo"))
    }

    @Test
    fun snoozingTellsTheService() {
        val a = drive()
        // Confirming the snooze starts the service with the SNOOZE action and shows a toast.
        clic(a, R.id.drive_mute)
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("com.lorrolor.maps.SNOOZE", shadowOf(app).nextStartedService.action)
        assertEquals(a.getString(R.string.service_snoozed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun simulatedDrive() {
        // EXTRA_SIMULA makes the screen replay Simulazione's trip.
        val a = drive(Intent(app, DriveActivity::class.java).putExtra(DriveActivity.EXTRA_SIMULA, true))
        assertTrue(visibile(a, R.id.drive_demo))
        val guardia = campo(a, "guardiaFinta")!!
        var voce: Any? = null
        // Advances 250 ms for each fix of the trip.
        repeat((campo(a, "viaggio") as List<*>).size) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // Guardia's voice exists only once the drive creates it, and is marked ready as soon
            // as it is seen.
            if (voce == null) campo(guardia, "voce")?.let { voce = it; pronta(it) }
            // Guardia keeps its pauses between phrases on the wall clock.
            if (voce != null && parlato(voce!!).isEmpty()) Thread.sleep(50)
        }
        // The first phrase is about the limit; on failure the message shows that phrase.
        assertTrue(parlato(voce!!).first(), "limite" in parlato(voce!!).first())
        // At the end the demo label reads 100% but is hidden, and the toast says the simulation is
        // over.
        assertEquals("Simulazione: 100%", testo(a, R.id.drive_demo))
        assertFalse(visibile(a, R.id.drive_demo))
        assertEquals("Via del Paese", testo(a, R.id.drive_road))
        assertEquals(a.getString(R.string.simula_finita), ShadowToast.getTextOfLatestToast())
    }
}
