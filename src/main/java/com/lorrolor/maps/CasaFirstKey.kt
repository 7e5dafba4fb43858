package com.lorrolor.maps

/** I luoghi che si chiamano "casa" vengono per primi. */
private object CasaFirstKey : (Place) -> Comparable<*> {
    /**
     * Substring, case-insensitive: "Casa mare" also sorts first.
     */
    override fun invoke(luogo: Place): Comparable<*> =
        if (luogo.name.contains("casa", ignoreCase = true)) 0 else 1
}
