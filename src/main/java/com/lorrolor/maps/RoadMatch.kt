package com.lorrolor.maps

import android.location.Location
import kotlin.math.min

object RoadMatch {
    private const val MAX_DISTANCE_M = 35.0
    private val STRADE_LENTE = setOf("residential", "living_street", "service", "track", "pedestrian")

    fun match(
        tile: Tile,
        location: Location,
        precedente: Road? = null,
    ): OnRoad? {
        // Bearing is used only above 2 m/s. `speed` is in m/s, so the 3.6 factor gives km/h, and a
        // missing speed counts as 0 km/h.
        val bearingUsable = location.hasBearing() && location.speed > 2f
        val velocitaKmh = if (location.hasSpeed()) location.speed * 3.6 else 0.0
        var miglior: OnRoad? = null
        // Punteggio: distanza corretta dall'allineamento al bearing
        var punteggio = Double.MAX_VALUE

        for (strada in tile.roads) {
            val pts = strada.pts
            var dist = Double.MAX_VALUE
            var bearingSeg = 0.0
            for (i in 0 until pts.size - 1) {
                val a = pts[i]
                val b = pts[i + 1]
                val d = distanceToSegment(location.latitude, location.longitude, a[0], a[1], b[0], b[1])
                if (d < dist) {
                    dist = d
                    bearingSeg = bearingBetween(a[0], a[1], b[0], b[1])
                }
            }
            // A road whose nearest segment is more than 35 m away is never a candidate.
            if (dist > MAX_DISTANCE_M) continue
            // A velocita' autostradali scartiamo strade lente
            if (velocitaKmh >= 90 && strada.kind in STRADE_LENTE) continue
            // A velocita' molto alte ignoriamo strade con limite fino a 70
            if (velocitaKmh >= 110 && (strada.maxspeed ?: Int.MAX_VALUE) <= 70) continue

            var score = dist
            if (bearingUsable) {
                val diff = angleDelta(location.bearing.toDouble(), bearingSeg)
                // Direction is folded, so driving against the vertex order still counts as
                // aligned. For example, diff 170 gives errore 10.
                val diffInversa = 180.0 - diff
                val errore = min(diff, diffInversa)
                // A flat 40 m penalty, not a scaled one. A badly aligned road can still win if it
                // is more than 40 m closer than the others.
                if (errore > 40.0) score += 40.0
            }
            // Stickiness: bonus di 12 m alla strada del match precedente
            if (precedente != null && strada.id.isNotBlank() && strada.id == precedente.id) {
                score -= 12.0
            }
            // The comparison is strict, so on a tie the road listed first in the tile wins.
            if (score < punteggio) {
                punteggio = score
                // OnRoad keeps the real distance, not the adjusted score.
                miglior = OnRoad(strada, dist, strada.maxspeed)
            }
        }
        return miglior
    }

    // Limite effettivo di una strada: valore noto, o null se sconosciuto
    fun limiteDi(road: Road): Int? = road.maxspeed

