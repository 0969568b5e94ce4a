/*
 * Runs two demonstrations under Robolectric. First, it wraps FpsFrameCallback in a callbackFlow
 * and prints three frame-rate samples. Then it parses a JSON object into a map through
 * ParamsTypeToken.
 */
package pellevan.saykit.billing

import android.os.Looper
import android.view.Choreographer
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.jvm.internal.Ref

/** Example: samples the frame rate for three seconds, then parses JSON params through Gson. */
@RunWith(RobolectricTestRunner::class)
class FpsAndParamsExample {
    @Test
    fun run() {
        val choreographer = Choreographer.getInstance()
        // callbackFlow hands the callback its own producer scope, which the callback sends samples
        // into. Fresh refs give it a zeroed start time and frame count.
        val fps = callbackFlow {
            val callback = FpsFrameCallback(Ref.LongRef(), Ref.IntRef(), 1_000_000_000L, this, choreographer)
            choreographer.postFrameCallback(callback)
            // awaitClose keeps the flow open, and removes the callback once the collector stops.
            awaitClose { choreographer.removeFrameCallback(callback) }
        }
        // take(3) cancels the collection after the third sample, which triggers the awaitClose
        // cleanup.
        CoroutineScope(Dispatchers.Main).launch { fps.take(3).collect { println("fps sample: $it") } }
        // This advances the main looper's clock by four seconds. That leaves room for the first
        // frame, which only starts the clock, plus three one-second intervals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        // As in ParamsTypeTokenTest, numbers come back as Double (level becomes 3.0) and the
        // nested object comes back as a map.
        val params: Map<String, Any?> = Gson().fromJson("""{"level":3,"mode":"hard","extra":{"lives":2}}""", ParamsTypeToken().type)
        println("params: $params")
    }
}
