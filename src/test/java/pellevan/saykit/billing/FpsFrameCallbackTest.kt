/*
 * Drives FpsFrameCallback by hand, with frame times in nanoseconds. The first frame sets the start
 * time. Later frames are counted until one full interval has passed since the start, and the frame
 * that closes the interval is counted too. The count is then sent as a sample, and counting
 * restarts from that frame's time.
 */
package pellevan.saykit.billing

import android.view.Choreographer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class FpsFrameCallbackTest {
    @Test
    fun steadyFramesGiveTheirRateOnceAnIntervalHasPassed() = runBlocking {
        val start = Ref.LongRef()
        val count = Ref.IntRef()
        // With unlimited capacity the producer never waits on a send, so both samples stay
        // buffered until toList drains them after the block ends.
        val samples = produce(capacity = Channel.UNLIMITED) {
            val callback = FpsFrameCallback(start, count, 1_000_000_000L, this, Choreographer.getInstance())
            // The first frame only starts the clock.
            callback.doFrame(5_000_000_000L)
            assertEquals(5_000_000_000L, start.element)
            assertEquals(0, count.element)
            // 60 frames a second for one second, then 30 frames a second for one second.
            for (i in 1..60) callback.doFrame(5_000_000_000L + i * 1_000_000_000L / 60)
            assertEquals(0, count.element)
            assertEquals(6_000_000_000L, start.element)
            // The 29 frames between 6 s and 7 s are counted, but none of them reaches the
            // interval.
            for (i in 1..29) callback.doFrame(6_000_000_000L + i * 1_000_000_000L / 30)
            assertEquals(29, count.element)
            // This 30th frame reaches 7 s, so it sends 30.
            callback.doFrame(7_000_000_000L)
        }
        assertEquals(listOf(FpsSample(60), FpsSample(30)), samples.toList())
    }
}
