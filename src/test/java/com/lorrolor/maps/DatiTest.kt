/*
 * Unit checks of how the app handles its data, under Robolectric. They cover Family.parse on a
 * full snapshot, the wording of since, Fix JSON round trips, the recent-destination list, and the
 * crash report folder. They also cover the upload queue against a Server and AppDavanti's reading
 * of usage events. Tests write the application's shared preferences and files directly and assert
 * what the app's code makes of them. Only the queue test needs a Server, which ferma stops
 * afterwards.
 */
package com.lorrolor.maps

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import com.lorrolor.maps.stub.Server
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The app's data: the family snapshot, fixes, recent destinations, the crash log, the queue, the app in front. */
@RunWith(RobolectricTestRunner::class)
class DatiTest {
    private val app = Banco.app
    private var server: Server? = null

    @After fun ferma() { server?.stop() }

    @Test
    fun familyParseReadsTheSnapshot() {
        // The snapshot mixes keys on purpose for the checks below. It has foto on one member and
        // avatar on the other, a missing role, a null lastSeenMs, and places with and without
        // radiusM, createdMs and notify.
        val json = JSONObject("""{
            "me": {"email": "anna@famiglia.test", "name": "Anna", "role": "admin", "foto": "http://x/anna"},
            "members": [{"email": "anna@famiglia.test", "name": "Anna", "role": "admin", "foto": "http://x/anna"},
                        {"email": "marco@famiglia.test", "name": "Marco", "avatar": "http://x/marco"}],
            "devices": [{"id": "d1", "memberEmail": "marco@famiglia.test", "memberName": "Marco", "name": "Pixel",
                         "online": true, "lastSeenMs": null, "battery": 40, "charging": true}],
            "positions": [{"deviceId": "d1", "tsMs": 1, "lat": 45.0, "lon": 10.0, "accuracyM": 10},
                          {"deviceId": "d1", "tsMs": 2, "lat": 45.4415, "lon": 10.9892, "accuracyM": 500, "speedMps": 10}],
            "places": [{"id": "casa", "name": "Casa", "lat": 45.4415, "lon": 10.9862, "createdMs": 7},
                       {"id": "lago", "name": "Lago", "lat": 45.6, "lon": 10.7, "radiusM": 300, "notify": false}],
            "events": [{"tsMs": 3, "kind": "luogo", "title": "Nuovo luogo", "detail": "Anna"}],
            "arrivi": [{"id": "a1", "label": "Casa", "lat": 45.4, "lon": 10.9, "createdBy": "Anna@Famiglia.test", "createdMs": 5,
                        "persone": [{"email": "marco@famiglia.test", "arrivatoMs": null}, {"email": "anna@famiglia.test", "arrivatoMs": 9}]}],
            "ferma": true, "riprendeMs": 99}""")
        val f = Family.parse(json)
        // A missing role reads as member, and the photo URL is taken from foto or from avatar.
        assertEquals(listOf("admin" to "http://x/anna", "member" to "http://x/marco"), f.members.map { it.role to it.avatar })
        val d = f.devices.single()
        // A missing ringing reads false and a missing locationOn reads true; null lastSeenMs stays
        // null.
        assertEquals(listOf(null, 40, true, false, true), listOf(d.lastSeenMs, d.battery, d.charging, d.ringing, d.locationOn))
        assertEquals("Marco", f.memberOf(d)?.name)
        val p = f.positions.getValue("d1")
        // Of the two positions for d1, the one with tsMs 2 is kept, and its 10 m/s reads as 36
        // km/h.
        assertEquals(2L to 36, p.tsMs to p.speedKmh)
        // About 230 m from Casa, 150 m radius: inside only because the 500 m accuracy counts (up to 300).
        assertEquals("Casa", f.placeOf(p)?.name)
        // The same point with 50 m accuracy is no longer placed in Casa.
        assertNull(f.placeOf(p.copy(accuracyM = 50.0)))
        // createdMs becomes creato, null when absent; notify defaults to true.
        assertEquals(listOf(7L to true, null to false), f.places.map { it.creato to it.notify })
        // Casa has no radiusM, so it gets 150 m.
        assertEquals(150.0, f.places[0].radiusM, 0.0)
        assertEquals(true to 99L, f.ferma to f.riprendeMs)
        // The lookup finds Marco though his email is given in upper case. inViaggio lists only
        // him, since his arrivatoMs is null.
        assertEquals(listOf("marco@famiglia.test"), f.attesaDi("MARCO@famiglia.test")?.inViaggio)
        // Anna's entry has arrivatoMs set, and no waiting entry is returned for her.
        assertNull(f.attesaDi("anna@famiglia.test"))
        assertEquals(1, f.atteseDi("marco@famiglia.test").size)
        // Without me in the snapshot, atteseDi returns an empty list.
        assertEquals(emptyList<Attesa>(), Family.parse(json.apply { remove("me") }).atteseDi("marco@famiglia.test"))
    }

    @Test
    fun sinceSaysHowLongAgo() {
        val ora = System.currentTimeMillis()
        fun fa(s: Long) = since(ora - s * 1000)
        // Null and 0 give mai, and a time 60 s in the future or 30 s ago gives adesso. 100 s gives
        // 1 minute and 150 s gives 2. 100000 s, about 27.8 hours, gives ieri, and three days plus
        // 10 s gives 3 giorni.
        assertEquals(listOf("mai", "mai", "adesso", "adesso", "1 minuto fa", "2 minuti fa", "1 ora fa", "2 ore fa", "ieri", "3 giorni fa"),
            listOf(since(null), since(0), fa(-60), fa(30), fa(100), fa(150), fa(3_600), fa(7_200), fa(100_000), fa(3 * 86_400 + 10)))
    }

