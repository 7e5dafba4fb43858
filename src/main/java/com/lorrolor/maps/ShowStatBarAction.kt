package com.lorrolor.maps

import android.widget.FrameLayout

/**
 * Runnable that passes its captured values unchanged to FamilyListActivity.showStatBar.
 */
class ShowStatBarAction(
    val layout: FrameLayout,
    val stat: Api.GiornoStat,
    val value: Double,
    val scale: Float,
) : Runnable {
    override fun run() {
        FamilyListActivity.showStatBar(layout, stat, value, scale)
    }
}
