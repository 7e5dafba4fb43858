/*
 * Drives the app through its first start under Robolectric with native graphics. It starts a local
 * Server, launches the manifest's launcher activity and follows each started intent into the
 * pairing screen. There it types the server's pairing code and a phone name, then waits until the
 * family map shows its cards. Each screen reached goes through mostra, which prints its visible
 * texts and writes a PNG into target/, numbered in order by the shared counter n. The server is
 * stopped in finally, so it stops even when a step throws.
 */
package com.lorrolor.maps

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start: the app as Android would start it, against the stand-in server (not part of the suite). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Avvia {
    @Test
    fun avvia() {
        val server = Banco.server()
        val codice = server.codice()
        println("Server: ${server.url}\nCodice di abbinamento: $codice")
        try {
            val lancio = Banco.app.packageManager.getLaunchIntentForPackage(Banco.app.packageName)!!
            val primo = apri(lancio)
            // The first activity hands off with startActivity; nextStartedActivity returns that
            // intent, and apri then builds the activity it names.
            val pair = apri(shadowOf(primo).nextStartedActivity)
            pair.findViewById<EditText>(R.id.pair_code).setText(codice)
            pair.findViewById<EditText>(R.id.pair_name).setText("Telefono di Anna")
            pair.findViewById<View>(R.id.pair_button).performClick()
            // Pairing answers off the main thread, so this keeps the main looper running until the
            // pairing screen finishes itself.
            Banco.aspetta { pair.isFinishing }
            // Not shown yet, because the cards load in the background; the picture is taken only
            // after the wait below.
            val family = apri(shadowOf(pair).nextStartedActivity, mostra = false)
            Banco.aspetta { family.findViewById<LinearLayout>(R.id.family_cards).childCount > 0 }
            mostra(family)
        } finally {
            server.stop()
        }
    }

    /**
     * Raised before each file name is built, so screenshots are numbered 1, 2, 3 in the order they
     * were taken.
     */
    private var n = 0

    @Suppress("UNCHECKED_CAST")
    private fun apri(intent: Intent, mostra: Boolean = true): Activity {
        val a = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        if (mostra) mostra(a)
        return a
    }

    /** Prints the visible texts and saves the screen as target/avvio-N-Screen.png. */
    private fun mostra(a: Activity) {
        // Runs pending main-thread work, so layout and posted updates land before the texts are
        // read and the view is drawn.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val radice = a.window.decorView
        val file = File("target/avvio-${++n}-${a.javaClass.simpleName}.png")
        println("\n== ${a.javaClass.simpleName} ${if (a.isFinishing) "(si chiude)" else ""} -> $file")
        testi(radice).forEach { println("  $it") }
        val bmp = Bitmap.createBitmap(radice.width, radice.height, Bitmap.Config.ARGB_8888)
        radice.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Hidden views and their whole subtree give nothing. EditText is tested before TextView
     * because it is one, and an empty field shows its hint in brackets. Blank labels are dropped,
     * and groups are walked depth first in child order.
     */
    private fun testi(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is EditText -> listOf("[${v.text.ifEmpty { v.hint ?: "" }}]")
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { testi(v.getChildAt(it)) }
        else -> emptyList()
    }
}
