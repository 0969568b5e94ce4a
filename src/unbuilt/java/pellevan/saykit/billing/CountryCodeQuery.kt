/*
 * Gets the billing country code from the billing client's config and caches it in lastOperation
 * for later calls. Every outcome comes back wrapped in a BillingOutcome. A canceled result is only
 * logged and returned. Other failed results, and any thrown exception except cancellation, go to
 * handleError together with the retry flag.
 */
package pellevan.saykit.billing

import java.util.concurrent.CancellationException

import com.android.billingclient.api.BillingClient

import pellevan.shared.util.emptyString

internal suspend fun GoogleBilling.queryCountryCode(retry: Boolean): BillingOutcome<String> {
    val functionName = "queryCountryCode"
    val operation = BillingOperation.QueryCountry
    try {
        // Reuse the country code cached by an earlier query
        lastOperation?.takeIf { it.isNotEmpty() }
            ?.let { return BillingOutcome(it) }
        val (billingResult, billingConfig) = dependencies.billingClient().query()
        val message = "$functionName, query country code"
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            val countryCode = billingConfig?.countryCode
            // This may store null or "". The cache check above skips those values, so the next
            // call queries again.
            lastOperation = countryCode
            // An OK result with no config still succeeds, with an empty code.
            return BillingOutcome(countryCode ?: emptyString)
        }
        val error = BillingErrorMapper.toError(billingResult, message)
        // A canceled result bypasses handleError, so the retry flag has no effect on it.
        return if (error.code == BillingErrorCode.Canceled) {
            BillingLog.log(
                logger = dependencies.logger,
                className = "GoogleBilling",
                functionName = functionName,
                message = "error=$error operation=${operation.value}",
            )
            BillingOutcome(error)
        } else {
            handleError(error = error, functionName = functionName, operation = operation, retry = retry)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        BillingLog.logError(
            logger = dependencies.logger,
            className = "GoogleBilling",
            functionName = functionName,
            error = e,
        )
        // The exception is wrapped as a BillingError so that it takes the same handleError path as
        // a failed response code.
        val error = BillingError("$functionName, exception: ${e.message}")
        return handleError(error = error, functionName = functionName, operation = operation, retry = retry)
    }
}
