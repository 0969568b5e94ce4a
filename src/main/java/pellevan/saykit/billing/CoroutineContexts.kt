package pellevan.saykit.billing

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** Hands the debug view models the coroutine contexts that they run their work on. */
interface CoroutineContextsProvider

class CoroutineContextsImpl(val io: CoroutineContext = Dispatchers.IO) : CoroutineContextsProvider
