/*
 * Runs one Play billing purchase for a product and suspends until its result is known. Before the
 * flow launches on the main context, the shared executor receives the product id and a fresh
 * CompletableDeferred. Both are reset in finally, so a launch holds those executor fields until it
 * returns or throws.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext

class PurchaseLauncher(
    private val purchaser: ProductQueryExecutor,
    private val productDetails: ProductDetails,
    private val offerId: String?,
    private val personalized: Boolean,
    private val accountTag: String?,
) {
    suspend fun launch(billingClient: BillingClient): PurchaseResult {
        try {
            purchaser.productId = productDetails.productId
            purchaser.purchaseResult = CompletableDeferred()
            val activity = ActivityResolver.resolve(purchaser.dependencies.activityHolder().activity())
            val billingResult = withContext(purchaser.dependencies.coroutineContexts.main) {
                billingClient.launchBillingFlow(
                    activity,
                    productDetails,
                    offerId,
                    personalized,
                    accountTag,
                )
            }
            // Only an OK launch awaits the deferred; any other response code is returned directly
            // as the result.
            return if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // If the deferred is null, the result falls back to ERROR with a debug message.
                purchaser.purchaseResult?.await()
                    ?: PurchaseResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage("job is null").build())
            } else {
                PurchaseResult(billingResult)
            }
        } finally {
            purchaser.productId = null
            purchaser.purchaseResult = null
        }
    }
}
