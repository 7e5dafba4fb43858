package com.lorrolor.maps

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    @Test
    fun unpairedPhoneOpensPairing() {
        val a = Robolectric.buildActivity(FamilyActivity::class.java).setup().get()
        assertEquals(PairActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
