/*
 * Sends a batch of events over the network and turns the plain-text reply into a send result. Its
 * logger, coroutine contexts and request call come from the dependencies object by delegation. The
 * request runs on the IO context. Any failure other than cancellation is logged and returned as
 * SendFailed, never thrown.
 */
package pellevan.saykit.billing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

import pellevan.saykit.util.NetworkError

internal class AnalyticsEventsSender(
    dependencies: AppDependencies,
) : EventsSender, EventsSenderDependencies by dependencies {

    suspend fun sendEvents(events: EventsBatch): EventsSendResult {
        val functionName = "sendEvents"
        BillingLog.log(
            logger = logger,
            className = "AnalyticsEventsSender",
            functionName = functionName,
            message = "events=${events.size}",
        )
        // Stays null unless the response is successful and has a body. A null here makes the check
        // below throw into the catch.
        var body: String? = null
        try {
            val response = withContext(coroutineContexts.io.value) { sendRequest(events) }
            if (response.isSuccessful) {
                body = response.body?.readUtf8()
            }
            BillingLog.log(
                logger = logger,
                className = "AnalyticsEventsSender",
                functionName = functionName,
                message = "response=${body ?: response.message}",
            )
            // A failed response or an empty reply ends up as SendFailed carrying this error's code
            // and message, through the catch below.
            body ?: throw NetworkError("code=${response.code}, message=${response.message}")
            // The match ignores case, so "OK" and "Ok" both give SendSucceeded. Any text other
            // than "ok" or "off" counts as a failure.
            return when (body.lowercase()) {
                "ok" -> SendSucceeded
                "off" -> SendingDisabled
                else -> SendFailed(NetworkError("Invalid response body: $body"))
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine stops it, instead of being reported as a
            // failed send.
            throw e
        } catch (e: Throwable) {
            BillingLog.logError(
                logger = logger,
                className = "AnalyticsEventsSender",
                functionName = functionName,
                error = e,
            )
            return SendFailed(e)
        }
    }

}
