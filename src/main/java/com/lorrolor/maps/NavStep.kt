package com.lorrolor.maps

/** Una manovra del percorso: la frase, la distanza in metri e dove si fa. */
data class NavStep(val text: String, val distanceM: Int, val lat: Double, val lon: Double)
