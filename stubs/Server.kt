// Stand-in for the maker's app server, which can't be had (and commands real phones): a plain
// in-memory server on 127.0.0.1 that answers the calls of Api.kt from what it was sent before.
// Seeded from stubs/family.json; tiles, cameras and routes from stubs/roads.json; geocode from
// stubs/gazetteer.json. A `member` sees every phone of the family but only their own positions,
// history and stats; an arrival reached is told to the phones of whoever asked for it. Only for
// the tests and the README's start.
package com.lorrolor.maps.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDate
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class Server(dir: File = File(System.getProperty("stubs.dir", "stubs"))) {
  private class Membro(val email: String, var name: String, var role: String, val token: String) {
    var avvisiGuida = "auto"
    var destinatari: JSONArray? = null
  }
  private class Telefono(val id: String, val email: String, var name: String, val token: String, val model: String) {
    var lastSeenMs: Long? = null; var battery: Int? = null; var charging = false
    var ringing = false; var locationOn = true; var appVersion = ""
    val posizioni = ArrayList<JSONObject>(); val comandi = ArrayList<JSONObject>(); val logs = ArrayList<JSONObject>()
  }
  private class Codice(val email: String, val expiresMs: Long)
  private class Rifiuto(val code: Int, val error: String, val riprendeMs: Long? = null) : Exception(error)

  private val membri = ArrayList<Membro>()
  private val telefoni = ArrayList<Telefono>()
  private val luoghi = ArrayList<JSONObject>()
  private val eventi = ArrayList<JSONObject>()
  private val arrivi = ArrayList<JSONObject>()
  private val codici = HashMap<String, Codice>()
  private val limiti = HashMap<String, JSONObject>()      // road id -> {valore, verificatoDa}
  private val segnalati = ArrayList<JSONObject>()         // cameras reported by the family
  private var capo: JSONObject? = null
  private val strade: JSONArray
  private val fissi: JSONArray
  private val gazzettiere: JSONArray
  private var seq = 0
  private var richieste = 0
  private var finestraMs = System.currentTimeMillis()

  /** Requests per family (per day) before snapshot answers 503 quota. */
  var quota: Int = 1_000_000
  /** Where newer packages lie: `<versionCode>-<versionName>.apk`, and `<from>-<versionCode>.patch`, a bsdiff from that version. */
  var updateDir: File? = System.getProperty("stubs.update")?.let(::File)

  private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url: String get() = "http://127.0.0.1:${http.address.port}"

  init {
    val f = JSONObject(File(dir, "family.json").readText())
    f.getJSONArray("members").let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let {
      membri += Membro(it.getString("email"), it.getString("name"), it.optString("role", "member"), it.getString("token")) } }
    f.optJSONArray("places")?.let { a -> for (i in 0 until a.length()) luoghi += a.getJSONObject(i) }
    val r = JSONObject(File(dir, "roads.json").readText())
    strade = r.getJSONArray("roads"); fissi = r.getJSONArray("cameras")
    gazzettiere = JSONObject(File(dir, "gazetteer.json").readText()).getJSONArray("places")
    http.createContext("/") { gestisci(it) }
  }

  private fun comanda(t: Telefono, kind: String, text: String, da: Membro, daTel: Telefono?): JSONObject {
    val c = JSONObject().put("id", "cmd-${++seq}").put("kind", kind).put("text", text)
      .put("from", da.email).put("fromName", da.name).put("fromDevice", daTel?.id ?: "").put("tsMs", now())
    t.comandi += c; return c
  }

  fun start(): Server { http.start(); return this }
  fun stop() = http.stop(0)

  /** A fresh pairing code for that member, as `pairing` gives it. */
  @Synchronized fun codice(email: String = membri.first { it.role == "admin" }.email): String {
    val m = membro(email) ?: throw IllegalArgumentException(email)
    val alfabeto = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    var c: String
    do { c = (1..6).map { alfabeto.random() }.joinToString("") } while (c in codici)
    codici[c] = Codice(m.email, now() + 15 * 60_000L)
    return c
  }

  /** That member's own token (seeded or given at invite). */
  @Synchronized fun token(email: String): String = membro(email)?.token ?: throw IllegalArgumentException(email)

  private fun now() = System.currentTimeMillis()
  private fun membro(email: String) = membri.find { it.email.equals(email, true) }
  private fun evento(kind: String, title: String, detail: String) {
    eventi += JSONObject().put("tsMs", now()).put("kind", kind).put("title", title).put("detail", detail)
  }
  private fun admin(m: Membro) { if (m.role != "admin") throw Rifiuto(403, "Solo un amministratore può farlo") }
  /** A `member` sees where only their own phones are; `famiglia` and `admin` see all the family's. */
  private fun vede(io: Membro, t: Telefono) = io.role != "member" || t.email.equals(io.email, true)
  private fun foto(email: String) = "$url/api/device/foto/${URLEncoder.encode(email, "UTF-8")}"
  private fun jm(m: Membro) = JSONObject().put("email", m.email).put("name", m.name).put("role", m.role).put("foto", foto(m.email))
  private fun nul(v: Any?): Any = v ?: JSONObject.NULL
  private fun lista(xs: Iterable<Any>) = JSONArray().also { a -> xs.forEach { a.put(it) } }
  private fun ok() = JSONObject().put("ok", true)

  private fun gestisci(ex: HttpExchange) {
    val (code, corpo) = try {
      synchronized(this) { 200 to risposta(ex) }
    } catch (r: Rifiuto) {
      r.code to JSONObject().put("error", r.error).also { j -> r.riprendeMs?.let { j.put("riprendeMs", it) } }
    } catch (e: Exception) {
      400 to JSONObject().put("error", e.toString())
    }
    val bytes = if (corpo is ByteArray) corpo else corpo.toString().toByteArray()
    ex.responseHeaders.add("Content-Type", if (corpo !is ByteArray) "application/json; charset=utf-8"
      else if ("/update/" in ex.requestURI.path) "application/octet-stream" else "image/png")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  private fun risposta(ex: HttpExchange): Any {
    val path = ex.requestURI.rawPath
    if (!path.startsWith("/api/device/")) throw Rifiuto(404, "not found")
    val s = path.removePrefix("/api/device/").split("/").map { URLDecoder.decode(it, "UTF-8") }
    val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
      .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val m = ex.requestMethod
    val testo = ex.requestBody.readBytes().toString(Charsets.UTF_8)
    val b = if (testo.isBlank()) JSONObject() else JSONObject(testo)
    if (m == "GET" && s[0] == "foto" && s.size == 2) return immagine(s[1])
    if (m == "POST" && s == listOf("pair")) return abbina(b)

    val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
    val tel = telefoni.find { it.token == token }
    val io = tel?.let { membro(it.email) } ?: membri.find { it.token == token } ?: throw Rifiuto(401, "unauthorized")
    tel?.lastSeenMs = now()
    if (now() >= finestraMs + 86_400_000L) { finestraMs = now(); richieste = 0 }
    richieste++
    fun telefono() = tel ?: throw Rifiuto(403, "Serve un telefono abbinato")
    fun dev(id: String) = telefoni.find { it.id == id } ?: throw Rifiuto(404, "Telefono sconosciuto")
    fun visto(id: String) = dev(id).also { if (!vede(io, it)) throw Rifiuto(403, "Vedi solo i tuoi telefoni") }
    fun d(k: String) = q[k]?.toDoubleOrNull()

    return when {
      m == "POST" && s == listOf("positions") -> posizioni(telefono(), b)
      m == "POST" && s == listOf("state") -> telefono().run {
        if (b.has("battery")) battery = b.getInt("battery")
        charging = b.optBoolean("charging")
        if (b.has("locationOn")) locationOn = b.getBoolean("locationOn")
        if (b.has("ringing")) ringing = b.getBoolean("ringing")
        appVersion = b.optString("appVersion", appVersion); ok()
      }
      m == "POST" && s == listOf("logs") -> telefono().let { t ->
        val a = b.optJSONArray("reports") ?: JSONArray()
        for (i in 0 until a.length()) t.logs += JSONObject(a.getJSONObject(i).toString()).put("deviceName", t.name)
        JSONObject().put("received", a.length())
      }
      m == "GET" && s == listOf("tile") -> riquadro(d("lat")!!, d("lon")!!)
      m == "GET" && s == listOf("cameras", "box") ->
        JSONObject().put("cameras", lista(autovelox(d("south")!!, d("west")!!, d("north")!!, d("east")!!)))
      m == "POST" && s == listOf("cameras", "report") -> {
        val c = JSONObject().put("id", "segnalato-${++seq}").put("lat", b.getDouble("lat")).put("lon", b.getDouble("lon"))
          .put("kind", "mobile").put("maxspeed", JSONObject.NULL).put("bearing", nul(b.opt("bearing")))
          .put("source", "famiglia").put("segnalatoDa", io.name)
          .put("tsMs", now()).put("finoMs", now() + b.optInt("hours", 8) * 3_600_000L)
        segnalati += c; JSONObject().put("camera", c)
      }
      m == "POST" && s == listOf("limite") -> {
        val id = b.getString("strada")
        if ((0 until strade.length()).none { strade.getJSONObject(it).optString("id") == id }) throw Rifiuto(404, "Strada sconosciuta")
        limiti[id] = JSONObject().put("valore", b.getInt("valore")).put("verificatoDa", io.name); ok()
      }
      m == "GET" && s == listOf("geocode") -> cerca(q["q"].orEmpty(), d("lat"), d("lon"))
      m == "GET" && s == listOf("route") ->
        percorso(d("fromLat")!!, d("fromLon")!!, d("toLat")!!, d("toLon")!!, q["profile"].orEmpty(), q["evita"].orEmpty())
      m == "GET" && s == listOf("snapshot") -> {
        if (richieste > quota) throw Rifiuto(503, "quota", finestraMs + 86_400_000L)
        fotografia(io)
      }
      m == "GET" && s == listOf("history") -> storia(visto(q["device"].orEmpty()), q["hours"]?.toIntOrNull() ?: 24, q["since"]?.toLongOrNull() ?: 0L)
      m == "GET" && s == listOf("stats") ->
        statistiche(io, q["days"]?.toIntOrNull() ?: 7, q["tz"]?.toIntOrNull() ?: 0, q["device"].orEmpty().ifBlank { null }?.let { visto(it) })
      m == "GET" && s == listOf("diagnostics") -> admin(io).let { JSONObject().put("logs",
        lista(telefoni.flatMap { it.logs }.sortedByDescending { it.optLong("tsMs") }.take(100))) }
      m == "GET" && s == listOf("commands") -> JSONObject().put("commands", lista(tel?.comandi ?: emptyList()))
      m == "POST" && s == listOf("ack") -> { telefono().comandi.removeAll { it.optString("id") == b.optString("id") }; ok() }
      s[0] == "devices" && s.size == 3 && s[2] == "command" && m == "POST" -> {
        val t = dev(s[1])
        if (b.optString("kind").isBlank()) throw Rifiuto(400, "Comando vuoto")
        JSONObject().put("id", comanda(t, b.getString("kind"), b.optString("text"), io, tel).getString("id"))
      }
      s[0] == "devices" && s.size == 2 && m == "PATCH" -> dev(s[1]).let { t ->
        if (!t.email.equals(io.email, true)) admin(io)
        t.name = b.getString("name").trim().ifBlank { throw Rifiuto(400, "Nome vuoto") }; ok()
      }
      s[0] == "devices" && s.size == 2 && m == "DELETE" -> { admin(io); telefoni.remove(dev(s[1])); ok() }
      m == "POST" && s == listOf("places") -> {
        admin(io)
        val p = JSONObject().put("id", "luogo-${++seq}").put("name", b.getString("name")).put("lat", b.getDouble("lat"))
          .put("lon", b.getDouble("lon")).put("radiusM", b.optDouble("radiusM", 150.0)).put("notify", b.optBoolean("notify", true))
          .put("icon", b.optString("icon")).put("createdMs", now())
        luoghi += p; evento("luogo", "Nuovo luogo: ${p.getString("name")}", io.name); JSONObject().put("place", p)
      }
      s[0] == "places" && s.size == 2 && m == "DELETE" -> {
        admin(io)
        val p = luoghi.find { it.optString("id") == s[1] } ?: throw Rifiuto(404, "Luogo sconosciuto")
        luoghi.remove(p); evento("luogo", "Luogo tolto: ${p.optString("name")}", io.name); ok()
      }
      m == "POST" && s == listOf("members") -> {
        admin(io)
        val email = b.getString("email").trim()
        if (membro(email) != null) throw Rifiuto(409, "Già nella famiglia")
        val n = Membro(email, b.optString("name").trim().ifBlank { email.substringBefore("@") }, "member", UUID.randomUUID().toString())
        membri += n; JSONObject().put("member", jm(n))
      }
      s[0] == "members" && s.size == 2 && m == "PATCH" -> {
        admin(io)
        val r = b.getString("role")
        if (r !in listOf("admin", "member", "famiglia")) throw Rifiuto(400, "Ruolo sconosciuto")
        (membro(s[1]) ?: throw Rifiuto(404, "Persona sconosciuta")).role = r; ok()
      }
      s[0] == "members" && s.size == 2 && m == "DELETE" -> {
        admin(io)
        val x = membro(s[1]) ?: throw Rifiuto(404, "Persona sconosciuta")
        membri.remove(x); telefoni.removeAll { it.email == x.email }; codici.values.removeAll { it.email == x.email }; ok()
      }
      m == "POST" && s == listOf("pairing") -> {
        val per = b.optString("per").trim().ifBlank { io.email }
        if (!per.equals(io.email, true)) admin(io)
        if (membro(per) == null) throw Rifiuto(404, "Persona sconosciuta")
        val c = codice(per)
        JSONObject().put("code", c).put("expiresMs", codici.getValue(c).expiresMs)
      }
      m == "POST" && s == listOf("capo-guida") -> {
        admin(io)
        val id = b.optString("deviceId")
        capo = if (id.isBlank()) null
          else JSONObject().put("deviceId", dev(id).id).put("finoMs", now() + b.optInt("ore", 12) * 3_600_000L)
        // Every phone of the family learns the lead (text "deviceId finoMs"), or its removal (text "").
        val testo = capo?.let { "${it.getString("deviceId")} ${it.getLong("finoMs")}" }.orEmpty()
        for (t in telefoni) comanda(t, "capo_guida", testo, io, tel)
        JSONObject().put("capo", nul(capo?.takeIf { it.getLong("finoMs") > now() }))
      }
      m == "POST" && s == listOf("arrivi") -> {
        val chi = membro(b.getString("member")) ?: throw Rifiuto(404, "Persona sconosciuta")
        val a = JSONObject().put("id", "arrivo-${++seq}").put("label", b.optString("label")).put("lat", b.getDouble("lat"))
          .put("lon", b.getDouble("lon")).put("radiusM", b.optDouble("radiusM", 150.0))
          .put("createdBy", io.email).put("createdMs", now())
          .put("persone", JSONArray().put(JSONObject().put("email", chi.email).put("name", chi.name).put("arrivatoMs", JSONObject.NULL)))
        arrivi += a; JSONObject().put("arrivo", a)
      }
      s[0] == "arrivi" && s.size == 2 && m == "DELETE" -> {
        if (!arrivi.removeAll { it.optString("id") == s[1] }) throw Rifiuto(404, "Arrivo sconosciuto"); ok()
      }
      s[0] == "persone" && s.size == 3 && s[2] == "avvisi" -> {
        val p = membro(s[1]) ?: throw Rifiuto(404, "Persona sconosciuta")
        if (m == "PUT") {
          admin(io)
          if (b.has("avvisiGuida")) p.avvisiGuida = b.getString("avvisiGuida")
          if (b.has("destinatari")) p.destinatari = b.optJSONArray("destinatari")
        }
        JSONObject().put("avvisiGuida", p.avvisiGuida).also { j -> p.destinatari?.let { j.put("destinatari", it) } }
      }
      m == "GET" && s == listOf("update") -> aggiornamento(q["versionCode"]?.toIntOrNull() ?: 0)
      m == "GET" && s[0] == "update" && s.size == 2 && updateDir?.list()?.contains(s[1]) == true -> File(updateDir, s[1]).readBytes()
      else -> throw Rifiuto(404, "not found")
    }
  }

  /** The newest package in updateDir if newer than [da]: the patch from [da] when there is one, else the whole APK. */
  private fun aggiornamento(da: Int): JSONObject {
    fun codice(f: File) = f.name.substringBefore("-").toIntOrNull() ?: 0
    val apk = updateDir?.listFiles { f -> f.name.endsWith(".apk") }?.maxByOrNull { codice(it) }
    if (apk == null || codice(apk) <= da) return JSONObject()
    val f = File(updateDir, "$da-${codice(apk)}.patch").takeIf { it.isFile } ?: apk
    return JSONObject().put("versionCode", codice(apk)).put("versionName", apk.name.substringAfter("-").removeSuffix(".apk"))
      .put("differential", f != apk).put("bytes", f.length()).put("file", f.name)
  }

  private fun abbina(b: JSONObject): JSONObject {
    val c = codici.remove(b.optString("code").trim().uppercase()) ?: throw Rifiuto(400, "Codice non valido")
    if (c.expiresMs < now()) throw Rifiuto(400, "Codice scaduto")
    val m = membro(c.email) ?: throw Rifiuto(400, "Codice non valido")
    val t = Telefono("tel-${++seq}", m.email, b.optString("name").ifBlank { b.optString("model") }, UUID.randomUUID().toString(), b.optString("model"))
    t.appVersion = b.optString("appVersion"); t.lastSeenMs = now()
    telefoni += t
    evento("telefono", "Nuovo telefono: ${t.name}", m.name)
    return JSONObject().put("token", t.token).put("deviceId", t.id).put("memberName", m.name)
  }

  private fun posizioni(t: Telefono, b: JSONObject): JSONObject {
    val a = b.optJSONArray("positions") ?: JSONArray()
    var n = 0
    for (i in 0 until a.length()) {
      val f = a.optJSONObject(i) ?: continue
      val lat = f.optDouble("lat"); val lon = f.optDouble("lon")
      if (lat.isNaN() || lon.isNaN()) continue
      t.posizioni += f; n++
      for (arr in arrivi) {
        val ps = arr.getJSONArray("persone")
        for (k in 0 until ps.length()) {
          val p = ps.getJSONObject(k)
          if (!p.optString("email").equals(t.email, true) || !p.isNull("arrivatoMs")) continue
          if (metri(lat, lon, arr.getDouble("lat"), arr.getDouble("lon")) > arr.getDouble("radiusM")) continue
          p.put("arrivatoMs", f.optLong("tsMs", now()))
          evento("arrivo", "Arrivo a ${arr.optString("label")}", p.optString("name"))
          // Whoever asked is told on each of their phones, as a message from the one who arrived.
          val chi = membro(t.email) ?: continue
          for (x in telefoni.filter { it.email.equals(arr.optString("createdBy"), true) })
            comanda(x, "message", "Arrivo di ${chi.name} a ${arr.optString("label")}", chi, t)
        }
      }
    }
    t.posizioni.sortBy { it.optLong("tsMs") }
    return JSONObject().put("received", n)
  }

  private fun fotografia(io: Membro): JSONObject {
    val devices = telefoni.map { t ->
      JSONObject().put("id", t.id).put("memberEmail", t.email).put("memberName", membro(t.email)?.name ?: "")
        .put("name", t.name).put("model", t.model).put("appVersion", t.appVersion)
        .put("online", t.lastSeenMs?.let { now() - it < 5 * 60_000L } ?: false)
        .put("lastSeenMs", nul(t.lastSeenMs))
        .put("battery", nul(t.battery ?: t.posizioni.lastOrNull()?.takeIf { it.has("battery") }?.getInt("battery")))
        .put("charging", t.charging).put("ringing", t.ringing).put("locationOn", t.locationOn)
    }
    val positions = telefoni.filter { vede(io, it) }.mapNotNull { t -> t.posizioni.lastOrNull()?.let { JSONObject(it.toString()).put("deviceId", t.id) } }
    return JSONObject().put("me", jm(io)).put("members", lista(membri.map { jm(it) })).put("devices", lista(devices))
      .put("positions", lista(positions)).put("places", lista(luoghi)).put("events", lista(eventi.reversed().take(100)))
      .put("arrivi", lista(arrivi))
  }

  private fun storia(t: Telefono, ore: Int, since: Long): JSONObject {
    val da = maxOf(now() - ore * 3_600_000L, since)
    val pts = t.posizioni.filter { it.optLong("tsMs") >= da }
    val tratti = JSONArray()
    var tratto = JSONArray()
    pts.forEachIndexed { i, p ->
      if (i > 0 && p.optLong("tsMs") - pts[i - 1].optLong("tsMs") > 10 * 60_000L) { tratti.put(tratto); tratto = JSONArray() }
      tratto.put(JSONArray().put(p.getDouble("lat")).put(p.getDouble("lon")))
    }
    if (tratto.length() > 0) tratti.put(tratto)
    return JSONObject().put("positions", lista(pts.map {
      JSONObject().put("lat", it.getDouble("lat")).put("lon", it.getDouble("lon")).put("tsMs", it.optLong("tsMs"))
        .put("accuracyM", it.optDouble("accuracyM", 0.0)).put("speedMps", nul(it.opt("speedMps")))
    })).put("tratti", tratti)
  }

  /** Per member (a `member` sees only themselves), per local day (tz = minutes west of UTC, as Api sends it): km, speeds, minutes moving. */
  private fun statistiche(io: Membro, giorni: Int, tz: Int, solo: Telefono?): JSONObject {
    fun giorno(ms: Long) = Math.floorDiv(ms - tz * 60_000L, 86_400_000L)
    val oggi = giorno(now())
    val membriOut = (if (solo != null) listOfNotNull(membro(solo.email)) else membri.filter { io.role != "member" || it === io }).mapNotNull { m ->
      val perGiorno = sortedMapOf<Long, DoubleArray>()   // km, ms moving, max m/s, positions
      for (t in telefoni.filter { it.email == m.email && (solo == null || it === solo) }) {
        val pts = t.posizioni.filter { giorno(it.optLong("tsMs")) > oggi - giorni }
        pts.forEachIndexed { i, p ->
          val g = perGiorno.getOrPut(giorno(p.optLong("tsMs"))) { DoubleArray(4) }
          g[3] += 1.0
          val prima = pts.getOrNull(i - 1) ?: return@forEachIndexed
          val dt = p.optLong("tsMs") - prima.optLong("tsMs")
          if (dt <= 0 || dt > 10 * 60_000L || giorno(prima.optLong("tsMs")) != giorno(p.optLong("tsMs"))) return@forEachIndexed
          val dist = metri(prima.getDouble("lat"), prima.getDouble("lon"), p.getDouble("lat"), p.getDouble("lon"))
          val v = dist / (dt / 1000.0)
          if (v < 1.0) return@forEachIndexed
          g[0] += dist; g[1] += dt.toDouble(); g[2] = maxOf(g[2], v, p.optDouble("speedMps", 0.0).takeIf { !it.isNaN() } ?: 0.0)
        }
      }
      if (perGiorno.isEmpty()) return@mapNotNull null
      JSONObject().put("email", m.email).put("name", m.name).put("giorni", lista(perGiorno.map { (g, v) ->
        JSONObject().put("giorno", LocalDate.ofEpochDay(g).toString()).put("km", (v[0] / 10.0).roundToInt() / 100.0)
          .put("kmhMedia", if (v[1] > 0) ((v[0] / 1000.0) / (v[1] / 3_600_000.0)).roundToInt() else JSONObject.NULL)
          .put("kmhMax", if (v[1] > 0) (v[2] * 3.6).roundToInt() else JSONObject.NULL)
          .put("minutiInMovimento", (v[1] / 60_000.0).roundToInt())
      }))
    }
    return JSONObject().put("membri", lista(membriOut))
  }

  /** Tiles are 0.1° squares; a road is in it when its extent touches the square. */
  private fun riquadro(lat: Double, lon: Double): JSONObject {
    val i = floor(lat * 10).toInt(); val j = floor(lon * 10).toInt()
    val s = i / 10.0; val n = (i + 1) / 10.0; val w = j / 10.0; val e = (j + 1) / 10.0
    val roads = (0 until strade.length()).map { strade.getJSONObject(it) }.filter { r ->
      val p = r.getJSONArray("pts").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }
      p.minOf { it.getDouble(0) } <= n && p.maxOf { it.getDouble(0) } >= s && p.minOf { it.getDouble(1) } <= e && p.maxOf { it.getDouble(1) } >= w
    }.map { r ->
      val out = JSONObject(r.toString())
      limiti[r.optString("id")]?.let { out.put("maxspeed", it.getInt("valore")).put("fonte", "famiglia").put("verificatoDa", it.getString("verificatoDa")) }
      out
    }
    return JSONObject().put("tile", "t${i}_$j")
      .put("bounds", JSONObject().put("south", s).put("west", w).put("north", n).put("east", e))
      .put("roads", lista(roads)).put("cameras", lista(autovelox(s, w, n, e)))
  }

  private fun autovelox(s: Double, w: Double, n: Double, e: Double): List<JSONObject> {
    segnalati.removeAll { it.getLong("finoMs") < now() }
    return ((0 until fissi.length()).map { fissi.getJSONObject(it) } + segnalati)
      .filter { it.getDouble("lat") in s..n && it.getDouble("lon") in w..e }
  }

  private fun cerca(testo: String, lat: Double?, lon: Double?): JSONObject {
    val t = testo.trim()
    val tutti = luoghi.map { Triple(it.getString("name"), it.getDouble("lat"), it.getDouble("lon")) } +
      (0 until gazzettiere.length()).map { gazzettiere.getJSONObject(it) }
        .map { Triple(it.optString("label", it.getString("name")), it.getDouble("lat"), it.getDouble("lon")) }
    val trovati = if (t.isEmpty()) emptyList() else tutti.filter { it.first.contains(t, true) }
      .sortedWith(compareBy({ !it.first.startsWith(t, true) }, { if (lat != null && lon != null) metri(lat, lon, it.second, it.third) else 0.0 }))
    return JSONObject().put("results", lista(trovati.take(10).map {
      JSONObject().put("lat", it.second).put("lon", it.third).put("label", it.first)
    }))
  }

  /** The shortest way along the roads, cut every 50 m or less and joined where they share a point, with straight
   *  legs from the start to the nearest road point and from the road to the end; [evita] leaves out the roads with
   *  toll (pedaggi) or of kind motorway (autostrade). A step at the start and at each change of road, from the change
   *  of heading; speed by profile. */
  private fun percorso(aLat: Double, aLon: Double, bLat: Double, bLon: Double, profilo: String, evita: String): JSONObject {
    val nodi = HashMap<String, DoubleArray>()
    val archi = HashMap<String, ArrayList<Pair<String, JSONObject>>>()
    fun nodo(lat: Double, lon: Double) = "${Math.round(lat * 1e7)},${Math.round(lon * 1e7)}".also { nodi[it] = doubleArrayOf(lat, lon) }
    fun metri(x: DoubleArray, y: DoubleArray) = metri(x[0], x[1], y[0], y[1])
    for (r in (0 until strade.length()).map { strade.getJSONObject(it) }) {
      if ("pedaggi" in evita && r.optBoolean("toll") || "autostrade" in evita && r.optString("kind") == "motorway") continue
      val p = r.getJSONArray("pts").let { a -> (0 until a.length()).map { a.getJSONArray(it).let { q -> doubleArrayOf(q.getDouble(0), q.getDouble(1)) } } }
      for ((u, v) in p.zipWithNext()) {
        val n = ceil(metri(u, v) / 50.0).toInt().coerceAtLeast(1)
        (0..n).map { k -> nodo(u[0] + (v[0] - u[0]) * k / n, u[1] + (v[1] - u[1]) * k / n) }.zipWithNext { x, y ->
          archi.getOrPut(x) { ArrayList() } += y to r; archi.getOrPut(y) { ArrayList() } += x to r
        }
      }
    }
    val inizio = doubleArrayOf(aLat, aLon); val fine = doubleArrayOf(bLat, bLon)
    val da = nodi.keys.minByOrNull { metri(inizio, nodi.getValue(it)) } ?: throw Rifiuto(404, "Nessuna strada")
    val a = nodi.keys.minBy { metri(fine, nodi.getValue(it)) }
    val costo = hashMapOf(da to 0.0); val prima = HashMap<String, Pair<String, JSONObject>>(); val fatti = HashSet<String>()
    while (true) {
      val n = costo.filterKeys { it !in fatti }.minByOrNull { it.value }?.key ?: throw Rifiuto(404, "Nessun percorso")
      if (n == a) break
      fatti += n
      for ((x, r) in archi[n].orEmpty()) {
        val d = costo.getValue(n) + metri(nodi.getValue(n), nodi.getValue(x))
        if (d < (costo[x] ?: Double.MAX_VALUE)) { costo[x] = d; prima[x] = n to r }
      }
    }
    val giro = arrayListOf(a); val lungo = ArrayList<JSONObject>()
    while (giro[0] != da) prima.getValue(giro[0]).let { (n, r) -> giro.add(0, n); lungo.add(0, r) }
    // Points and, for each stretch between them, its road: the legs off the road count with the road they touch.
    val pts = listOf(inizio) + giro.map { nodi.getValue(it) } + listOf(fine)
    val tratti = listOf(lungo.firstOrNull()) + lungo + listOf(lungo.lastOrNull())
    val metriTratti = pts.zipWithNext { x, y -> metri(x, y) }
    fun rotta(i: Int) = pts[i].let { x -> pts[i + 1].let { y -> (Math.toDegrees(atan2((y[1] - x[1]) * cos(Math.toRadians(x[0])), y[0] - x[0])) + 360) % 360 } }
    val cambi = tratti.indices.filter { it == 0 || tratti[it] !== tratti[it - 1] }
    val steps = JSONArray()
    cambi.forEachIndexed { k, i ->
      val su = tratti[i]?.let { r -> " su " + r.optString("name").ifBlank { r.optString("ref") } }.orEmpty()
      val testo = if (i == 0) {
        val verso = rotta(metriTratti.indexOfFirst { it > 0 }.coerceAtLeast(0))
        "Parti verso " + listOf("nord", "nord-est", "est", "sud-est", "sud", "sud-ovest", "ovest", "nord-ovest")[((verso + 22.5) / 45).toInt() % 8] + su
      } else {
        val svolta = (rotta(i) - rotta(i - 1) + 540) % 360 - 180
        (if (svolta > 30) "Svolta a destra" else if (svolta < -30) "Svolta a sinistra" else "Prosegui") + su
      }
      steps.put(JSONObject().put("text", testo).put("distanceM", metriTratti.subList(i, cambi.getOrElse(k + 1) { metriTratti.size }).sum().roundToInt())
        .put("lat", pts[i][0]).put("lon", pts[i][1]))
    }
    steps.put(JSONObject().put("text", "Sei arrivato").put("distanceM", 0).put("lat", bLat).put("lon", bLon))
    val dist = metriTratti.sum()
    val mps = when (profilo) { "foot" -> 5.0; "bike" -> 15.0; else -> 50.0 } / 3.6
    return JSONObject().put("pts", lista(pts.map { JSONArray().put(it[0]).put(it[1]) })).put("steps", steps)
      .put("distanceM", dist.roundToInt()).put("durationS", (dist / mps).roundToInt())
  }

  /** The member's photo: a square in a colour of their own. */
  private fun immagine(email: String): ByteArray {
    if (membro(email) == null) throw Rifiuto(404, "Persona sconosciuta")
    val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
    val colore = (email.lowercase().hashCode() and 0x7F7F7F) or 0x404040
    for (x in 0 until 96) for (y in 0 until 96) img.setRGB(x, y, colore)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
  }

  private fun metri(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
    val dLat = Math.toRadians(bLat - aLat); val dLon = Math.toRadians(bLon - aLon)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2) * sin(dLon / 2)
    return 2 * 6_371_000.0 * atan2(sqrt(h), sqrt(1 - h))
  }
}

fun main() {
  val s = Server().start()
  println("Server: ${s.url}")
  println("Codice di abbinamento: ${s.codice()}")
  Thread.currentThread().join()
}
