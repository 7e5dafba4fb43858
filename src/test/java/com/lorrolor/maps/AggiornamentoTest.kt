package com.lorrolor.maps

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorrolor.maps.stub.Server
import io.sigpipe.jbsdiff.Diff
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AggiornamentoTest {
    @get:Rule val cartella = TemporaryFolder()
    private lateinit var server: Server
    private var schermo: ActivityController<FamilyActivity>? = null
    private val app get() = Banco.app

    @Before fun prepara() {
        server = Banco.server().also { it.updateDir = cartella.root }
        Banco.abbina(server)
    }

    // MapsApp.inCima outlives the test: the screen leaves the front.
    @After fun chiudi() { schermo?.pause(); server.stop() }

    private fun famiglia(): FamilyActivity =
        Robolectric.buildActivity(FamilyActivity::class.java).also { schermo = it }.setup().get()

    private fun premi(d: AlertDialog) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Banco.aspetta { true }
    }

    @Test fun nessunaVersionePiuNuova() {
        File(cartella.root, "78-1.47.4.apk").writeBytes(byteArrayOf(1))
        famiglia()
        Banco.aspetta { Settings(app).lastUpdateCheckMs > 0 }
        Banco.aspetta { true }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun versioneInteraFinoAllInstallazione() {
        val nuovo = ByteArray(3000) { it.toByte() }
        File(cartella.root, "79-1.47.5.apk").writeBytes(nuovo)
        val a = famiglia()
        Banco.aspetta { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("È pronta la versione 1.47.5 (2 KiB).", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertArrayEquals(nuovo, Updater.ultimoApk!!.readBytes())

        // Senza permesso: prima l'impostazione per concederlo.
        premi(d)
        premi(ShadowDialog.getLatestDialog() as AlertDialog)
        val impostazione = shadowOf(a).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, impostazione.action)
        assertEquals("package:com.lorrolor.maps", impostazione.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        premi(d)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        // Il commit manda l'esito a InstallReceiver.
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == InstallReceiver::class.java.name })
    }

    @Test fun laDifferenzaDaIlPacchettoIntero() {
        val vecchio = ByteArray(4000) { (it % 251).toByte() }
        val nuovo = vecchio.copyOf().also { it[100] = 7 } + "nuovo".toByteArray()
        // The installed APK, in a file of the test's own (Robolectric's sourceDir is the resources file).
        app.applicationInfo.sourceDir = File(cartella.root, "base.apk").apply { writeBytes(vecchio) }.path
        File(cartella.root, "79-1.47.5.apk").writeBytes(nuovo)
        val patch = File(cartella.root, "78-79.patch").apply { outputStream().use { Diff.diff(vecchio, nuovo, it) } }

        val (versione, apk) = Updater.check(app)!!
        assertTrue(versione.differential)
        assertEquals(patch.length(), versione.bytes)
        assertArrayEquals(nuovo, apk.readBytes())
    }

    @Test fun esitiDellInstallazione() {
        fun esito(stato: Int, silenzioso: Boolean = false) = InstallReceiver().onReceive(app,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, stato).putExtra(InstallReceiver.SILENZIOSO, silenzioso)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")))
        val avviato = shadowOf(app)

        esito(PackageInstaller.STATUS_SUCCESS)
        val annotato = File(app.filesDir, "reports").listFiles()!!.maxBy { it.name }.readText()
        assertTrue(annotato, "aggiornamento installato" in annotato)

        esito(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", avviato.nextStartedActivity.action)

        esito(PackageInstaller.STATUS_PENDING_USER_ACTION, silenzioso = true)
        assertNull(avviato.nextStartedActivity)

        Updater.ultimoApk = File(app.cacheDir, "aggiornamento.apk").apply { writeBytes(byteArrayOf(1)) }
        esito(PackageInstaller.STATUS_FAILURE)
        val sistema = avviato.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sistema.action)
        assertEquals("content://com.lorrolor.maps.files/apk/aggiornamento.apk", sistema.dataString)
    }

    @Test fun senzaSchermoDavantiUnaNotifica() {
        File(cartella.root, "79-1.47.5.apk").writeBytes(byteArrayOf(1, 2, 3))
        Aggiornamento.controlla(app)
        val avvisi = shadowOf(app.getSystemService(NotificationManager::class.java))
        Banco.aspetta { avvisi.getNotification(77) != null }
        assertEquals("Versione 1.47.5: tocca per installarla.",
            shadowOf(avvisi.getNotification(77)).contentText)
        assertNull(ShadowDialog.getLatestDialog())
        // Il tocco apre le impostazioni, che rifanno il controllo e offrono l'installazione.
        val tocco = shadowOf(avvisi.getNotification(77).contentIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, tocco).setup()
        Banco.aspetta { ShadowDialog.getLatestDialog() != null }
        assertEquals("Installa", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text)
    }
}
