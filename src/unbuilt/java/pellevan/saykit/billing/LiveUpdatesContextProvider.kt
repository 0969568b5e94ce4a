/*
 * Builds JSON snapshots of session, device, ad-history and ad-limit values for named live-updates
 * contexts, plus a flat string map of per-context limits. refresh stores the latest live-updates
 * data, config id and timers under the mutex and pushes the largest requested ad-history sizes to
 * the repository. buildContextFor takes the same lock, resolves every ContextKey against four
 * value sources and serializes the enabled ones. Keys that take ContextParams delegate to the
 * build* helpers, which share buildJsonObject to filter fields by an optional key list.
 */
package pellevan.saykit.billing

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pellevan.shared.util.emptyString
import pellevan.shared.util.isNotEmpty
import pellevan.shared.util.trimOrNullIfBlank

internal class LiveUpdatesContextProvider(
    dependencies: DependencyContainer,
) : ContextProvider, Dependencies by dependencies {

    /**
     * Last data supplied by refresh; stays null until a config carrying data arrives, and is read
     * and written inside the mutex.
     */
    private var liveData: LiveUpdatesData? = null
    private var configId: String? = null
    /**
     * Advanced each time the Requests key is resolved, so successive resolutions return 1, 2, 3
     * and so on.
     */
    private var requestCount = 0
    private var timers: List<*>? = null
    /**
     * Serializes refresh and buildContextFor, so a context is never built from a half-applied
     * config and requestCount updates cannot interleave.
     */
    private val mutex = Mutex()

    /**
     * Last-resort source holding each ContextKey's own default value, with version 0.
     */
    private val defaultData =
        LiveUpdatesData(version = 0, values = ContextKey.ALL.associate { it.key to it.defaultValue })

    /**
     * AdsMaxCount and AdsMaxTime come from the current limits, while RvMaxCount and RvMaxTime come
     * from the default limits; returns null when no field survives the key filter.
     */
    fun buildLimitsJson(params: ContextParams?): JsonObject? {
        val limits = limitsSource.limits()
        val defaultLimits = limitsSource.defaultLimits()
        return buildJsonObject(LimitType.entries, params?.keys) { limits.limitValue(defaultLimits, it) }
    }

    fun buildContextJson(params: ContextParams?): JsonObject? {
        // Returns null when the registry has no current snapshot, so the key is left out.
        val snapshot = networkRegistry.currentSnapshot() ?: return null
        return buildJsonObject(NetworkField.entries, params?.keys) { snapshot.networkValue(it) }
    }

    suspend fun buildMetricsJson(params: ContextParams?): JsonObject? {
        // Returns null when the data source yields nothing.
        val metrics = dataSource.fetch() ?: return null
        return buildJsonObject(MetricField.entries, params?.keys) { metrics.metricValue(it) }
    }

    suspend fun buildAdsByType(
        type: AdType,
        params: ContextParams?,
    ): JsonArray? {
        // Reads one item when params or their limit is absent. An empty result returns null, so
        // the key is omitted instead of written as [].
        val limit = params?.limit ?: 1
        val items = repository.loadAds(type, limit)
        val array = JsonArray()
        for (item in items) {
            array.add(buildJsonObject(AdField.entries, params?.keys) { item.adValue(it) })
        }
        return array.takeIf { !it.isEmpty }
    }

    suspend fun buildBannerList(params: ContextParams?): JsonArray? {
        val limit = params?.limit ?: 1
        val items = repository.loadBanners(limit)
        val array = JsonArray()
        for (item in items) {
            array.add(buildJsonObject(BannerField.entries, params?.keys) { item.bannerValue(it) })
        }
        return array.takeIf { !it.isEmpty }
    }

    /**
     * When the context is disabled, json stays null and the result carries no JSON. Its limits are
     * still collected.
     */
    suspend fun buildContextFor(contextName: String): ContextResult = mutex.withLock {
        val networkContext = liveData?.contexts?.get(contextName)
        var json: JsonObject? = if (networkContext?.disabled == true) {
            logger.log("Context for $contextName is disabled")
            null
        } else {
            JsonObject()
        }
        // The map is created only when the context declares at least one limit; otherwise the
        // result's limits are null.
        val limits = networkContext?.limits?.takeIf { it.isNotEmpty() }?.let { mutableMapOf<String, String>() }
        // The context's own flag wins, then the live global flag, then the default flag, and
        // finally false.
        val enabled = networkContext?.enabled ?: liveData?.enabled ?: defaultData.enabled ?: false

        for (key in ContextKey.ALL) {
            if (json != null) {
                // Candidates are passed in this order: the context's own value, the live global
                // value, the default context's value and the default global value.
                val resolved = ValueResolver.resolve(
                    networkContext?.values?.get(key.key),
                    liveData?.values?.get(key.key),
                    defaultData.contexts?.get(contextName)?.values?.get(key.key),
                    defaultData.values[key.key]
                )
                // Keys whose resolved value is missing or disabled are skipped. When safeResolve
                // returns null, Gson stores JsonNull, so the key still appears.
                if (resolved != null && resolved.isEnabled) {
                    json.add(key.key, safeResolve(key, resolved))
                }
            }

            // Limits are resolved separately from values. A key present in both is resolved twice,
            // so Requests advances twice.
            val limitValue = networkContext?.limits?.get(key.key)?.takeIf { it.isEnabled }
            if (limits != null && limitValue != null) {
                safeResolve(key, limitValue)?.let { v -> putValue(limits, key, v) }
            }
        }

        // The JSON string is null for disabled contexts.
        ContextResult(enabled, json?.let { gson.toJson(it) }, limits)
    }

    suspend fun refresh(config: LiveUpdatesConfig) {
        mutex.withLock {
            // Each part is replaced only when the new config carries it, so a partial config keeps
            // earlier values.
            config.data?.liveData?.let { liveData = it }
            config.data?.configId?.let { configId = it }
            config.ads?.timers?.let { timers = it }
            // Each argument is null when no context asks for a positive limit on that key. For
            // example, limits of 3 and 5 pass 5.
            repository.updateLimits(
                liveData?.getMaxLimit(ContextKey.LastInterstitialAds),
                liveData?.getMaxLimit(ContextKey.LastRvAds),
                liveData?.getMaxLimit(ContextKey.LastBanners),
            )
        }
    }

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates. Any other error is
     * logged, and the key resolves to null.
     */
    private suspend fun safeResolve(key: ContextKey, value: ContextValue): JsonElement? {
        return try {
            resolveValue(key, value)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.log("[LiveUpdates][ContextProvider]", error)
            null
        }
    }

    /**
     * value is used only by the parameterised keys at the end. A value that is not ContextParams
     * is cast to null, which means defaults: all fields, and a limit of 1.
     */
    private suspend fun resolveValue(key: ContextKey, value: ContextValue?): JsonElement? {
        return when (key) {
            ContextKey.SessionId -> sessionClock.firstStartTimestamp.toDuration(DurationUnit.SECONDS).inWholeSeconds.asJson()
            // Pre-increment, so the first request reports 1.
            ContextKey.Requests -> (++requestCount).asJson()
            ContextKey.Platform -> platformInfo.value.asJson()
            ContextKey.DeviceType -> deviceInfo.value.asJson()
            ContextKey.SessionKit -> storage.readAsString()?.asJson()
            ContextKey.SessionsCount -> userStats.value.asJson()
            ContextKey.AppName -> appInfo.name().trimOrNullIfBlank?.asJson()
            ContextKey.PackageName -> appId.id().asJson()
            ContextKey.GoogleAdId -> advertisingId.value?.asJson()
            ContextKey.ProcessUptimeInSeconds -> uptime.duration().inWholeSeconds.asJson()
            ContextKey.DeviceUptime -> currentDuration.value.inWholeSeconds.asJson()
            ContextKey.DeviceTimezone -> currentDuration.snapshot.timeZoneOffset.inWholeMinutes.asJson()
            ContextKey.DeviceHardwareId -> userId.value().asJson()
            ContextKey.CarrierName -> networkInfo.name.asJson()
            ContextKey.NetworkSubtype -> networkInfo.type.asJson()
            ContextKey.SessionDuration -> timerStore.duration.inWholeSeconds.asJson()
            // Boolean states are sent as 1 or 0.
            ContextKey.LiveUpdatesWasEnabledBefore -> flags.state.value.toInt().asJson()
            ContextKey.AdsConfigHasLocalDefaults -> adsConfig.state.value.toInt().asJson()
            ContextKey.ProcessRelaunchesCount -> sessionStore.getState().count.asJson()
            // Becomes 1 once any refresh has supplied live data.
            ContextKey.LiveUpdatesProvided -> (liveData != null).toInt().asJson()
            ContextKey.LiveUpdatesConfigId -> configId.trimOrNullIfBlank?.asJson()
            // Billing country first, device country code as fallback.
            ContextKey.BillingCountryCode ->
                billing.fetchCountryCode(true).getOrNull()?.takeIf { it.isNotEmpty() }?.asJson()
                    ?: countryCode.value()?.asJson()
            // Null when there is no default ads group; otherwise it holds each timer's duration in
            // whole seconds.
            ContextKey.StartTimers -> adsSource.config.findDefaultAdsGroup()?.timers
                ?.asSequence()
                ?.map { it.toSeconds() }
                ?.toJsonArray()
            ContextKey.LiveUpdatesTimers -> timers
                ?.asSequence()
                ?.toJsonArray()
            // Flattens the parsed mediation groups into a single array of type ids.
            ContextKey.PriceLevels -> adsSource.config.ads_settings.mediation
                .parsedItems()
                ?.flatten()
                ?.map { item -> item.type.id }
                ?.asSequence()
                ?.toJsonArray()
            ContextKey.AdCallsRecursionLimit -> 2.asJson()
            // The key is omitted, not sent as 0, until the relaunch limit is reached.
            ContextKey.AdRelaunchers -> if (relauncher.isLimitReached()) 1.asJson() else null
            ContextKey.AdContext -> buildContextJson(value as? ContextParams)
            ContextKey.ProcessStats -> buildMetricsJson(value as? ContextParams)
            ContextKey.LastInterstitialAds -> buildAdsByType(AdType.Interstitial, value as? ContextParams)
            ContextKey.LastRvAds -> buildAdsByType(AdType.Rewarded, value as? ContextParams)
            ContextKey.LastBanners -> buildBannerList(value as? ContextParams)
            ContextKey.AdLimits -> buildLimitsJson(value as? ContextParams)
        }
    }

    /**
     * Flattens a resolved element into string columns. A primitive maps to its own key, an object
     * gives one "key.member" entry per member, and arrays follow the rules below. An empty array
     * adds nothing.
     */
    private fun putValue(map: MutableMap<String, String>, contextKey: ContextKey, element: JsonElement) {
        when (element) {
            is JsonPrimitive -> {
                map[contextKey.key] = element.asString
            }
            is JsonObject -> {
                for ((key, value) in element.asMap()) {
                    // For example, {x:1} under key k gives "k.x" = "1".
                    map[contextKey.key + "." + key] = value.asString
                }
            }
            is JsonArray -> {
                val first = element.firstOrNull()
                if (first?.isJsonPrimitive == true) {
                    // For example, [1,2] gives "[1,2]".
                    map[contextKey.key] = element.joinToString(",", "[", "]", transform = { it.asText() })
                } else if (first?.isJsonObject == true) {
                    // Object arrays become one column per key of the first object. For example,
                    // [{a:1,b:2},{a:3}] gives key.a = "1,3" and key.b = "2,", with missing values
                    // written as empty, as are all values of a null item.
                    val objects = element.asList().map { if (it.isJsonObject) it.asJsonObject else JsonObject() }
                    for (key in first.asJsonObject.keySet()) {
                        map[contextKey.key + "." + key] = objects.joinToString(",") { it.getStringOrEmpty(key) }
                    }
                }
            }
        }
    }

    // Largest positive limit requested for the key in the global values and in every context.
    private fun LiveUpdatesData.getMaxLimit(contextKey: ContextKey): Int? {
        // For example, a global limit of 3, a context value limit of 5 and a context limit of 2
        // give 5. If every limit is 0 or missing, the result is null.
        val valueLimit = values[contextKey.key].valueLimit()
        // maxOfOrNull gives null when there are no contexts, which is then treated as 0.
        val contextValuesLimit = contexts.values.maxOfOrNull { it?.values?.get(contextKey.key).valueLimit() }
        val contextLimitsLimit = contexts.values.maxOfOrNull { it?.limits?.get(contextKey.key).valueLimit() }
        return maxOf(valueLimit, maxOf(contextValuesLimit ?: 0, contextLimitsLimit ?: 0)).takeIf { it > 0 }
    }

    private fun ContextValue?.valueLimit(): Int {
        return (this as? ContextParams)?.limit ?: 0
    }

    private fun NetworkSnapshot.networkValue(field: NetworkField): JsonElement? {
        // An empty string is dropped, so that field is left out.
        return (when (field) {
            NetworkField.ConnectionType -> connectionType()
            NetworkField.CarrierName -> carrierName()
            NetworkField.NetworkSubtype -> networkSubtype()
        }).takeIf { it.isNotEmpty() }?.asJson()
    }

    private fun Metrics.metricValue(field: MetricField): JsonElement {
        return when (field) {
            MetricField.Total -> total().asJson()
            MetricField.Average -> JsonPrimitive(average())
            MetricField.Count -> count().asJson()
        }
    }

    private fun AdLimits.limitValue(defaultLimits: AdLimits, field: LimitType): JsonElement {
        return when (field) {
            LimitType.AdsMaxCount -> first.asJson()
            LimitType.AdsMaxTime -> second.asJson()
            LimitType.RvMaxCount -> defaultLimits.first.asJson()
            LimitType.RvMaxTime -> defaultLimits.second.asJson()
        }
    }

    private fun AdNetworkItem.adValue(field: AdField): JsonElement? {
        return when (field) {
            // Revenue is scaled by 100000 and rounded to a whole number; for example, 0.0123
            // becomes 1230.
            AdField.Revenue -> (RevenueCalculator.revenueOf(details.ad) * 100000.0).roundToLong().asJson()
            AdField.Network -> details.ad.networkName.asJson()
            AdField.Price -> details.price?.let { JsonPrimitive(it) }
            AdField.Selected -> selected.toInt().asJson()
            // Only the three listed kinds report a name; any other kind omits the field.
            AdField.Destination -> when (details.kind) {
                WaterfallKind -> details.kind.name().asJson()
                BiddingKind -> details.kind.name().asJson()
                FallbackKind -> details.kind.name().asJson()
                else -> null
            }
            AdField.Priority -> priority.asJson()
            AdField.Rank -> rank?.asJson()
            AdField.Placement -> details.placement?.asJson()
            AdField.Id -> details.ad.adUnitId.asJson()
            // False flags are omitted, not written as 0.
            AdField.Active -> if (active) 1.asJson() else null
            AdField.Timeout -> timeout?.inWholeSeconds?.asJson()
            AdField.Label -> label?.asJson()
            AdField.Loaded -> if (loaded) 1.asJson() else null
            AdField.Type -> details.ad.info().value.asJson()
        }
    }

    private fun BannerItem.bannerValue(field: BannerField): JsonElement? {
        return when (field) {
            BannerField.Revenue -> (RevenueCalculator.revenueOf(banner) * 100000.0).roundToLong().asJson()
            BannerField.Id -> banner.adUnitId.asJson()
            BannerField.Type -> banner.info().value.asJson()
        }
    }

    /**
     * Resolves each field allowed by the key filter and skips null results. Returns null instead
     * of an empty object, so callers can omit the key.
     */
    private fun <T : JsonField> buildJsonObject(
        fields: Collection<T>,
        keys: List<String>?,
        resolver: (T) -> JsonElement?,
    ): JsonObject? {
        val json = JsonObject()
        for (field in fields.asSequence().filter { keys.isEnabled(it) }) {
            val element = resolver(field)
            if (element != null) {
                json.add(field.key, element)
            }
        }
        return json.takeIf { !it.isEmpty }
    }

    /**
     * A null key list allows every field, while an empty list allows none.
     */
    private fun Collection<String>?.isEnabled(field: JsonField): Boolean {
        return this == null || field.key in this
    }

    private fun Boolean.toInt(): Int {
        return if (this) 1 else 0
    }

    private companion object {
        private fun JsonElement.asText(): CharSequence = asString

        private fun Timer.toSeconds(): Long = duration.inWholeSeconds

        private fun Long.asJson(): JsonPrimitive = JsonPrimitive(this)

        private fun Int.asJson(): JsonPrimitive = JsonPrimitive(this)

        private fun String.asJson(): JsonPrimitive = JsonPrimitive(this)

        /**
         * A missing key yields an empty string, giving the blank cells in the object-array
         * columns.
         */
        private fun JsonObject.getStringOrEmpty(key: String): CharSequence {
            return get(key)?.asString ?: emptyString
        }
    }
}
