package com.lorrolor.maps

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules: alert levels, the sentinel, fatigue, publishing and state rhythms. */
class RitmiTest {
    private fun limite(m: Double, lim: Int? = 50, id: String = "l") = Evento(id, Tipo.LIMITE, m, lim)

    @Test
    fun livelloFollowsStoppingDistances() {
        // 90 → 50 km/h: 145.5 m braking firmly, 217.5 m comfortably (warned within 1.5 × that).
        assertEquals(Livello.RALLENTA, Allerta.livello(90.0, limite(140.0)))
        assertEquals(Livello.PREAVVISO, Allerta.livello(90.0, limite(300.0)))
        assertEquals(Livello.NIENTE, Allerta.livello(90.0, limite(340.0)))
        assertEquals(Livello.NIENTE, Allerta.livello(55.0, limite(10.0)))
        assertEquals(Livello.RALLENTA, Allerta.livello(56.0, limite(10.0)))
        assertEquals(Livello.NIENTE, Allerta.livello(150.0, limite(10.0, null)))
        // Cameras count only within 500 m, limits within 2 km.
        assertEquals(Livello.NIENTE, Allerta.livello(130.0, Evento("a", Tipo.AUTOVELOX, 600.0, 50)))
        assertEquals(Livello.PREAVVISO, Allerta.livello(130.0, limite(600.0)))
        assertEquals(Livello.NIENTE, Allerta.livello(300.0, limite(2001.0)))
    }

    @Test
    fun piuUrgentePrefersLevelThenDistance() {
        val preavviso = limite(300.0, id = "p")
        val rallenta = limite(140.0, id = "r")
        assertEquals(rallenta, Allerta.piuUrgente(90.0, listOf(preavviso, rallenta))?.first)
        assertEquals(limite(250.0, id = "v"), Allerta.piuUrgente(90.0, listOf(preavviso, limite(250.0, id = "v")))?.first)
        assertNull(Allerta.piuUrgente(90.0, emptyList()))
    }

    @Test
    fun velocitaDistanzeESoglie() {
        assertEquals(100, Allerta.velocitaConsigliata(300.0, 50, 90.0))
        assertEquals(90, Allerta.velocitaConsigliata(300.0, 50, 90.0, limiteAttualeKmh = 90))
        assertEquals(50, Allerta.velocitaConsigliata(0.0, 50, 90.0))
        assertEquals(0.0, Allerta.spazioPerRallentare(50.0, 90.0, 2.0), 0.0)
        assertTrue(Allerta.troppoVicino(49.0, 90.0))
        assertFalse(Allerta.troppoVicino(51.0, 90.0))
        assertTrue(Allerta.troppoVicino(39.0, 30.0))
        assertFalse(Allerta.troppoVicino(41.0, 30.0))
        assertEquals(listOf("1,5 km", "250 metri", "90 metri"), listOf(1540.0, 287.0, 95.0).map(Allerta::distanzaDetta))
    }

    @Test
    fun sentinellaSignalsOnlyWhenItGetsWorse() {
        val s = Sentinella()
        val a = s.valuta(90.0, listOf(limite(300.0)), limiteAttualeKmh = 90)!!
        assertEquals(Livello.PREAVVISO to true, a.livello to a.nuova)
        assertEquals(90, a.velocitaConsigliata)
        assertFalse(s.valuta(90.0, listOf(limite(290.0)))!!.nuova)
        assertEquals(Livello.RALLENTA to true, s.valuta(90.0, listOf(limite(140.0)))!!.let { it.livello to it.nuova })
        assertFalse(s.valuta(90.0, listOf(limite(120.0)))!!.nuova)
        // Safe again, then the same danger: said anew.
        assertNull(s.valuta(50.0, listOf(limite(100.0))))
        assertTrue(s.valuta(90.0, listOf(limite(300.0)))!!.nuova)
        // Dropped from the list, it is forgotten too.
        s.valuta(90.0, emptyList())
        assertTrue(s.valuta(90.0, listOf(limite(300.0)))!!.nuova)
    }

    @Test
    fun daAnnunciareOnceWithinHorizon() {
        val s = Sentinella()
        val lontano = Evento("a", Tipo.AUTOVELOX, 700.0, 50)
        assertFalse(s.daAnnunciare(lontano))
        assertTrue(s.daAnnunciare(lontano.copy(distanzaM = 400.0)))
        assertFalse(s.daAnnunciare(lontano.copy(distanzaM = 300.0)))
        s.valuta(90.0, emptyList())
        assertTrue(s.daAnnunciare(lontano.copy(distanzaM = 200.0)))
    }

