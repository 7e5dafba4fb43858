package com.lorrolor.maps

/** Un autovelox: dove, di che tipo, il suo limite e la direzione, quando noti. */
data class Camera(
    val id: String,
    val lat: Double,
    val lon: Double,
    val kind: String,
    val maxspeed: Int?,
    val bearing: Double?,
    val source: String,
)
