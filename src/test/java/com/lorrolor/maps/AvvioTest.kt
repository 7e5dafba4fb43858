/*
 * Checks the app's start and its settings screen under Robolectric. It covers the notification
 * channels and alarm set up at start, and the launcher sending an unpaired phone to pairing. It
 * also covers the pairing screen's error messages and its success path into the family map and
 * permission request, and MainActivity's sharing, alert suspension, last error and unlink
 * controls. Tests that need the network start a Server through Banco and keep it in server, so
 * ferma stops it after each test whether it passed or not. Background work is awaited with
 * Banco.aspetta, which keeps the main looper running meanwhile.
 */
package com.lorrolor.maps

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorrolor.maps.stub.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    private var server: Server? = null

    @After fun ferma() { server?.stop() }

    /**
     * Collects the text of every shown TextView, depth first in child order; a hidden branch
     * contributes nothing.
     */
    private fun testi(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { testi(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Launches what the manifest marks as the launcher, as Android would. */
    private fun lancia(): Activity {
        // Which activity this is comes from the manifest; the non-null assertion holds only while
        // a launcher activity is declared.
        val intent = Banco.app.packageManager.getLaunchIntentForPackage(Banco.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(classe, intent).setup().get()
    }

    @Test
    fun startSetsUpTheAppAndSendsAnUnpairedPhoneToPairing() {
        // Checked before any activity is built, so the channels and the scheduled alarm must come
        // from the application's own start-up.
        val nm = Banco.app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel("message"))
        assertNotNull(nm.getNotificationChannel("servizio"))
        assertNotNull(shadowOf(Banco.app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        val a = lancia()
        // Unpaired, the launcher activity starts PairActivity and finishes itself instead of
        // showing the map.
        assertEquals(FamilyActivity::class.java, a.javaClass)
        assertEquals(PairActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun pairingRefusesShortAndBadCodesThenOpensTheFamilyMap() {
        val s = Banco.server().also { server = it }
        // Marco is paired with mio false, so this phone stays unpaired but the family will hold
        // two members once Anna pairs.
        Banco.abbina(s, Banco.MARCO, "Telefono di Marco", mio = false)
        val pair = Robolectric.buildActivity(PairActivity::class.java).setup().get()
        val codice = pair.findViewById<EditText>(R.id.pair_code)
        val errore = pair.findViewById<TextView>(R.id.pair_error)
        val bottone = pair.findViewById<Button>(R.id.pair_button)
        // Clearing the error first lets the wait notice when a new answer has arrived, even when
        // the text would be the same as before.
        fun prova(c: String, attesa: String) {
            errore.text = ""
            codice.setText(c)
            bottone.performClick()
            Banco.aspetta { errore.text.isNotEmpty() }
            assertEquals(attesa, errore.text.toString())
        }
        // Four characters are refused with the app's own string.
        prova("AB12", pair.getString(R.string.pair_need_six))
        // Six characters that the server does not know: the message shown is the one the server
        // sent back.
        prova("ZZZZZZ", "Codice non valido")
        // No server at all: nothing said by it, so the app's own message.
        val vero = Settings(pair).server
        // The server setting is swapped and then restored, so the rest of the test reaches the
        // running Server again.
        Settings(pair).server = "http://127.0.0.1:1"
        prova("ZZZZZZ", pair.getString(R.string.pair_failed))
        Settings(pair).server = vero
        // None of the three refused attempts left the phone paired.
        assertFalse(Settings(pair).paired)

        // The code the server issues for Anna's email; the pairing then stores memberName Anna and
        // a non-empty deviceId.
        codice.setText(s.codice(Banco.ANNA))
        pair.findViewById<EditText>(R.id.pair_name).setText("Telefono di Anna")
        bottone.performClick()
        Banco.aspetta { pair.isFinishing }
        Settings(pair).apply { assertTrue(paired); assertEquals("Anna", memberName); assertTrue(deviceId.isNotEmpty()) }
        val dopo = shadowOf(pair).nextStartedActivity
        assertEquals(FamilyActivity::class.java.name, dopo.component?.className)

        val controllo = Robolectric.buildActivity(FamilyActivity::class.java, dopo).setup()
        val family = controllo.get()
        val schede = family.findViewById<LinearLayout>(R.id.family_cards)
        // Two cards are expected: one device each for Anna and Marco.
        Banco.aspetta { schede.childCount == 2 }
        // Cards hold other texts too, so only the two names are kept, and sorted because card
        // order is not asserted.
        assertEquals(listOf("Anna", "Marco"), testi(schede).filter { it == "Anna" || it == "Marco" }.sorted())

        // Appena aperta chiede posizione e notifiche; data la risposta, il ritorno riavvia la condivisione.
        val chiesta = shadowOf(family).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS), chiesta.requestedPermissions.toList())
        shadowOf(Banco.app).grantPermissions(*chiesta.requestedPermissions)
        // Drains the services started so far, so the next read returns the one started after
        // resuming.
        while (shadowOf(Banco.app).nextStartedService != null) Unit
        // Pausing and resuming stands for coming back to the screen once the permissions are
        // granted.
        controllo.pause().resume()
        assertEquals(LocationService::class.java.name, shadowOf(Banco.app).nextStartedService.component?.className)
        // The same request object is still the last one, so resuming did not ask for the
        // permissions again.
        assertTrue(chiesta === shadowOf(family).lastRequestedPermission)
    }

    private fun impostazioni() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun settingsGreetAndToggleSharing() {
        // Written before the activity is built, because the greeting is read when the screen is
        // created.
        Settings(Banco.app).memberName = "Anna"
        val a = impostazioni()
        assertEquals("Ciao, Anna!", a.findViewById<TextView>(R.id.hello).text.toString())
        val stato = a.findViewById<TextView>(R.id.status)
        assertEquals(a.getString(R.string.status_ok), stato.text.toString())
        // One click turns sharing off; both the saved setting and the status line follow it.
        a.findViewById<CompoundButton>(R.id.sharing_switch).performClick()
        assertFalse(Settings(a).sharing)
        assertEquals(a.getString(R.string.status_paused), stato.text.toString())
        // A freshly built screen reads the saved setting, so its switch starts off.
        assertFalse(impostazioni().findViewById<CompoundButton>(R.id.sharing_switch).isChecked)
    }

    @Test
    fun settingsSuspendAndResumeAlerts() {
        val a = impostazioni()
        val interruttore = a.findViewById<CompoundButton>(R.id.alerts_switch)
        val fino = a.findViewById<TextView>(R.id.alerts_off_until)
        assertTrue(interruttore.isChecked)
        assertEquals(View.GONE, fino.visibility)
        interruttore.performClick()
        val settings = Settings(a)
        assertFalse(settings.avvisiAttivi)
        // Turning alerts off stores an end time in the future, which the screen formats as HH:mm
        // in the Italian locale.
        assertTrue(settings.avvisiSospesiFinoMs > System.currentTimeMillis())
        assertEquals(View.VISIBLE, fino.visibility)
        val ora = java.text.SimpleDateFormat("HH:mm", java.util.Locale.ITALY).format(java.util.Date(settings.avvisiSospesiFinoMs))
        assertEquals(a.getString(R.string.alerts_off_until, ora), fino.text.toString())
        // Reopened while suspended, the screen says so.
        assertFalse(impostazioni().findViewById<CompoundButton>(R.id.alerts_switch).isChecked)
        // Clicking the first screen's switch again resumes alerts and hides the end time.
        interruttore.performClick()
        assertTrue(settings.avvisiAttivi)
        assertEquals(View.GONE, fino.visibility)
    }

    @Test
    fun settingsShowTheLastErrorOnlyWhenThereIsOne() {
        assertEquals(View.GONE, impostazioni().findViewById<TextView>(R.id.last_error).visibility)
        // An uncaught error, through the handler the app installed at start.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("prova"), IllegalStateException("rotto"))
        val errore = impostazioni().findViewById<TextView>(R.id.last_error)
        assertEquals(View.VISIBLE, errore.visibility)
        // The line joins the thread name, the exception's simple class name and its message.
        assertEquals("Ultimo errore: thread prova: IllegalStateException: rotto", errore.text.toString())
    }

    @Test
    fun settingsUnlinkAfterConfirmingClearsAndOpensPairing() {
        // These values make Settings report paired, which the check after cancelling relies on.
        Settings(Banco.app).apply { token = "t"; deviceId = "d"; memberName = "Anna" }
        val a = impostazioni()
        a.findViewById<Button>(R.id.btn_unlink).performClick()
        val conferma = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button cancels, so nothing is cleared.
        conferma.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(Settings(a).paired)
        a.findViewById<Button>(R.id.btn_unlink).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by confirming before the cleared settings and the next activity are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(Settings(a).paired)
        assertEquals("", Settings(a).memberName)
        assertEquals(PairActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }
}
