package com.lorrolor.maps

/** Un cambio di limite più avanti: a che distanza, su che strada, e il limite, se noto. */
data class Tratto(
    val distanzaM: Double,
    val road: Road,
    val limite: Int?,
    val limiteNoto: Boolean,
)
