package pellevan.saykit.billing

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** Hands the debug view models the coroutine contexts that they run their work on. */
interface CoroutineContextsProvider {
    val io: CoroutineContext
}

/**
 * Defaults to Dispatchers.IO, and a test can pass any other context instead.
 */
class CoroutineContextsImpl(override val io: CoroutineContext = Dispatchers.IO) : CoroutineContextsProvider
