package com.lorrolor.maps

/** Di che cosa parla un evento. */
enum class Tipo { LIMITE, AUTOVELOX }
