package com.lorrolor.maps

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import java.util.concurrent.Executors

/** La scheda di una persona. */
class PersonaActivity : AppCompatActivity() {

    private lateinit var settings: Settings
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var device: FamilyDevice? = null

    companion object {
        /** Apre la scheda della persona di questo telefono. */
        fun apri(activity: Activity, device: FamilyDevice) =
            activity.startActivity(Intent(activity, PersonaActivity::class.java).putExtra("device", device.id))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        setContentView(R.layout.activity_list)
        Intestazione.monta(this, getString(R.string.persona_scheda))
        findViewById<Button>(R.id.list_action).apply {
            text = getString(R.string.device_rename)
            setOnClickListener { device?.let { rinomina(it) } }
        }
        load()
    }

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }

    /** La scheda dall'ultima fotografia della famiglia (quella salvata, se il server non risponde). */
    private fun load() {
        io.execute {
            val f = runCatching { Api.snapshot(settings.server, settings.token, this) }.getOrNull()
            main.post {
                if (isFinishing) return@post
                val d = f?.devices?.find { it.id == intent.getStringExtra("device") }
                if (f == null || d == null) toast(getString(R.string.family_offline)) else mostra(f, d)
            }
        }
    }

    private fun mostra(f: Family, d: FamilyDevice) {
        device = d
        findViewById<Button>(R.id.list_action).visibility = View.VISIBLE
        val rows = findViewById<LinearLayout>(R.id.list_rows)
        rows.removeAllViews()
        val pos = f.positions[d.id]
        val bat = pos?.battery ?: d.battery
        fun riga(titolo: String, valore: String, colore: Int = getColor(R.color.muted)) =
            rows.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(18, 16, 18, 16)
                setBackgroundResource(R.drawable.card_background)
                addView(TextView(context).apply { text = titolo; setTextColor(getColor(R.color.text)); textSize = 16f })
                addView(TextView(context).apply { text = valore; setTextColor(colore); textSize = 13f })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = 10 })

        riga(d.memberName.ifBlank { d.memberEmail }, d.memberEmail)
        riga(getString(R.string.persona_telefono), d.name)
        riga(getString(R.string.persona_batteria), (bat?.let { "$it%" } ?: "–") + if (d.charging) " in carica" else "")
        riga(getString(R.string.persona_collegato), since(d.lastSeenMs), getColor(if (d.online) R.color.accent else R.color.muted))
        riga(
            getString(R.string.persona_posizione),
            when {
                pos != null -> (f.placeOf(pos)?.name ?: "%.5f, %.5f".format(Locale.ITALIAN, pos.lat, pos.lon)) +
                    " · " + since(pos.tsMs) + if (d.locationOn) "" else " · " + getString(R.string.persona_posizione_spenta)
                d.locationOn -> getString(R.string.family_no_position)
                else -> getString(R.string.family_location_off)
            },
        )
        pos?.let { riga(getString(R.string.persona_segnale), "± ${it.accuracyM.toInt()} m") }
    }

    /** Rinomina il telefono; la scheda si ricarica col nome nuovo. */
    private fun rinomina(d: FamilyDevice) {
        val input = EditText(this).apply {
            hint = getString(R.string.device_rename_word)
            setText(d.name)
            setTextColor(getColor(R.color.text))
            setPadding(40, 30, 40, 30)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.device_rename)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.device_rename_confirm) { _, _ ->
                val nome = input.text.toString().trim()
                if (nome.isEmpty()) return@setPositiveButton
                io.execute {
                    val ok = runCatching { Api.renameDevice(settings.server, settings.token, d.id, nome) }.isSuccess
                    main.post {
                        toast(getString(if (ok) R.string.device_renamed else R.string.action_failed))
                        if (ok) load()
                    }
                }
            }
            .show()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
