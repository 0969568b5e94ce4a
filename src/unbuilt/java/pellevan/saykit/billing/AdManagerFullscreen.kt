/*
 * Decides whether interstitial and rewarded fullscreen ads may be shown, shows them from mediated
 * preloads or from a house ad, and logs their lifecycle. The show methods run gates (options,
 * premium, placement rules, memory, offerwall, a minimum interval) and only then write the
 * per-show fields. They hand ads to a shower whose callback stores each ad in a per-unit map, and
 * the handle*Shown/Closed and paid methods later read those fields and maps to log and emit to the
 * shared flows, then clear them. A rewarded request can be served by interstitials, marked by
 * isRewardedFlow, so interstitial close handling then runs the rewarded callback and reward logic.
 * The fetch methods back off by a retry count and start a numbered fetch.
 */
package pellevan.saykit.billing

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import pellevan.saykit.SayKitAdDisplayedData
import pellevan.saykit.SayKitAdRevenuePaidData
import pellevan.saykit.SayKitAdShownData
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback
import pellevan.saykit.platform.ErrorReporterImpl
import pellevan.shared.util.isEmpty

/**
 * Unqualified members such as currentConfig, intervalInterstitialToRewarded, timeDiffer-style
 * accessors and addWatchSeconds are not declared here and resolve through the implemented
 * interfaces, with AdManagerDependencies forwarded to services. Only the two fetch counters are
 * atomic; every other field is a plain var.
 */
internal class AdManagerFullscreen(private val services: AppDependencies) : FullscreenAdFacade, AdManagerDependencies by services {

    /**
     * Current backoff in seconds for interstitial fetches, kept between 0 and 10; a live or reset
     * fetch sets it to 0.
     */
    private var interstitialLoadRetries = 0
    /**
     * Same backoff count as interstitialLoadRetries, but for rewarded fetches.
     */
    private var rewardedLoadRetries = 0
    /**
     * Memory level captured at show time and refreshed at each waterfall step;
     * handleInterstitialShown logs the drop from this value as the event size.
     */
    private var memoryCountAtShow: Int = 0
    /**
     * Non-null from the moment a show starts until the interstitial sequence ends or a rewarded ad
     * closes; reportAdOverlap logs an error when a new show is requested while it is set.
     */
    private var currentAd: ShowingAd? = null
    /**
     * Reset to 0 when an interstitial or replacement show starts and at each waterfall step;
     * logged on close only when above zero.
     */
    var interstitialClickCount = 0
    /**
     * Reset to 0 when a rewarded show starts and after a rewarded close; logged on close only when
     * above zero.
     */
    var rewardedClickCount = 0
    /**
     * Time of the last final close of either ad type; evaluateRewardedReplacement compares the
     * time elapsed since it with iir_second_timeout.
     */
    private var lastCloseTime: Duration? = null
    private var interstitialClosedCallback: SayKitInterstitialClosedCallback? = null
    private var rewardedClosedCallback: SayKitRewardedClosedCallback? = null
    private var currentPlacement: String? = null
    private var rewardedPlacement: String? = null
    /**
     * True while interstitials are standing in for a rewarded request. It routes close handling to
     * the rewarded callback, selects the rewarded preload manager for impressions and the
     * rewardedShownAt clock for show time. Only showInterstitial sets it back to false.
     */
    private var isRewardedFlow: Boolean = false
    /**
     * Why the current replacement was chosen; LiveReplace is read when building the impression,
     * tag and close logs.
     */
    private var replaceReason: ReplaceReason? = null
    /**
     * Probability list captured at the last interstitial impression, reused in later tag and close
     * logs.
     */
    private var liveAds: List<Int>? = null
    /**
     * Number of InterstitialWins replacements since the last rewarded close;
     * evaluateRewardedReplacement stops price-based replacement once it reaches
     * interstitial_reward_times.
     */
    private var interstitialWinCount = 0
    /**
     * Set by triggerRewardGrantedIfReady once a replacement step has run past the reward timeout;
     * cleared only when a new replacement starts.
     */
    private var rewardReceived = false
    /**
     * Passed to the rewarded callback in handleRewardedClosed; reset to false when a rewarded show
     * starts and after the close.
     */
    var rewardGranted = false

    /**
     * The PreloadedAd returned by the shower callback, keyed by ad unit id, looked up as the
     * preloaded data for impression, paid and close logs; cleared on the last interstitial step.
     */
    private val interstitialAdsByUnit = mutableMapOf<String, PreloadedAd>()
    /**
     * Same per-unit store for rewarded shows, cleared when a rewarded ad closes.
     */
    private val rewardedAdsByUnit = mutableMapOf<String, PreloadedAd>()
    /**
     * Set when a house interstitial starts or when the interstitial shower callback runs; the
     * interval gate in showInterstitial and the interstitial show time both measure from it.
     */
    private var interstitialShownAt = Duration.ZERO
    /**
     * Set by rewarded and replacement shows; gates the next rewarded or replacement show and times
     * rewarded and replacement closes.
     */
    private var rewardedShownAt = Duration.ZERO
    private var interstitialDelay = Duration.ZERO
    /**
     * Each fetch takes the next value as its id, logged as "fid", so fetch logs can be told apart
     * and ordered.
     */
    private val interstitialFetchCounter = AtomicInteger(0)
    private val rewardedFetchCounter = AtomicInteger(0)

    /**
     * MutableSharedFlow built with no replay and no buffer: emit suspends until every current
     * subscriber has taken the value, and a value emitted with no subscribers is lost.
     */
    val interstitialDisplayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val interstitialPaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    val interstitialClosedFlow = MutableSharedFlow<SayKitAdShownData>()

    val rewardedDisplayedFlow = MutableSharedFlow<SayKitAdDisplayedData>()
    val rewardedPaidFlow = MutableSharedFlow<SayKitAdRevenuePaidData>()
    val rewardedClosedFlow = MutableSharedFlow<SayKitAdShownData>()

    /**
     * Classifies rewarded readiness without showing anything. The placement is normalized (null to
     * "ad_rewarded_null", blank to "ad_rewarded_empty", "  shop " to "shop") and checked in
     * Availability mode. Then a possible replacement is evaluated, and only if there is none are
     * the mediated preloads and the house ad consulted.
     */
    fun getRewardedAvailability(placement: String?): RewardedAvailability {
        val rewardedPlacement = when {
            placement == null -> "ad_rewarded_null"
            placement.trim().isEmpty() -> "ad_rewarded_empty"
            else -> placement.trim()
        }

        val placementCheck = (services.placementRules() as PlacementRulesImpl).check(
            rewardedPlacement,
            true,
            Duration.ZERO,
            PlacementCheckMode.Availability,
            false,
        )
        // A denied placement ends the check here; any other placement result falls through.
        if (placementCheck is PlacementDenied) return RewardedUnavailable

        // resetOnly = true makes the evaluation pick preloads with the ready flag off; the
        // evaluation itself changes no fields.
        return when (val result = evaluateRewardedReplacement(resetOnly = true)) {
            is ReplaceWithInterstitial -> RewardedAvailable
            is ReplacementSkipped -> RewardedSkipped(result.reason)
            is NoReplacement -> {
                // Loading versus unavailable is reported only when neither a mediated preload is
                // ready nor a house ad exists.
                if (!(services.rewardedPreloads() as PreloadManagerImpl).isReady() &&
                    !(services.houseAds() as HouseAdsImpl).isAvailable(AdType.Rewarded)
                ) {
                    if ((services.rewardedPreloads() as PreloadManagerImpl).isLoading()) RewardedLoading else RewardedUnavailable
                } else {
                    RewardedAvailable
                }
            }
        }
    }

