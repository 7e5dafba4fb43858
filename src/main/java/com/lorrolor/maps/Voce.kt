package com.lorrolor.maps

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/**
 * Wrapper attorno al TextToSpeech di Android: imposta l'italiano e sceglie
 * la voce italiana locale di qualità più alta disponibile.
 * Le frasi possono essere precedute da un breve tono, più lungo se urgenti.
 */
class Voce(
    context: Context,
    private val quandoPronta: (Boolean) -> Unit,
) : TextToSpeech.OnInitListener {

    private val motore = TextToSpeech(context, this)
    private var pronta = false
    var muta = false

    /** Tono di avviso breve; null se il ToneGenerator non si può creare. */
    private val tono by lazy {
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
    }

    // Fine prevista della frase in corso e sua urgenza: servono a non
    // sovrapporre avvisi e a lasciare RESPIRO_MS di pausa fra uno e l'altro.
    private var finePrevistaMs = 0L
    private var urgenzaInCorso = 0
    private val RESPIRO_MS = 2500L

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            quandoPronta(false)
            return
        }
        motore.setSpeechRate(1.0f)
        motore.setPitch(1.0f)
        motore.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        // Without Italian, pronta stays false and parla stays silent for the whole life of this
        // object.
        pronta = impostaItaliano()
        quandoPronta(pronta)
    }

    /**
     * Imposta la lingua italiana; se supportata, sceglie fra le voci installate
     * quella italiana, senza rete, di qualità più alta.
     * Restituisce false se l'italiano non è supportato o mancano i dati.
     */
    private fun impostaItaliano(): Boolean {
        val stato = motore.setLanguage(Locale.ITALY)
        if (stato == TextToSpeech.LANG_NOT_SUPPORTED ||
            stato == TextToSpeech.LANG_MISSING_DATA
        ) return false
        // Prova a forzare la voce italiana migliore tra quelle installate.
        runCatching {
            motore.voices.orEmpty()
                .filter { it.locale.language == Locale.ITALY.language }
                .filter { !it.isNetworkConnectionRequired } // locale, niente download al volo
                .maxByOrNull { it.quality }
        }.getOrNull()
            ?.let { motore.voice = it }
        return true
    }

    /**
     * @param urgenza precedenza sugli altri avvisi vicini. Più alta vince
     *  sempre; a parità non si interrompe ciò che sta già parlando.
     *  Da 2 in su l'avviso ignora la pausa di respiro e usa il tono urgente.
     */
    fun parla(testo: String, conTono: Boolean = false, urgenza: Int = 0) {
        // Skipped calls leave the timing untouched, so they never delay later alerts.
        if (muta || !pronta || Microfono.silenzio) return
        val ora = System.currentTimeMillis()
        val stoParlando = ora < finePrevistaMs
        // Frase in corso: interromperla solo per un'urgenza strettamente
        // superiore. Dopo la fine prevista, lascia un attimo di respiro
        // (salvo avvisi con urgenza almeno 2).
        if (stoParlando && urgenza <= urgenzaInCorso) return
        // A low-urgency alert arriving within 2.5 s after the estimated end is dropped, not
        // queued. It is never spoken later.
        if (!stoParlando && ora < finePrevistaMs + RESPIRO_MS && urgenza < 2) return

        // Estimated speaking time is 80 ms per character, kept between 1.2 and 8 s. For example,
        // 10 characters give 1200, 50 give 4000, and 200 are capped at 8000.
        finePrevistaMs = ora + (testo.length * 80L).coerceIn(1200, 8000)
        urgenzaInCorso = urgenza
        if (conTono) suona(urgente = urgenza >= 2)
        // QUEUE_FLUSH cuts off whatever is being spoken, which is why the checks above decide when
        // interrupting is allowed.
        motore.speak(testo, TextToSpeech.QUEUE_FLUSH, null, testo.hashCode().toString())
    }

    fun suona(urgente: Boolean) {
        if (muta || Microfono.silenzio) return
        val t = tono ?: return
        if (urgente) {
            t.startTone(ToneGenerator.TONE_PROP_BEEP2, 350)
        } else {
            t.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        }
    }

    fun taci() {
        runCatching { motore.stop() }
    }

    /**
     * Each step is wrapped separately so a failing stop does not prevent shutdown or the tone
     * release.
     */
    fun spegni() {
        runCatching { motore.stop() }
        runCatching { motore.shutdown() }
        runCatching { tono?.release() }
    }
}