    @Test
    fun fixJsonRoundTrips() {
        val pieno = Fix(1_700_000_000_000, 45.5, 10.9, 7.3f, 12.5f, 270f, 80, "gps")
        assertEquals(pieno, Fix.fromJson(JSONObject(pieno.toJson().toString())))
        val vuoto = Fix(1, 45.5, 10.9, 20f, null, null, null)
        val json = vuoto.toJson()
        // Null optional fields are left out of the JSON rather than written as null.
        assertFalse(json.has("speedMps") || json.has("bearingDeg") || json.has("battery"))
        // Without source the JSON still reads back to a Fix equal to vuoto, which was built
        // without one.
        assertEquals(vuoto, Fix.fromJson(json.apply { remove("source") }))
    }

    @Test
    fun meteRemembersRecentDestinations() {
        assertEquals(emptyList<Meta>(), Mete.recenti(app))
        Mete.ricorda(app, Meta(45.0, 10.0, "Casa", "Via Roma"))
        Mete.ricorda(app, Meta(45.1, 10.0, "Lago"))
        // 0.0003 degrees of latitude is about 33 m.
        Mete.ricorda(app, Meta(45.1003, 10.0, "Spiaggia"))  // 33 m from Lago: replaces it
        // The titles are matched ignoring case, and the list is newest first.
        Mete.ricorda(app, Meta(46.0, 11.0, "casa"))         // same title: replaces Casa
        assertEquals(listOf("casa", "Spiaggia"), Mete.recenti(app).map { it.titolo })
        for (i in 1..9) Mete.ricorda(app, Meta(40.0 + i, 9.0, "Meta $i"))
        // After eleven more entries only the eight newest remain, Meta 9 down to Meta 2.
        assertEquals((9 downTo 2).map { "Meta $it" }, Mete.recenti(app).map { it.titolo })
        // Unreadable JSON in the stored list reads as an empty list instead of throwing.
        app.getSharedPreferences("maps", 0).edit().putString("mete_recenti", "{rotto").commit()
        assertEquals(emptyList<Meta>(), Mete.recenti(app))
    }

    @Test
    fun crashKeepsTheNewest30AndTellsTheLastError() {
        assertNull(Crash.last(app))
        val dir = File(app.filesDir, "reports").apply { mkdirs() }
        // Thirty-five old reports named by timestamp plus the new one make 36. Keeping 30 removes
        // the six oldest, suffixes 0 to 5, so suffix 5 is gone and suffix 6 remains.
        for (i in 0 until 35) File(dir, "${1_000_000_000_000L + i}-error.json")
            .writeText(JSONObject().put("level", "error").put("place", "vecchio $i").put("message", "m").toString())
        Crash.report(app, "Guida", IllegalStateException("boom"))
        assertEquals(30, dir.list()!!.size)
        assertFalse(File(dir, "${1_000_000_000_005L}-error.json").exists())
        assertTrue(File(dir, "${1_000_000_000_006L}-error.json").exists())
        // The last error is told as place, the exception's simple class name and its message.
        assertEquals("Guida: IllegalStateException: boom", Crash.last(app))
        // A later note is passed over: the last error is still the one told.
        Crash.note(app, "Coda", "niente")
        assertEquals("Guida: IllegalStateException: boom", Crash.last(app))
    }

    @Test
    fun codaSendsQueuedCamerasAndKeepsWhatFails() {
        val s = Banco.server().also { server = it }
        val settings = Settings(app)
        Coda.accoda(app, "autovelox", JSONObject().put("lat", 45.45).put("lon", 10.99).put("bearing", 90.0))
        // A type with no known handling; it stays queued even once the phone is paired.
        Coda.accoda(app, "sconosciuto", JSONObject())
        fun tipi() = JSONArray(settings.pending).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tipo") } }
        // Not paired yet: the server refuses, and both stay queued.
        assertEquals(0, Coda.svuota(app, settings))
        assertEquals(listOf("autovelox", "sconosciuto"), tipi())
        Banco.abbina(s)
        assertEquals(1, Coda.svuota(app, settings))
        assertEquals(listOf("sconosciuto"), tipi())
        // The sent entry comes back from the server inside this bounding box with source famiglia
        // and kind mobile.
        val c = Api.cameras(settings.server, settings.token, 45.4, 10.9, 45.5, 11.0).single { it.source == "famiglia" }
        assertEquals(listOf(45.45, 10.99, "mobile"), listOf(c.lat, c.lon, c.kind))
    }

    @Test
    fun appDavantiReadsTheAppInFront() {
        val ops = app.getSystemService(AppOpsManager::class.java)
        // MODE_DEFAULT for usage stats counts as no permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        assertFalse(AppDavanti.permesso(app))
        val uso = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val ora = System.currentTimeMillis()
        uso.addEvent("com.altra.app", ora - 60_000, UsageEvents.Event.ACTIVITY_RESUMED)
        uso.addEvent(AppDavanti.GOOGLE_MAPS, ora - 30_000, UsageEvents.Event.ACTIVITY_RESUMED)
        // Without the permission the usage events are not read, even though Maps resumed last.
        assertFalse(AppDavanti.googleMapsDavanti(app))
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(AppDavanti.googleMapsDavanti(app))
        // Maps paused: for two seconds the last answer stands, then nobody is known in front.
        uso.addEvent(AppDavanti.GOOGLE_MAPS, System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_PAUSED)
        Thread.sleep(5)
        assertEquals(AppDavanti.GOOGLE_MAPS, AppDavanti.quale(app))
        Thread.sleep(2_000)
        assertNull(AppDavanti.quale(app))
    }
}
