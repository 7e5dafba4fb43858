/*
 * Checks the guidance logic under Robolectric, which lets it build android.location.Location
 * objects. It covers road matching, speed-limit changes and cameras ahead on Simulazione's tile,
 * the warnings Sentinella and Sonno give over the simulated trip, Memoria's rules against
 * repeating, and NavEngine on a route built as JSON. Every position comes from fix, which turns
 * metres north and east of one origin into degrees. Because of that, the distances in the
 * assertions read directly as metres, and the route points and the test fixes agree exactly.
 */
package com.lorrolor.maps

import android.location.Location
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos

/** Road matching, alerts and fatigue on Simulazione's tile and trip; turn-by-turn on a parsed route. */
@RunWith(RobolectricTestRunner::class)
class GuidaLogicaTest {
    /**
     * Read when the instance is built; JUnit 4 builds one instance per test method.
     */
    private val tile = Simulazione.riquadro()

    /** A fix [nord] m north of Simulazione's start and [est] m east, as the provider gives it. */
    private fun fix(nord: Double, kmh: Double? = null, rotta: Float? = null, est: Double = 0.0) = Location("test").apply {
        // One degree of latitude is taken as 111 320 m, so 500 m north gives 45.5 + 0.004492 ≈
        // 45.504492.
        latitude = 45.5 + nord / 111_320.0
        // A degree of longitude shrinks with cos(latitude), about 0.701 at 45.5°, so 1 m east is
        // about 1/78 030 of a degree; the origin's latitude is used for every fix.
        longitude = 10.9 + est / (111_320.0 * cos(Math.toRadians(45.5)))
        // Speed goes in as m/s, so 90 km/h becomes 25 m/s; a null speed or bearing leaves that
        // value unset on the Location.
        kmh?.let { speed = (it / 3.6).toFloat() }
        rotta?.let { bearing = it }
    }

    @Test
    fun tileParseReadsTheSimulatedTile() {
        // Names and point counts of the two simulated roads, in the order the tile lists them.
        assertEquals(listOf("Strada della Prova" to 16, "Via del Paese" to 26), tile.roads.map { it.label to it.pts.size })
        assertEquals(listOf(90, 50), tile.roads.map { it.maxspeed })
        // The single camera is compared as a whole, so Camera's equals must compare its fields.
        assertEquals(Camera("simulazione-1", 45.52335609054977, 10.9, "fixed", 50, 0.0, "simulazione"), tile.cameras.single())
        // The southern edge lies between 45.479 and 45.48, about 2.2 km south of the origin.
        assertTrue(tile.covers(45.48, 10.92))
        assertFalse(tile.covers(45.479, 10.9))
        // A minimal tile: a null maxspeed, a road with only a ref and no name, and a camera with
        // only lat and lon.
        val t = Tile.parse(JSONObject("""{"bounds":{"south":1,"west":2,"north":3,"east":4},
            "roads":[{"id":"r","ref":"A4","maxspeed":null,"pts":[[1,2],[2,3]]}],"cameras":[{"lat":1.5,"lon":2.5}]}"""))
        // With no name, the label falls back to the ref.
        assertEquals(listOf(null to "A4"), t.roads.map { it.maxspeed to it.label })
        // A camera with no kind is fixed, and one with no maxspeed has null.
        assertEquals("fixed" to null, t.cameras.single().let { it.kind to it.maxspeed })
        // A tile without bounds fails with JSONException and yields no partial Tile.
        assertTrue(runCatching { Tile.parse(JSONObject("""{"tile":"x","roads":[]}""")) }.exceptionOrNull() is JSONException)
    }

    @Test
    fun matchFindsTheRoadWithin35m() {
        // At 500 m north, heading north at 90 km/h, the fix lies on Strada della Prova, and the
        // match carries that road's 90.
        assertEquals("Strada della Prova" to 90, RoadMatch.match(tile, fix(500.0, 90.0, 0f))!!.let { it.road.name to it.maxspeed })
        // A fix 20 m east of the road matches at a distance of about 20 m; the next one, 40 m
        // east, gives no match.
        assertEquals(20.0, RoadMatch.match(tile, fix(2500.0, est = 20.0))!!.distance, 0.5)
        assertNull(RoadMatch.match(tile, fix(2500.0, est = 40.0)))
        // A fix 200 m south is still inside the tile but off every road.
        assertNull(RoadMatch.match(tile, fix(-200.0)))
    }