    /**
     * Tratta avanti lungo la rotta probabile: dalla posizione segue la strada
     * in cui si entra e, ai bivi, la continuazione piu' allineata alla rotta
     * (cosi' i cambi a svincoli e incroci tra strade diverse vengono trovati).
     * Elenca i punti dove il limite cambia, entro @entroM metri.
     */
    fun cambiDiLimite(
        tile: Tile,
        location: Location,
        entroM: Double = 2000.0,
        precedente: Road? = null,
    ): List<Tratto> {
        val match = match(tile, location, precedente) ?: return emptyList()
        var corrente = match.road
        // Indice del vertice verso cui si procede sulla strada corrente
        var target = proiezione(corrente, location.latitude, location.longitude).first
        // Without a heading and at least 1.5 m/s, the direction of travel along the road is
        // unknown.
        if (!location.hasBearing() || location.speed < 1.5f) return emptyList()
        // proiezione returns at most size-2, so target+1 is a valid index.
        val bearingPercorso = bearingBetween(
            corrente.pts[target][0], corrente.pts[target][1],
            corrente.pts[target + 1][0], corrente.pts[target + 1][1]
        )
        // Under 90° means moving toward higher vertex indices.
        var inDirezioneVertici = angleDelta(location.bearing.toDouble(), bearingPercorso) < 90
        val risultato = mutableListOf<Tratto>()
        // Roads already walked are excluded as continuations, which prevents loops.
        val visitate = mutableSetOf(corrente)
        var limitePrec = limiteDi(corrente)
        var dist = 0.0
        var cursore = doubleArrayOf(location.latitude, location.longitude)
        // Moving forward, the next vertex ahead is the segment's end. Moving backward, it is the
        // segment's start (target).
        if (inDirezioneVertici) target++

        // Percorre fino a 6 strade in sequenza lungo il percorso, poi si ferma
        for (cambio in 0 until 6) {
            var fineStrada = cursore
            // Cammina sui vertici fino a coprire entroM dalla posizione originale
            // (e non dal cursore, che salta ai bivi), altrimenti un ramo corto
            // farebbe fermare subito la ricerca anche se la rotta continua oltre.
            val step = if (inDirezioneVertici) 1 else -1
            var i = target
            // The loop stops when the index leaves the array. fineStrada is then the road's last
            // vertex in the direction of travel.
            while (i in 0 until corrente.pts.size) {
                val nodo = corrente.pts[i]
                dist += distanceM(fineStrada[0], fineStrada[1], nodo[0], nodo[1])
                // dist accumulates across all walked roads and counts from the original position.
                if (dist > entroM) {
                    return risultato
                }
                fineStrada = nodo
                i += step
            }

            // This is the chord from where the road was entered to its far end, not the bearing of
            // its last segment.
            val bearingUscita = bearingBetween(
                cursore[0], cursore[1], fineStrada[0], fineStrada[1]
            )
            // Cerca la continuazione migliore a fineStrada
            var migliore: Road? = null
            var migliorPunteggio = Double.MAX_VALUE
            var migliorInDirezioneVertici = true
            for (candidato in tile.roads) {
                if (candidato in visitate || candidato.pts.size < 2) continue
                // On motorway or trunk roads, ramps are never taken as continuations.
                if (corrente.kind == "motorway" || corrente.kind == "trunk") {
                    if (candidato.kind.endsWith("_link")) continue
                }
                val inizio = candidato.pts.first()
                val fine = candidato.pts.last()
                // A continuation must have an endpoint within 12 m of the reached end.
                if (min(
                        distanceM(fineStrada[0], fineStrada[1], inizio[0], inizio[1]),
                        distanceM(fineStrada[0], fineStrada[1], fine[0], fine[1])
                    ) > 12.0
                ) continue
                // On equal distances the candidate is entered at its start.
                val inVertici = distanceM(fineStrada[0], fineStrada[1], inizio[0], inizio[1]) <= 
                    distanceM(fineStrada[0], fineStrada[1], fine[0], fine[1])
                val bearingEntrata = if (inVertici) {
                    bearingBetween(inizio[0], inizio[1], candidato.pts[1][0], candidato.pts[1][1])
                } else {
                    bearingBetween(
                        fine[0], fine[1],
                        candidato.pts[candidato.pts.size - 2][0], candidato.pts[candidato.pts.size - 2][1]
                    )
                }
                val scarto = angleDelta(bearingUscita, bearingEntrata)
                // Turns sharper than 75° are never followed.
                if (scarto > 75) continue
                var punteggioCandidato = scarto
                // Bonus di continuita': a un bivio la "stessa strada" per ref
                if (candidato.ref.isNotBlank() && candidato.ref == corrente.ref) {
                    punteggioCandidato -= 30.0
                }
                if (punteggioCandidato < migliorPunteggio) {
                    migliorPunteggio = punteggioCandidato
                    migliore = candidato
                    migliorInDirezioneVertici = inVertici
                }
            }
            val prossima = migliore ?: return risultato
            val limiteStrada =
                limiteDi(prossima)
            // A change to or from an unknown limit (null) is also recorded. The last argument then
            // tells whether the new limit is known.
            if (limiteStrada != limitePrec) {
                risultato.add(Tratto(dist, prossima, limiteStrada, prossima.maxspeed != null))
                limitePrec = limiteStrada
            }
            visitate.add(prossima)
            corrente = prossima
            // Skip the endpoint vertex, because cursore already sits on it.
            target = if (migliorInDirezioneVertici) 1 else prossima.pts.size - 2
            inDirezioneVertici = migliorInDirezioneVertici
            cursore = if (migliorInDirezioneVertici) prossima.pts.first() else prossima.pts.last()
        }
        return risultato
    }

