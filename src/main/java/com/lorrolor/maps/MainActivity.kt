package com.lorrolor.maps

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Le impostazioni: condivisione, avvisi di guida, ultimo errore, scollegamento. */
class MainActivity : AppCompatActivity() {

    private lateinit var settings: Settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        setContentView(R.layout.activity_main)
        Intestazione.monta(this, getString(R.string.settings_title))
        // Da qui si arriva anche dalla notifica d'aggiornamento: lo stesso controllo ne apre il dialogo,
        // avviato a schermo mostrato, così la risposta trova l'activity davanti.
        window.decorView.post { Aggiornamento.controlla(this) }

        findViewById<TextView>(R.id.hello).text = getString(R.string.main_hello, settings.memberName)

        // Il servizio obbedisce a Settings.sharing.
        val stato = findViewById<TextView>(R.id.status)
        fun mostraStato() = stato.setText(if (settings.sharing) R.string.status_ok else R.string.status_paused)
        findViewById<CompoundButton>(R.id.sharing_switch).apply {
            isChecked = settings.sharing
            setOnCheckedChangeListener { _, acceso -> settings.sharing = acceso; mostraStato() }
        }
        mostraStato()

        // Spenti, gli avvisi restano sospesi per un quarto d'ora, quanto il silenzio di Guardia.
        val finoA = findViewById<TextView>(R.id.alerts_off_until)
        fun mostraAvvisi() {
            finoA.visibility = if (settings.avvisiAttivi) View.GONE else View.VISIBLE
            finoA.text = getString(R.string.alerts_off_until,
                SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(settings.avvisiSospesiFinoMs)))
        }
        findViewById<CompoundButton>(R.id.alerts_switch).apply {
            isChecked = settings.avvisiAttivi
            setOnCheckedChangeListener { _, acceso ->
                settings.avvisiSospesiFinoMs = if (acceso) 0L else System.currentTimeMillis() + SOSPESI_MS
                mostraAvvisi()
            }
        }
        mostraAvvisi()

        findViewById<Button>(R.id.btn_unlink).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.unlink_title)
                .setMessage(R.string.unlink_body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.unlink_confirm) { _, _ ->
                    settings.clear()
                    startActivity(Intent(this, PairActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // L'ultimo errore registrato, nascosto se non ce n'è.
        val ultimo = Crash.last(this)
        findViewById<TextView>(R.id.last_error).apply {
            visibility = if (ultimo == null) View.GONE else View.VISIBLE
            text = ultimo?.let { getString(R.string.last_error, it) }
        }
    }

    companion object {
        private const val SOSPESI_MS = 15 * 60_000L
    }
}
