package pellevan.saykit.billing

import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

/**
 * Wraps the query so it fails with a timeout cancellation once the timeout elapses.
 */
internal class TimeoutQueryCoroutine(
    private val timeout: Duration,
    private val owner: QueryOwner,
    private val tag: String,
    private val operation: String,
) {
    /**
     * The block also receives the timeout, so it can use the same limit internally.
     */
    suspend fun run(): Any? = withTimeout(timeout) {
        TimedQueryBlock(
            timeout,
            owner,
            tag,
            operation,
        ).run()
    }
}
