/*
 * Checks that ScreenCapture.waitUntil ignores a frame that is not newer than minSeq, even when it
 * matches, and then times out returning the latest frame. A frame shown after that sequence number
 * counts as newer and is accepted.
 */
package com.brametro.waterworld

import android.graphics.Color
import com.brametro.waterworld.device.DeviceScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @Test
    fun waitUntilAcceptsOnlyNewerFramesAndTimesOutWithTheLatest() {
        Bed.reset()
        val screen = DeviceScreen()
        screen.show(Frames.blank(color = Color.RED))
        val seq = ScreenCapture.frameSeq
        // Khung hiện tại đã khớp nhưng không mới hơn minSeq: hết giờ, trả khung mới nhất.
        val (ok, latest) = Bed.drive(screen) { ScreenCapture.waitUntil(300L, seq) { it.getPixel(0, 0) == Color.RED } }
        assertFalse(ok)
        assertEquals(Color.RED, latest!!.getPixel(0, 0))
        // The returned frame is a copy, so recycling it leaves the stored latest frame usable.
        latest.recycle()
        assertFalse(ScreenCapture.latestFrameCopy!!.isRecycled)

        val (ok2, frame) = Bed.drive(screen) {
            kotlinx.coroutines.delay(100L)
            screen.show(Frames.blank(color = Color.BLUE))
            // seq still dates from the red frame, so the blue frame counts as newer and can match.
            ScreenCapture.waitUntil(300L, seq) { it.getPixel(0, 0) == Color.BLUE }
        }
        assertTrue(ok2)
        assertEquals(Color.BLUE, frame!!.getPixel(0, 0))
    }
}