    /**
     * Returns true once a show has been started, false if any gate rejects. Gates run in order:
     * overlap log, disabled option, premium, placement, memory, fill, offerwall, interval; the
     * per-show fields are written only after all of them pass.
     */
    fun showInterstitial(
        placement: String?,
        timestamp: Duration,
        video: Boolean,
        callback: SayKitInterstitialClosedCallback?,
    ): Boolean {
        // Runs before any gate, so even a call that is then rejected logs the overlap.
        reportAdOverlap("Interstitial")

        if ((services.initOptions() as InitOptionsImpl).params.disableInterstitial) return false
        if ((services.premiumStatus() as PremiumStatusImpl).isPremium.value) return false

        // The video flag is copied onto each picked preload; selectReason comes from the same pick
        // and is handed to the shower.
        val readyPreloads = (services.interstitialPreloads() as PreloadManagerImpl).pick(false, true)
        val selectReason = readyPreloads?.auction
        val adInfos = readyPreloads?.preloads?.map { it.copy(video = video) }

        // Same normalization as for rewarded, with the interstitial names: null gives
        // "ad_interstitial_null", blank gives "ad_interstitial_empty".
        val interstitialPlacement = when {
            placement == null -> "ad_interstitial_null"
            placement.trim().isEmpty() -> "ad_interstitial_empty"
            else -> placement.trim()
        }
        // Tells the placement rules a house ad will serve: true only when one is available and no
        // mediated preload was picked.
        val houseAdFallback = (services.houseAds() as HouseAdsImpl).isAvailable(AdType.Interstitial) && adInfos.isNullOrEmpty()
        val placementCheck = (services.placementRules() as PlacementRulesImpl).checkInterstitial(
            interstitialPlacement,
            timestamp,
            PlacementCheckMode.Show,
            houseAdFallback,
        )
        if (placementCheck is PlacementDenied) {
            // Matches skip reasons by enum position, so reordering PlacementSkipReason changes
            // which denials get a SkipByPlacement log; other denials return with no log.
            when (placementCheck.reason.ordinal) {
                0, 2, 3, 4 -> logPlacement(
                    placementTypeId = PlacementResult.SkipByPlacement,
                    placement = interstitialPlacement,
                    auction = placementCheck.reason,
                    probability = placementCheck.probability,
                    adInfos = adInfos,
                    error = "skip",
                )
            }
            return false
        }

        // isMemoryAvailable(addLog = true) already logs interstitial_memory_skip; the placement
        // log is added only when the check passed with a probability.
        if (!isMemoryAvailable(addLog = true)) {
            val probability = (placementCheck as? PlacementPassed)?.probability
            if (probability != null) {
                logPlacement(
                    placementTypeId = PlacementResult.NotShown,
                    placement = interstitialPlacement,
                    auction = null,
                    probability = probability,
                    adInfos = adInfos,
                    error = "memory",
                )
            }
            return false
        }

        // Nothing preloaded: the house ad is shown instead
        val canShowInternal = adInfos.isNullOrEmpty()

        // No preload and no house ad leads to one of three logs: a skip event while preloads are
        // still loading, a no_fill placement log when a probability exists, otherwise
        // interstitial_not_loaded.
        if (canShowInternal && !(services.houseAds() as HouseAdsImpl).isAvailable(AdType.Interstitial)) {
            val probability = (placementCheck as? PlacementPassed)?.probability
            if ((services.interstitialPreloads() as PreloadManagerImpl).isLoading()) {
                logSkippedAd(
                    adType = AdType.Interstitial,
                    placement = interstitialPlacement,
                )
            } else if (probability != null) {
                logPlacement(
                    placementTypeId = PlacementResult.NotShown,
                    placement = interstitialPlacement,
                    auction = null,
                    probability = probability,
                    adInfos = null,
                    error = "no_fill",
                )
            } else {
                services.skipLogger().logSkip(
                    placement = interstitialPlacement,
                    event = "interstitial_not_loaded",
                )
            }
            return false
        }

        // Logs the exception event and refuses while the offerwall is showing.
        if ((services.offerwallState() as OfferwallStateImpl).isShowing) {
            services.eventLogger().logEvent(event = "sk_exception", adInfo = "Offerwall is showing", logReason = "interstitial")
            return false
        }

        // Minimum gap after the last interstitial. For example, with a 5 s interval and a show 3 s
        // ago the delay is 3 s ≤ 5 s, so the call returns false; a gap of exactly 5 s is also
        // rejected.
        val delay = services.currentDuration.value - interstitialShownAt
        if (delay <= intervalInterstitialToRewarded) return false

        // Written only after every gate has passed, so a rejected call leaves the previous show's
        // callback and placement in place.
        interstitialClosedCallback = callback
        interstitialClickCount = 0
        memoryCountAtShow = (services.memoryTracker() as MemoryTrackerImpl).level()
        currentPlacement = interstitialPlacement
        interstitialDelay = timestamp
        isRewardedFlow = false
        replaceReason = null

        val probability = (placementCheck as? PlacementPassed)?.probability
        // House-ad path: the shown time and tag are recorded right away, while the actual show
        // runs in a launched coroutine, so true is returned before it completes; the pause timer
        // is not started on this path.
        if (canShowInternal) {
            val adInfo = PreloadedAd((services.houseAds() as HouseAdsImpl).houseAd)
            currentAd = ShowingHouseAd()
            logPlacement(
                placementTypeId = PlacementResult.Shown,
                placement = interstitialPlacement,
                auction = null,
                probability = probability,
                adInfos = listOf(adInfo),
                error = null,
            )
            interstitialShownAt = services.currentDuration.value
            logInterstitialTag(adInfo = adInfo, placement = interstitialPlacement, liveAds = liveAds, replaceReason = null)
            services.scope().launch {
                (services.houseAds() as HouseAdsImpl).show(AdType.Interstitial, interstitialPlacement)
            }
            return true
        } else {
            // canShowInternal is false here, so adInfos is non-null and non-empty and first() and
            // !! on it hold.
            currentAd = ShowingInterstitial(adInfos!!.first().ad.info.networkName)
            logPlacement(
                placementTypeId = PlacementResult.Shown,
                placement = interstitialPlacement,
                auction = null,
                probability = probability,
                adInfos = adInfos,
                error = null,
            )
            (services.interstitialShower() as FullscreenAdShowerImpl).show(adInfos, selectReason!!, interstitialPlacement) { closedAdInfo ->
                interstitialAdsByUnit[closedAdInfo.ad.info.adUnitId] = closedAdInfo
                // These run when the shower invokes its callback, not at call time, so
                // interstitialShownAt reflects when the shower reported the ad.
                interstitialShownAt = services.currentDuration.value
                (services.pauseTimer() as AdPauseTimerImpl).start()
                logInterstitialTag(adInfo = closedAdInfo, placement = interstitialPlacement, liveAds = liveAds, replaceReason = null)
            }
            return true
        }
    }

