/*
 * Immutable record of one timestamped event with its kind, title and detail text.
 */
package com.lorrolor.maps

data class FamilyEvent(
    val tsMs: Long,
    val kind: String,
    val title: String,
    val detail: String,
)
