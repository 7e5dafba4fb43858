package com.lorrolor.maps

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * La suoneria lato telefono: tono d'allarme in loop sullo stream allarme
 * portato al volume massimo, insieme a una vibrazione ripetuta. stop()
 * ferma tutto e ripristina il volume precedente.
 */
object Ringer {
    private var player: MediaPlayer? = null
    private var previousVolume: Int? = null
    val isRinging: Boolean
        @Synchronized get() = player != null

    @Synchronized
    fun start(context: Context) {
        // A second start while ringing returns here; otherwise previousVolume would be overwritten
        // with the maximum volume and stop could not restore the original.
        if (player != null) return
        val am = context.getSystemService(AudioManager::class.java)
        // A start whose tone failed already saved the volume and raised it: that saved one stays.
        previousVolume = previousVolume ?: am.getStreamVolume(AudioManager.STREAM_ALARM)
        // Raising the volume can throw; a failure leaves the volume unchanged, and the tone still
        // plays.
        runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0) }
        // Falls back to the ringtone when no alarm sound is set.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // A tone that fails to load or play leaves no player, so isRinging stays false and a later
        // start tries again.
        player = MediaPlayer().run {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            runCatching {
                setDataSource(context, uri)
                isLooping = true
                prepare()
                start()
                this
            }.onFailure {
                release()
            }.getOrNull()
        }
        // l'avviso tattile accompagna sempre l'atto del suono:
        vibrate(context, repeating = true)
    }

    @Synchronized
    fun stop(context: Context) {
        // stop can throw if the player never reached a started state, so its failure is ignored
        // and the player is released all the same.
        player?.let { mp -> runCatching { mp.stop() }; mp.release() }
        player = null
        previousVolume?.let { v ->
            runCatching {
                context.getSystemService(AudioManager::class.java)
                    .setStreamVolume(AudioManager.STREAM_ALARM, v, 0)
            }
        }
        // Cleared so a later stop does not reapply a volume saved for an earlier ring.
        previousVolume = null
        vibrator(context)?.cancel()
    }

    fun vibrate(context: Context, repeating: Boolean = false) {
        // Waits 0 ms, vibrates 600 ms, then pauses 400 ms. Repeat index 0 loops this 1 s cycle
        // until cancel; -1 plays it once.
        val pattern = longArrayOf(0, 600, 400)
        val effect = if (repeating) VibrationEffect.createWaveform(pattern, 0)
        else VibrationEffect.createWaveform(pattern, -1)
        vibrator(context)?.vibrate(effect)
    }

    /**
     * From API 31 the vibrator comes from VibratorManager.
     */
    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
}
