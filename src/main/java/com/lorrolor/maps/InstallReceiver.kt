package com.lorrolor.maps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Riceve l'esito della PackageInstaller.Session: annota il successo, chiede
 * la conferma quando serve oppure, se fallisce, apre l'installatore standard
 * come rete di sicurezza.
 */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Senza stato l'esito è trattato come "serve la conferma"
        val stato = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        when (stato) {
            PackageInstaller.STATUS_SUCCESS ->
                Crash.note(context, "Updater", "aggiornamento installato")

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                if (intent.getBooleanExtra(SILENZIOSO, false)) {
                    // Partita in silenzioso ma Android chiede comunque la conferma:
                    // non apriamo alcun popup.
                    Crash.note(context, "Updater", "serve la conferma: resta la notifica")
                    return
                }
                // Altrimenti apro la schermata di conferma
                val conferma = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33 added the typed getParcelableExtra; older releases only offer the
                    // deprecated untyped overload.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // A receiver has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK.
                conferma?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Without a confirmation intent nothing opens; runCatching keeps a failed start
                // from crashing the receiver.
                if (conferma != null) runCatching { context.startActivity(conferma) }
            }

            else -> {
                val messaggio = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "senza messaggio"
                // Every status other than success or pending action lands here, with a placeholder
                // when the installer gave no message.
                Crash.report(context, "Updater.install", IllegalStateException("stato $stato: $messaggio"))
                // Rete di sicurezza: installatore standard
                Updater.ultimoApk?.let { Updater.installaConIlSistema(context, it) }
            }
        }
    }

    companion object { const val SILENZIOSO = "silenzioso" }
}
