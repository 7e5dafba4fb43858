package com.lorrolor.maps

import android.view.View
import android.widget.TextView

/** Mostra il foglio con la sua maniglia. */
internal class MostraFoglioAction(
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

/** Apre o chiude il foglio con l'elenco; la maniglia dice quanti telefoni ci sono quando è chiuso. */
private fun mostraFoglio(foglio: View, activity: FamilyActivity, maniglia: TextView, grigio: Int, lato: Int) {
    foglio.visibility = if (activity.elencoAperto) View.VISIBLE else View.GONE
    maniglia.text = if (activity.elencoAperto) "" else activity.getString(R.string.mostra_persone, activity.family?.devices?.size ?: 0)
    maniglia.setCompoundDrawablesRelativeWithIntrinsicBounds(
        Icone.drawable(activity, if (activity.elencoAperto) Icone.GIU else Icone.SU, grigio, lato), null, null, null,
    )
    maniglia.compoundDrawablePadding = (8 * activity.resources.displayMetrics.density).toInt()
}
