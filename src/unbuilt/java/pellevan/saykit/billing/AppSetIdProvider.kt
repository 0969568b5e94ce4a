/*
 * Supplies the app set id, fetching it once on the io context and caching the result for later
 * callers. A mutex makes concurrent first callers wait for that single fetch. Failures other than
 * cancellation are logged and become null.
 */
package pellevan.saykit.billing

import java.util.Optional
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.jvm.optionals.getOrNull

class AppSetIdProvider(
    appDependencies: AppDependencies,
) : AppSetIdSource, AppHost by appDependencies {
    private val mutex = Mutex()

    // Optional lets a missing id be cached as well.
    private var cachedId: Optional<String>? = null

    override suspend fun getOrFetchAppSetId(): String? {
        return mutex.withLock {
            // A null cache means no fetch has happened yet; an empty Optional records a fetch that
            // produced no id, so a failed fetch is not retried.
            if (cachedId == null) {
                cachedId = requestAppSetId().let { Optional.ofNullable(it) }
            }
            cachedId?.getOrNull()
        }
    }

    private suspend fun requestAppSetId(): String? {
        return try {
            withContext(coroutineContexts.io) {
                fetchAppSetId(context = this@AppSetIdProvider)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Throwable) {
            BillingLog.log(logSink(), "AppSetIdProvider", "request", error = ex)
            null
        }
    }
}
