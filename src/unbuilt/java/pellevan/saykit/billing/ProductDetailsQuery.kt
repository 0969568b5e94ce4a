/*
 * Fetches product details for the given ids by running every ProductQuery in turn. Each returned
 * detail is paired with its stored product info and mapped to a ProductEntry, and the entries of
 * all queries are gathered together. A Canceled error ends the run at once. Other errors go to
 * handleError: a non-null result ends the run, null lets it go on.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient

internal class ProductDetailsQuery(
    private val client: GoogleBilling,
    private val tag: String,
    private val productIds: List<String>,
    private val operation: BillingOperation
) {
    suspend fun execute(): Any? {
        BillingLog.log(
            client.dependencies.logSink(),
            "GoogleBilling",
            tag,
            "products: " + ListFormatter.format(productIds)
        )

        if (productIds.isEmpty()) {
            return client.handleError(
                BillingError("Empty product ids"),
                tag,
                operation,
                true
            )
        }

        val queryResults = ArrayList<ProductEntry>()
        // Read once before the loop and reused for every query.
        val dbProductInfos = client.dependencies.productInfoRepository().getProductInfos(productIds)


        for (query in ProductQuery.all) {
            val (billingResult, productDetails) = client.dependencies.productQueryExecutor().execute(productIds, query)
            val logLabel = "$tag, query ${query.label}"

            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val billingError = BillingErrorMapper.map(billingResult, logLabel)
                // Canceled skips handleError: it is only logged and returned as an error outcome.
                if (billingError.code == BillingErrorCode.Canceled) {
                    BillingLog.log(
                        client.dependencies.logSink(),
                        "GoogleBilling",
                        tag,
                        "error=$billingError operation=${operation.name}"
                    )
                    return BillingOutcome(billingError)
                }
                // When this returns null, any details that came back with the failed result are
                // still mapped below.
                client.handleError(
                    billingError,
                    tag,
                    operation,
                    true
                )?.let {
                    return it
                }
            }

            if (productDetails != null) {
                val entries = ArrayList<ProductEntry>()
                for (productDetail in productDetails) {
                    // Takes the first stored info with the same productId, or null when there is
                    // none.
                    val dbProductInfo = dbProductInfos.firstOrNull { it.productId == productDetail.productId }
                    val entry = ProductDetailsMapper.map(productDetail, dbProductInfo?.storedData, query)
                    // The mapper may return null, and such details are dropped.
                    if (entry != null) {
                        entries.add(entry)
                    }
                }
                queryResults.addAll(entries)
            }
        }

        // Returned even when earlier queries failed and handleError returned null. In that case
        // the list holds only the entries that were mapped.
        return BillingOutcome(queryResults)
    }
}
