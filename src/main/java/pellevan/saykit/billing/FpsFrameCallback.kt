/*
 * Measures frame rate by re-posting itself to the Choreographer on every frame, counting frames
 * since a start timestamp and emitting a rounded FpsSample into the producer channel whenever the
 * interval elapses.
 */
package pellevan.saykit.billing

import android.view.Choreographer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlin.math.roundToInt

class FpsFrameCallback(
    val startNanos: Ref.LongRef,
    val frameCount: Ref.IntRef,
    val intervalNanos: Long,
    val scope: ProducerScope<FpsSample>,
    val choreographer: Choreographer,
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        val startTime = startNanos.element

        // A zero start acts as unset, so the first frame only records the start time.
        if (startTime == 0L) {
            startNanos.element = frameTimeNanos
        } else {
            val count = ++frameCount.element
            val elapsed = frameTimeNanos - startTime

            // Example: 30 frames over 500,000,000 ns gives 30 × 1e9 / 5e8 = 60 fps; the count and
            // start then reset to this frame.
            if (elapsed >= intervalNanos) {
                scope.trySend(
                    FpsSample(fps = (count * 1_000_000_000.0 / elapsed).roundToInt())
                )
                frameCount.element = 0
                startNanos.element = frameTimeNanos
            }
        }

        // Re-posting keeps sampling going until the callback is removed.
        choreographer.postFrameCallback(this)
    }
}