    /**
     * Cambi di limite lungo il PERCORSO ufficiale instradato, dalla posizione.
     * I limiti della rotta vengono campionati camminando il percorso e leggendo
     * la strada piu' vicina in quel punto. Null se non si e' su un percorso.
     */
    fun cambiLungoIlPercorso(
        tile: Tile,
        percorso: List<DoubleArray>,
        location: Location,
        entroM: Double = 2000.0,
    ): List<Tratto>? {
        // Fewer than two points form no segment.
        if (percorso.size < 2) return null
        // Indice di percorso piu' vicino e distanza trasversale dalla rotta
        var migliorIndice = -1
        var migliorDist = Double.MAX_VALUE
        for (i in 0 until percorso.size - 1) {
            val d = distanceToSegment(
                location.latitude, location.longitude,
                percorso[i][0], percorso[i][1], percorso[i + 1][0], percorso[i + 1][1]
            )
            if (d < migliorDist) {
                migliorDist = d
                migliorIndice = i
            }
        }
        // Non su un percorso (distanza trasversale eccessiva)
        if (migliorIndice < 0 || migliorDist > 50.0) return null

        val risultato = mutableListOf<Tratto>()
        val match = match(tile, location)
        // The starting limit may be null, so the first known limit sampled is always reported.
        var prec: Int? = match?.maxspeed
        var prevLat = location.latitude
        var prevLon = location.longitude
        var dist = 0.0
        // The first leg runs from the current position to the end of the nearest segment.
        var i = migliorIndice + 1
        while (i < percorso.size && dist <= entroM) {
            val wp = percorso[i]
            val segmento = distanceM(prevLat, prevLon, wp[0], wp[1])
            // Campiona il segmento ogni ~30m
            val campioni = maxOf(1, (segmento / 30).toInt())
            for (k in 1..campioni) {
                // k starts at 1, so the previous point is not sampled again, and k = campioni
                // lands exactly on the waypoint.
                val frazione = k.toDouble() / campioni
                val lat = prevLat + (wp[0] - prevLat) * frazione
                val lon = prevLon + (wp[1] - prevLon) * frazione
                val distK = dist + segmento * frazione
                // This only ends this segment. The outer loop then stops because of its dist
                // check.
                if (distK > entroM) break
                // Points with no road within 20 m, or with an unknown limit, leave prec unchanged.
                // Gaps are not reported as changes.
                val strada = stradaPiuVicina(tile, lat, lon) ?: continue
                val limite = strada.maxspeed ?: continue
                if (limite != prec) {
                    risultato.add(Tratto(distK, strada, limite, true))
                    prec = limite
                }
            }
            dist += segmento
            prevLat = wp[0]
            prevLon = wp[1]
            i++
        }
        return risultato
    }

