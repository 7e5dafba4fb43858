package com.lorrolor.maps

/** Un luogo della famiglia: centro, raggio in metri e se avvisare. */
data class Place(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Double,
    val notify: Boolean,
    /** Quando è stato creato (epoch ms), null se non si sa. */
    val creato: Long? = null,
)
