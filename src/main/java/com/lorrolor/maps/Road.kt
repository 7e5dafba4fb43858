package com.lorrolor.maps

/** Una strada del riquadro: i suoi punti [lat, lon] e il limite, quando noto. */
data class Road(
    val id: String,
    val name: String,
    val ref: String,
    val kind: String,
    val maxspeed: Int?,
    val pts: List<DoubleArray>,
    /** Da dove viene il limite: "famiglia", "legge" o altro. */
    val fonte: String = "",
    /** Chi della famiglia ha verificato il limite. */
    val verificatoDa: String = "",
) {
    /** Il nome da mostrare: il nome, o la sigla se manca. */
    val label: String get() = name.ifBlank { ref }
}
