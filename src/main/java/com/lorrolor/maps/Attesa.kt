package com.lorrolor.maps

/** Un punto d'attesa: dove, chi l'ha creato e chi è in viaggio. */
data class Attesa(
    val id: String,
    val label: String,
    val lat: Double,
    val lon: Double,
    val createdBy: String,
    val inViaggio: List<String>,
    val createdMs: Long = 0
)
