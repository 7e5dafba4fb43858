package com.lorrolor.maps

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import org.osmdroid.views.overlay.Marker

/** Quando la foto arriva, la usa come icona del marker. */
internal class MarkerIconSetter(
    private val marker: Marker,
    private val activity: FamilyActivity,
    private val lato: Int,
    private val family: Family,
    private val device: FamilyDevice,
) : (Bitmap) -> Unit {
    override fun invoke(immagine: Bitmap) {
        // Gold outline while family.attesaDi reports something for this member, otherwise colour by
        // online state.
        marker.icon = BitmapDrawable(
            activity.resources,
            Avatar.segnaposto(
                immagine, lato,
                if (family.attesaDi(device.memberEmail) != null) activity.getColor(R.color.oro)
                else Avatar.colore(device.online),
            ),
        )
        // Redraw so the new icon shows.
        activity.map.invalidate()
    }
}
