package com.lorrolor.maps

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** L'aiuto in famiglia: l'SOS volontario e il suo avviso in arrivo. */
object Aiuto {

    /** Chiede un messaggio facoltativo e manda l'SOS al servizio di posizione. */
    fun chiedi(activity: AppCompatActivity) {
        val testo = EditText(activity).apply {
            hint = activity.getString(R.string.sos_hint)
            setTextColor(activity.getColor(R.color.text))
            setHintTextColor(activity.getColor(R.color.muted))
            // 16 dp in pixels: at density 2.0, 32 px on the sides and 16 px top and bottom.
            val p = (16 * resources.displayMetrics.density).toInt()
            setPadding(p, p / 2, p, p / 2)
            maxLines = 3
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.sos_title)
            .setMessage(R.string.sos_optional)
            .setView(testo)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.sos_send) { _, _ ->
                activity.startService(
                    Intent(activity, LocationService::class.java)
                        .setAction(LocationService.SOS)
                        .putExtra("testo", testo.text.toString().trim())
                )
                // The confirmation appears right after startService and does not wait for any
                // result from the service.
                AlertDialog.Builder(activity)
                    .setMessage(R.string.sos_sent)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
            .show()
    }

    /** Banner d'allarme in famiglia: non si ferma da solo, si chiude toccando "visto". */
    fun allarme(activity: AppCompatActivity, chi: String) {
        // Without the banner in this layout, nothing happens. The text and the "visto" button are
        // optional.
        val riquadro = activity.findViewById<View>(R.id.family_allarme) ?: return
        val testo = activity.findViewById<TextView>(R.id.family_allarme_testo)
        val visto = activity.findViewById<View>(R.id.family_allarme_visto)
        testo?.text = activity.getString(R.string.sos_alarm_banner, chi)
        riquadro.visibility = View.VISIBLE
        // An alarm already pulsing stops, so the new one runs alone.
        (riquadro.getTag(R.id.family_allarme) as? Animator)?.cancel()
        // Opacità che pulsa senza fine, finché non si tocca "visto".
        val pulsa = ObjectAnimator.ofFloat(riquadro, View.ALPHA, 0.22f, 0.55f).apply {
            duration = 900
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
        pulsa.start()
        // The running animator is kept on the view itself, under the banner's own id.
        riquadro.setTag(R.id.family_allarme, pulsa)
        visto?.setOnClickListener {
            // Cancel is needed because the animation has no end of its own.
            pulsa.cancel()
            riquadro.visibility = View.GONE
        }
    }
}
