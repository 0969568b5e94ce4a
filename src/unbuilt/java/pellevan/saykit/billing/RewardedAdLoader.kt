/*
 * Waits until the tracker reports an activity, then starts a rewarded ad load for the owner's ad
 * unit. The outcome arrives later through RewardedLoadCallback, not as this function's result.
 */
package pellevan.saykit.billing

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd

internal class RewardedAdLoader(private val owner: RewardedAdOwner, private val request: AdRequest) {
    suspend fun load() {
        val activity = ActivityProvider.awaitActivity(
            (owner.dependencies.activityTracker() as ActivityTrackerImpl).activityState
        )
        RewardedAd.load(activity, owner.adUnitId, request, RewardedLoadCallback(owner))
    }
}
