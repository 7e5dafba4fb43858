/*
 * Action that does nothing when invoked, a no-op () -> Unit.
 */
package com.lorrolor.maps

internal object FamilyListDiagnosticsEmptyAction : () -> Unit {
    override fun invoke() {}
}