    @Test
    fun sonnoWarnsAfterTwoHoursWithoutARealStop() {
        val min = 60_000L
        fun guida(s: Sonno, da: Long, a: Long, kmh: Double) =
            (da..a).mapNotNull { m -> s.aggiungi(m * min, kmh, null)?.let { m to it } }
        val dritto = Sonno()
        assertEquals(listOf(121L to Sonno.Avviso.TROPPE_ORE), guida(dritto, 1, 121, 60.0))
        // A four minute stop does not break the streak.
        val corto = Sonno()
        guida(corto, 1, 60, 60.0); guida(corto, 61, 64, 0.0)
        assertEquals(listOf(121L to Sonno.Avviso.TROPPE_ORE), guida(corto, 65, 125, 60.0))
        // Five minutes stopped is a rest: two more hours from the restart.
        val sosta = Sonno()
        guida(sosta, 1, 60, 60.0); guida(sosta, 61, 66, 0.0)
        assertEquals(listOf(187L to Sonno.Avviso.TROPPE_ORE), guida(sosta, 67, 190, 60.0))
        // So is a five minute gap in the readings.
        val buco = Sonno()
        guida(buco, 1, 60, 60.0)
        assertEquals(listOf(185L to Sonno.Avviso.TROPPE_ORE), guida(buco, 65, 190, 60.0))
    }

    @Test
    fun sonnoCountsWeavingOnlyAtSpeedAndWithCloseReadings() {
        fun zigzag(kmh: Double, passoMs: Long) = Sonno().let { s ->
            (0 until 60).mapNotNull { i -> s.aggiungi(1_000 + i * passoMs, kmh, if (i / 4 % 2 == 0) 10.0 else 350.0) }
        }
        assertEquals(listOf(Sonno.Avviso.SBANDAMENTI), zigzag(80.0, 500))
        assertEquals(emptyList<Sonno.Avviso>(), zigzag(50.0, 500))
        assertEquals(emptyList<Sonno.Avviso>(), zigzag(80.0, 3_500))
        // Reversals less than 1.5 s apart count once.
        assertEquals(emptyList<Sonno.Avviso>(), Sonno().let { s ->
            (0 until 25).mapNotNull { i -> s.aggiungi(1_000 + i * 500L, 80.0, if (i % 2 == 0) 10.0 else 350.0) }
        })
    }

    @Test
    fun ritmoRetePublishesByUseAndBacksOff() {
        assertTrue(RitmoRete.devePubblicare(0, 1_000, RitmoRete.Uso.NORMALE, false))
        assertTrue(RitmoRete.devePubblicare(100_000, 100_001, RitmoRete.Uso.NORMALE, true))
        assertFalse(RitmoRete.devePubblicare(100_000, 159_999, RitmoRete.Uso.GUIDA_LOCALE, false))
        assertTrue(RitmoRete.devePubblicare(100_000, 160_000, RitmoRete.Uso.NORMALE, false))
        assertFalse(RitmoRete.devePubblicare(100_000, 119_999, RitmoRete.Uso.DIRETTA, false))
        assertTrue(RitmoRete.devePubblicare(100_000, 120_000, RitmoRete.Uso.DIRETTA, false))
        assertEquals(8_000L, RitmoRete.ritardoRiconnessione(3, 0.5))
        assertEquals(800L, RitmoRete.ritardoRiconnessione(-2, -1.0))
        assertEquals(1_200L, RitmoRete.ritardoRiconnessione(0, 7.0))
        assertEquals(RitmoRete.MAX_RICONNESSIONE_MS, RitmoRete.ritardoRiconnessione(7, 1.0))
    }

    @Test
    fun ritmoStatoSendsOnChangeForceOrCheckpoint() {
        val t = 10_000_000L
        assertFalse(RitmoStato.deveInviare("a", t, "a", t + RitmoStato.CHECKPOINT_MS - 1))
        assertTrue(RitmoStato.deveInviare("a", t, "a", t + RitmoStato.CHECKPOINT_MS))
        assertTrue(RitmoStato.deveInviare("a", t, "b", t + 1))
        assertTrue(RitmoStato.deveInviare("a", t, "a", t + 1, forza = true))
    }
}
