/*
 * Applies the age_guard config flag to the owner's age status. When the flag is on, an active
 * status prompts a timed age request, and a true value starts syncing before the coroutine
 * suspends until cancelled. When the flag is off, an active or true status is cleared.
 */
package pellevan.saykit.billing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation

class AgeManagerInit(private val owner: AgeManager) {
    suspend fun initAfterConfig() {
        try {
            if (owner.dependencies.config().runtime.age_guard.orFalse()) {
                owner.status?.let { status ->
                    if (status.active) {
                        owner.requestAge(timeoutCheck = true)
                    }
                }
                if (owner.status?.value == true) {
                    AgeManager.syncAge(context = owner)
                    // Keeps the coroutine alive until it is cancelled.
                    awaitCancellation()
                }
            } else {
                owner.status?.let { status ->
                    if (status.active || status.value == true) {
                        owner.clearStatus()
                    }
                }
            }
        } catch (ex: CancellationException) {
            // Rethrown so that cancellation, including the normal exit from awaitCancellation, is
            // not logged as a failure.
            throw ex
        } catch (ex: Throwable) {
            BillingLog.log(owner.dependencies.logSink(), "AgeManager", "initAfterConfig", error = ex)
        }
    }
}
