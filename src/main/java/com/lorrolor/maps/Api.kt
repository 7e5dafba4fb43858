package com.lorrolor.maps

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client minimale verso l'app server. Le chiamate autenticate usano il token
 * dispositivo nell'header Authorization 'Bearer'. Il campo 'server' è
 * l'indirizzo base del server.
 */
object Api {
  private val JSON = "application/json; charset=utf-8".toMediaType()

  /**
   * There is one shared client for every call. Every call here uses execute(), which blocks the
   * calling thread, so none can run on Android's main thread. OkHttp applies pingInterval only to
   * HTTP/2 and WebSocket connections.
   */
  val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    // keep-alive verso il server
    .pingInterval(2, TimeUnit.MINUTES)
    .retryOnConnectionFailure(true)
    .build()

  /**
   * The message is the server's error text, "unauthorized", or "HTTP <code>", depending on the
   * call.
   */
  class Failure(msg: String) : Exception(msg)

  /** Esito dell'abbinamento: token dispositivo + chi lo riceve. */
  data class Paired(val token: String, val deviceId: String, val memberName: String)

  /** Abbinamento con codice: ritorna il token del dispositivo. */
  fun pair(server: String, code: String, name: String, model: String): Paired {
    val body = JSONObject()
      .put("code", code).put("name", name).put("platform", "android").put("model", model)
      .put("appVersion", "1.47.4")
      .toString()
    val req = Request.Builder()
      .url("$server/api/device/pair")
      .post(body.toRequestBody(JSON))
      .build()
    // Pairing sends no Authorization header, because the token is what this call returns.
    client.newCall(req).execute().use { resp ->
      val raw = resp.body?.string().orEmpty()
      if (!resp.isSuccessful) {
        // This uses the server's "error" text when the body is JSON with a non-blank error. It
        // falls back to the fixed message for an empty, non-JSON or error-less body.
        val err = runCatching { JSONObject(raw).optString("error") }.getOrNull()
          ?.takeIf { it.isNotBlank() } ?: "Collegamento non riuscito"
        throw Failure(err)
      }
      val j = JSONObject(raw)
      // A missing token throws JSONException, while deviceId and memberName default to "". A
      // success whose body is not JSON also throws JSONException, not Failure.
      return Paired(j.getString("token"), j.optString("deviceId"), j.optString("memberName"))
    }
  }

  /** Invia un batch di posizioni. Ritorna il numero accettato dal server. */
  fun sendPositions(server: String, token: String, fixes: List<Fix>): Int {
    // An empty batch makes no request and reports 0 received.
    if (fixes.isEmpty()) return 0
    val arr = JSONArray().also { a -> fixes.forEach { a.put(it.toJson()) } }
    val body = JSONObject().put("positions", arr)
    val res = post(server, token, "/api/device/positions", body)
    // A response without "received" counts as 0 accepted.
    return res.optInt("received", 0)
  }

  /** Batteria, stato ricarica e accesso posizione. */
  fun sendState(server: String, token: String, battery: Int?, charging: Boolean,
                locationOn: Boolean? = null, ringing: Boolean? = null) {
    val body = JSONObject()
    // A null battery leaves the key out, while charging is always sent.
    if (battery != null) body.put("battery", battery)
    body.put("charging", charging)
    // null = non inviato
    if (locationOn != null) body.put("locationOn", locationOn)
    // null = non inviato
    if (ringing != null) body.put("ringing", ringing)
    body.put("appVersion", "1.47.4")
    post(server, token, "/api/device/state", body)
  }

  /** Invia al server i report dell'app. Nessuna chiamata se la lista è vuota. */
  fun sendLogs(server: String, token: String, reports: JSONArray) {
    if (reports.length() == 0) return
    val body = JSONObject().put("reports", reports)
    post(server, token, "/api/device/logs", body)
  }

  /** Riquadro intorno alla posizione. */
  fun tile(server: String, token: String, lat: Double, lon: Double): Tile =
    Tile.parse(tileJson(server, token, lat, lon))