    @Test
    fun matchWeighsHeadingStickinessAndSpeed() {
        // A road north along the meridian, and a slow east-west lane across it at 1000 m, 10 m from the fix.
        val lat = 45.5 + 1000 / 111_320.0
        // The fix sits on est's line and 10 m east of nord, so by distance alone est wins.
        val t = Tile.parse(JSONObject("""{"bounds": {"south": 45, "west": 10, "north": 46, "east": 11}, "roads": [
            {"id": "nord", "kind": "secondary", "maxspeed": 90, "pts": [[45.5, 10.9], [45.52, 10.9]]},
            {"id": "est", "kind": "residential", "maxspeed": 30, "pts": [[$lat, 10.8999], [$lat, 10.91]]}]}"""))
        // Gives the id of the best match for that fix with the given speed, bearing and previous
        // road.
        val vicino = { kmh: Double?, rotta: Float?, prima: Road? -> RoadMatch.match(t, fix(1000.0, kmh, rotta, est = 10.0), prima)!!.road.id }
        // With no speed, bearing or previous road, the nearer est wins.
        assertEquals("est", vicino(null, null, null))
        // Bearing 180 runs along nord and across est, so heading outweighs the 10 m gap.
        assertEquals("nord", vicino(50.0, 180f, null))
        // Passing nord as the previous road keeps the match on it.
        assertEquals("nord", vicino(null, null, t.roads[0]))
        // At 95 km/h, far above est's 30, speed alone tips the match to nord.
        assertEquals("nord", vicino(95.0, null, null))
    }

    @Test
    fun cambiDiLimiteFollowsTheRoadBothWays() {
        // At 1000 m heading north, Via del Paese's 50 is reported 500 m ahead.
        val avanti = RoadMatch.cambiDiLimite(tile, fix(1000.0, 90.0, 0f))
        assertEquals(listOf("Via del Paese" to 50), avanti.map { it.road.name to it.limite })
        assertEquals(500.0, avanti.single().distanzaM, 1.0)
        // At 2000 m heading south, the change back to Strada della Prova's 90 is also 500 m ahead.
        val indietro = RoadMatch.cambiDiLimite(tile, fix(2000.0, 90.0, 180f))
        assertEquals(listOf("Strada della Prova" to 90), indietro.map { it.road.name to it.limite })
        assertEquals(500.0, indietro.single().distanzaM, 1.0)
        // With entroM below the 500 m distance, the change is left out.
        assertEquals(emptyList<Tratto>(), RoadMatch.cambiDiLimite(tile, fix(1000.0, 90.0, 0f), entroM = 400.0))
        // Without a bearing no direction is known, so nothing is reported.
        assertEquals(emptyList<Tratto>(), RoadMatch.cambiDiLimite(tile, fix(1000.0, 90.0)))
    }

    @Test
    fun camerasAheadAndAlongTheRoute() {
        // A straight route of 31 points, 100 m apart, running 3000 m north from the origin.
        val percorso = (0..30).map { doubleArrayOf(45.5 + it * 100 / 111_320.0, 10.9) }
        // From 2000 m heading north, the camera at about 2600 m is 600 m ahead.
        assertEquals(600.0, RoadMatch.ahead(tile, fix(2000.0, 90.0, 0f)).single().second, 1.0)
        // Heading south, the same camera is behind.
        assertEquals(emptyList<Any>(), RoadMatch.ahead(tile, fix(2000.0, 90.0, 180f)))
        // From 1000 m the camera is 1600 m off, beyond the range ahead uses when not given one.
        assertEquals(emptyList<Any>(), RoadMatch.ahead(tile, fix(1000.0, 90.0, 0f)))
        assertEquals(1, RoadMatch.autoveloxLungoIlPercorso(tile, percorso, fix(2000.0, 90.0, 0f), 2000.0).size)
        // The same route moved 0.001° east, about 78 m, which is off the road and away from the
        // camera.
        val altrove = percorso.map { doubleArrayOf(it[0], it[1] + 0.001) }
        assertEquals(emptyList<Any>(), RoadMatch.autoveloxLungoIlPercorso(tile, altrove, fix(2000.0, 90.0, 0f), 2000.0))
        // The result is not null because the route follows the road; the moved route gives null
        // rather than an empty list.
        val lungo = RoadMatch.cambiLungoIlPercorso(tile, percorso, fix(1000.0, 90.0, 0f))!!
        assertEquals(listOf(50), lungo.map { it.limite })
        // Measured along the route's 100 m-spaced points, so the check allows 40 m instead of 1 m.
        assertEquals(500.0, lungo.single().distanzaM, 40.0)
        assertNull(RoadMatch.cambiLungoIlPercorso(tile, altrove, fix(1000.0, 90.0, 0f)))
    }

