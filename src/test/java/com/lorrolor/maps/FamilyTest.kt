/*
 * Exercises FamilyActivity end to end against a Server. Before each test Anna's phone is paired as
 * this phone and Marco's is paired separately. Anna then uploads one fix at Casa, and Marco six
 * fixes ten seconds apart moving north. apri builds the activity and waits for its first load. The
 * helpers tap a device card, pick a menu entry by its string, and read toasts, dialogs, started
 * activities and services, and the commands queued on the server. The later tests build on that
 * shared state.
 */
package com.lorrolor.maps

import android.app.Notification
import android.app.NotificationManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorrolor.maps.stub.Server
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    /**
     * Set in prepara; a and schermo are set only once a test builds the activity.
     */
    private lateinit var server: Server
    private lateinit var anna: Api.Paired
    private lateinit var marco: Api.Paired
    private lateinit var a: FamilyActivity
    private lateinit var schermo: ActivityController<FamilyActivity>
    private val app get() = Banco.app

    @Before
    fun prepara() {
        server = Banco.server()
        anna = Banco.abbina(server, Banco.ANNA, "Pixel di Anna")
        marco = Banco.abbina(server, Banco.MARCO, "Telefono di Marco", mio = false)
        val ora = System.currentTimeMillis()
        // Anna a Casa; Marco in viaggio verso nord, un punto ogni 10 s.
        Api.sendPositions(server.url, anna.token, listOf(Fix(ora, 45.4415, 10.9862, 10f, null, null, 80)))
        // Marco's fixes run from 50 s ago to now, latitude 45.446 up to 45.451 in 0.001 steps.
        // Each has 30 m accuracy, 11 m/s and battery 55.
        Api.sendPositions(server.url, marco.token, (0..5).map { Fix(ora - 50_000 + it * 10_000L, 45.446 + it * 0.001, 10.98, 30f, 11f, null, 55) })
    }

    @After
    fun ferma() { runCatching { server.stop() } }

    private fun apri(): FamilyActivity {
        schermo = Robolectric.buildActivity(FamilyActivity::class.java).setup()
        a = schermo.get()
        // family stays null until the first background load succeeds.
        Banco.aspetta { a.family != null }
        return a
    }

    /** Il ricaricamento che la schermata fa da sé ogni 30 s. */
    private fun ricarica() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

    private fun dev(id: String) = a.family!!.devices.first { it.id == id }
    private fun testo(id: Int, vararg arg: Any) = app.getString(id, *arg)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun aspettaToast(t: String) = Banco.aspetta { toast() == t }
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Returns the view followed by all its descendants, depth first.
     */
    private fun viste(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viste(g.getChildAt(it)) } } ?: emptyList())

    /** Sceglie una voce del menu aperto (Icone.mostraGruppi), anche dentro un gruppo chiuso. */
    private fun scegli(id: Int, vararg arg: Any) {
        val d = dialogo()
        // Adapter items may be Gruppo, whose voci are flattened in, so an entry inside a closed
        // group is found too.
        val voci = viste(d.window!!.decorView).filterIsInstance<ListView>()
            .flatMap { lv -> (0 until lv.adapter.count).map { lv.adapter.getItem(it) } }
            .flatMap { if (it is Icone.Gruppo) it.voci else listOf(it) }.filterIsInstance<Icone.Voce>()
        // Dismissed before the action runs, so any dialog the action opens becomes the latest one.
        d.dismiss()
        // Matched by the formatted string; first throws when no entry has that text.
        voci.first { it.testo == testo(id, *arg) }.azione()
    }

    /** Tocca la scheda del telefono e sceglie la voce del suo menu. */
    private fun menuPer(id: String, voce: Int, vararg arg: Any) {
        // The card's index is taken to match the device's index in family.devices.
        a.findViewById<LinearLayout>(R.id.family_cards).getChildAt(a.family!!.devices.indexOf(dev(id))).performClick()
        scegli(voce, *arg)
    }
    /**
     * Pairs of kind and text; optString gives an empty string for a missing text, which is what ""
     * in the assertions matches.
     */
    private fun comandi(p: Api.Paired) = Api.pendingCommands(server.url, p.token).map { it.getString("kind") to it.optString("text") }
    private fun prossima() = shadowOf(a).nextStartedActivity

    @Test
    fun caricaEDisegnaOgni30Secondi() {
        apri()
        // The marker list is captured once, and its icons are checked later on these same objects.
        val marker = a.map.overlays.filterIsInstance<Marker>()
        assertEquals(setOf("Anna", "Marco"), marker.map { it.title }.toSet())
        // Casa e l'alone di Marco (30 m), non quello di Anna (10 m).
        assertEquals(listOf("Casa", null), a.map.overlays.filterIsInstance<Polygon>().map { it.title }.sortedBy { it == null })
        assertEquals(2, a.findViewById<LinearLayout>(R.id.family_cards).childCount)
        // Centrata su tutti e due.
        assertTrue(a.map.mapCenter.latitude in 45.4415..45.451)
        // La foto del server diventa il segnaposto.
        Banco.aspetta { marker.all { (it.icon as? BitmapDrawable)?.bitmap?.let { b -> b.height > b.width } == true } }
        Banco.aspetta { viste(a.findViewById(R.id.family_cards)).filterIsInstance<ImageView>().all { it.drawable != null } }
        // La maniglia chiude il foglio e dice quanti sono.
        a.findViewById<TextView>(R.id.family_maniglia).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.family_sheet).visibility)
        assertEquals(testo(R.string.mostra_persone, 2), a.findViewById<TextView>(R.id.family_maniglia).text.toString())
        // Dopo 30 s si ricarica da solo.
        Api.sendPositions(server.url, marco.token, listOf(Fix(System.currentTimeMillis(), 45.46, 10.98, 5f, null, null, 50)))
        // Advancing the main looper by 30 s fires the screen's own reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Banco.aspetta { a.family!!.positions[marco.deviceId]?.lat == 45.46 }
        // Mostra sulla mappa.
        menuPer(marco.deviceId, R.string.mostra_sulla_mappa)
        // Two seconds let the map move to the new position before its center is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(45.46, a.map.mapCenter.latitude, 0.001)
    }

    @Test
    fun quotaECopiaSalvata() {
        // With quota 0 the server refuses, so the first load fails with a quota toast and family
        // stays null.
        server.quota = 0
        a = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        Banco.aspetta { toast()?.startsWith("Quota della famiglia esaurita") == true }
        assertNull(a.family)
        server.quota = 1_000_000
        ricarica()
        Banco.aspetta { a.family != null }
        // After a good load, the next reload with the server stopped shows the copy kept on the
        // phone. That copy has ferma set, and both markers are still drawn.
        server.stop()
        ricarica()
        Banco.aspetta { a.family!!.ferma }
        assertEquals(testo(R.string.mappa_dal_telefono), toast())
        assertEquals(2, a.map.overlays.filterIsInstance<Marker>().size)
    }

    @Test
    fun comandiAlTelefono() {
        apri()
        // Il telefono di Marco dirà che squilla: dopo il comando la mappa si ricarica e lo sa.
        Api.sendState(server.url, marco.token, 50, false, ringing = true)
        menuPer(marco.deviceId, R.string.action_ring)
        aspettaToast(testo(R.string.action_sent))
        Banco.aspetta { dev(marco.deviceId).ringing }
        menuPer(marco.deviceId, R.string.action_locate)
        Banco.aspetta { "locate" to "" in comandi(marco) }
        menuPer(marco.deviceId, R.string.action_message)
        // Spaces around the text; the queued command carries it trimmed, as a cena.
        viste(dialogo().window!!.decorView).filterIsInstance<EditText>().first().setText("  a cena  ")
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Banco.aspetta { "message" to "a cena" in comandi(marco) }
        assertTrue("ring" to "" in comandi(marco))
        // Sending commands also queues a live command for Marco's phone.
        assertTrue(comandi(marco).any { it.first == "live" })
        // Stop, and the screen closes before the server answers: the answer reloads nothing.
        val mostrati = ShadowToast.shownToastCount()
        // The click and the destroy both happen inside synchronized(server), before its lock is
        // released.
        synchronized(server) { menuPer(marco.deviceId, R.string.action_stop_ring); schermo.destroy() }
        // Toasts are counted because the same action_sent text was already shown earlier.
        Banco.aspetta { ShadowToast.shownToastCount() > mostrati }
        assertEquals(testo(R.string.action_sent), toast())
        assertTrue("stop_ring" to "" in comandi(marco))
    }

    @Test
    fun percorsoEStatistiche() {
        apri()
        menuPer(marco.deviceId, R.string.action_trail)
        // Five steps of 0.001 degrees of latitude are about 111 m each, so about 0.56 km, shown as
        // 0,6 with an Italian decimal comma.
        Banco.aspetta { toast()?.startsWith("Percorso di oggi: 0,6 km") == true }
        assertTrue(toast().contains("km/h"))
        val linee = a.map.overlays.filterIsInstance<Polyline>()
        assertEquals(4, linee.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertNotNull(linee.last().outlinePaint.pathEffect)
        menuPer(marco.deviceId, R.string.action_stats)
        val i = prossima()
        assertEquals(FamilyListActivity::class.java.name, i.component?.className)
        assertEquals("stats", i.getStringExtra("mode"))
        assertEquals(marco.deviceId, i.getStringExtra("device"))
    }

    @Test
    fun quandoArrivaAvvisamiESegui() {
        apri()
        menuPer(marco.deviceId, R.string.quando_arriva)
        // Chooses the first item of the list dialog.
        dialogo().listView.performItemClick(null, 0, 0)
        // The message changes once the arrival estimate comes back from the background.
        Banco.aspetta { dialogo().findViewById<TextView>(android.R.id.message)?.text?.contains("arriva in circa") == true }
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        aspettaToast(testo(R.string.quando_arriva_avviso_ok, "Marco", "Casa"))
        // The reload brings in the arrival just created.
        ricarica()
        Banco.aspetta { a.family!!.attesaDi(Banco.MARCO) != null }
        val scheda = viste(a.findViewById(R.id.family_cards)).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(testo(R.string.segui_attivo, "Casa") in scheda)
        // La scheda di chi si segue, e smettere.
        menuPer(marco.deviceId, R.string.segui_attivo, "Casa")
        val righe = { viste(dialogo().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() } }
        assertTrue("Casa" in righe())
        Banco.aspetta { righe().any { it.contains("arrivo alle") } }
        // Marco arriva a Casa: il servizio di Anna, avviato dalla mappa, lo dice.
        Api.sendPositions(server.url, marco.token, listOf(Fix(System.currentTimeMillis(), 45.4415, 10.9862, 5f, null, null, 50)))
        // The service is built from the intent the map started, and its first command is run by
        // hand.
        val servizio = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val notifiche = shadowOf(app.getSystemService(NotificationManager::class.java))
        Banco.aspetta { notifiche.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Arrivo di Marco a Casa" } }
        servizio.destroy()
        dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        aspettaToast(testo(R.string.segui_tolto))
        Banco.aspetta { a.family!!.attesaDi(Banco.MARCO) == null }
        // Followed again, and the screen goes with the sheet open: the sheet's tick goes with it.
        Api.creaArrivo(server.url, anna.token, Banco.MARCO, "Scuola", 45.46, 10.98, 100.0)
        ricarica()
        Banco.aspetta { a.family!!.attesaDi(Banco.MARCO) != null }
        menuPer(marco.deviceId, R.string.segui_attivo, "Scuola")
        schermo.destroy()
        ricarica()
        // After the destroy and 30 s more, nothing is left pending on the screen's main handler.
        assertFalse(a.main.hasMessagesOrCallbacks())
    }

    @Test
    fun portamiLiECitofono() {
        apri()
        menuPer(marco.deviceId, R.string.action_navigate)
        val nav = prossima()
        assertEquals(NavigationActivity::class.java.name, nav.component?.className)
        assertEquals(marco.deviceId, nav.getStringExtra("device"))
        menuPer(marco.deviceId, R.string.citofono_parla)
        // Without RECORD_AUDIO the intercom entry only shows a toast.
        assertEquals(testo(R.string.citofono_serve_permesso), toast())
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Cleared, so the next started service read is the one sent by pressing the button.
        shadowOf(app).clearStartedServices()
        menuPer(marco.deviceId, R.string.citofono_parla)
        val tasto = viste(dialogo().window!!.decorView).filterIsInstance<Button>().first { it.text == testo(R.string.citofono_parla) }
        // Pressing down starts a PARLA service intent addressed to Marco's email, and releasing
        // sends TACI.
        tasto.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val parla = shadowOf(app).nextStartedService
        assertEquals("com.lorrolor.maps.PARLA", parla.action)
        assertEquals(Banco.MARCO, parla.getStringExtra("a"))
        tasto.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals("com.lorrolor.maps.TACI", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun capoGuidaPerAdmin() {
        apri()
        val s = Settings(app)
        menuPer(marco.deviceId, R.string.capo_attiva)
        Banco.aspetta { s.capoGuidaId == marco.deviceId }
        assertTrue(s.capoGuidaAttivo)
        assertEquals(testo(R.string.capo_attivato, "Marco"), toast())
        // On Anna's phone, with Marco as leader, someone else speaks.
        assertTrue(VoceVicina.parlaUnAltro(s))
        menuPer(marco.deviceId, R.string.capo_togli)
        aspettaToast(testo(R.string.capo_tolto))
        assertFalse(s.capoGuidaAttivo)

        // Il telefono di Marco lo sa dal suo servizio: capo, parla lui; tolto, non più.
        Api.impostaCapoGuida(server.url, anna.token, marco.deviceId)
        // The same Settings now stand for Marco's phone, so the service below polls the server as
        // him.
        s.token = marco.token; s.deviceId = marco.deviceId
        val servizio = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        Banco.aspetta { s.capoGuidaId == marco.deviceId }
        assertFalse(VoceVicina.parlaUnAltro(s))
        Api.impostaCapoGuida(server.url, anna.token, "")
        // Each round idles 15 s, giving the service's periodic check time to clear the leader.
        Banco.aspetta { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); s.capoGuidaId.isEmpty() }
        assertFalse(s.capoGuidaAttivo)
        servizio.destroy()
    }

    @Test
    fun schedaPersonaERinomina() {
        apri()
        menuPer(marco.deviceId, R.string.persona_scheda)
        val p = Robolectric.buildActivity(PersonaActivity::class.java, prossima()).setup().get()
        val righe = { viste(p.findViewById(R.id.list_rows)).filterIsInstance<TextView>().map { it.text.toString() } }
        Banco.aspetta { "Telefono di Marco" in righe() }
        assertTrue("55%" in righe())
        // Coordinates are shown with five decimals and a comma, followed by more text.
        assertTrue(righe().any { it.startsWith("45,45100, 10,98000 · ") })
        p.findViewById<Button>(R.id.list_action).performClick()
        viste(dialogo().window!!.decorView).filterIsInstance<EditText>().first().setText("Moto G")
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Banco.aspetta { "Moto G" in righe() }
        assertEquals(testo(R.string.device_renamed), toast())
    }

    @Test
    fun menuDellaFamiglia() {
        apri()
        fun voce(id: Int) { a.findViewById<View>(R.id.intestazione_menu).performClick(); scegli(id) }
        fun attivita() = prossima().let { it.component?.className?.substringAfterLast('.') to it.getStringExtra("mode") }
        // Drains the started activities, so each later check reads the one just started.
        while (prossima() != null) Unit
        voce(R.string.menu_simula)
        // menu_simula starts an activity with the simula extra set to true.
        assertTrue(prossima().getBooleanExtra("simula", false))
        voce(R.string.menu_settings); assertEquals("MainActivity" to null, attivita())
        voce(R.string.menu_route); assertEquals("NavigationActivity" to null, attivita())
        for ((id, modo) in listOf(R.string.menu_diagnostics to "diagnostics", R.string.menu_places to "places",
                R.string.menu_people to "people", R.string.menu_stats to "stats", R.string.menu_diary to "diary")) {
            voce(id); assertEquals("FamilyListActivity" to modo, attivita())
        }
        // Aiuto: l'SOS va al servizio.
        shadowOf(app).clearStartedServices()
        voce(R.string.menu_help)
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the help dialog sends the SOS action to the service.
        assertEquals("com.lorrolor.maps.SOS", shadowOf(app).nextStartedService.action)
        // Citofono a tutti.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        voce(R.string.citofono_a_tutti)
        viste(dialogo().window!!.decorView).filterIsInstance<Button>().first { it.text == testo(R.string.citofono_parla) }
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Intercom to everyone addresses tutti.
        assertEquals("tutti", shadowOf(app).nextStartedService.getStringExtra("a"))
        dialogo().dismiss()
        voce(R.string.menu_vai)
        assertTrue(dialogo().isShowing)
        dialogo().dismiss()
        // Autovelox in vista, accesi e spenti.
        voce(R.string.menu_cameras_on)
        Banco.aspetta { toast()?.startsWith("Autovelox in vista") == true }
        assertTrue(a.map.overlays.filterIsInstance<Marker>().any { it.title.startsWith(testo(R.string.camera_tutor)) })
        voce(R.string.menu_cameras_off)
        // Turning cameras off leaves only the two people's markers.
        assertEquals(2, a.map.overlays.filterIsInstance<Marker>().size)
        // Tutti in vista.
        a.map.controller.setCenter(org.osmdroid.util.GeoPoint(41.9, 12.5))
        voce(R.string.menu_fit)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(a.map.mapCenter.latitude in 45.4415..45.451)
        // Seguire qualcuno, e smettere.
        voce(R.string.menu_follow)
        // Item 1 of the list is Marco.
        dialogo().listView.performItemClick(null, 1, 0)
        assertEquals(testo(R.string.menu_following, "Marco"), toast())
        voce(R.string.menu_unfollow)
        assertEquals(testo(R.string.menu_unfollowed), toast())
    }

    @Test
    fun erroriInnocui() {
        // A second device for Marco with no uploaded positions.
        val tablet = Banco.abbina(server, Banco.MARCO, "Tablet di Marco", mio = false)
        apri()
        // Un messaggio vuoto non parte.
        menuPer(marco.deviceId, R.string.action_message)
        // Confirming with the text field left empty.
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(comandi(marco).none { it.first == "message" })
        // Un telefono senza posizione.
        val scheda = viste(a.findViewById(R.id.family_cards)).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(testo(R.string.family_no_position) in scheda)
        menuPer(tablet.deviceId, R.string.mostra_sulla_mappa)
        // The toast names Marco, the tablet's owner.
        assertEquals(testo(R.string.quando_arriva_senza_posizione, "Marco"), toast())
        while (prossima() != null) Unit
        menuPer(tablet.deviceId, R.string.action_navigate)
        assertEquals(testo(R.string.family_no_position), toast())
        // No navigation activity is started for a device without a position.
        assertNull(prossima())
    }
}
