package com.lorrolor.maps

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors

/** L'abbinamento del telefono con un codice. */
class PairActivity : AppCompatActivity() {

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair)
        val codice = findViewById<EditText>(R.id.pair_code)
        val nome = findViewById<EditText>(R.id.pair_name)
        val bottone = findViewById<Button>(R.id.pair_button)
        val errore = findViewById<TextView>(R.id.pair_error)

        bottone.setOnClickListener {
            val code = codice.text.toString().trim()
            if (code.length != 6) { errore.setText(R.string.pair_need_six); return@setOnClickListener }
            errore.text = ""
            bottone.isEnabled = false
            val settings = Settings(this)
            val name = nome.text.toString().trim()
            io.execute {
                val esito = runCatching { Api.pair(settings.server, code, name, Build.MODEL) }
                main.post {
                    bottone.isEnabled = true
                    esito.onSuccess { p ->
                        settings.token = p.token
                        settings.deviceId = p.deviceId
                        settings.memberName = p.memberName
                        startActivity(Intent(this, FamilyActivity::class.java))
                        finish()
                    }.onFailure { e ->
                        // Il server dice perché ha rifiutato; altrimenti il messaggio generico.
                        errore.text = (e as? Api.Failure)?.message ?: getString(R.string.pair_failed)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        io.shutdown()
        super.onDestroy()
    }
}
