package com.lorrolor.maps

import android.view.View
import android.widget.TextView

/** Mostra il foglio con la sua maniglia. */
private class MostraFoglioAction(
    private val foglio: View,
    private val activity: FamilyActivity,
    private val maniglia: TextView,
    private val grigio: Int,
    private val lato: Int,
) : () -> Unit {
    override fun invoke() {
        // Wraps mostraFoglio so it fits a () -> Unit callback.
        mostraFoglio(foglio, activity, maniglia, grigio, lato)
    }
}