    /**
     * Order: overlap log, placement, replacement decision, mediated or house fill, offerwall,
     * interval, then either a house ad or a mediated show. A replacement returns early through
     * showReplacement and skips the later rewarded gates.
     */
    fun showRewarded(
        placement: String?,
        video: Boolean,
        callback: SayKitRewardedClosedCallback?,
    ): Boolean {
        reportAdOverlap("Rewarded")

        val rewardedPlacementName = when {
            placement == null -> "ad_rewarded_null"
            placement.trim().isEmpty() -> "ad_rewarded_empty"
            else -> placement.trim()
        }
        // Same rule check as getRewardedAvailability, but in Show mode.
        val placementCheck = (services.placementRules() as PlacementRulesImpl).check(
            rewardedPlacementName,
            true,
            Duration.ZERO,
            PlacementCheckMode.Show,
            false,
        )
        if (placementCheck is PlacementDenied) return false

        // resetOnly = false picks preloads with the ready flag on.
        val replacement = evaluateRewardedReplacement(resetOnly = false)

        if (replacement is ReplaceWithInterstitial) {
            val reason = replacement.reason
            // Counted before showReplacement runs its own offerwall and interval gates, so the
            // count also includes replacements that showReplacement then declines.
            if (reason == ReplaceReason.InterstitialWins) interstitialWinCount += 1
            return showReplacement(
                interstitialAds = replacement.interstitialAds,
                rewardedAds = replacement.rewardedAds,
                selectReason = replacement.selectReason,
                placement = rewardedPlacementName,
                replaceReason = reason,
                video = video,
                callback = callback,
            )
        }

        // Skip reasons are logged by key as rewarded_skip, and nothing is shown.
        if (replacement is ReplacementSkipped) {
            services.eventLogger().logEvent(event = "rewarded_skip", adInfo = replacement.reason.key)
            return false
        }

        // Read once and reused below to choose the house-ad branch, so the house ad serves only
        // when no mediated preload was ready at this point.
        val mediatedReady = (services.rewardedPreloads() as PreloadManagerImpl).isReady()
        if (!mediatedReady) {
            if (!(services.houseAds() as HouseAdsImpl).isAvailable(AdType.Rewarded)) {
                services.skipLogger().logSkip(placement = rewardedPlacementName, event = "rewarded_not_loaded")
                return false
            }
        }

        if ((services.offerwallState() as OfferwallStateImpl).isShowing) {
            services.eventLogger().logEvent(event = "sk_exception", adInfo = "Offerwall is showing", logReason = "rewarded")
            return false
        }

        val now = services.currentDuration.value
        val delay = now - rewardedShownAt
        // Measured from rewardedShownAt, the clock that replacement shows also set, so a
        // replacement blocks an immediate rewarded show and the reverse.
        if (delay <= intervalInterstitialToRewarded) return false

        // Per-show rewarded state is written only after all gates pass; rewardGranted starts false
        // for every show.
        rewardedClosedCallback = callback
        rewardedClickCount = 0
        rewardedPlacement = rewardedPlacementName
        rewardGranted = false

        // House rewarded path: timestamp and tag are recorded immediately, and the show runs in a
        // launched coroutine.
        if (!mediatedReady) {
            currentAd = ShowingHouseAd()
            rewardedShownAt = now
            services.eventLogger().logEvent(
                event = "rewarded_tag",
                adInfo = rewardedPlacementName,
                logReason = adJson((services.houseAds() as HouseAdsImpl).houseAd).toString(),
            )
            services.scope().launch {
                (services.houseAds() as HouseAdsImpl).show(AdType.Rewarded, rewardedPlacementName)
            }
            return true
        }

        // isReady() can be true and pick still return null; this branch then logs a skip while
        // loading, or an sk_error event otherwise.
        val readyPreloads = (services.rewardedPreloads() as PreloadManagerImpl).pick(false, true)

        if (readyPreloads == null) {
            if ((services.rewardedPreloads() as PreloadManagerImpl).isLoading()) {
                logSkippedAd(
                    adType = AdType.Rewarded,
                    placement = rewardedPlacementName,
                )
            } else {
                val error = "[AdManagerFullscreen][showRewarded] Can't find rewarded to show for placement=$rewardedPlacementName"
                services.eventLogger().logEvent(event = "sk_error", adInfo = error)
            }
            return false
        }

        val auction = readyPreloads.auction
        val adInfos = readyPreloads.preloads.map { it.copy(video = video) }
        // first() relies on a non-empty preload list from pick.
        currentAd = ShowingRewarded(adInfos.first().ad.info.networkName)
        (services.rewardedShower() as FullscreenAdShowerImpl).show(adInfos, auction, rewardedPlacementName) { adInfo ->
            rewardedAdsByUnit[adInfo.ad.info.adUnitId] = adInfo
            // Uses now, captured before the show call, unlike the interstitial path, which reads
            // the clock inside the callback.
            rewardedShownAt = now
            (services.pauseTimer() as AdPauseTimerImpl).start()
            services.eventLogger().logEvent(
                event = "rewarded_tag",
                adInfo = rewardedPlacementName,
                logReason = adInfo.toTagJson().toString(),
            )
        }
        return true
    }

    /**
     * Shows interstitials in place of a rewarded request. It sets isRewardedFlow and stores the
     * rewarded callback, so handleInterstitialClosed later reports the reward through it.
     * interstitialAds must be non-empty because first() is taken.
     */
    fun showReplacement(
        interstitialAds: List<PreloadedAd>,
        rewardedAds: List<LoadedAd>,
        selectReason: SelectReason,
        placement: String,
        replaceReason: ReplaceReason,
        video: Boolean,
        callback: SayKitRewardedClosedCallback?,
    ): Boolean {
        (services.debugLogger() as DebugLoggerImpl).log("[AdManagerFullscreen][showReplacement] interstitialAds=$interstitialAds, rewardedAds=$rewardedAds, selectReason=$selectReason, place=$placement, replaceReason=${replaceReason.key}")

        // The exception is tagged "interstitial" because an interstitial is what would be shown.
        if ((services.offerwallState() as OfferwallStateImpl).isShowing) {
            services.eventLogger().logEvent(event = "sk_exception", adInfo = "Offerwall is showing", logReason = "interstitial")
            return false
        }

        val now = services.currentDuration.value
        val delay = now - rewardedShownAt
        // Gated on rewardedShownAt, not interstitialShownAt, since the show counts against the
        // rewarded interval.
        if (delay <= intervalInterstitialToRewarded) return false

        interstitialClickCount = 0
        memoryCountAtShow = (services.memoryTracker() as MemoryTrackerImpl).level()
        currentPlacement = placement
        isRewardedFlow = true
        // A new replacement clears any reward earned by the previous one.
        rewardReceived = false
        this.replaceReason = replaceReason
        rewardedClosedCallback = callback
        val adInfos = interstitialAds.map { it.copy(video = video) }
        currentAd = ShowingInterstitial(adInfos.first().ad.info.networkName)
        // Prices are scaled by 100000 and rounded before summing. For example, interstitials
        // priced 0.0123 and 0.004 give 1230 + 400 = 1630 in amountIm; size carries the current win
        // count.
        services.eventLogger().logEvent(
            event = "sk_interstitial_reward",
            amountIm = adInfos.sumOf { (it.ad.info.priceValue * 100000.0).roundToLong() },
            amountBid = rewardedAds.sumOf { (it.info.priceValue * 100000.0).roundToLong() },
            size = interstitialWinCount.toLong(),
            adInfo = adsJson(adInfos.map { it.ad })?.toString(),
            logReason = adsJson(rewardedAds)?.toString(),
        )
        (services.interstitialShower() as FullscreenAdShowerImpl).show(adInfos, selectReason, placement) { adInfo ->
            interstitialAdsByUnit[adInfo.ad.info.adUnitId] = adInfo
            // now is captured before the show call, so the rewarded interval runs from the request
            // time.
            rewardedShownAt = now
            (services.pauseTimer() as AdPauseTimerImpl).start()
            // this.replaceReason is the field, read when the callback runs, because the parameter
            // of the same name shadows it.
            logInterstitialTag(adInfo = adInfo, placement = placement, liveAds = liveAds, replaceReason = this.replaceReason)
        }
        return true
    }

