package com.lorrolor.maps

/** La strada su cui si è, a che distanza in metri e il suo limite. */
data class OnRoad(val road: Road, val distance: Double, val maxspeed: Int?)
