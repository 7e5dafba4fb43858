/*
 * Shared helpers for the Robolectric tests. They expose the application object, start a Server
 * with the app's server setting pointed at its URL, pair phones through Api.pair, and wait by
 * polling. Settings is written on the same application that each test's activities read. So server
 * must run before an activity is built if that activity is to talk to it.
 */
package com.lorrolor.maps

import android.app.Application
import android.os.Build
import android.os.Looper
import com.lorrolor.maps.stub.Server
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test bench: the stand-in server, phones paired to it, and waiting for the app's background work. */
object Banco {
    const val ANNA = "anna@famiglia.test"
    const val MARCO = "marco@famiglia.test"

    /**
     * Robolectric gives each test its own application, so this is read on every use rather than
     * kept.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The stand-in server, with the app's setting pointed at it. */
    fun server(): Server = Server().start().also { Settings(app).server = it.url }

    /** Pairs a phone of [email] through the server, as PairActivity does; with [mio] it becomes this phone. */
    fun abbina(server: Server, email: String = ANNA, nome: String = "Telefono", mio: Boolean = true): Api.Paired {
        // The phone name and Build.MODEL are sent along with the code that the server issues for
        // this email.
        val p = Api.pair(server.url, server.codice(email), nome, Build.MODEL)
        // Only with mio are the token, device id and member name saved, making the app act as that
        // phone.
        if (mio) Settings(app).apply { token = p.token; deviceId = p.deviceId; memberName = p.memberName }
        return p
    }

    /** Runs the main looper while the background threads work, until [fatto] holds. */
    fun aspetta(ms: Long = 8000, fatto: () -> Boolean) {
        // Wall-clock deadline; with the default of 8000 ms the wait gives up after about eight
        // seconds.
        val fine = System.currentTimeMillis() + ms
        while (true) {
            // Idles first, so callbacks posted by background threads run before fatto is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (fatto()) return
            // fail throws an AssertionError, which is how the loop ends when the deadline passes.
            if (System.currentTimeMillis() > fine) fail("condizione mai raggiunta")
            Thread.sleep(20)
        }
    }
}