    @Test
    fun simulatedDriveWarnsOfTheLimitAndTheCameraAndOfWeaving() {
        // As DriveActivity joins them: RoadMatch on the tile, the events to the Sentinella.
        val sentinella = Sentinella()
        val sonno = Sonno()
        val nuove = ArrayList<Pair<String, Livello>>()
        val avvisi = ArrayList<Sonno.Avviso>()
        for (loc in Simulazione.viaggio()) {
            // Location speed is in m/s; multiplying by 3.6 gives km/h, e.g. 25 m/s → 90.
            val kmh = loc.speed * 3.6
            val limite = RoadMatch.match(tile, loc)?.maxspeed
            // Only changes that lower the current limit become events, and with no current limit
            // all do; it.limite!! assumes each change has a limit.
            val eventi = RoadMatch.cambiDiLimite(tile, loc).filter { limite == null || it.limite!! < limite }
                .map { Evento("limite:${it.road.label}:${it.limite}", Tipo.LIMITE, it.distanzaM, it.limite) } +
                RoadMatch.ahead(tile, loc, 2000.0).map { (c, d) -> Evento("autovelox:${c.id}", Tipo.AUTOVELOX, d, c.maxspeed ?: limite) }
            // Only results marked nuova are collected, so each level of each event appears once.
            sentinella.valuta(kmh, eventi, limite)?.takeIf { it.nuova }?.let { nuove += it.evento.id to it.livello }
            // Sonno takes time, speed and bearing for each fix, and returns an Avviso only when
            // one is due.
            sonno.aggiungi(loc.time, kmh, loc.bearing.toDouble())?.let { avvisi += it }
        }
        // Each hazard goes from PREAVVISO to RALLENTA, and the limit comes before the camera.
        assertEquals(listOf(
            "limite:Via del Paese:50" to Livello.PREAVVISO, "limite:Via del Paese:50" to Livello.RALLENTA,
            "autovelox:simulazione-1" to Livello.PREAVVISO, "autovelox:simulazione-1" to Livello.RALLENTA,
        ), nuove)
        // The weaving in the trip gives exactly one SBANDAMENTI and no other warning.
        assertEquals(listOf(Sonno.Avviso.SBANDAMENTI), avvisi)
    }

    @Test
    fun memoriaKeepsAdviceFromRepeating() {
        val m = Memoria()
        // With nothing said yet, anything may be said.
        assertTrue(m.puoDire("a", 1, 0, 45.5, 10.9))
        m.detto("a", 1, 0, 45.5, 10.9)
        // 5 s after "a", a different key with the same second argument (1) is held back, while a
        // higher one (2) goes through.
        assertFalse(m.puoDire("b", 1, 5_000, 45.5, 10.9))
        assertTrue(m.puoDire("b", 2, 5_000, 45.5, 10.9))
        // The same key with a higher value waits until 8 s after it was said: it is refused at 7 s
        // and allowed at 8 s.
        assertFalse(m.puoDire("a", 2, 7_000, 45.5, 10.9))
        assertTrue(m.puoDire("a", 2, 8_000, 45.5, 10.9))
        // At the same value the key stays blocked at 30 s even after moving 0.1° north (about 11
        // km), and at 90 s without moving; only both together free it.
        assertFalse(m.puoDire("a", 1, 30_000, 45.6, 10.9))
        assertFalse(m.puoDire("a", 1, 90_000, 45.5, 10.9))
        assertTrue(m.puoDire("a", 1, 90_000, 45.6, 10.9))
    }

