package com.lorrolor.maps

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * L'allerta anticipata: non conta solo a che velocità si va, ma se si va troppo veloce
 * per lo spazio che manca. Lo spazio necessario per rallentare si confronta con la
 * distanza dall'evento.
 */
object Allerta {

    /** Oltre questa distanza un evento non si segnala. */
    const val ORIZZONTE_M = 2000.0

    /** Per gli autovelox l'orizzonte è più corto. */
    const val AUTOVELOX_ORIZZONTE_M = 500.0

    /** Tempo di reazione assunto, in secondi. */
    const val REAZIONE_S = 1.5

    /** m/s²: rallentamento comodo. */
    const val DECELERAZIONE_COMODA = 1.2

    /** m/s²: l'ultima decisa, quando il cartello è lì. */
    const val DECELERAZIONE_DECISA = 2.0

    /** Km/h tollerati sopra il limite prima di avvisare. */
    const val TOLLERANZA_KMH = 5

    fun orizzonte(evento: Evento): Double =
        if (evento.tipo == Tipo.AUTOVELOX) AUTOVELOX_ORIZZONTE_M else ORIZZONTE_M

    /**
     * Che cosa dire di questo evento, adesso.
     * @param velocitaKmh la velocità misurata
     */
    fun livello(velocitaKmh: Double, evento: Evento): Livello {
        val limite = evento.limite ?: return Livello.NIENTE // niente numero, niente verdetto
        if (evento.distanzaM > orizzonte(evento)) return Livello.NIENTE
        // With a limit of 50, speeds up to 55 km/h give no alert.
        if (velocitaKmh <= limite + TOLLERANZA_KMH) return Livello.NIENTE

        val rallenta = spazioPerRallentare(velocitaKmh, limite.toDouble(), DECELERAZIONE_DECISA)
        if (evento.distanzaM <= rallenta) return Livello.RALLENTA

        val comincia = spazioPerRallentare(velocitaKmh, limite.toDouble(), DECELERAZIONE_COMODA)
        // The warning starts within 1.5 times the comfortable stopping distance.
        return if (evento.distanzaM <= comincia * 1.5) Livello.PREAVVISO else Livello.NIENTE
    }

    /**
     * A quanto si può andare per arrivare al limite in tempo con una decelerazione comoda.
     * Arrotondato per difetto ai 5 km/h, mai sotto il limite.
     */
    fun velocitaConsigliata(distanzaM: Double, limiteKmh: Int, velocitaKmh: Double, limiteAttualeKmh: Int? = null): Int {
        // 1.5 is the reaction time and 2.4 is twice the comfortable deceleration. Example: 300 m
        // ahead, limit 50, speed 90. 262.5 m remain after reacting, which gives 28.7 m/s, or 103
        // km/h, rounded down to 100.
        val v2 = limiteKmh / 3.6
        val spazioFrenata = max(0.0, distanzaM - (velocitaKmh / 3.6) * REAZIONE_S)
        val v1 = sqrt(v2 * v2 + spazioFrenata * 2.4)
        val cap = max(limiteKmh, ((v1 * 3.6) / 5).toInt() * 5)
        // Mai oltre il limite in vigore adesso, se noto.
        return if (limiteAttualeKmh != null) min(cap, limiteAttualeKmh) else cap
    }

    /**
     * Se dall'elenco degli eventi di rotta c'è qualcosa su cui dire parola, e quanto è da far suonare.
     * Diamo la precedenza al livello più urgente, poi al più vicino.
     */
    fun piuUrgente(velocitaKmh: Double, eventi: List<Evento>): Pair<Evento, Livello>? {
        var migliore: Pair<Evento, Livello>? = null
        for (e in eventi) {
            val lv = livello(velocitaKmh, e)
            if (lv == Livello.NIENTE) continue
            val m = migliore
            // Relies on Livello's declaration order: a later constant is more urgent. If distances
            // are equal, the first event found is kept.
            if (m == null || lv.ordinal > m.second.ordinal || (lv == m.second && e.distanzaM < m.first.distanzaM)) {
                migliore = e to lv
            }
        }
        return migliore
    }

    /**
     * Troppo vicino per avvisare: meno di due secondi di strada, e mai meno di quaranta metri.
     */
    fun troppoVicino(distanzaM: Double, velocitaKmh: Double): Boolean {
        // At 90 km/h the threshold is 50 m. At 50 km/h two seconds is only 27.8 m, so 40 m
        // applies.
        val soglia = max(40.0, (velocitaKmh / 3.6) * 2.0)
        return distanzaM < soglia
    }

    /** Lo spazio che serve per scendere da [daKmh] a [aKmh] a [decelerazione], contando il tempo di reazione. */
    fun spazioPerRallentare(daKmh: Double, aKmh: Double, decelerazione: Double): Double {
        val v1 = daKmh / 3.6
        val v2 = aKmh / 3.6
        if (v1 <= v2) return 0.0
        // From 90 to 50 km/h at 2.0 m/s²: 37.5 m of reaction plus 108 m of braking, about 145.5 m.
        return REAZIONE_S * v1 + (v1 * v1 - v2 * v2) / (2 * decelerazione)
    }

    /** La distanza detta a voce: "fra 300 metri", non "fra 287". */
    fun distanzaDetta(metri: Double): String =
        when {
            // ITALIAN locale uses a decimal comma: 1540 m gives "1,5 km". Below that, 287 gives
            // "250 metri" and 95 gives "90 metri".
            metri >= 1000 -> String.format(Locale.ITALIAN, "%.1f km", metri / 1000)
            metri >= 100 -> "${(metri / 50).toInt() * 50} metri"
            else -> "${(metri / 10).toInt() * 10} metri"
        }
}
