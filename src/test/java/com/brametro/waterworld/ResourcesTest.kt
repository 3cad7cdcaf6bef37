/*
 * Checks that the app name string resolves and that FactoryVision, built from the application
 * context, reads the stock text on bitmaps from Frames.stock back as a (current, max) pair. It
 * checks both the default frame size and 1080×2340.
 */
package com.brametro.waterworld

import com.brametro.waterworld.Frames.stock
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun resourcesAndAssetsLoad() {
        assertEquals("BrameTro", context.getString(R.string.app_name))
        val vision = FactoryVision(context)
        assertEquals(12 to 50, vision.readSelectedStock(Frames.blank().stock("12/50")))
        assertEquals(3 to 45, vision.readSelectedStock(Frames.blank(1080, 2340).stock("3/45")))
        assertEquals(45 to 50, vision.readSelectedStock(Frames.blank().stock("45/50")))
    }
}
