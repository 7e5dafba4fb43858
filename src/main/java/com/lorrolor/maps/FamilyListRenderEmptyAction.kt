/*
 * Action that does nothing when invoked, a no-op () -> Unit.
 */
package com.lorrolor.maps

internal object FamilyListRenderEmptyAction : () -> Unit {
    override fun invoke() {}
}
