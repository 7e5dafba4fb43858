package com.lorrolor.maps

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro degli errori (crash e incidenti gestiti).
 *
 * Ogni segnalazione diventa un piccolo file JSON in una cartella locale. Alla sincronizzazione
 * con il server, i file non ancora inviati vengono raccolti insieme (al massimo [MAX_REPORTI])
 * e spediti. Se l'invio riesce, i file vengono archiviati con un'estensione `.sent`, così non
 * partono mai due volte.
 *
 * Regole di design:
 *  - Scrivere sul disco deve funzionare anche quando è proprio il collegamento a non funzionare.
 *  - Niente deve mai far cadere il chiamante: ogni operazione di scrittura o di invio è
 *    protetta e, se va male, si rinuncia in silenzio.
 */
object Crash {

    private const val REPORTI = "reports"

    /** Numero massimo di report conservati su disco e inviati per volta. */
    private const val MAX_REPORTI = 30
    private const val INVIATO = ".sent"
    private const val TAG = "MapsCrash"

    /**
     * Aggancia un gestore globale che cattura gli errori "non previsti" su qualunque thread.
     * Scrive prima il report e poi lascia comunque proseguire il comportamento normale per
     * quel tipo di errore (il gestore precedente), così non maschera proprio nulla.
     */
    fun install(context: Context) {
        // Read before replacing: inside the handler, the default would be this handler itself, so
        // calling it would loop.
        val gestorePrecedente = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { save(context, "crash", "thread ${thread.name}", error.message.orEmpty(), error) }
            gestorePrecedente?.uncaughtException(thread, error)
        }
    }

    /** Segnala un errore gestito. */
    fun report(context: Context, place: String, error: Throwable) {
        Log.w(TAG, "$place: ${error.message}", error)
        runCatching { save(context, "error", place, error.message.orEmpty(), error) }
    }

    /** Annota un evento diagnostico. */
    fun note(context: Context, place: String, message: String) {
        Log.i(TAG, "$place: $message")
        runCatching { save(context, "info", place, message, null) }
    }

    /** Scrive un singolo report su disco; gli errori arrivano al chiamante. */
    private fun save(context: Context, level: String, place: String, message: String, throwable: Throwable?) {
        val dir = File(context.filesDir, REPORTI).apply { mkdirs() }
        val report = JSONObject()
            .put("tsMs", System.currentTimeMillis())
            .put("level", level)
            .put("place", place)
            .put("message", if (throwable != null) "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}" else message)
            .put("stack", throwable?.let { StringWriter().also { w -> it.printStackTrace(PrintWriter(w)) }.toString() }.orEmpty())
            .put("appVersion", "1.47.4 (78)")
            .put("android", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
            .put("model", Build.MANUFACTURER + " " + Build.MODEL)
        // Names start with the millisecond time, so sorting by name gives age order, oldest first,
        // as long as the digit counts match.
        File(dir, "${System.currentTimeMillis()}-$level.json").writeText(report.toString())
        prune(dir)
    }

    /** Tiene i file entro [MAX_REPORTI], eliminando i più vecchi. */
    private fun prune(dir: File) {
        // Counts archived ".sent" files too, so the cap covers sent and unsent reports together,
        // and the oldest go first whatever their state.
        val files = dir.listFiles()?.sortedBy { it.name } ?: return
        if (files.size <= MAX_REPORTI) return
        files.take(files.size - MAX_REPORTI).forEach { it.delete() }
    }

    /**
     * Spinge al server i report non ancora inviati. Silenziosa: se non c'è ancora un
     * collegamento con il server, si riprova la prossima volta.
     */
    fun flush(context: Context) {
        val settings = Settings(context)
        if (!settings.paired) return
        // Archived files end in ".json.sent", so this filter leaves them out.
        val files = File(context.filesDir, REPORTI).listFiles()
            ?.filter { it.name.endsWith(".json") }
            ?.sortedBy { it.name }
            ?.take(MAX_REPORTI)
            .orEmpty()
        if (files.isEmpty()) return

        val arr = JSONArray()
        val daArchiviare = ArrayList<File>()
        files.forEach { file ->
            val report = runCatching { JSONObject(file.readText()) }.getOrNull()
            if (report == null) {
                file.delete() // illeggibile: inutile rimandarlo in eterno
                return@forEach
            }
            arr.put(report)
            daArchiviare += file
        }
        // Every file was unreadable and has been deleted, so there is nothing to send.
        if (arr.length() == 0) return

        // On failure the files keep their ".json" name and are picked up again on the next call.
        val esito = runCatching { Api.sendLogs(settings.server, settings.token, arr) }
        if (esito.isSuccess) {
            // Solo a invio riuscito si archiviano: al prossimo giro non ripartono.
            daArchiviare.forEach { it.renameTo(File(it.parentFile, it.name + INVIATO)) }
        }
    }

    /** Ultimo report non informativo, in forma leggibile, o null. Solo diagnostica. */
    fun last(context: Context): String? {
        // Newest first by name, archived ones included; "info" reports are passed over.
        val report = File(context.filesDir, REPORTI).listFiles().orEmpty().sortedByDescending { it.name }.asSequence()
            .mapNotNull { runCatching { JSONObject(it.readText()) }.getOrNull() }
            .firstOrNull { it.optString("level") != "info" } ?: return null
        return "${report.optString("place")}: ${report.optString("message")}"
    }
}
