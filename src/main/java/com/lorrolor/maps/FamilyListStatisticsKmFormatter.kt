/*
 * Formats km to one decimal in the given locale, e.g. 12.34 as 12.3 km.
 */
package com.lorrolor.maps

import java.util.Locale

internal class FamilyListStatisticsKmFormatter(private val italiano: Locale) : (Double) -> String {
    override fun invoke(km: Double): String = String.format(italiano, "%.1f km", km)
}
