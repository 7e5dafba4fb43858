/*
 * Member row action: admins get activity.manage(member, data), everyone else gets
 * activity.scriviA(member).
 */
package com.lorrolor.maps

internal class FamilyListRenderManageMemberAction(private val amAdmin: Boolean, private val activity: FamilyListActivity, private val member: Member, private val data: Family) : () -> Unit {
    override fun invoke() {
        if (amAdmin) activity.manage(member, data)
        else activity.scriviA(member)
    }
}