    /**
     * Catches anything the host callback throws, reports it and logs sk_exception, so close
     * handling continues past a failing callback.
     */
    fun invokeInterstitialClosed(callback: SayKitInterstitialClosedCallback?) {
        try {
            callback?.invoke()
        } catch (ex: Throwable) {
            (services.errorReporter() as ErrorReporterImpl).report(ex)
            services.eventLogger().logEvent(event = "sk_exception", adInfo = "[AdManagerFullscreen][callInterstitialClosedCallback]", logReason = ex.message)
        }
    }

    /**
     * Same guard as invokeInterstitialClosed, and the rewarded flag is included in the log text.
     */
    fun invokeRewardedClosed(rewarded: Boolean, callback: SayKitRewardedClosedCallback?) {
        try {
            callback?.invoke(rewarded)
        } catch (ex: Throwable) {
            (services.errorReporter() as ErrorReporterImpl).report(ex)
            services.eventLogger().logEvent(event = "sk_exception", adInfo = "[AdManagerFullscreen][callRewardedClosedCallback] rewarded=$rewarded", logReason = ex.message)
        }
    }

    /**
     * Refuses a show when the tracked memory level is in 1..ads_free_memory_count. For example,
     * with a count of 3, level 2 refuses and level 0 or 4 allows; with the check disabled it
     * always allows.
     */
    fun isMemoryAvailable(addLog: Boolean): Boolean {
        val runtimeConfig = currentConfig.runtime

        val memoryCheckEnabled = runtimeConfig.ads_free_memory_check_enabled.isTrue()
        if (!memoryCheckEnabled) return true

        val currentCount = (services.memoryTracker() as MemoryTrackerImpl).level()

        val shouldSkip =
            currentCount > 0 &&
            currentCount <= runtimeConfig.ads_free_memory_count

        if (shouldSkip) {
            if (addLog) {
                services.eventLogger().logEvent(event = "interstitial_memory_skip", amountIm = currentCount.toLong())
            }
            return false
        }

        return true
    }

    /**
     * Non-showing counterpart of showInterstitial. A Forced placement returns true before the
     * memory and fill checks, and nothing is logged except the memory skip and the loading skip.
     */
    fun canShowInterstitial(placement: String?, timestamp: Duration): Boolean {
        if ((services.initOptions() as InitOptionsImpl).params.disableInterstitial) return false
        val premium = (services.premiumStatus() as PremiumStatusImpl).isPremium.value
        if (premium) return false

        // Stricter than showInterstitial's fallback: the house ad counts only while no
        // interstitial fetch is in progress.
        val houseAdAvailable = (services.houseAds() as HouseAdsImpl).isAvailable(AdType.Interstitial) &&
            !(services.interstitialPreloads() as PreloadManagerImpl).isLoading()

        val interstitialPlacement = when {
            placement == null -> "ad_interstitial_null"
            placement.trim().isEmpty() -> "ad_interstitial_empty"
            else -> placement.trim()
        }
        val placementCheck = (services.placementRules() as PlacementRulesImpl).checkInterstitial(
            interstitialPlacement,
            timestamp,
            PlacementCheckMode.Availability,
            houseAdAvailable,
        )
        when (placementCheck) {
            is PlacementForced -> return true
            is PlacementDenied -> return false
            is PlacementPassed -> Unit
        }

        if (!isMemoryAvailable(addLog = true)) return false

        // An available house ad answers true without checking mediated preloads.
        if (houseAdAvailable) return true
        if (!(services.interstitialPreloads() as PreloadManagerImpl).isReady()) {
            if ((services.interstitialPreloads() as PreloadManagerImpl).isLoading()) {
                logSkippedAd(
                    adType = AdType.Interstitial,
                    placement = interstitialPlacement,
                )
            }
            return false
        }

        return true
    }

    /**
     * Chooses whether a rewarded request should be served by interstitials. It returns
     * NoReplacement when the feature is off, then checks interstitial fill, the live rule,
     * rewarded fill and, last, the price comparison.
     */
    fun evaluateRewardedReplacement(resetOnly: Boolean): ReplacementDecision {
        val adsSettings = currentConfig.ads_settings

        val replacementEnabled = adsSettings.interstitial_reward_enabled.isTrue()
        if (!replacementEnabled) return NoReplacement

        val ready = !resetOnly
        val rewardedReady = (services.rewardedPreloads() as PreloadManagerImpl).pick(false, ready)
        val rewardedExist = rewardedReady != null
        val rewardedPreloads = rewardedReady?.preloads?.map { it.ad } ?: emptyList()
        // Total rewarded price, compared later against the interstitial total; 0 when nothing was
        // picked.
        val rewardedAllPrice = rewardedPreloads.sumOf { it.info.priceValue }

        val interstitialReady = (services.interstitialPreloads() as PreloadManagerImpl).pick(true, ready)
        if (interstitialReady == null) {
            // The config value is capped at 10 s, so 30 gives 10 s and 0 turns the timeout check
            // off.
            val iirSecondTimeout = minOf(currentConfig.ads_settings.iir_second_timeout, 10).seconds
            if (iirSecondTimeout == Duration.ZERO) return NoReplacement
            if (!rewardedExist) return NoReplacement

            val lastClose = lastCloseTime
            // With rewarded fill present but no interstitial, the request is skipped if the last
            // close was within the timeout; for example, a close 4 s ago with a 10 s timeout
            // skips.
            if (lastClose != null && services.timeDiffer.getDiff(lastClose) < iirSecondTimeout) {
                return ReplacementSkipped(ReplacementSkipReason.InterstitialTimeout)
            }
            return NoReplacement
        }

        val interstitialPreloads = interstitialReady.preloads
        val interstitialAuction = interstitialReady.auction

        val rewardTimes = adsSettings.interstitial_reward_times

        // Checked before rewarded fill: with interstitial_reward_times at 0 and a live ad tracked,
        // an interstitial always replaces.
        if (rewardTimes == 0 && (services.liveAdTracker() as LiveAdTrackerImpl).isLive) {
            return ReplaceWithInterstitial(interstitialPreloads, rewardedPreloads, interstitialAuction, ReplaceReason.LiveReplace)
        }

        // With no rewarded fill, iir_empty_fill chooses between skipping entirely and serving an
        // interstitial as RewardedNoFill.
        if (!rewardedExist) {
            return if (adsSettings.iir_empty_fill.isTrue()) {
                ReplacementSkipped(ReplacementSkipReason.RewardedEmptyFill)
            } else {
                ReplaceWithInterstitial(interstitialPreloads, rewardedPreloads, interstitialAuction, ReplaceReason.RewardedNoFill)
            }
        }

        // Price race, allowed only while the win count is below interstitial_reward_times. The
        // interstitial must pay strictly more: 0.02 + 0.01 = 0.03 against 0.025 wins, and a tie
        // keeps the rewarded ad. A negative or reached limit gives NoReplacement.
        if (rewardTimes > 0 && interstitialWinCount < rewardTimes) {
            val interstitialAllPrice = interstitialPreloads.sumOf { it.ad.info.priceValue }
            val interstitialPaysMore = interstitialAllPrice > rewardedAllPrice
            return if (interstitialPaysMore) {
                ReplaceWithInterstitial(interstitialPreloads, rewardedPreloads, interstitialAuction, ReplaceReason.InterstitialWins)
            } else {
                NoReplacement
            }
        }
        return NoReplacement
    }

