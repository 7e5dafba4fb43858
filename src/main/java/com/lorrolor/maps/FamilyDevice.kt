/*
 * Immutable value record of one member's device: owner, online and last-seen state, battery,
 * ringing and location flags.
 */
package com.lorrolor.maps

data class FamilyDevice(
    val id: String,
    val memberEmail: String,
    val memberName: String,
    val name: String,
    val online: Boolean,
    val lastSeenMs: Long?,
    val battery: Int?,
    val charging: Boolean,
    val ringing: Boolean,
    val locationOn: Boolean,
    val custode: Boolean = false,
)
