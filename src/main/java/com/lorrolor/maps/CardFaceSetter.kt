package com.lorrolor.maps

import android.graphics.Bitmap
import android.widget.ImageView

/** Quando la foto arriva, incolla la versione tonda nella card. */
private class CardFaceSetter(
    private val faccia: ImageView,
    private val lato: Int,
) : (Bitmap) -> Unit {
    override fun invoke(immagine: Bitmap) {
        // Replaces the card image with a round crop sized lato.
        faccia.setImageBitmap(Avatar.tonda(immagine, lato))
    }
}