    /**
     * Does nothing when interstitials are disabled; otherwise the fetch runs in a new coroutine
     * and the call returns at once.
     */
    fun launchInterstitialFetch(resetTimer: Boolean, retry: Boolean, list: List<String>?) {
        if ((services.initOptions() as InitOptionsImpl).params.disableInterstitial) return
        services.scope().launch {
            fetchInterstitialInternal(resetTimer, retry, list)
        }
    }

    /**
     * Waits while the user is premium unless iir_premium allows it, then sets the backoff and
     * starts a numbered fetch. A live list of ids goes to fetchLive; otherwise a normal fetch runs
     * with isLiveFetch cleared.
     */
    suspend fun fetchInterstitialInternal(resetTimer: Boolean, retry: Boolean, list: List<String>?) {
        (services.debugLogger() as DebugLoggerImpl).log("[AdManagerFullscreen][fetchInterstitialInternal] resetTimer=$resetTimer, currentInterstitialLoadRetries=$interstitialLoadRetries, liveFetchIds=$list")

        val premium = (services.premiumStatus() as PremiumStatusImpl).isPremium.value
        val premiumAllow = currentConfig.ads_settings.iir_premium.isTrue()
        // Suspends on isPremium.awaitFalse() before any fetch step when premium blocks
        // interstitials.
        if (premium && !premiumAllow) {
            (services.premiumStatus() as PremiumStatusImpl).isPremium.awaitFalse()
        }

        if (list != null) {
            interstitialLoadRetries = 0
        } else if (resetTimer) {
            interstitialLoadRetries = 0
        } else {
            // Back off one more second per failed attempt
            val maxRetryDelaySeconds = 10
            // A plain retry grows the wait by one second per call up to 10, so successive retries
            // sleep 1, 2, …, 10, 10 s; a reset or live fetch starts again from 0 without sleeping.
            interstitialLoadRetries = (interstitialLoadRetries + 1).coerceAtMost(maxRetryDelaySeconds)
            delay(interstitialLoadRetries.seconds)
        }

        val fetchId = interstitialFetchCounter.incrementAndGet()
        // Logs the ads already loaded before the network config is refreshed and the new fetch
        // begins.
        logFetch(event = "interstitial_fetch", fetchId = fetchId, networks = (services.interstitialPreloads() as PreloadManagerImpl).loadedAds(), retry = retry, liveFetch = list != null)

        (services.interstitialPreloads() as PreloadManagerImpl).updateConfig((services.networksConfig() as AdNetworksConfigImpl).current().interstitial)
        // The preload manager's config is updated before either fetch, so each fetch uses the
        // current rewarded or interstitial network settings.
        if (list != null) {
            (services.interstitialPreloads() as PreloadManagerImpl).fetchLive(list, fetchId)
        } else {
            val preloads = services.interstitialPreloads() as PreloadManagerImpl
            preloads.isLiveFetch = false
            preloads.fetch(null, fetchId)
        }
    }

    /**
     * Unlike launchInterstitialFetch, no disabled-option check is made before launching.
     */
    fun launchRewardedFetchInternal(resetTimer: Boolean, retry: Boolean, list: List<String>?) {
        services.scope().launch {
            fetchRewardedInternal(resetTimer, retry, list)
        }
    }

    /**
     * Same backoff and fetch sequence as fetchInterstitialInternal, but for rewarded and without
     * the premium wait.
     */
    suspend fun fetchRewardedInternal(resetTimer: Boolean, retry: Boolean, list: List<String>?) {
        if (list != null) {
            rewardedLoadRetries = 0
        } else if (resetTimer) {
            rewardedLoadRetries = 0
        } else {
            // Back off one more second per failed attempt
            val maxRetryDelaySeconds = 10
            // Grows by one second per plain retry, capped at 10 s.
            rewardedLoadRetries = (rewardedLoadRetries + 1).coerceAtMost(maxRetryDelaySeconds)
            delay(rewardedLoadRetries.seconds)
        }

        val fetchId = rewardedFetchCounter.incrementAndGet()
        logFetch(event = "rewarded_fetch", fetchId = fetchId, networks = (services.rewardedPreloads() as PreloadManagerImpl).loadedAds(), retry = retry, liveFetch = list != null)

        (services.rewardedPreloads() as PreloadManagerImpl).updateConfig((services.networksConfig() as AdNetworksConfigImpl).current().rewarded)
        if (list != null) {
            (services.rewardedPreloads() as PreloadManagerImpl).fetchLive(list, fetchId)
        } else {
            val preloads = services.rewardedPreloads() as PreloadManagerImpl
            preloads.isLiveFetch = false
            preloads.fetch(null, fetchId)
        }
    }

    /**
     * Encodes three flags as 0/1 numbers: any loaded ad not from DefaultOrigin, retry, and live
     * fetch. The fetch id goes into a small JSON as "fid".
     */
    fun logFetch(event: String, fetchId: Int, networks: List<LoadedAd>, retry: Boolean, liveFetch: Boolean) {
        services.eventLogger().logEvent(
            event = event,
            amountIm = if (networks.any { it.origin != DefaultOrigin }) 1L else 0L,
            amountBid = if (retry) 1L else 0L,
            size = if (liveFetch) 1L else 0L,
            adInfo = adsJson(networks)?.toString(),
            logReason = JsonObject().apply { addProperty("fid", fetchId) }.toString(),
        )
    }

