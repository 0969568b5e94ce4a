/*
 * Keeps MutexLocker.lockAndRun's locals and progress label between suspensions. On resume it
 * stores the result and re-enters lockAndRun with itself. The suppression lets this file subclass
 * the coroutine library's internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package pellevan.saykit.billing

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlinx.coroutines.sync.Mutex

internal class LockContinuation(
    private val outer: MutexLocker,
    completion: ContinuationImpl,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var mutex: Mutex? = null
    var lock: LockHandle? = null
    var owner: Any? = null
    var value: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return outer.lockAndRun(null, this)
    }
}
