package com.lorrolor.maps

/**
 * Livello di avviso da mostrare.
 */
enum class Livello { NIENTE, PREAVVISO, RALLENTA }
