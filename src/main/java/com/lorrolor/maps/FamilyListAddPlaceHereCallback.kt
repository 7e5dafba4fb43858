/*
 * Saves the current location as a place called name: with no location it only toasts, otherwise
 * the save runs on activity.io and the result is posted back to activity.main.
 */
package com.lorrolor.maps

import android.location.Location

internal class FamilyListAddPlaceHereCallback(private val activity: FamilyListActivity, private val name: String) : (Location?) -> Unit {
    override fun invoke(posizione: Location?) {
        if (posizione == null) {
            activity.toast(activity.getString(R.string.places_no_position))
            return
        }
        activity.io.execute {
            // Any exception from the save only makes ok false.
            val ok = runCatching {
                Api.savePlace(activity.settings.server, activity.settings.token, name, posizione.latitude, posizione.longitude, 150, true)
            }.isSuccess
            activity.main.post {
                activity.toast(activity.getString(if (ok) R.string.places_saved else R.string.action_failed))
                if (ok) activity.load()
            }
        }
    }
}
