package com.lorrolor.maps

/** Poi in ordine alfabetico. */
private object LuogoNameKey : (Place) -> Comparable<*> {
    /**
     * Case-sensitive String order: uppercase initials come before lowercase.
     */
    override fun invoke(luogo: Place): Comparable<*> = luogo.name
}
