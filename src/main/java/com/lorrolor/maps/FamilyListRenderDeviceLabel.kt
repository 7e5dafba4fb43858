/*
 * Labels a family device as its name, a space, then since(lastSeenMs).
 */
package com.lorrolor.maps

internal object FamilyListRenderDeviceLabel : (FamilyDevice) -> CharSequence {
    override fun invoke(dispositivoFamiliare: FamilyDevice): CharSequence = dispositivoFamiliare.name + " " + since(dispositivoFamiliare.lastSeenMs)
}
