/*
 * Puts the received bitmap, passed through Avatar.tonda with lato, into the image view.
 */
package com.lorrolor.maps

import android.graphics.Bitmap
import android.widget.ImageView

internal class FamilyListRowAvatarCallback(private val immagine: ImageView, private val lato: Int) : (Bitmap) -> Unit {
    override fun invoke(presa: Bitmap) {
        immagine.setImageBitmap(Avatar.tonda(presa, lato))
    }
}
