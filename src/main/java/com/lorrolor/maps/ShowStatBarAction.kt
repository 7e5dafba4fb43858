/*
 * Runnable that passes layout, stat, massimo and scale to FamilyListActivity.showStatBar when run.
 */
package com.lorrolor.maps

import android.widget.FrameLayout

class ShowStatBarAction(
    val layout: FrameLayout,
    val stat: Api.GiornoStat,
    val massimo: Double,
    val scale: Float,
) : Runnable {
    override fun run() {
        FamilyListActivity.showStatBar(layout, stat, massimo, scale)
    }
}
