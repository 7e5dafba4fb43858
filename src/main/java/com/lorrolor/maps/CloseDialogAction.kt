/*
 * Dismisses the AlertDialog held in a shared reference when invoked as a no-argument callback.
 */
package com.lorrolor.maps

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Chiude la finestra di dialogo. */
private class CloseDialogAction(
    private val finestra: Ref.ObjectRef<AlertDialog>,
) : () -> Unit {
    override fun invoke() {
        // An unset reference throws instead of being skipped.
        val dialog: AlertDialog = finestra.element
            ?: throw UninitializedPropertyAccessException("lateinit property finestra has not been initialized")
        dialog.dismiss()
    }
}
