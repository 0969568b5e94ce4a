/*
 * Restores Google Play purchases by walking each product query in turn. It lists receipts, records
 * pending and purchased tokens, and tries to acknowledge purchased receipts that are not yet
 * acknowledged. Receipts whose acknowledgement block yields null are paired with store product
 * details and stored product info, then reported and verified. The restored list and both token
 * lists build up across all queries and go to the store sync only after the loop ends, so any
 * early return skips that sync.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

/**
 * Restores purchases for every query in [ProductQuery.all].
 *
 * It lists pending and purchased receipts and collects their tokens. Unacknowledged
 * purchased receipts whose token lookup returns nothing are matched with their product
 * details, reported and verified. The verified ones are returned.
 *
 * A `Canceled` error returns at once. Other errors go through
 * [GoogleBilling.handleFailure]; a non-null result from it ends the sync.
 * When all queries are done, the collected tokens are handed to the store sync.
 */
internal class PurchaseSync(
    private val billing: GoogleBilling,
    private val tag: String,
    private val operation: BillingOperation,
) {

    suspend fun run(): BillingOutcome<List<PurchaseRecordItem>> {
        val services = billing.services()
        spLog(services.logger(), "GoogleBilling", tag, null)

        val restored = ArrayList<PurchaseRecordItem>()
        val pendingTokens = ArrayList<String>()
        val purchasedTokens = ArrayList<String>()

        // Queries run one after another, and results from earlier queries stay in the shared
        // lists.
        for (query in ProductQuery.all) {
            val (purchasesBillingResult, purchases) = services.productQueryProvider()
                .queryPurchases(query)
            val purchasesMessage = "$tag, query purchases ${query.id}"
            // If handleFailure returns null, the loop goes on and still uses the purchase list
            // that came with the failed result.
            if (purchasesBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = BillingErrorMapper.map(purchasesBillingResult, purchasesMessage)
                // Canceled is logged and returned directly, so it never reaches handleFailure.
                if (error.code == BillingErrorCode.Canceled) {
                    spLog(
                        services.logger(), "GoogleBilling", tag,
                        "error=$error operation=${operation.name}",
                    )
                    return BillingOutcome(error)
                }
                billing.handleFailure(
                    error = error,
                    tag = tag,
                    operation = operation,
                    alwaysReportMetric = true,
                )?.let { return it }
            }

            // Any purchase state other than PURCHASED or PENDING adds no token.
            purchases.forEach { purchase ->
                when (purchase.purchaseState) {
                    BillingClient.PurchaseState.PURCHASED -> {
                        purchasedTokens.add(purchase.purchaseToken)
                    }
                    BillingClient.PurchaseState.PENDING -> {
                        pendingTokens.add(purchase.purchaseToken)
                    }
                }
            }

            // Despite the name, this holds only PURCHASED receipts that are not yet acknowledged.
            val pendingPurchases = purchases.filter { purchase ->
                !purchase.isAcknowledged &&
                    purchase.purchaseState == BillingClient.PurchaseState.PURCHASED
            }
            // The filter acknowledges every candidate as a side effect. It keeps only those whose
            // acknowledgement block returned null.
            val failedPurchases = pendingPurchases.filter { purchase ->
                val acknowledgeResult = withBillingContext {
                    AcknowledgePurchaseBlock(
                        services.purchaseAcknowledger(), purchase.purchaseToken,
                    ).run()
                }
                acknowledgeResult == null
            }

            // A receipt covering two products adds two ids here.
            val productIds = failedPurchases.flatMap { purchase -> purchase.products }
            // When nothing is left after acknowledgement, the product and database lookups for
            // this query are skipped.
            if (productIds.isEmpty()) {
                continue
            }

            val (skuDetailsBillingResult, skuDetails) = services.productQueryProvider()
                .queryProducts(productIds, query)
            val skuDetailsMessage = "$tag, query products ${query.id}"
            // This follows the same failure rules as the purchase query. If handleFailure returns
            // null, skuDetails may be null, and pairing then finds no details.
            if (skuDetailsBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = BillingErrorMapper.map(skuDetailsBillingResult, skuDetailsMessage)
                if (error.code == BillingErrorCode.Canceled) {
                    spLog(
                        services.logger(), "GoogleBilling", tag,
                        "error=$error operation=${operation.name}",
                    )
                    return BillingOutcome(error)
                }
                billing.handleFailure(
                    error = error,
                    tag = tag,
                    operation = operation,
                    alwaysReportMetric = true,
                )?.let { return it }
            }

            val dbProductsInfo = withBillingContext {
                FetchProductsBlock(services.billingRepository(), productIds).run()
            }

            // Ids without a matching receipt or product details are dropped by mapNotNull, so they
            // are neither reported nor verified.
            productIds.asSequence().mapNotNull { productId ->
                pairPurchaseWithDetails(purchases, dbProductsInfo, skuDetails, query, productId)
            }.forEach { (product, purchase) ->
                billing.reportPurchase(product, purchase)
                val result = billing.verifyPurchase(purchase, product)

                // A null flag counts as off. In strict mode only PurchaseSuccess counts as
                // restored; otherwise every result except PurchaseNoResult counts.
                val isFilled = if (services.runtimeConfig().runtime.strict_verification_enabled.orFalse()) {
                    result is PurchaseSuccess
                } else {
                    result != PurchaseNoResult
                }

                if (isFilled) {
                    restored.add(
                        PurchaseRecordItem(
                            item = PurchaseRecord(
                                store = BillingStore.Google,
                                productId = product.id,
                                orderId = purchase.orderId,
                                payload = null,
                                verificationData = purchase.originalJson,
                                signature = purchase.signature,
                                purchaseToken = purchase.purchaseToken,
                                quantity = purchase.quantity,
                            ),
                            product = product,
                        )
                    )
                }
            }
        }

        // Tokens from every query are passed in one call, and only after all queries finish
        // without an early return.
        services.storeSync().sync(BillingStore.Google, pendingTokens, purchasedTokens)

        // Returns an empty list when no receipt was restored.
        return BillingOutcome(restored)
    }

    companion object {

        /**
         * Builds the product entry for one id and pairs it with the receipt that owns it. Returns
         * null if no receipt or no store details match the id.
         */
        private fun pairPurchaseWithDetails(
            purchases: List<Purchase>,
            dbProductsInfo: List<DbProductInfo>,
            skuDetails: List<ProductDetails>?,
            query: ProductQuery,
            productId: String,
        ): Pair<ProductEntry, Purchase>? {
            // Searches all receipts of the query, not only those kept by the acknowledgement
            // filter, and takes the first receipt listing the id.
            val purchase = purchases
                .firstOrNull { purchase -> productId in purchase.products }
                ?: return null

            // Stored info is optional, so a missing database row passes null to the mapper instead
            // of dropping the pair.
            val productInfo = dbProductsInfo
                .firstOrNull { it.productId == productId }
                ?.info

            return skuDetails.orEmpty()
                .firstOrNull { details -> details.productId == productId }
                ?.let { details ->
                    ProductDetailsMapper.toProductEntry(details, productInfo, query)
                }
                ?.let { productEntry -> productEntry to purchase }
        }
    }
}
