/*
 * Asks the activity to confirm deleting place only when amAdmin, otherwise does nothing.
 */
package com.lorrolor.maps

internal class FamilyListRenderDeletePlaceAction(private val amAdmin: Boolean, private val activity: FamilyListActivity, private val place: Place) : () -> Unit {
    override fun invoke() {
        if (amAdmin) activity.confirmDeletePlace(place)
    }
}
