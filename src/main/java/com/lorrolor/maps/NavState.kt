package com.lorrolor.maps

/** Lo stato della navigazione a una lettura, con la frase da dire (null se nessuna). */
data class NavState(
    val stepIndex: Int,
    val instruction: String,
    val nextInstruction: String?,
    val toManeuverM: Int,
    val remainingM: Int,
    val remainingS: Int,
    val offRoute: Boolean,
    val arrived: Boolean,
    val spoken: String?,
)
