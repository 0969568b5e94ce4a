/*
 * Holds a request's url, name and timeout, and when executed passes them to RuntimeConfig.request
 * with the timeout converted from whole seconds to a Duration.
 */
package pellevan.saykit.billing

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.HttpUrl

class TimedRequestAction(
    private val url: HttpUrl,
    private val name: String,
    private val timeoutSeconds: Int,
) {
    suspend fun execute(): RequestCall {
        return RuntimeConfig.request(
            url = url,
            name = name,
            timeout = timeoutSeconds.toDuration(DurationUnit.SECONDS),
        )
    }
}
