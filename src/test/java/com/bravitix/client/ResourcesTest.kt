/*
 * Pins the generated numeric IDs of R.string.app_name and R.id.btn_send, and checks that the
 * pinned string ID still resolves to its text through Robolectric's application.
 */
package com.bravitix.client

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun pinnedIdsKeepTheFirstCommitsNumbers() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(0x7f10001d, R.string.app_name)
        assertEquals("Bravitix", ctx.getString(0x7f10001d))
        assertEquals(0x7f090085, R.id.btn_send)
    }
}