    /**
     * Autovelox davanti ordinati per distanza: il piu' vicino per primo.
     * Esclude i vicini laterali (strade parallele) e guarda solo davanti.
     */
    fun ahead(
        tile: Tile,
        location: Location,
        withinM: Double = 1200.0,
        strada: Road? = null,
    ): List<Pair<Camera, Double>> {
        val bearingUsable = location.hasBearing() && location.speed > 2f
        // A velocita' >= 70 km/h su strada nota si tengono solo gli autovelox
        // vicini a strade con lo stesso ref (es. "A4") o lo stesso nome.
        val haRotta = strada != null && location.hasSpeed() && location.speed * 3.6 >= 70 &&
            (strada.ref.isNotBlank() || strada.name.isNotBlank())
        val stradeCollegate = if (strada != null && haRotta) {
            tile.roads.filter { r ->
                r === strada ||
                    (strada.ref.isNotBlank() && r.ref == strada.ref) ||
                    (strada.name.isNotBlank() && r.name == strada.name)
            }
        } else null
        // A null list means no road filter.
        val stessaStrada = { cam: Camera ->
            stradeCollegate == null || stradeCollegate.any { vicina(it, cam.lat, cam.lon) }
        }
        return tile.cameras
            .map { it to distanceM(location.latitude, location.longitude, it.lat, it.lon) }
            .filter { (cam, dist) ->
                if (dist > withinM) return@filter false
                if (!stessaStrada(cam)) return@filter false
                // Without a usable heading, every camera within range is kept, including those
                // behind.
                if (!bearingUsable) return@filter true
                val verso = bearingBetween(
                    location.latitude, location.longitude, cam.lat, cam.lon
                )
                // Keeps cameras within a 70° cone of the heading. The distance is a straight line,
                // not along the road.
                angleDelta(location.bearing.toDouble(), verso) < 70
            }
            .sortedBy { it.second }
    }

    // L'autovelox e' "sulla" strada se il punto giace entro 50 m da un
    // segmento della stessa: esclude le strade parallele.
    private fun vicina(road: Road, lat: Double, lon: Double): Boolean {
        for (i in 0 until road.pts.size - 1) {
            val a = road.pts[i]
            val b = road.pts[i + 1]
            if (distanceToSegment(lat, lon, a[0], a[1], b[0], b[1]) <= 50.0) return true
        }
        return false
    }

    // Autovelox entro @entroM metri dalla posizione e a non piu' di 50 m dal percorso ufficiale
    fun autoveloxLungoIlPercorso(
        tile: Tile,
        percorso: List<DoubleArray>,
        location: Location,
        entroM: Double,
    ): List<Pair<Camera, Double>> {
        // Any reported bearing is used here, with no speed threshold, and the cone is wider at
        // 90°. A route with fewer than two points yields no cameras.
        return tile.cameras
            .map { it to distanceM(location.latitude, location.longitude, it.lat, it.lon) }
            .filter { (cam, dist) ->
                dist <= entroM && (0 until percorso.size - 1).any { i ->
                    distanceToSegment(
                        cam.lat, cam.lon,
                        percorso[i][0], percorso[i][1],
                        percorso[i + 1][0], percorso[i + 1][1]
                    ) <= 50.0
                }
            }
            // Solo quelli di fronte
            .filter { (cam, _) ->
                !location.hasBearing() ||
                    angleDelta(
                        location.bearing.toDouble(),
                        bearingBetween(location.latitude, location.longitude, cam.lat, cam.lon)
                    ) < 90
            }
            .sortedBy { it.second }
    }

    private fun stradaPiuVicina(tile: Tile, lat: Double, lon: Double): Road? {
        var migliore: Road? = null
        // Starting at 20 means roads more than 20 m away are ignored, and the result is null.
        var migliorDist = 20.0
        for (strada in tile.roads) {
            for (i in 0 until strada.pts.size - 1) {
                val d = distanceToSegment(
                    lat, lon,
                    strada.pts[i][0], strada.pts[i][1], strada.pts[i + 1][0], strada.pts[i + 1][1]
                )
                if (d < migliorDist) {
                    migliorDist = d
                    migliore = strada
                }
            }
        }
        return migliore
    }

    // Indice del primo vertice del segmento piu' vicino e distanza dallo stesso
    private fun proiezione(road: Road, lat: Double, lon: Double): Pair<Int, Double> {
        // A road with fewer than two points yields index 0 and Double.MAX_VALUE.
        var miglior = 0
        var migliorDist = Double.MAX_VALUE
        for (i in 0 until road.pts.size - 1) {
            val d = distanceToSegment(
                lat, lon, road.pts[i][0], road.pts[i][1], road.pts[i + 1][0], road.pts[i + 1][1]
            )
            if (d < migliorDist) {
                migliorDist = d
                miglior = i
            }
        }
        return miglior to migliorDist
    }
}
