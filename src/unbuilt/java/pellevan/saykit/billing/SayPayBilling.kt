/*
 * Runs the web-shop billing flow: it fetches purchases from sayPayApi, stores them through webApi,
 * reports revenue and purchase analytics once per order, and retries failed confirmations. Most
 * public operations take one shared Mutex and move to the IO context, so their access to remote
 * and stored purchases is serialized; querySupportedProducts, checkWebShopResult and
 * acknowledgeProduct take no lock. Thrown errors, except CancellationException, become a
 * BillingOutcome holding a BillingError through handleFailure, which logs and reports to
 * analytics. A purchase goes through verification, then sayPayApi.purchase, then
 * handlePurchaseResult, which re-fetches purchases and looks for the order matching the key.
 */
package pellevan.saykit.billing

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pellevan.saykit.feature.purchase.data.db.model.DbSayPayPurchase

private const val TAG = "SayPayBilling"

internal class SayPayBilling(
    private val environment: AppDependencies,
) : BillingProvider, BillingDependencies by environment {

    /**
     * Set to the host most recently passed to showWebShop, before that host is shown.
     */
    var shop: WebShopHost? = null

    var resultListener: suspend () -> Unit = {}

    /**
     * kotlinx Mutex is not reentrant, so code running inside a locked section must not call
     * another locking method of this class, or it suspends forever.
     */
    private val mutex = Mutex()

    /**
     * Wait applied in checkWebShopResult before the pending flag is cleared and purchases are
     * re-queried.
     */
    private val checkDelay = 3.seconds

    /**
     * Fetches and stores remote purchases, tracks analytics, retries confirmations (true), then
     * drops consumable products from the returned list.
     */
    suspend fun queryNonConfirmedPurchases(): BillingOutcome {
        val request = "queryNonConfirmedPurchases"
        val operation = BillingOperation.FetchNonConfirmed
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(coroutineContexts.io) {
                        BillingOutcome(filterNonConsumables(queryNonConfirmedPurchasesInternal(true)))
                    }
                }
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable branch so coroutine cancellation propagates instead
            // of turning into a failure outcome; every wrapper here repeats this order.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.getOrElse {
            logger.logError(TAG, request, throwable = it)
            handleFailure(BillingError("$request, exception: ${it.message}"), request, operation)
        }
    }

    /**
     * Reads only stored confirmed purchases through webApi; it makes no sayPayApi call.
     */
    suspend fun queryConfirmedPurchases(): BillingOutcome {
        val request = "queryConfirmedPurchases"
        val operation = BillingOperation.FetchConfirmed
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(coroutineContexts.io) {
                        BillingOutcome(webApi.loadPurchases(PurchaseState.Confirmed))
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.getOrElse {
            logger.logError(TAG, request, throwable = it)
            handleFailure(BillingError("$request, exception: ${it.message}"), request, operation)
        }
    }

    /**
     * Maps remote purchases to NotConfirmed records without storing them or tracking analytics;
     * exceptions are not wrapped and reach the caller.
     */
    suspend fun fetchTransactions(): List<DbSayPayPurchase> {
        val request = "fetchTransactions"
        return mutex.withLock {
            withContext(coroutineContexts.io) {
                logger.logDebug(TAG, request, null)
                sayPayApi.fetchPurchases().map {
                    DbSayPayPurchase(
                        it.productId,
                        it.productType,
                        PurchaseState.NotConfirmed,
                        it.orderId,
                        it.receipt,
                        it.purchaseToken,
                        it.kind,
                        it.currency,
                        it.price
                    )
                }
            }
        }
    }

    /**
     * Exceptions from removePurchases are not wrapped and propagate to the caller.
     */
    suspend fun removeTransactions(): BillingOutcome {
        val request = "removeTransactions"
        return mutex.withLock {
            withContext(coroutineContexts.io) {
                logger.logDebug(TAG, request, null)
                BillingOutcome(webApi.removePurchases())
            }
        }
    }

    /**
     * Same path as queryNonConfirmedPurchases, but consumable purchases are kept in the result.
     */
    suspend fun restorePurchases(): BillingOutcome {
        val request = "restorePurchases"
        val operation = BillingOperation.Restore
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(coroutineContexts.io) {
                        BillingOutcome(queryNonConfirmedPurchasesInternal(true))
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.getOrElse {
            logger.logError(TAG, request, throwable = it)
            handleFailure(BillingError("$request, exception: ${it.message}"), request, operation)
        }
    }

    /**
     * The callback runs while the mutex is held, so it must not call a locking method of this
     * class. Confirmations are not retried (false).
     */
    suspend fun handleInterruptedPurchase(
        onPurchases: suspend (List<DbSayPayPurchase>) -> InterruptedPurchaseResult,
    ): InterruptedPurchaseResult {
        val request = "handleInterruptedPurchase"
        return mutex.withLock {
            withContext(coroutineContexts.io) {
                logger.logDebug(TAG, request, null)
                onPurchases(queryNonConfirmedPurchasesInternal(false))
            }
        }
    }

    suspend fun purchase(product: BillingProduct, key: String, consumable: Boolean, accountIds: AccountIds): BillingOutcome {
        val request = "purchase"
        val operation = BillingOperation.Purchase
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(coroutineContexts.io) {
                        // runCatching turns a thrown verification error into a failed Result, so
                        // handleVerification maps it to SayPayUnavailable.
                        val verification = runCatching { sayPayApi.verifyProduct(product.id, accountIds) }
                        // A null outcome means verification allows the purchase; only then is
                        // sayPayApi.purchase called. handlePurchaseResult runs inside this lock
                        // and relies on the non-locking internal query.
                        handleVerification(verification, request, operation, key)
                            ?: handlePurchaseResult(sayPayApi.purchase(product.id, key, consumable), product, key)
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.getOrElse {
            logger.logError(TAG, request, throwable = it)
            handleFailure(BillingError("$request, exception: ${it.message}"), request, operation)
        }
    }

    suspend fun confirmPurchase(purchase: ConfirmablePurchase): BillingOutcome {
        val request = "confirmPurchase"
        val operation = BillingOperation.Accept
        val result: Result<BillingOutcome> = try {
            Result.success(
                mutex.withLock {
                    withContext(coroutineContexts.io) {
                        BillingOutcome(sayPayApi.confirm(purchase))
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.getOrElse {
            logger.logError(TAG, request, throwable = it)
            handleFailure(BillingError("$request, exception: ${it.message}"), request, operation)
        }
    }

    /**
     * Takes no lock; the caller-supplied operation is only used to label a failure in logs and
     * analytics.
     */
    suspend fun querySupportedProducts(productIds: List<String>, placement: String, operation: BillingOperation): BillingOutcome {
        val request = "querySupportedProducts"
        val result: Result<BillingOutcome> = try {
            Result.success(
                withContext(coroutineContexts.io) {
                    BillingOutcome(productApi.loadProducts(productIds))
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.getOrElse {
            logger.logError(TAG, request, throwable = it)
            handleFailure(BillingError("$request, exception: ${it.message}"), request, operation)
        }
    }

    /**
     * Failures are reported through reportError and are not returned; the caller cannot tell
     * whether the shop was shown.
     */
    suspend fun showWebShop(host: WebShopHost, key: String, listener: WebShopListener) {
        val request = "showWebShop"
        val result: Result<Unit> = try {
            Result.success(
                mutex.withLock {
                    withContext(coroutineContexts.io) {
                        // Assigned before show, so shop holds this host even if show throws.
                        shop = host
                        host.show(key, listener)
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val failure = result.exceptionOrNull()
        if (failure != null) {
            reportError(request, null, failure)
        }
    }

    /**
     * Returns null when there is nothing to check, WebShopCheckResult(true or false) depending on
     * whether non-confirmed purchases exist, or WebShopCheckFailed when the query throws. Runs
     * without the mutex.
     */
    suspend fun checkWebShopResult(result: WebShopResult?, onCheck: suspend () -> Unit): Any? {
        val request = "checkWebShopResult"
        logger.logDebug(TAG, "checkWebShopResult", null)
        // Example: result null and no pending check returns null without calling onCheck or
        // waiting.
        if (result == null && !webApi.isWebShopCheckPending()) {
            logger.logDebug(TAG, request, "No reason to check")
            return null
        }
        onCheck()
        if (result != null) {
            analyticsTracking.trackWebShopEvent("purchase", result.id)
        }
        delay(checkDelay)
        // Cleared before the query, so a failed query leaves no pending flag behind, and a later
        // call with a null result returns null.
        webApi.setWebShopCheckPending(false)
        // Confirmations are not retried here (false).
        val purchases: Result<List<DbSayPayPurchase>> = try {
            Result.success(queryNonConfirmedPurchasesInternal(false))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        if (purchases.exceptionOrNull() == null) {
            val list = purchases.getOrNull()
            if (!list.isNullOrEmpty()) {
                logger.logDebug(TAG, request, "purchases=$list")
                return WebShopCheckResult(true)
            }
            logger.logDebug(TAG, request, "No purchases")
            return WebShopCheckResult(false)
        }
        // Passes no throwable, so the analytics text is just this message.
        reportError(request, "Failed to get non confirmed purchases", null)
        return WebShopCheckFailed
    }

    /**
     * Delegates to billingStore without locking or wrapping errors.
     */
    suspend fun acknowledgeProduct(request: AcknowledgeRequest) {
        billingStore.acknowledge(request)
    }

    /**
     * Takes no lock itself; the locked public methods call it inside their lock, while
     * checkWebShopResult calls it without one. It returns what storePurchases gives back, not the
     * freshly mapped list.
     */
    suspend fun queryNonConfirmedPurchasesInternal(retryConfirmations: Boolean): List<DbSayPayPurchase> {
        logger.logDebug(TAG, "queryNonConfirmedPurchasesInternal", null)
        val remotePurchases = sayPayApi.fetchPurchases()
        val purchases = remotePurchases.map {
            DbSayPayPurchase(
                it.productId,
                it.productType,
                PurchaseState.NotConfirmed,
                it.orderId,
                it.receipt,
                it.purchaseToken,
                it.kind,
                it.currency,
                it.price
            )
        }
        // Purchases are stored before any analytics, so a tracking failure still leaves them
        // saved.
        val stored = webApi.storePurchases(purchases)
        purchases.forEach { purchase ->
            val analytics = productApi.loadAnalytics(purchase.orderId)
            // Purchases already reported to analytics are skipped
            if (analytics != null && analytics.tracked) return@forEach
            // Supplies placement, screen and payload; these are null when no request was recorded
            // for the order.
            val purchaseRequest = productApi.loadRequest(purchase.orderId, PurchaseSource.SayPay)
            analyticsTracking.trackRevenue(
                purchase.price,
                purchase.currency,
                purchase.purchaseToken,
                purchase.receipt,
                purchase.orderId,
                1,
                true
            )
            analyticsTracking.trackPurchase(
                purchase.productId,
                purchase.price,
                purchase.currency,
                purchase.purchaseToken,
                purchase.orderId,
                purchaseRequest?.placement,
                purchaseRequest?.screen,
                purchaseRequest?.payload
            )
            // Marked only after both tracking calls succeed; if either throws, the order is left
            // unmarked and is tracked again on the next query.
            productApi.markAnalyticsTracked(purchase.orderId)
        }
        // Only queryNonConfirmedPurchases and restorePurchases pass true; the purchase,
        // interruption and web-shop check paths pass false.
        if (retryConfirmations) {
            retryFailedConfirmations()
        }
        return stored
    }

    /**
     * Confirms each stored not-confirmed purchase one by one. A failure for one purchase is
     * reported and the loop goes on with the rest.
     */
    suspend fun retryFailedConfirmations() {
        val request = "retryFailedConfirmations"
        val operation = BillingOperation.Accept
        logger.logDebug(TAG, "retryFailedConfirmations", null)
        val purchases = webApi.loadNotConfirmedPurchases()
        purchases.forEach { purchase ->
            val result: Result<Boolean> = try {
                Result.success(
                    sayPayApi.confirmPurchase(
                        SayPayPurchase(
                            purchase.productId,
                            purchase.productType,
                            purchase.orderId,
                            purchase.purchaseToken,
                            purchase.receipt,
                            purchase.kind,
                            purchase.currency,
                            purchase.price
                        )
                    )
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (result.isSuccess) {
                // The stored state is looked up by purchaseToken, not by orderId.
                webApi.updateState(purchase.purchaseToken, PurchaseState.Confirmed)
                analyticsTracking.purchaseConfirmed(purchase.productId)
            } else {
                // No throwable is passed, so analytics is always notified for a failed retry.
                handleFailure(
                    BillingError("Retry confirmation, ${result.exceptionOrNull()?.message}"),
                    request,
                    operation,
                    purchase.orderId
                )
            }
        }
    }

    /**
     * Re-queries purchases after the shop flow ends and treats the order whose orderId equals key
     * as the result, regardless of the reported outcome.
     */
    suspend fun handlePurchaseResult(
        outcome: PurchaseOutcome,
        product: BillingProduct,
        key: String,
    ): BillingOutcome {
        val request = "handlePurchaseResult"
        val operation = BillingOperation.Purchase
        // Reported before the query, so interrupted purchases are counted even when the order is
        // later found.
        if (outcome is PurchaseInterrupted) {
            analyticsTracking.purchaseInterrupted(product.id)
        }

        val result: Result<List<DbSayPayPurchase>> = try {
            Result.success(queryNonConfirmedPurchasesInternal(false))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val failure = result.exceptionOrNull()
        if (failure != null) {
            return handleFailure(
                BillingError("Failed to get non confirmed purchases ${failure.message}"),
                request,
                operation,
                key,
                failure
            )
        }

        // Example: key "A1" with stored orders "A1" and "B2" selects "A1" and returns a completed
        // purchase, even if the outcome was interrupted.
        val purchase = result.getOrNull()?.firstOrNull { it.orderId == key }
        if (purchase != null) {
            logger.logDebug(TAG, request, "purchase=$purchase")
            val receipt = PurchaseReceipt(
                PurchaseSource.SayPay,
                purchase.productId,
                purchase.purchaseToken,
                purchase.orderId,
                null,
                null,
                null,
                1
            )
            // The receipt has a quantity of 1, and the three optional receipt fields are left
            // null.
            return BillingOutcome(CompletedPurchase(product, receipt, true))
        }

        if (outcome is PurchaseDone) {
            // Built directly rather than through handleFailure, so this error is neither logged
            // nor sent to analytics.
            return BillingOutcome(BillingError("No purchase in non confirmed purchases"))
        }
        // Any outcome that is not PurchaseDone goes here, so PurchaseSkipped, PurchaseCanceled or
        // PurchaseClosed fail the require check there and throw IllegalArgumentException, which
        // purchase turns into a generic failure outcome.
        return handleInterruption(outcome, request, key)
    }

    suspend fun handleInterruption(outcome: PurchaseOutcome, request: String, productId: String): BillingOutcome {
        val operation = BillingOperation.Purchase
        // The require message is the outcome itself, which names the rejected outcome in the
        // exception.
        require(
            outcome !is PurchaseDone &&
                outcome !is PurchaseSkipped &&
                outcome !is PurchaseCanceled &&
                outcome !is PurchaseClosed
        ) { outcome }
        val error: BillingError
        val throwable: Throwable?
        when (outcome) {
            is PurchaseInterrupted -> {
                error = BillingError(BillingErrorCode.SayPayInterrupted, null)
                throwable = null
            }
            is WebError -> {
                error = BillingError("Web error: ${outcome.error}")
                throwable = null
            }
            is ClientError -> {
                // The cause is kept so handleFailure can skip analytics when it is a cancellation;
                // the description wins over the cause message when present.
                throwable = outcome.cause
                error = BillingError("Client error: ${outcome.description ?: throwable?.message}")
            }
            else -> throw NoWhenBranchMatchedException()
        }
        return handleFailure(error, request, operation, productId, throwable)
    }

    /**
     * Returns null when the product can be bought through the web shop,
     * otherwise the failure result for the verification response.
     */
    suspend fun handleVerification(
        result: Result<VerificationResponse>,
        request: String,
        operation: BillingOperation,
        productId: String,
    ): BillingOutcome? {
        val response = result.getOrNull()
        if (!result.isFailure && response != null) {
            // The only path to null: sayPay true, status "available", and a non-blank webPageUrl.
            if (response.sayPay && response.status == "available") {
                val url = response.webPageUrl
                if (url != null && !url.isBlank()) {
                    return null
                }
            }
            if (response.status == "already_bought") {
                return handleFailure(BillingError(BillingErrorCode.AlreadyOwned, null), request, operation, productId)
            }
            if (response.status == "processing") {
                return handleFailure(BillingError(BillingErrorCode.PreviousPaymentStillPending, null), request, operation, productId)
            }
            if (response.status != "disabled" && response.status != "app_disabled" &&
                response.status != "country_not_supported"
            ) {
                // Example: status "available" with sayPay false and a non-blank url gives Unnamed
                // with "status=available saypay=false"; with a blank or null url it gives
                // SayPayMissingWebPageUrl.
                if (response.status != "available") {
                    return handleFailure(BillingError("Verification: ${response.status}"), request, operation, productId)
                }
                val url = response.webPageUrl
                if (url != null && !url.isBlank()) {
                    val message = "status=${response.status} saypay=${response.sayPay}"
                    return handleFailure(BillingError(BillingErrorCode.Unnamed, message), request, operation, productId)
                }
                return handleFailure(BillingError(BillingErrorCode.SayPayMissingWebPageUrl, null), request, operation, productId)
            }
            // Reached for "disabled", "app_disabled" and "country_not_supported"; it is only
            // logged, and operationFailed analytics is not called.
            val error = BillingError(BillingErrorCode.ProductNotSupported, "status=${response.status}")
            logFailure(error, request, operation, null)
            return BillingOutcome(error)
        }
        // Reached when the call threw or returned a null response; in the latter case the error
        // message is null.
        val throwable = result.exceptionOrNull()
        return handleFailure(
            BillingError(BillingErrorCode.SayPayUnavailable, throwable?.message),
            request,
            operation,
            productId,
            throwable
        )
    }

    /**
     * Keeps a purchase when its product info is missing or its type is not Consumable. Example: A
     * is consumable, B is not, C has no info, so the result is B and C. Only the first matching
     * info entry per product is checked.
     */
    suspend fun filterNonConsumables(purchases: List<DbSayPayPurchase>): List<DbSayPayPurchase> {
        val productsInfo = productApi.loadProducts(purchases.map { it.productId })
        return ArrayList<DbSayPayPurchase>().apply {
            purchases.forEach { purchase ->
                val productInfo = productsInfo.firstOrNull { it.productId == purchase.productId }
                if (productInfo == null) {
                    add(purchase)
                }
                else {
                    if (productInfo.type != ProductEntry.Consumable) {
                        add(purchase)
                    }
                }
            }
        }
    }

    /**
     * Always logs, but skips analytics when the throwable reports cancellation. Text example:
     * message "Failed" and a throwable with message "timeout" give "Failed: timeout"; with no
     * message it gives "showWebShop:timeout"; with no throwable it gives the message alone.
     */
    suspend fun reportError(method: String, message: String?, throwable: Throwable?) {
        logger.logError(TAG, method, message, throwable)
        if (throwable != null && throwable.isCancellation()) {
            return
        }
        val text = if (message != null && throwable != null) {
            "$message: ${throwable.message}"
        } else {
            message ?: "$method:${throwable?.message}"
        }
        analyticsTracking.trackError(text)
    }

    /**
     * Shared failure path: logs, notifies operationFailed unless the throwable reports
     * cancellation, and wraps the error in an outcome.
     */
    suspend fun handleFailure(
        error: BillingError,
        request: String,
        operation: BillingOperation,
        productId: String? = null,
        throwable: Throwable? = null,
    ): BillingOutcome {
        logFailure(error, request, operation, throwable)
        if (throwable == null || !throwable.isCancellation()) {
            analyticsTracking.operationFailed(error, operation, productId)
        }
        return BillingOutcome(error)
    }

    fun logFailure(
        error: BillingError,
        request: String,
        operation: BillingOperation,
        throwable: Throwable?,
    ) {
        // Example: error E with an operation whose prefix is "p" logs "error=E operation=p", with
        // the throwable attached when there is one.
        val message = "error=$error operation=${operation.prefix}"
        if (throwable == null) {
            logger.logError(TAG, request, message)
            return
        }
        logger.logError(TAG, request, message, throwable)
    }
}