    // A route as the server sends it: 800 m north, then 600 m east.
    private val rotta = JSONObject().put("distanceM", 1400).put("durationS", 140).apply {
        val pts = JSONArray()
        // 17 points every 50 m north, then 12 every 50 m east, without repeating the corner.
        for (m in 0..800 step 50) pts.put(punto(m.toDouble(), 0.0))
        for (m in 50..600 step 50) pts.put(punto(800.0, m.toDouble()))
        put("pts", pts)
        // Each step has a text and a position, and its distanceM is always 0.
        put("steps", JSONArray()
            .put(passo("Parti verso nord", 0.0, 0.0)).put(passo("Svolta a destra", 800.0, 0.0)).put(passo("Arrivo", 800.0, 600.0)))
    }
    /**
     * A point is a [lat, lon] pair built with the same fix as the test positions.
     */
    private fun punto(nord: Double, est: Double) = fix(nord, est = est).let { JSONArray().put(it.latitude).put(it.longitude) }
    private fun passo(testo: String, nord: Double, est: Double) =
        fix(nord, est = est).let { JSONObject().put("text", testo).put("distanceM", 0).put("lat", it.latitude).put("lon", it.longitude) }

    @Test
    fun navEngineGuidesAlongAParsedRoute() {
        val engine = NavEngine(Route.parse(rotta, "Casa"))
        // peek at the start says nothing, and the first update that follows still gives the 1 km
        // phrase.
        assertNull(engine.peek(fix(0.0, 72.0)).spoken)
        val detto = ArrayList<String>()
        var ultimo: NavState? = null
        // A fix every 10 m at 72 km/h (20 m/s): 81 north up to the corner, then 60 east to the
        // end.
        val strada = (0..800 step 10).map { fix(it.toDouble(), 72.0) } + (10..600 step 10).map { fix(800.0, 72.0, est = it.toDouble()) }
        for ((i, loc) in strada.withIndex()) {
            // Stops after the first state that reports arrival.
            if (ultimo?.arrived == true) break
            val s = engine.update(loc)
            s.spoken?.let { detto += it }
            // Index 40 is 400 m north: 1000 m of the 1400 remain, which at the route's 10 m/s is
            // 100 s.
            if (i == 40) {
                assertEquals("Svolta a destra" to "Arrivo", s.instruction to s.nextInstruction)
                assertEquals(1000.0, s.remainingM.toDouble(), 5.0)
                assertEquals(100.0, s.remainingS.toDouble(), 1.0)
            }
            ultimo = s
        }
        // Phrases come at 1 km, 400 m and 120 m, then at the turn itself; the first is said at the
        // start, already within 1 km of the turn 800 m away.
        assertEquals(listOf(
            "Fra 1 chilometro, svolta a destra", "Fra 400 metri, svolta a destra", "Fra 120 metri, svolta a destra",
            "Svolta a destra", "Fra 1 chilometro, arrivo", "Fra 400 metri, arrivo", "Fra 120 metri, arrivo",
            "Sei arrivato a destinazione.",
        ), detto)
        assertTrue(ultimo!!.arrived)
    }

    @Test
    fun navEngineNamesTheNearestThresholdAndNoticesLeavingTheRoute() {
        val e = NavEngine(Route.parse(rotta, "Casa"))
        assertEquals("Fra 1 chilometro, svolta a destra", e.update(fix(0.0, 72.0)).spoken)
        // After a gap in the fixes, 100 m from the turn: the 120 m announcement, not the 400 m one.
        assertEquals("Fra 120 metri, svolta a destra", e.update(fix(700.0, 72.0)).spoken)
        // Three fixes 100 m west of the route, of which only the third sets offRoute.
        val fuori = (1..3).map { e.update(fix(750.0 + it * 10, 72.0, est = -100.0)) }
        assertEquals(listOf(false, false, true), fuori.map { it.offRoute })
        // Back on the line, the flag clears at once.
        assertFalse(e.update(fix(790.0, 72.0)).offRoute)
        // At 30 km/h, 250 m before the turn, the phrase names 300 metres.
        assertEquals("Fra 300 metri, svolta a destra", NavEngine(Route.parse(rotta, "Casa")).let {
            it.update(fix(0.0, 30.0)); it.update(fix(550.0, 30.0)).spoken
        })
        // No steps: the engine still guides to the end.
        val senza = NavEngine(Route.parse(JSONObject(rotta.toString()).apply { remove("steps") }, "Casa"))
        // Without steps, the instruction is Prosegui.
        assertEquals("Prosegui", senza.update(fix(100.0)).instruction)
        // 10 m short of the end still counts as arrival.
        assertEquals("Sei arrivato a destinazione." to true, senza.update(fix(800.0, est = 590.0)).let { it.spoken to it.arrived })
        // Route.parse rejects an empty object with JSONException.
        assertTrue(runCatching { Route.parse(JSONObject("{}"), "x") }.exceptionOrNull() is JSONException)
    }
}
