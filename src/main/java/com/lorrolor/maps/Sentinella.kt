package com.lorrolor.maps

/**
 * Tiene viva l'allerta lungo una navigazione, senza tediare.
 *
 * Finché la situazione non peggiora, tace: segnala solo quando il pericolo
 * più urgente sale di livello.
 *
 * Stato puro: niente android.*, niente I/O, niente clock.
 */
class Sentinella {

    // Ultimo livello raggiunto per ciascun pericolo, per poter dire "è peggiorato".
    private val livelli = mutableMapOf<String, Livello>()

    // Eventi già annunciati "ora".
    private val annunciati = mutableSetOf<String>()

    /**
     * Da chiamare ad ogni fix. Ritorna il pericolo più urgente, o null se non ce
     * n'è; la [Decisione] dice anche se è peggiorato rispetto a quanto già segnalato.
     */
    fun valuta(
        velocitaKmh: Double,
        eventi: List<Evento>,
        limiteAttualeKmh: Int? = null,
    ): Decisione? {
        // Drop events no longer reported, so a returning event starts fresh.
        val vivi = eventi.map { it.id }.toSet()
        livelli.keys.retainAll(vivi)
        annunciati.retainAll(vivi)

        val coppia = Allerta.piuUrgente(velocitaKmh, eventi)
        if (coppia == null) {
            // Nessun pericolo urgente: i livelli si azzerano, così un pericolo
            // che si ripresenta viene segnalato di nuovo.
            vivi.forEach { if (it in livelli) livelli[it] = Livello.NIENTE }
            return null
        }
        val (peggiore, livello) = coppia

        val prima = livelli[peggiore.id] ?: Livello.NIENTE
        // Il segnale arriva solo quando il livello si ALZA, e riporta il livello nuovo.
        val peggiorato = livello.ordinal > prima.ordinal
        if (peggiorato) livelli[peggiore.id] = livello

        val limite = peggiore.limite
        val velocita = if (limite != null) {
            Allerta.velocitaConsigliata(peggiore.distanzaM, limite, velocitaKmh, limiteAttualeKmh)
        } else 0

        return Decisione(peggiore, livello, velocita, peggiorato)
    }

    /**
     * Annuncio "ora" di un evento: solo se è entro l'orizzonte dell'allerta.
     *
     * Idempotente: lo stesso [Evento.id] non viene annunciato due volte.
     */
    fun daAnnunciare(evento: Evento): Boolean {
        // Beyond range nothing is recorded, so the event can still be announced once closer.
        if (evento.distanzaM > Allerta.orizzonte(evento)) return false
        return annunciati.add(evento.id)
    }
}
