/*
 * Consumes every in-app purchase returned by a purchases query and marks each token as processed
 * in the purchase store. A failed query with a Canceled code is logged and returned as the error.
 * Other query errors go to the client's handleError, and its result ends the run when it is not
 * null. Each purchase is consumed in turn, and a failed consume does not stop the loop. The result
 * is success unless the query ended the run early.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient

internal class ConsumePurchasesCoroutine(
    private val client: GoogleBilling,
    private val tag: String,
    private val operation: BillingOperation,
) {
    suspend fun run(): OperationResult {
        BillingLog.log(
            loggerFactory = client.dependencies.logger(),
            tag = TAG,
            method = tag,
            msg = null
        )

        val purchasesResult = client.dependencies.purchaseClient().queryPurchases(ProductQuery.InApp)
        val queryResult = purchasesResult.billingResult
        val purchases = purchasesResult.purchasesList
        val queryLabel = "$tag, query purchases"

        if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val error = BillingErrorMapper.toError(queryResult, queryLabel)
            if (error.code == BillingErrorCode.Canceled) {
                BillingLog.log(
                    loggerFactory = client.dependencies.logger(),
                    tag = TAG,
                    method = tag,
                    msg = "error=$error operation=${operation.title}"
                )
                return OperationResult(error)
            }

            // When handleError returns null, the run goes on with whatever purchase list the query
            // returned.
            val earlyResult = client.handleError(error, tag, operation, false)
            if (earlyResult != null) {
                return earlyResult
            }
        }

        // Having nothing to consume counts as success.
        if (purchases.isEmpty()) {
            return OperationResult(true)
        }

        purchases.forEach { purchase ->
            val consumeResult = client.dependencies.purchaseClient().consumePurchase(purchase.purchaseToken)
            val consumeLabel = "$tag, consume purchase"

            // A Canceled consume error is only logged; other errors go to handleError, whose
            // result is ignored here.
            if (consumeResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = BillingErrorMapper.toError(consumeResult, consumeLabel)
                if (error.code == BillingErrorCode.Canceled) {
                    BillingLog.log(
                        loggerFactory = client.dependencies.logger(),
                        tag = TAG,
                        method = tag,
                        msg = "error=$error operation=${operation.title}"
                    )
                } else {
                    client.handleError(error, tag, operation, false)
                }
            }

            // Runs whether or not the consume call succeeded
            client.dependencies.purchaseStore().onPurchaseProcessed(purchase.purchaseToken)
        }
        // Success is returned even when some consume calls failed.
        return OperationResult(true)
    }

    private companion object {
        const val TAG = "GoogleBilling"
    }
}
