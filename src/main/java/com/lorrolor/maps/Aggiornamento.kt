/*
 * Checks for a new version on a background thread and tells the user about it. When an update
 * exists and an activity is on top, it shows a dialog there that can lead to installing it. With
 * no usable activity it posts a notification instead.
 */
package com.lorrolor.maps

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Controlla se c'è una nuova versione e propone di installarla; se nessuna activity
 * è davanti, lo avvisa con una notifica.
 */
object Aggiornamento {

    /**
     * Set while a check is queued or running, so repeated calls return at once instead of stacking
     * checks.
     */
    @Volatile
    private var controllando = false

    /**
     * One background thread, so checks run one at a time and never on the caller's thread.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    fun controlla(context: Context) {
        if (controllando) return
        controllando = true
        io.execute {
            // Any exception from the check turns into null and is treated like "no update". The
            // flag is cleared either way.
            val disponibile = runCatching { Updater.check(context) }.getOrNull()
            controllando = false
            if (disponibile == null) return@execute
            val (versione, apk) = disponibile

            val activity = MapsApp.inCima
            if (activity == null) {
                // Niente activity davanti: basta una notifica.
                avvisaConNotifica(context, versione)
                return@execute
            }
            activity.runOnUiThread {
                // The activity can finish between reading it and this UI-thread run, so that case
                // falls back to the notification.
                if (activity.isFinishing || activity.isDestroyed) {
                    avvisaConNotifica(context, versione)
                    return@runOnUiThread
                }
                // Size shown in KiB by integer division: 1,500,000 bytes gives 1464.
                val dimensione = if (versione.differential)
                    activity.getString(R.string.update_differential, (versione.bytes / 1024).toInt())
                else activity.getString(R.string.update_full, (versione.bytes / 1024).toInt())
                AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(
                        activity.getString(R.string.update_available, versione.versionName, dimensione)
                    )
                    .setNegativeButton(R.string.update_later, null)
                    .setPositiveButton(R.string.update_install) { _, _ ->
                        if (!Updater.canInstall(activity)) {
                            // Without install permission this only offers the settings screen; the
                            // user must tap install again afterwards.
                            AlertDialog.Builder(activity)
                                .setTitle(R.string.update_permission_title)
                                .setMessage(R.string.update_permission_body)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.update_permission_open) { _, _ ->
                                    Updater.askInstallPermission(activity)
                                }
                                .show()
                            return@setPositiveButton
                        }
                        // An install failure is reported instead of thrown.
                        runCatching { Updater.install(activity, apk) }
                            .onFailure { Crash.report(activity, "Updater.install", it) }
                    }
                    .show()
            }
        }
    }

    private fun avvisaConNotifica(context: Context, versione: Updater.Available) {
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity.
        val apri = PendingIntent.getActivity(
            context, 3, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notifica = NotificationCompat.Builder(context, "message")
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(context.getString(R.string.update_ready_title))
            .setContentText(context.getString(R.string.update_ready_body, versione.versionName))
            .setAutoCancel(true)
            .setContentIntent(apri)
            .build()
        // The fixed id 77 makes a new notice replace the earlier one. Any failure to post is
        // ignored.
        runCatching { NotificationManagerCompat.from(context).notify(77, notifica) }
    }
}
