package com.lorrolor.maps

/** Una destinazione usata di recente. */
data class Meta(val lat: Double, val lon: Double, val titolo: String, val sotto: String = "")
