package com.lorrolor.maps

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Il telefono che squilla: chi lo cerca e "Ferma". */
class RingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ring)
        intent.getStringExtra("nota")?.let { findViewById<TextView>(R.id.ring_note).text = it }
        // Come uno stop_ring: il servizio manda lo stato nuovo al suo prossimo giro.
        findViewById<View>(R.id.ring_stop).setOnClickListener {
            Ringer.stop(this)
            finish()
        }
    }
}
