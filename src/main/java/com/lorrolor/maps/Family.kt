/*
 * Turns a JSON snapshot of a family into an immutable Family and answers lookups over it: which
 * member owns a device, which place holds a position, and which of the viewer's arrival waits
 * involve a given person. Family.parse builds every list through mapObjects, so a missing array
 * becomes an empty list. Positions are keyed by deviceId, so a later duplicate replaces an earlier
 * one. since turns a past timestamp into an Italian relative-time phrase.
 */
package com.lorrolor.maps

import org.json.JSONArray
import org.json.JSONObject

/** Stato di Famiglia con i Luoghi. */
class Family(
    val me: Member?,
    /** Messa in pausa globale del tracciamento di TUTTA la famiglia. */
    val ferma: Boolean = false,
    val riprendeMs: Long = 0,
    val members: List<Member>,
    val devices: List<FamilyDevice>,
    val positions: Map<String, FamilyPosition>,   // per deviceId
    val places: List<Place>,
    val events: List<FamilyEvent>,
    val attese: List<Attesa> = emptyList(),
) {
    /** L'attesa attiva per questa persona (se l'ho creata io e lei é in viaggio). */
    fun attesaDi(email: String): Attesa? {
        // Returns null when there is no viewer. Both the creator and the traveller emails are
        // compared case-insensitively, and the first match in list order wins.
        val me = me?.email ?: return null
        return attese.firstOrNull { it.createdBy.equals(me, true) && it.inViaggio.any { e -> e.equals(email, true) } }
    }

    /** Tutte le mie attese di questa persona: possono accumularsi. */
    fun atteseDi(email: String): List<Attesa> {
        // Uses the same filter as attesaDi but keeps every match, so several waits for one person
        // all come back.
        val me = me?.email ?: return emptyList()
        return attese.filter { it.createdBy.equals(me, true) && it.inViaggio.any { e -> e.equals(email, true) } }
    }

    /**
     * Email match here is exact and case-sensitive, unlike attesaDi, and the first matching member
     * wins.
     */
    fun memberOf(device: FamilyDevice): Member? = members.find { it.email == device.memberEmail }

    /** Luogo nel quale sta la posizione (al netto dell'incertezza, contata al massimo 300 m). */
    fun placeOf(position: FamilyPosition): Place? = places.firstOrNull {
        // The reach is the place radius plus the accuracy capped at 300. For example, radius 150
        // and accuracy 500 give 150 + 300 = 450. When places overlap, the first one in list order
        // wins.
        distanceM(it.lat, it.lon, position.lat, position.lon) <= it.radiusM + position.accuracyM.coerceAtMost(300.0)
    }

    companion object {
        /**
         * Defaults: role "member", avatar taken from "foto" and falling back to "avatar" when
         * blank, radiusM 150, notify true, locationOn true. Nullable numbers check isNull first,
         * so a missing key or JSON null becomes Kotlin null rather than 0. JSON "arrivi" fills
         * attese, and only people without arrivatoMs count as travelling.
         */
        fun parse(json: JSONObject): Family = Family(
            members = json.optJSONArray("members").mapObjects { Member(
                email = it.optString("email"), name = it.optString("name"),
                role = it.optString("role", "member"), avatar = it.optString("foto").ifBlank { it.optString("avatar") },
            ) },
            devices = json.optJSONArray("devices").mapObjects { FamilyDevice(
                id = it.optString("id"), memberEmail = it.optString("memberEmail"),
                memberName = it.optString("memberName"), name = it.optString("name"),
                online = it.optBoolean("online"),
                lastSeenMs = if (it.isNull("lastSeenMs")) null else it.optLong("lastSeenMs"),
                battery = if (it.isNull("battery")) null else it.optInt("battery"),
                charging = it.optBoolean("charging"), ringing = it.optBoolean("ringing"),
                locationOn = it.optBoolean("locationOn", true), custode = it.optBoolean("custode"),
            ) },
            positions = json.optJSONArray("positions").mapObjects { FamilyPosition(
                deviceId = it.optString("deviceId"), tsMs = it.optLong("tsMs"),
                lat = it.optDouble("lat"), lon = it.optDouble("lon"),
                accuracyM = it.optDouble("accuracyM", 0.0),
                speedMps = if (it.isNull("speedMps")) null else it.optDouble("speedMps"),
                battery = if (it.isNull("battery")) null else it.optInt("battery"),
            ) }.associateBy { it.deviceId },
            places = json.optJSONArray("places").mapObjects { Place(
                id = it.optString("id"), name = it.optString("name"),
                lat = it.optDouble("lat"), lon = it.optDouble("lon"),
                radiusM = it.optDouble("radiusM", 150.0), notify = it.optBoolean("notify", true),
                creato = if (it.isNull("createdMs")) null else it.optLong("createdMs"),
            ) },
            events = json.optJSONArray("events").mapObjects { FamilyEvent(
                tsMs = it.optLong("tsMs"), kind = it.optString("kind"),
                title = it.optString("title"), detail = it.optString("detail"),
            ) },
            me = json.optJSONObject("me")?.let { m ->
                Member(email = m.optString("email"), name = m.optString("name"),
                    role = m.optString("role", "member"), avatar = m.optString("foto").ifBlank { m.optString("avatar") })
            },
            ferma = json.optBoolean("ferma"),
            riprendeMs = json.optLong("riprendeMs"),
            attese = json.optJSONArray("arrivi").mapObjects { a -> Attesa(
                id = a.optString("id"), label = a.optString("label"),
                lat = a.optDouble("lat"), lon = a.optDouble("lon"),
                createdBy = a.optString("createdBy"), createdMs = a.optLong("createdMs"),
                inViaggio = a.optJSONArray("persone").mapObjects { it }
                    .filter { it.isNull("arrivatoMs") }     // quelli ancora in viaggio
                    .map { it.optString("email") },
            ) },
        )
    }
}

/**
 * A null array yields an empty list. getJSONObject throws if an element is not an object.
 */
internal fun <T> JSONArray?.mapObjects(build: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { build(getJSONObject(it)) }

fun since(ms: Long?): String {
    // Null or non-positive timestamps read as never seen.
    if (ms == null || ms <= 0L) return "mai"
    // Whole seconds, truncated. A timestamp in the future gives a negative value, which falls into
    // "adesso".
    val s = (System.currentTimeMillis() - ms) / 1000
    return when {
        s < 45 -> "adesso"
        s < 120 -> "1 minuto fa"
        s < 3600 -> "${s / 60} minuti fa"
        // Hours are truncated. For example, 3600–7199 s gives "1 ora fa" and 7200 s gives "2 ore
        // fa".
        s < 86_400 -> "${s / 3600} ${if (s / 3600 == 1L) "ora" else "ore"} fa"
        // From 24 up to 48 hours reads "ieri". Beyond that, days are truncated, so 200000 s gives
        // "2 giorni fa".
        s < 172_800 -> "ieri"
        else -> "${s / 86_400} giorni fa"
    }
}
