package com.lorrolor.maps

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import kotlin.math.max

/**
 * Che app c'è davanti, ora, letta dagli eventi d'uso del sistema. Serve a riconoscere
 * Google Maps in primo piano. Richiede l'accesso ai dati d'uso, che si può negare.
 */
object AppDavanti {

    const val GOOGLE_MAPS = "com.google.android.apps.maps"

    private var ultimaMs = 0L
    private var ultima: String? = null
    private var lettoFinoMs = 0L

    /** Se l'app ha l'accesso ai dati d'uso. */
    fun permesso(context: Context): Boolean {
        val gestore = context.getSystemService(AppOpsManager::class.java) ?: return false
        val modo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            gestore.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName
            )
        else
            @Suppress("DEPRECATION")
            gestore.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName
            )
        // Only MODE_ALLOWED counts; MODE_DEFAULT is treated as no access.
        return modo == AppOpsManager.MODE_ALLOWED
    }

    fun quale(context: Context): String? {
        // Il risultato si riusa per due secondi.
        val adesso = System.currentTimeMillis()
        // Within 2 s the cached answer is returned. The time is stored before the query, so a
        // failed query is not retried for 2 s.
        if (adesso - ultimaMs < 2000) return ultima
        ultimaMs = adesso

        val gestore = context.getSystemService(UsageStatsManager::class.java) ?: return ultima
        // The first read looks back six hours. Later reads resume after the last event seen, so no
        // event is handled twice.
        val da = if (lettoFinoMs == 0L) adesso - 6 * 3_600_000L else lettoFinoMs
        val cronologia = runCatching { gestore.queryEvents(da, adesso) }.getOrNull() ?: return ultima

        // A single Event object is reused and refilled for each event.
        val evento = UsageEvents.Event()
        while (cronologia.hasNextEvent()) {
            cronologia.getNextEvent(evento)
            when (evento.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> ultima = evento.packageName
                // Se va in pausa quella davanti, non si sa più quale c'è.
                UsageEvents.Event.ACTIVITY_PAUSED ->
                    if (evento.packageName == ultima) ultima = null
            }
            lettoFinoMs = max(lettoFinoMs, evento.timeStamp + 1)
        }
        // With no events at all, the next read starts from this same point rather than from six
        // hours before the new time.
        if (lettoFinoMs == 0L) lettoFinoMs = da

        return ultima
    }

    /**
     * quale is not called without the permission.
     */
    fun googleMapsDavanti(context: Context): Boolean =
        permesso(context) && quale(context) == GOOGLE_MAPS
}
