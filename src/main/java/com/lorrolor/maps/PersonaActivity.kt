package com.lorrolor.maps

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** La scheda di una persona. */
class PersonaActivity : AppCompatActivity() {

    companion object {
        /** Apre la scheda della persona di questo telefono. */
        fun apri(activity: Activity, device: FamilyDevice) =
            activity.startActivity(Intent(activity, PersonaActivity::class.java).putExtra("device", device.id))
    }
}
