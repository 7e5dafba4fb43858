package com.lorrolor.maps

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Il risveglio periodico: circa ogni 15 minuti l'AlarmManager sveglia il
 * telefono, riavvia il LocationService e riprogramma la sveglia.
 */
class Risveglio : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LocationService.start(context)
        // The same PendingIntent replaces the earlier alarm, so the next wake is 15 minutes from
        // this one.
        programma(context) // il colpo successivo
    }

    companion object {
        private const val OGNI_MS = 15 * 60_000L

        /** La sveglia inesatta e ripetuta. */
        fun programma(context: Context) {
            // Without an AlarmManager, nothing is scheduled.
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            val pi = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, Risveglio::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // setInexactRepeating: non richiede SCHEDULE_EXACT_ALARM
            runCatching {
                am.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + OGNI_MS,
                    OGNI_MS,
                    pi,
                )
            }
        }
    }
}