  /** Lo stesso riquadro, ma come JSON grezzo. */
  fun tileJson(server: String, token: String, lat: Double, lon: Double): JSONObject {
    val req = Request.Builder()
      .url("$server/api/device/tile?lat=$lat&lon=$lon")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      // Non-success statuses throw before the body is read. A success with a non-JSON body throws
      // JSONException.
      return JSONObject(resp.body?.string().orEmpty())
    }
  }

  /** Luogo per nome, vicino a lat/lon se dati. Ritorna il primo risultato o null. */
  fun geocode(server: String, token: String, query: String,
              lat: Double?, lon: Double?): Triple<Double, Double, String>? {
    // Proximity is sent only when both lat and lon are given; one alone is dropped.
    val vicino = if (lat != null && lon != null) "&lat=$lat&lon=$lon" else ""
    val req = Request.Builder()
      .url("$server/api/device/geocode?q=${URLEncoder.encode(query, "UTF-8")}$vicino")
      .header("Authorization", "Bearer $token").build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      val arr = JSONObject(resp.body?.string().orEmpty()).optJSONArray("results")
        ?: return null
      // Only the first result is used. A missing results array and an empty one both give null.
      if (arr.length() == 0) return null
      val o = arr.getJSONObject(0)
      return Triple(o.getDouble("lat"), o.getDouble("lon"), o.optString("label"))
    }
  }

  /** Fino a sei risultati per una query, vicino a lat/lon se dati. */
  fun suggerimenti(server: String, token: String, query: String,
                   lat: Double?, lon: Double?): List<Triple<Double, Double, String>> {
    val vicino = if (lat != null && lon != null) "&lat=$lat&lon=$lon" else ""
    val req = Request.Builder()
      .url("$server/api/device/geocode?q=${URLEncoder.encode(query, "UTF-8")}$vicino")
      .header("Authorization", "Bearer $token").build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      val arr = JSONObject(resp.body?.string().orEmpty()).optJSONArray("results")
        ?: return emptyList()
      // The result has at most six entries, fewer if the server returns fewer. Each entry must
      // have numeric lat and lon, or the whole call throws.
      return (0 until minOf(arr.length(), 6)).map { i ->
        val o = arr.getJSONObject(i)
        Triple(o.getDouble("lat"), o.getDouble("lon"), o.optString("label"))
      }
    }
  }

  /** Percorso da un punto all'altro. 'profile' e 'evita' passano tali e
   *  quali al server; 'evita' vuoto = nessuna esclusione. */
  fun route(server: String, token: String, fromLat: Double, fromLon: Double,
            toLat: Double, toLon: Double, label: String, profile: String = "car",
            evita: String = ""): Route {
    val req = Request.Builder()
      .url("$server/api/device/route?fromLat=$fromLat&fromLon=$fromLon&toLat=$toLat&toLon=$toLon&profile=$profile&evita=$evita")
      .header("Authorization", "Bearer $token").build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      return Route.parse(JSONObject(resp.body?.string().orEmpty()), label)
    }
  }

  /** Rinomina un dispositivo: PATCH /devices/{id} {name}. */
  fun renameDevice(server: String, token: String, deviceId: String, nome: String) {
    val req = Request.Builder()
      .url("$server/api/device/devices/$deviceId")
      .patch(JSONObject().put("name", nome).toString().toRequestBody(JSON))
      .header("Authorization", "Bearer $token").build()
    client.newCall(req).execute().use { r ->
      if (!r.isSuccessful) throw Failure("HTTP ${r.code}")
    }
  }

  /** Dichiara al server il limite di velocità di una strada. */
  fun dichiaraLimite(server: String, token: String, strada: String, valore: Int) {
    val body = JSONObject().put("strada", strada).put("valore", valore)
    post(server, token, "/api/device/limite", body)
  }

  /** Segnala un autovelox nella posizione data, con durata di 8 ore. */
  fun reportCamera(server: String, token: String, lat: Double, lon: Double, bearing: Double?) {
    val body = JSONObject()
    body.put("lat", lat); body.put("lon", lon)
    if (bearing != null) body.put("bearing", bearing)
    // The duration is always 8 hours. Callers cannot choose it.
    body.put("hours", 8)
    post(server, token, "/api/device/cameras/report", body)
  }

  /**
   * Stato della famiglia dal server. Con un 'context', la risposta viene
   * salvata e, se la rete fallisce, si usa l'ultima copia salvata.
   */
  fun snapshot(server: String, token: String, context: Context? = null): Family {
    // The QuotaFinita catch has to stay ahead of the generic Exception one. QuotaFinita is itself
    // an Exception, so otherwise a spent quota would quietly fall back to the saved copy.
    try {
      val (fam, body) = snapshotDalServer(server, token)
      // Saving happens only after Family.parse has succeeded, so famiglia.json only ever holds a
      // body that parsed. A failed write is ignored and does not fail the call.
      if (context != null) salvaFotografia(context, body)
      return fam
    } catch (e: QuotaFinita) {
      // La quota finita non usa la copia salvata.
      throw e
    } catch (e: Exception) {
      // Senza rete: si apre l'ultima copia salvata, marcata "ferma".
      if (context != null) {
        // This returns the saved copy only when the file exists and parses. Otherwise the original
        // network or HTTP error is rethrown below.
        leggiFotografia(context)?.let { return it }
      }
      throw e
    }
  }

  /** Salva l'ultima risposta della famiglia in famiglia.json; gli errori sono ignorati. */
  private fun salvaFotografia(context: Context, corpo: String) {
    // Each successful snapshot overwrites the previous copy, so only the latest is kept.
    runCatching { File(context.filesDir, "famiglia.json").writeText(corpo) }
  }

  /**
   * This reads only the saved copy and never goes to the network. It is empty until some snapshot
   * call with a context has saved a response.
   */
  fun luoghiSalvati(context: Context): List<Place> = leggiFotografia(context)?.places ?: emptyList()

  private fun leggiFotografia(context: Context): Family? {
    val f = File(context.filesDir, "famiglia.json")
    if (!f.exists()) return null
    return runCatching {
      // The saved copy is tagged with ferma=true, and aggiornataMs is set from the file's
      // modification time. Any read or parse error gives null rather than an exception.
      Family.parse(JSONObject(f.readText())
        .put("ferma", true).put("aggiornataMs", f.lastModified()))
    }.getOrNull()
  }

  /** La richiesta al server: ritorna la famiglia e il corpo grezzo. */
  private fun snapshotDalServer(server: String, token: String): Pair<Family, String> {
    val req = Request.Builder()
      .url("$server/api/device/snapshot")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(req).execute().use { resp ->
      val body = resp.body?.string().orEmpty()
      // 503 {error:'quota'}: quota esaurita, non un guasto.
      if (resp.code == 503) {
        val j = runCatching { JSONObject(body) }.getOrNull()
        if (j != null && j.optString("error") == "quota") throw QuotaFinita(j.optLong("riprendeMs"))
      }
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      return Family.parse(JSONObject(body)) to body
    }
  }

  /** Comando remoto verso un dispositivo specifico, con testo opzionale. */
  fun command(server: String, token: String, deviceId: String, kind: String, text: String = "") {
    // text is always sent, as "" when omitted.
    post(server, token, "/api/device/devices/$deviceId/command", JSONObject().put("kind", kind).put("text", text))
  }

  /** Traccia di un dispositivo: punti (lat, lon, tsMs) e, se presenti, i tratti. */
  class Traccia(val punti: List<DoubleArray>, val tratti: List<List<DoubleArray>>?)

  /** Percorso di un dispositivo nelle ultime 'hours' ore, con 'snap=1'.
   *  'sinceMs' > 0 aggiunge il parametro 'since'. */
  fun history(server: String, token: String, deviceId: String, hours: Int = 24, sinceMs: Long = 0L): Traccia {
    /**
     * sinceMs of 0 or less leaves out 'since', so only 'hours' bounds the range.
     */
    val since = if (sinceMs > 0) "&since=$sinceMs" else ""
    val req = Request.Builder()
      .url("$server/api/device/history?device=$deviceId&hours=$hours&snap=1$since")
      .header("Authorization", "Bearer $token").build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      val j = JSONObject(resp.body?.string().orEmpty())
      // A missing positions array gives an empty track rather than an error.
      val pts = j.optJSONArray("positions") ?: JSONArray()
      val out = ArrayList<DoubleArray>()
      for (i in 0 until pts.length()) {
        val o = pts.getJSONObject(i)
        // tsMs is stored as a Double so each point fits one DoubleArray of [lat, lon, tsMs]. Epoch
        // milliseconds are far below 2^53, so they convert exactly. A missing tsMs becomes 0.
        out.add(doubleArrayOf(o.getDouble("lat"), o.getDouble("lon"), o.optLong("tsMs").toDouble()))
      }
      // Tratti: liste di coppie [lat, lon]; null se il server non li manda.
      val tr = j.optJSONArray("tratti")
      val tratti = tr?.let { arr ->
        val segmenti = ArrayList<List<DoubleArray>>()
        for (i in 0 until arr.length()) {
          val a = arr.getJSONArray(i)
          val seg = ArrayList<DoubleArray>()
          for (k in 0 until a.length()) {
            val pv = a.getJSONArray(k)
            // Points in tratti have two elements only, unlike those in punti, which also carry a
            // timestamp.
            seg.add(doubleArrayOf(pv.getDouble(0), pv.getDouble(1)))
          }
          segmenti.add(seg)
        }
        segmenti
      }
      return Traccia(out, tratti)
    }
  }

  /** Statistiche giornaliere per membro. */
  class MembroStat(val email: String, val name: String, val giorni: List<GiornoStat>)
  /**
   * km defaults to 0, and minuti is read from "minutiInMovimento", defaulting to 0. giorno is
   * required, and a missing giorno throws.
   */
  class GiornoStat(val giorno: String, val km: Double, val kmhMedia: Int?, val kmhMax: Int?, val minuti: Int)

  /**
   * Statistiche degli ultimi 'days' giorni (default 7). Se 'deviceId' è dato,
   * riguardano solo quel dispositivo.
   */
  fun stats(server: String, token: String, deviceId: String = "", days: Int = 7): List<MembroStat> {
    // Offset in minuti, col segno invertito rispetto a quello di Java.
    val tz = -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
    val scope = if (deviceId.isNotEmpty()) "&device=$deviceId" else ""
    /**
     * The tz value is minutes with the sign flipped. A default zone at UTC+2 gives an offset of
     * 7,200,000 ms, so tz=-120; at UTC-5, tz=300. It is computed at call time, so it follows
     * daylight-saving changes.
     */
    val req = Request.Builder()
      .url("$server/api/device/stats?days=$days&tz=$tz$scope")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      val j = JSONObject(resp.body?.string().orEmpty())
      val arr = j.optJSONArray("membri") ?: JSONArray()
      val out = ArrayList<MembroStat>()
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        val g = o.optJSONArray("giorni") ?: JSONArray()
        val email = o.optString("email")
        val name = o.optString("name")
        val giorni = ArrayList<GiornoStat>()
        for (k in 0 until g.length()) {
          val d = g.getJSONObject(k)
          giorni.add(GiornoStat(
            giorno = d.getString("giorno"),
            km = d.optDouble("km", 0.0),
            kmhMedia = if (d.isNull("kmhMedia")) null else d.optInt("kmhMedia"),
            kmhMax = if (d.isNull("kmhMax")) null else d.optInt("kmhMax"),
            minuti = d.optInt("minutiInMovimento", 0)
          ))
        }
        out.add(MembroStat(email, name, giorni))
      }
      return out
    }
  }

  /** Salva un luogo. */
  fun savePlace(server: String, token: String, name: String, lat: Double,
                lon: Double, radiusM: Int, notify: Boolean) {
    val body = JSONObject()
      .put("name", name).put("lat", lat).put("lon", lon).put("radiusM", radiusM)
      .put("notify", notify).put("icon", "fa-location-dot")
    post(server, token, "/api/device/places", body)
  }

  /** Elimina un luogo per id. */
  fun deletePlace(server: String, token: String, id: String) {
    val req = Request.Builder()
      .url("$server/api/device/places/$id")
      .header("Authorization", "Bearer $token")
      .delete()
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
    }
  }

  /** Invita un membro (nome + email). */
  fun invite(server: String, token: String, name: String, email: String) {
    post(server, token, "/api/device/members", JSONObject().put("name", name).put("email", email))
  }

  /** Autovelox nel riquadro dato. Lancia Failure se la risposta non è riuscita. */
  fun cameras(server: String, token: String, south: Double, west: Double,
              north: Double, east: Double): List<Camera> {
    val req = Request.Builder()
      .url("$server/api/device/cameras/box?south=$south&west=$west&north=$north&east=$east")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      val body = resp.body?.string().orEmpty()
      val arr = JSONObject(body).optJSONArray("cameras") ?: JSONArray()
      val out = ArrayList<Camera>()
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        out.add(Camera(
          o.optString("id"),
          o.getDouble("lat"),
          o.getDouble("lon"),
          o.optString("kind", "fixed"),
          if (o.isNull("maxspeed")) null else o.optInt("maxspeed"),
          null,
          o.optString("source")
        ))
      }
      return out
    }
  }

  /** Elimina un dispositivo. */
  fun deleteDevice(server: String, token: String, deviceId: String) {
    val req = Request.Builder()
      .url("$server/api/device/devices/$deviceId")
      .header("Authorization", "Bearer $token")
      .delete()
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
    }
  }

  /**
   * Codice di abbinamento per un nuovo dispositivo.
   *
   * Ritorna (code, expiresInMinutes), almeno 1 minuto.
   */
  fun pairingCode(server: String, token: String, per: String = ""): Pair<String, Int> {
    // 'per' = a chi va l'abbinamento; vuoto = non inviato.
    val body = JSONObject()
    // A blank 'per', including whitespace only, sends an empty body.
    if (per.isNotBlank()) body.put("per", per)
    val r = post(server, token, "/api/device/pairing", body)
    val leftMs = r.optLong("expiresMs") - System.currentTimeMillis()
    // expiresMs is an absolute epoch time, and this turns it into whole minutes left, rounded
    // down. 150 s left gives 2; 40 s left gives 0, raised to 1. A missing expiresMs makes leftMs
    // negative, which also gives 1.
    val minutes = (leftMs / 60000).toInt().coerceAtLeast(1)
    return r.optString("code") to minutes
  }

  /**
   * Imposta il capo guida per 'ore' ore (default 12).
   * Ritorna (deviceId, finoMs) del capo in vigore — ("", 0) se non ce n'è.
   */
  fun impostaCapoGuida(server: String, token: String, deviceId: String,
                       ore: Int = 12): Pair<String, Long> {
    val r = post(server, token, "/api/device/capo-guida",
      JSONObject().put("deviceId", deviceId).put("ore", ore))
    // With no "capo" object in the response, the result is ("", 0), meaning no lead is in force.
    val capo = r.optJSONObject("capo") ?: return "" to 0L
    return capo.optString("deviceId") to capo.optLong("finoMs")
  }

  /**
   * Zona arrivi per un membro: etichetta, centro e raggio in metri.
   */
  fun creaArrivo(server: String, token: String, member: String, label: String,
                 lat: Double, lon: Double, radiusM: Double) {
    val body = JSONObject()
      .put("member", member).put("label", label)
      .put("lat", lat).put("lon", lon).put("radiusM", radiusM)
    post(server, token, "/api/device/arrivi", body)
  }

  /**
   * Avvisi di una persona. Ritorna (modo, destinatari): 'destinatari' è null
   * quando il server non li manda.
   */
  fun avvisiPersona(server: String, token: String, email: String): Pair<String, List<String>?> {
    val req = Request.Builder()
      .url("$server/api/device/persone/${URLEncoder.encode(email, "UTF-8")}/avvisi")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure(errorOf(resp.body?.string()))
      val j = JSONObject(resp.body?.string().orEmpty())
      val d = j.optJSONArray("destinatari")
      val lista = d?.let { a -> List(a.length()) { a.getString(it) } }
      // A missing avvisiGuida reads as "auto". A missing destinatari gives null, while an empty
      // array gives an empty list.
      return j.optString("avvisiGuida", "auto") to lista
    }
  }

  /**
   * Salva gli avvisi di una persona. Solo i valori non null vengono inviati;
   * una lista di destinatari vuota viene inviata come null.
   */
  fun salvaAvvisiPersona(server: String, token: String, email: String,
                         avvisiGuida: String? = null, destinatari: List<String>? = null) {
    val body = JSONObject()
    if (avvisiGuida != null) body.put("avvisiGuida", avvisiGuida)
    if (destinatari != null) {
      // An empty list is sent as JSON null, while a null list leaves the key out entirely. The
      // server therefore sees these two cases differently.
      body.put("destinatari", if (destinatari.isEmpty()) JSONObject.NULL else JSONArray(destinatari))
    }
    val req = Request.Builder()
      .url("$server/api/device/persone/${URLEncoder.encode(email, "UTF-8")}/avvisi")
      .header("Authorization", "Bearer $token")
      .put(body.toString().toRequestBody(JSON))
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure(errorOf(resp.body?.string()))
    }
  }

  /** Elimina una zona arrivi per id. */
  fun togliArrivo(server: String, token: String, id: String) {
    val req = Request.Builder()
      .url("$server/api/device/arrivi/$id")
      .header("Authorization", "Bearer $token")
      .delete()
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
    }
  }

  /**
   * Cambia il ruolo di un membro.
   * PATCH members/<email> { role }.
   */
  fun setRole(server: String, token: String, email: String, role: String) {
    val req = Request.Builder()
      .url("$server/api/device/members/${URLEncoder.encode(email, "UTF-8")}")
      .header("Authorization", "Bearer $token")
      .patch(JSONObject().put("role", role).toString().toRequestBody(JSON))
      .build()
    client.newCall(req).execute().use { if (!it.isSuccessful) throw Failure(errorOf(it.body?.string())) }
  }

  /**
   * Rimuove un membro. DELETE members/<email>.
   */
  fun removeMember(server: String, token: String, email: String) {
    val req = Request.Builder()
      .url("$server/api/device/members/${URLEncoder.encode(email, "UTF-8")}")
      .header("Authorization", "Bearer $token")
      .delete()
      .build()
    client.newCall(req).execute().use { if (!it.isSuccessful) throw Failure(errorOf(it.body?.string())) }
  }

  /**
   * Diagnostica: i log dei dispositivi (momento, messaggio, luogo · dispositivo · versione).
   * GET device/diagnostics.
   */
  fun diagnostics(server: String, token: String): List<Triple<Long, String, String>> {
    val req = Request.Builder()
      .url("$server/api/device/diagnostics")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      val arr = JSONObject(resp.body?.string().orEmpty()).optJSONArray("logs") ?: JSONArray()
      return (0 until arr.length()).map { i ->
        val x = arr.getJSONObject(i)
        Triple(x.optLong("tsMs"), x.optString("message"),
          "${x.optString("place")} · ${x.optString("deviceName")} · ${x.optString("appVersion")}")
      }
    }
  }

  // Il campo 'error' della risposta, o "richiesta rifiutata" se manca.
  private fun errorOf(body: String?): String {
    return try {
      // A null body becomes "", which JSONObject rejects, so it lands in the fallback. Any parse
      // failure gives the same fixed message.
      JSONObject(body ?: "").optString("error").ifBlank { "richiesta rifiutata" }
    } catch (_: Throwable) { "richiesta rifiutata" }
  }

  /** Conferma al server che un comando è stato eseguito localmente. */
  fun ack(server: String, token: String, commandId: String) {
    post(server, token, "/api/device/ack", JSONObject().put("id", commandId))
  }

  /** Comandi in attesa per questo dispositivo, come JSON grezzo. */
  fun pendingCommands(server: String, token: String): List<JSONObject> {
    val req = Request.Builder()
      .url("$server/api/device/commands")
      .header("Authorization", "Bearer $token")
      .build()
    client.newCall(req).execute().use { resp ->
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      val j = JSONObject(resp.body?.string().orEmpty())
      val a = j.optJSONArray("commands") ?: JSONArray()
      val out = ArrayList<JSONObject>()
      // Every element of "commands" must be an object, or getJSONObject throws and no commands are
      // returned.
      for (i in 0 until a.length()) out.add(a.getJSONObject(i))
      return out
    }
  }

  private fun post(server: String, token: String, path: String, body: JSONObject): JSONObject {
    val req = Request.Builder()
      .url("$server$path")
      .header("Authorization", "Bearer $token")
      .post(body.toString().toRequestBody(JSON))
      .build()
    client.newCall(req).execute().use { resp ->
      val raw = resp.body?.string().orEmpty()
      // A 401 is reported as "unauthorized" rather than "HTTP 401", so callers can tell a rejected
      // token from other failures. The body is read before any status check.
      if (resp.code == 401) throw Failure("unauthorized")
      if (!resp.isSuccessful) throw Failure("HTTP ${resp.code}")
      // An empty or non-JSON success body becomes an empty object, so callers' optX reads return
      // their defaults instead of throwing.
      return runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    }
  }
  /**
   * La quota del server è finita; riprendeMs dice quando riprende.
   */
  class QuotaFinita(val riprendeMs: Long) : Exception("quota")
}
