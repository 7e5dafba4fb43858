package com.lorrolor.maps

import android.animation.Animator
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.media.RingtoneManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.location.LocationResult
import com.lorrolor.maps.stub.Server
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ServizioTest {
    private lateinit var server: Server
    private lateinit var anna: Api.Paired
    private lateinit var marco: Api.Paired
    private val avviati = ArrayList<ServiceController<LocationService>>()
    private val app get() = Banco.app

    @Before fun su() {
        server = Banco.server()
        marco = Banco.abbina(server, Banco.MARCO, "Telefono di Marco", mio = false)
        anna = Banco.abbina(server)
    }

    @After fun giu() {
        avviati.forEach { it.destroy() }
        Ringer.stop(app)
        ShadowAudioRecord.clearSource()
        Microfono.vicinoFinoMs = 0L; VoceVicina.deviceId = ""; Compagni.vicini = emptyList()
        server.stop()
    }

    private fun avvia(): LocationService =
        Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).also { avviati += it }.get()

    private fun LocationService.azione(azione: String, vararg extra: Pair<String, String>) {
        val i = Intent(app, LocationService::class.java).setAction(azione)
        extra.forEach { i.putExtra(it.first, it.second) }
        onStartCommand(i, 0, 2)
    }

    /** A fix handed to the service's own callback, as the fused provider would. */
    private fun LocationService.fix(lat: Double, lon: Double, mps: Float? = null) =
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").also {
            it.latitude = lat; it.longitude = lon; it.accuracy = 5f; it.time = System.currentTimeMillis()
            if (mps != null) { it.speed = mps; it.bearing = 90f }
        })))

    private fun punti(id: String = anna.deviceId) = Api.history(server.url, anna.token, id).punti
    private fun comandiDi(p: Api.Paired) = Api.pendingCommands(server.url, p.token)

    /** Runs the service's periodic rounds until [fatto] holds. */
    private fun finche(fatto: () -> Boolean) {
        val fine = System.currentTimeMillis() + 10_000
        while (!fatto()) {
            check(System.currentTimeMillis() < fine) { "condizione mai raggiunta" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            Thread.sleep(30)
        }
    }

    /** Marco's phone sends a command to Anna's; it returns once Anna's service has acked it. */
    private fun comanda(kind: String, text: String = "") {
        Api.command(server.url, marco.token, anna.deviceId, kind, text)
        finche { comandiDi(anna).isEmpty() }
    }

    /** The phone's alarm sound, which a real phone has and this one lacks until now. */
    private fun conSuono() = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), ShadowMediaPlayer.MediaInfo(60_000, 0))

    private fun diventa(p: Api.Paired) = Settings(app).run { token = p.token; deviceId = p.deviceId }

    private fun notifiche() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.titolo() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun fixesReachTheServerOnlyWhileSharing() {
        val s = avvia()
        Settings(app).sharing = false
        s.fix(45.40, 10.90)
        comanda("live", "60") // the service's own thread has handled the fix by now
        assertTrue(punti().isEmpty())
        Settings(app).sharing = true
        s.fix(45.44, 10.99)
        finche { punti().size == 1 }
        assertEquals(45.44, punti()[0][0], 1e-9)
    }

    @Test
    fun aFailedSendStaysQueuedAcrossARestartAndTheLogsFollow() {
        Settings(app).server = server.url + "/giu"
        val s = avvia()
        s.fix(45.41, 10.91)
        Banco.aspetta { File(app.filesDir, "reports").list().orEmpty().isNotEmpty() }
        avviati.removeAt(0).destroy()
        Settings(app).server = server.url
        avvia()
        finche { punti().size == 1 }
        finche { Api.diagnostics(server.url, anna.token).any { "posizioni non mandate" in it.second } }
    }

    @Test
    fun commandsAreObeyedAndAcked() {
        Api.salvaAvvisiPersona(server.url, anna.token, Banco.ANNA, avvisiGuida = "mai")
        val s = avvia()
        finche { Settings(app).avvisiGuida == "mai" }

        comanda("ring") // no alarm sound: not ringing, and the next ring tries again
        assertFalse(Ringer.isRinging)
        conSuono()
        comanda("ring")
        assertTrue(Ringer.isRinging)
        finche { Api.snapshot(server.url, anna.token).devices.first { it.id == anna.deviceId }.ringing }
        comanda("stop_ring")
        assertFalse(Ringer.isRinging)

        comanda("message", "A cena alle otto")
        val n = notifiche().single { it.titolo() == "Messaggio da Marco" }
        assertEquals("A cena alle otto", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        s.fix(45.44, 10.99)
        finche { punti().size == 1 }
        s.fix(45.45, 10.99)
        comanda("voce", (System.currentTimeMillis() + 60_000).toString())
        assertEquals(1, punti().size) // within the minute, the second fix waits
        assertEquals(marco.deviceId, VoceVicina.deviceId)
        comanda("locate")
        finche { punti().size == 2 }
    }

    @Test
    fun aRingingPhoneStopsFromItsOwnScreen() {
        conSuono()
        avvia()
        comanda("ring")
        val schermo = shadowOf(notifiche().single { it.fullScreenIntent != null }.fullScreenIntent).savedIntents.last()
        assertEquals(RingActivity::class.java.name, schermo.component?.className)
        val squillo = Robolectric.buildActivity(RingActivity::class.java, schermo).setup().get()
        assertEquals(app.getString(R.string.ring_default_note), squillo.findViewById<TextView>(R.id.ring_note).text.toString())
        fun suona() = Api.snapshot(server.url, anna.token).devices.first { it.id == anna.deviceId }.ringing
        finche { suona() }
        squillo.findViewById<View>(R.id.ring_stop).performClick()
        assertTrue(squillo.isFinishing)
        assertFalse(Ringer.isRinging)
        finche { !suona() }
    }

    @Test
    fun anSosReachesTheFamilyAndAlarmsTheOtherPhone() {
        diventa(marco) // a member's SOS reaches the family too
        conSuono()
        val s = avvia()
        s.fix(45.44, 10.99)
        finche { punti(marco.deviceId).size == 1 }
        s.fix(45.46, 10.99)
        s.azione(LocationService.SOS, "testo" to "Ho forato")
        Banco.aspetta { punti(marco.deviceId).size == 2 && comandiDi(anna).isNotEmpty() }
        val c = comandiDi(anna).single()
        assertEquals("sos" to "Ho forato", c.getString("kind") to c.getString("text"))

        diventa(anna)
        val famiglia = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        finche { Ringer.isRinging }
        Banco.aspetta { famiglia.findViewById<View>(R.id.family_allarme).visibility == View.VISIBLE }
        assertTrue(notifiche().any { it.titolo() == "SOS da Marco" })
        // Another alarm while the banner pulses: the first pulse stops and the new one runs alone.
        val banner = famiglia.findViewById<View>(R.id.family_allarme)
        Aiuto.allarme(famiglia, "Marco")
        val prima = banner.getTag(R.id.family_allarme) as Animator
        Aiuto.allarme(famiglia, "Marco")
        assertFalse(prima.isStarted)
        assertTrue((banner.getTag(R.id.family_allarme) as Animator).isStarted)
    }

    @Test
    fun theIntercomIsHeardOnTheOtherPhone() {
        val s = avvia()
        Settings(app).sharing = false
        s.azione(LocationService.PARLA, "a" to Banco.MARCO)
        assertEquals(app.getString(R.string.citofono_serve_condivisione), ShadowToast.getTextOfLatestToast())
        assertFalse(Microfono.citofono)

        Settings(app).sharing = true
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                b.fill(7, off, off + n); Thread.sleep(100); return n
            }
        })
        s.azione(LocationService.PARLA, "a" to Banco.MARCO)
        assertTrue(Microfono.citofono)
        Banco.aspetta { comandiDi(marco).any { it.getString("kind") == "citofono" } }
        s.azione(LocationService.TACI)
        assertFalse(Microfono.citofono)

        val sentiti = ArrayList<Byte>()
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> synchronized(sentiti) { sentiti += b.toList() } }
        diventa(marco)
        finche { synchronized(sentiti) { sentiti.isNotEmpty() } }
        assertTrue(sentiti.all { it == 7.toByte() })
        assertTrue(Microfono.silenzio) // the voice alerts wait while a companion speaks
    }

    @Test
    fun travellingTogetherTheAdminsPhoneSpeaksAndTellsTheOther() {
        Settings(app).role = "admin" // as the family screen records it
        Api.sendPositions(server.url, marco.token, listOf(Fix(System.currentTimeMillis(), 45.44, 10.99, 5f, 15f, 90f, 80)))
        val s = avvia()
        s.fix(45.4401, 10.99, mps = 15f)
        Banco.aspetta { comandiDi(marco).any { it.getString("kind") == "voce" } }
        assertEquals(listOf(marco.deviceId to 2), Compagni.vicini)
        assertFalse(VoceVicina.parlaUnAltro(Settings(app)))
    }

    @Test
    fun theSnoozeSilencesTheAlertsFromTheNotification() {
        val s = avvia()
        val azione = shadowOf(s).lastForegroundNotification.actions.single()
        assertEquals(app.getString(R.string.service_snooze), azione.title)
        assertEquals(LocationService.SNOOZE, shadowOf(azione.actionIntent).savedIntent.action)
        s.azione(LocationService.SNOOZE)
        assertTrue(s.guardia.zittita)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(app.getString(R.string.service_snoozed), n.titolo())
    }
}