    /**
     * Sends a Firebase Analytics ad_impression with value and USD currency. It is skipped when
     * disabled in runtime config or when the price is zero or negative.
     */
    fun logAdImpression(adPlatform: AdPlatform, adUnit: String?, networkName: String?, format: String?, price: Double) {
        val runtime = currentConfig.runtime

        val disabled = runtime.disable_firebase_ad_impression.isTrue()
        if (disabled || price <= 0.0) return

        val args = Bundle()
        args.putDouble(FirebaseAnalytics.Param.VALUE, price)
        args.putString(FirebaseAnalytics.Param.CURRENCY, "USD")
        // Maps by enum position, 0 to appLovin and 1 to admob; any other position throws, and the
        // exception leaves the caller.
        val adPlatformValue = when (adPlatform.ordinal) {
            0 -> "appLovin"
            1 -> "admob"
            else -> throw NoWhenBranchMatchedException()
        }
        // Format, platform, source network and ad unit are added only when full data is enabled.
        val fullData = runtime.firebase_ad_impression_full_data.isTrue()

        if (fullData) {
            args.putString("ad_format", format)
            args.putString("ad_platform", adPlatformValue)
            args.putString("ad_source", networkName)
            args.putString("ad_unit_name", adUnit)
        }

        (services.firebaseTracker() as FirebaseTrackerImpl).analytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, args)
    }

    /**
     * Logs sk_<type>_skipped with the seconds since that ad type was last shown, or 0 if it never
     * was.
     */
    fun logSkippedAd(adType: AdType, placement: String) {
        val duration = (services.adShowTimes() as AdShowTimesImpl).lastShownAt(adType)
        val seconds = if (duration != null) services.timeDiffer.getDiff(duration).inWholeSeconds else 0L
        val event = "sk_${adType.key}_skipped"
        services.skipLogger().logSkip(
            placement = placement,
            event = event,
            seconds = seconds,
        )
    }

    /**
     * Writes an sk_ad_placement event. Null auction gives decision true, None gives false, and any
     * other reason leaves decision out. One ad puts its scaled price in amountBid, and several put
     * the scaled sum in size: for example, 0.01 and 0.02 give size 3000 and amountBid 0.
     */
    fun logPlacement(placementTypeId: PlacementResult, placement: String?, auction: PlacementSkipReason?, probability: Int?, adInfos: List<PreloadedAd>?, error: String?) {
        val decision = when (auction) {
            null -> true
            PlacementSkipReason.None -> false
            else -> null
        }
        val ads = adInfos?.map { it.ad }
        val adInfo = JsonObject().apply {
            if (placement != null) {
                addProperty("placement", placement)
            }
            if (probability != null) {
                addProperty("probability", probability)
            }
            if (decision != null) {
                addProperty("decision", decision)
            }
            val adInfoArray = adsJson(ads)
            // ad_info is added only when the JSON array has entries.
            if (adInfoArray != null && adInfoArray.size() != 0) add("ad_info", adInfoArray)
        }.toString()
        val singleAdPrice = if (ads != null && ads.size == 1) (ads.first().info.priceValue * 100000.0).roundToLong() else 0L
        val summedPrice = if (ads != null && ads.size > 1) ads.sumOf { (it.info.priceValue * 100000.0).roundToLong() } else 0L
        services.eventLogger().logEvent(event = "sk_ad_placement", amountIm = placementTypeId.code, amountBid = singleAdPrice, size = summedPrice, adInfo = adInfo, logReason = error)
    }

    /**
     * The tag marks the ad as replaced whenever a reason exists, and as a live replacement only
     * for LiveReplace.
     */
    fun logInterstitialTag(adInfo: PreloadedAd, placement: String, liveAds: List<Int>?, replaceReason: ReplaceReason?) {
        val tag = adInfo.toTagJson(
            replaced = replaceReason != null,
            liveReplace = replaceReason == ReplaceReason.LiveReplace,
            probabilities = liveAds,
        ).toString()
        services.eventLogger().logEvent(event = "interstitial_tag", adInfo = placement, logReason = tag)
    }

    /**
     * Runs at interstitial impression. It pauses the house-ad refresh, updates counters and state,
     * records the impression, logs interstitial_imp with rich JSON, adds revenue, updates trackers
     * and Firebase, then emits to interstitialDisplayedFlow and the impression listener. During a
     * replacement the impression is recorded in the rewarded preload manager.
     */
    suspend fun handleInterstitialShown(adInfo: LoadedAd, selectReason: SelectReason, timestamp: Long) {
        (services.houseAds() as HouseAdsImpl).refreshTimer.pause()
        (services.adCounters() as AdCountersImpl).onShown(AdType.Interstitial, adInfo.info.networkName, isRewardedFlow)
        (services.fullscreenState() as FullscreenStateImpl).onShown(AdType.Interstitial, adInfo)

        val preloadsManager = (if (isRewardedFlow) services.rewardedPreloads() else services.interstitialPreloads()) as PreloadManagerImpl
        preloadsManager.impressions.record(adInfo.info.adUnitId, preloadsManager.loadedAds())

        val shownAt = services.currentDuration.value
        val probabilities = (services.placementRules() as PlacementRulesImpl).lastProbabilities
        // The list is null when all four probabilities are null; otherwise it holds the non-null
        // ones in the order primary, secondary, tertiary, fallback.
        val probabilityList = if (probabilities.primary == null && probabilities.fallback == null &&
            probabilities.secondary == null && probabilities.tertiary == null
        ) {
            null
        } else {
            listOfNotNull(probabilities.primary, probabilities.secondary, probabilities.tertiary, probabilities.fallback)
        }
        // Positive when the memory level fell since the show started; for example, 5 at show and 3
        // now gives 2.
        val memoryDiff = memoryCountAtShow - (services.memoryTracker() as MemoryTrackerImpl).level()
        val otherAds = (services.interstitialPreloads() as PreloadManagerImpl).loadedAds()
            .filter { it.info.adUnitId != adInfo.info.adUnitId }
        // Stored for the later tag and close logs of this and subsequent shows.
        liveAds = probabilityList

        val replacedType = if (isRewardedFlow) AdType.Rewarded else null
        (services.adShowTimes() as AdShowTimesImpl).markShown(AdType.Interstitial, replacedType)

        val counts = (services.adCounters() as AdCountersImpl).interstitialCounts()
        val networkCount = (services.adCounters() as AdCountersImpl).networkShowCount(AdType.Interstitial, adInfo.info.networkName)
        // Flags impressions shown to premium users only when iir_premium allows interstitials for
        // them.
        val premiumInterstitial = (services.premiumStatus() as PremiumStatusImpl).isPremium.value &&
            currentConfig.ads_settings.iir_premium.isTrue()
        // Null if the shower callback has not yet stored this unit.
        val adInfoLoad = interstitialAdsByUnit[adInfo.info.adUnitId]
        val mediationLabel = adInfo.toLogJson(
            preloaded = adInfoLoad,
            replaced = isRewardedFlow,
            liveReplace = replaceReason == ReplaceReason.LiveReplace,
            premium = premiumInterstitial,
            probabilities = probabilityList,
            otherAds = otherAds,
            selectReason = selectReason,
            sessionCount = counts.sessionCount,
            totalCount = counts.totalCount,
            networkCount = networkCount,
            showStreak = (services.adCounters() as AdCountersImpl).showStreak,
            showGap = (services.adCounters() as AdCountersImpl).showGap,
        ).toString()
        services.eventLogger().logEvent(
            event = "interstitial_imp",
            size = memoryDiff.toLong(),
            adInfo = mediationLabel,
            logReason = currentPlacement,
        )

        (services.revenueTracker() as RevenueTrackerImpl).addRevenue(adInfo.info.priceValue)
        (services.adRevenueStats() as AdRevenueStatsImpl).record(false, shownAt, adInfo.info.priceValue)
        (services.liveAdTracker() as LiveAdTrackerImpl).onShown(
            ShownAd(AdType.Interstitial, adInfo, replaceReason?.key, counts.totalCount, networkCount)
        )
        (services.interstitialLostTracker() as AdInterstitialLostTrackerImpl).interstitialShown()
        val visibilityTracker = services.adVisibilityTracker() as AdVisibilityTrackerImpl
        if (visibilityTracker.isEnabled()) {
            visibilityTracker.lastShown = VisibleAd(AdType.Interstitial, adInfo, timestamp)
        }

        logAdImpression(adInfo.info.platform(), adInfo.info.adUnitId, adInfo.info.networkName, adInfo.info.format(), adInfo.info.priceValue)
        interstitialDisplayedFlow.emit(
            SayKitAdDisplayedData(
                adInfo.info.adUnitId,
                adInfo.info.priceValue,
                adInfo.info.networkName,
                adInfo.info.creativeId,
            )
        )
        // The same JSON that went to interstitial_imp is handed to the impression listener.
        services.impressionListener().onImpression(ImpressionType.Interstitial, mediationLabel)
    }

    /**
     * Rewarded counterpart of handleInterstitialShown. It records the impression first, takes no
     * replacement or probability data, and logs rewarded_imp with the rewarded placement.
     */
    suspend fun handleRewardedShown(adInfo: LoadedAd, selectReason: SelectReason, timestamp: Long) {
        (services.rewardedPreloads() as PreloadManagerImpl).impressions.record(
            adInfo.info.adUnitId,
            (services.rewardedPreloads() as PreloadManagerImpl).loadedAds(),
        )
        val shownAt = services.currentDuration.value
        (services.houseAds() as HouseAdsImpl).refreshTimer.pause()
        (services.adCounters() as AdCountersImpl).onShown(AdType.Rewarded, adInfo.info.networkName, false)
        (services.fullscreenState() as FullscreenStateImpl).onShown(AdType.Rewarded, adInfo)

        val otherAds = (services.rewardedPreloads() as PreloadManagerImpl).loadedAds()
            .filter { it.info.adUnitId != adInfo.info.adUnitId }
        val counts = (services.adCounters() as AdCountersImpl).rewardedCounts()
        val networkCount = (services.adCounters() as AdCountersImpl).networkShowCount(AdType.Rewarded, adInfo.info.networkName)
        val adInfoLoad = rewardedAdsByUnit[adInfo.info.adUnitId]
        val mediationLabel = adInfo.toLogJson(
            preloaded = adInfoLoad,
            otherAds = otherAds,
            selectReason = selectReason,
            sessionCount = counts.sessionCount,
            totalCount = counts.totalCount,
            networkCount = networkCount,
        ).toString()
        services.eventLogger().logEvent(event = "rewarded_imp", adInfo = mediationLabel, logReason = rewardedPlacement)

        (services.revenueTracker() as RevenueTrackerImpl).addRevenue(adInfo.info.priceValue)
        (services.adRevenueStats() as AdRevenueStatsImpl).record(true, shownAt, adInfo.info.priceValue)
        (services.liveAdTracker() as LiveAdTrackerImpl).onShown(
            ShownAd(AdType.Rewarded, adInfo, null, counts.totalCount, networkCount)
        )
        (services.adShowTimes() as AdShowTimesImpl).markShown(AdType.Rewarded, null)
        (services.interstitialLostTracker() as AdInterstitialLostTrackerImpl).rewardedShown()
        val visibilityTracker = services.adVisibilityTracker() as AdVisibilityTrackerImpl
        if (visibilityTracker.isEnabled()) {
            visibilityTracker.lastShown = VisibleAd(AdType.Rewarded, adInfo, timestamp)
        }

        logAdImpression(adInfo.info.platform(), adInfo.info.adUnitId, adInfo.info.networkName, adInfo.info.format(), adInfo.info.priceValue)
        rewardedDisplayedFlow.emit(
            SayKitAdDisplayedData(
                adInfo.info.adUnitId,
                adInfo.info.priceValue,
                adInfo.info.networkName,
                adInfo.info.creativeId,
            )
        )
        services.impressionListener().onImpression(ImpressionType.Rewarded, mediationLabel)
    }

    /**
     * The flow carries the ad's priceValue, while the log records both priceValue and the reported
     * revenue, each scaled by 100000 and rounded.
     */
    suspend fun emitInterstitialPaid(adInfo: LoadedAd, revenue: Double) {
        interstitialPaidFlow.emit(
            SayKitAdRevenuePaidData(
                adInfo.info.adUnitId,
                adInfo.info.priceValue,
                adInfo.info.networkPlacement,
            )
        )
        val adInfoLoad = interstitialAdsByUnit[adInfo.info.adUnitId]
        val counts = (services.adCounters() as AdCountersImpl).interstitialCounts()
        val networkCount = (services.adCounters() as AdCountersImpl).networkShowCount(AdType.Interstitial, adInfo.info.networkName)
        services.eventLogger().logEvent(
            event = "interstitial_paid",
            amountIm = (adInfo.info.priceValue * 100000.0).roundToLong(),
            amountBid = (revenue * 100000.0).roundToLong(),
            adInfo = adInfo.toLogJson(
                preloaded = adInfoLoad,
                sessionCount = counts.sessionCount,
                totalCount = counts.totalCount,
                networkCount = networkCount,
            ).toString(),
            logReason = currentPlacement,
        )
    }

    /**
     * Rewarded counterpart of emitInterstitialPaid, logged under the rewarded placement.
     */
    suspend fun emitRewardedPaidRevenue(adInfo: LoadedAd, revenue: Double) {
        rewardedPaidFlow.emit(
            SayKitAdRevenuePaidData(
                adInfo.info.adUnitId,
                adInfo.info.priceValue,
                adInfo.info.networkPlacement,
            )
        )
        val adInfoLoad = rewardedAdsByUnit[adInfo.info.adUnitId]
        val counts = (services.adCounters() as AdCountersImpl).rewardedCounts()
        val networkCount = (services.adCounters() as AdCountersImpl).networkShowCount(AdType.Rewarded, adInfo.info.networkName)
        services.eventLogger().logEvent(
            event = "rewarded_paid",
            amountIm = (adInfo.info.priceValue * 100000.0).roundToLong(),
            amountBid = (revenue * 100000.0).roundToLong(),
            adInfo = adInfo.toLogJson(
                preloaded = adInfoLoad,
                sessionCount = counts.sessionCount,
                totalCount = counts.totalCount,
                networkCount = networkCount,
            ).toString(),
            logReason = rewardedPlacement,
        )
    }

    /**
     * Logs, but never blocks: the caller continues whether or not an ad is showing.
     */
    fun reportAdOverlap(adName: String) {
        val disableOverlapCheck = currentConfig.runtime.disable_ad_overlap_check.isTrue()
        if (!disableOverlapCheck) {
            val ad = currentAd
            if (ad != null) {
                services.eventLogger().logEvent(event = "sk_error", adInfo = "${ad.typeName()} ad is showing now", logReason = adName)
            }
        }
    }

    /**
     * Handles the close of one interstitial step, whether a normal show or a replacement. Every
     * step logs and resets its per-step fields. Only the last waterfall step runs the callback,
     * stamps lastCloseTime and starts a reset fetch.
     */
    suspend fun handleInterstitialClosed(adInfo: LoadedAd, timestamp: Long) {
        (services.fullscreenState() as FullscreenStateImpl).onClosed()
        val visibilityTracker = services.adVisibilityTracker() as AdVisibilityTrackerImpl
        if (visibilityTracker.isEnabled()) {
            visibilityTracker.report(AdType.Interstitial, "hidden", timestamp)
        }

        // The show-time clock depends on the flow: rewardedShownAt during a replacement, otherwise
        // interstitialShownAt.
        val showTime = services.currentDuration.value - (if (isRewardedFlow) rewardedShownAt else interstitialShownAt)
        val adInfoLoad = interstitialAdsByUnit[adInfo.info.adUnitId]
        val adInfoLog = adInfo.toLogJson(
            preloaded = adInfoLoad,
            replaced = isRewardedFlow,
            liveReplace = replaceReason == ReplaceReason.LiveReplace,
            probabilities = liveAds,
        ).toString()

        // No waterfall or its last step: the show sequence is over
        val waterfall = adInfo.waterfall
        // For example, steps.size 3 with index 2 is the last step, and index 0 or 1 is not.
        val isLastStep = waterfall == null || waterfall.index == waterfall.steps.size - 1

        val shownType = if (isRewardedFlow) AdType.Rewarded else AdType.Interstitial
        val lastShown = (services.adShowTimes() as AdShowTimesImpl).lastShownAt(shownType)
        // Called on every step so an earlier long step can set rewardReceived; a true result comes
        // only on the last step.
        val rewarded = triggerRewardGrantedIfReady(adInfoLog, lastShown ?: Duration.ZERO, true, isLastStep)

        if (interstitialClickCount > 0) {
            services.eventLogger().logEvent(event = "interstitial_click", amountIm = interstitialClickCount.toLong(), adInfo = adInfoLog)
        }

        // Stops the pause timer started by the shower callback and logs the paused time beside the
        // show time.
        val pausedFor = (services.pauseTimer() as AdPauseTimerImpl).stop()
        val info = JsonObject()
        info.addProperty("placement", currentPlacement)
        services.eventLogger().logEvent(
            event = "interstitial_close",
            amountIm = showTime.inWholeSeconds,
            amountBid = pausedFor.inWholeSeconds,
            adInfo = adInfoLog,
            logReason = info.toString(),
        )
        addWatchSeconds(showTime.inWholeSeconds.toInt())

        val replacedType = if (isRewardedFlow) AdType.Rewarded else null
        (services.adShowTimes() as AdShowTimesImpl).markShown(AdType.Interstitial, replacedType)
        (services.liveAdTracker() as LiveAdTrackerImpl).onClosed(AdType.Interstitial)
        interstitialClosedFlow.emit(
            SayKitAdShownData(services.currentDateTime.value, adInfo.info.networkName, adInfo.info.creativeId)
        )

        // Intermediate steps only reset clicks and the memory baseline; placement, currentAd and
        // the unit map survive until the last step.
        resetInterstitialState(isLastStep)
        if (!isLastStep) return

        // Each callback is cleared after use so it runs once per show sequence; isRewardedFlow
        // itself stays set until the next showInterstitial.
        if (isRewardedFlow) {
            invokeRewardedClosed(rewarded, rewardedClosedCallback)
            rewardedClosedCallback = null
        } else {
            invokeInterstitialClosed(interstitialClosedCallback)
            interstitialClosedCallback = null
        }
        lastCloseTime = services.currentDuration.value
        // Restarts loading with no backoff; retry is flagged when the closed ad came from
        // DefaultOrigin.
        launchInterstitialFetch(resetTimer = true, retry = adInfo.origin == DefaultOrigin, list = null)
    }

    /**
     * Handles a rewarded close. It logs clicks and timings, runs the callback with rewardGranted
     * before emitting to rewardedClosedFlow, then clears the rewarded state and starts a reset
     * fetch.
     */
    suspend fun handleRewardedClosed(adInfo: LoadedAd, timestamp: Long) {
        (services.fullscreenState() as FullscreenStateImpl).onClosed()
        val visibilityTracker = services.adVisibilityTracker() as AdVisibilityTrackerImpl
        if (visibilityTracker.isEnabled()) {
            visibilityTracker.report(AdType.Rewarded, "hidden", timestamp)
        }

        val adInfoLoad = rewardedAdsByUnit[adInfo.info.adUnitId]
        val adInfoLog = adInfo.toLogJson(preloaded = adInfoLoad).toString()
        // Measured from rewardedShownAt, which the mediated path sets to the request time.
        val showTime = services.currentDuration.value - rewardedShownAt
        if (rewardedClickCount > 0) {
            services.eventLogger().logEvent(event = "rewarded_click", amountIm = rewardedClickCount.toLong(), adInfo = adInfoLog)
        }

        val pausedFor = (services.pauseTimer() as AdPauseTimerImpl).stop()
        val info = JsonObject()
        info.addProperty("placement", rewardedPlacement)
        services.eventLogger().logEvent(
            event = "rewarded_close",
            amountIm = showTime.inWholeSeconds,
            amountBid = pausedFor.inWholeSeconds,
            adInfo = adInfoLog,
            logReason = info.toString(),
        )
        addWatchSeconds(showTime.inWholeSeconds.toInt())

        (services.liveAdTracker() as LiveAdTrackerImpl).onClosed(AdType.Rewarded)
        (services.adShowTimes() as AdShowTimesImpl).markShown(AdType.Rewarded, null)
        // The callback receives whatever rewardGranted holds at close; it is reset to false just
        // below.
        invokeRewardedClosed(rewardGranted, rewardedClosedCallback)
        rewardedClosedCallback = null
        rewardedClosedFlow.emit(
            SayKitAdShownData(services.currentDateTime.value, adInfo.info.networkName, adInfo.info.creativeId)
        )

        // Resetting the win count here means interstitial_reward_times limits replacements between
        // two rewarded closes.
        interstitialWinCount = 0
        rewardedClickCount = 0
        rewardedPlacement = null
        rewardGranted = false
        currentAd = null
        rewardedAdsByUnit.clear()
        lastCloseTime = services.currentDuration.value
        launchRewardedFetchInternal(resetTimer = true, retry = adInfo.origin == DefaultOrigin, list = null)
    }

    /**
     * closed is true only on a waterfall's last step; the memory baseline is refreshed on every
     * step so each step's drop is measured on its own.
     */
    fun resetInterstitialState(closed: Boolean) {
        interstitialClickCount = 0
        memoryCountAtShow = (services.memoryTracker() as MemoryTrackerImpl).level()
        if (closed) {
            currentPlacement = null
            currentAd = null
            interstitialAdsByUnit.clear()
        }
    }

    /**
     * Only meaningful during a replacement; otherwise returns false. For example, with
     * interstitial_reward_timeout 15 and a step shown 20 s ago, rewardReceived becomes true, and
     * the last step then logs rewarded_received and returns true.
     */
    fun triggerRewardGrantedIfReady(adInfoLog: String, shownAt: Duration, checkTimeout: Boolean, isLastStep: Boolean): Boolean {
        if (!isRewardedFlow) return false

        val showTime = services.timeDiffer.getDiff(shownAt)
        val timeout = currentConfig.ads_settings.interstitial_reward_timeout.seconds
        // rewardReceived stays true until the next replacement starts, so an earlier step that ran
        // long enough still grants the reward on the last step.
        if (checkTimeout && showTime >= timeout) {
            rewardReceived = true
        }

        if (isLastStep && rewardReceived) {
            services.eventLogger().logEvent(event = "rewarded_received", size = 1L, adInfo = adInfoLog)
            return true
        }
        return false
    }
}
