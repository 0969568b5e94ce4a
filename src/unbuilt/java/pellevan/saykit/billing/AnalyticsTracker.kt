/*
 * Sends one-off analytics events for tutorial progress, SDK and app version changes, and SDK load
 * timing, using LocalStorage to remember what was already reported. Tutorial steps are kept
 * deduplicated through an in-memory history string and step counter, and both are written back to
 * storage after each new step. Version checks compare a stored version with the current one, store
 * the current one, and report the change. Failures during version checks are reported as a
 * separate exception event.
 */
package pellevan.saykit.billing

import pellevan.shared.common.AppInfo
import kotlin.time.Duration

object AnalyticsTracker {
    const val TUTORIAL_HISTORY_KEY = "SAYKIT_TUTORIAL_HISTORY"
    const val TUTORIAL_STEP_KEY = "SAYKIT_TUTORIAL_STEP"
    const val APP_VERSION_KEY = "SAYKIT_APP_VERSION"
    const val UPDATE_APP_VERSION_KEY = "SAYKIT_UPDATE_APP_VERSION"

    /**
     * Loaded once when the object is first used; later changes are made in memory and written back
     * through LocalStorage.
     */
    var tutorialHistory = readString(TUTORIAL_HISTORY_KEY)
    var tutorialStep = LocalStorage.getInt(TUTORIAL_STEP_KEY)

    // Reads a stored string, empty when the key is absent
    private fun readString(key: String): String = synchronized(LocalStorage) {
        (LocalStorage.values[key] as String?) ?: ""
    }

    /**
     * A step is reported only the first time its window_msg key appears, and the counter increases
     * only for new steps.
     */
    fun trackTutorialStep(window: String, msg: String) {
        val stepKey = "${window}_$msg"

        // Whole-entry match on the comma-separated history.
        if (!tutorialHistory.split(", ").contains(stepKey)) {
            tutorialStep += 1

            val eventSender = ServiceLocator.analytics.value as AnalyticsEventSender
            eventSender.send(
                name = "tutorial_step",
                p1 = tutorialStep,
                p2 = 0,
                p3 = 0,
                s1 = window,
                s2 = msg,
            )

            // Entries end with ", ", so a history of "menu_open, " splits into "menu_open" and an
            // empty entry, and "menu_open" is not sent again.
            tutorialHistory = "$tutorialHistory$stepKey, "
            LocalStorage.putString(TUTORIAL_HISTORY_KEY, tutorialHistory)
            LocalStorage.putInt(TUTORIAL_STEP_KEY, tutorialStep)
        }
    }

    /**
     * A missing stored version counts as a first run: it is recorded with no event, so
     * "version_update" fires only when a previously stored version differs from the current one.
     */
    fun trackVersionUpdate() {
        try {
            val sdkVersion = (ServiceLocator.sdkVersionProvider.value as SdkVersionProvider).getVersion()
            val storedVersion = readString(UPDATE_APP_VERSION_KEY)

            if (storedVersion.isEmpty()) {
                LocalStorage.putString(UPDATE_APP_VERSION_KEY, sdkVersion)
                return
            }
            if (storedVersion == sdkVersion) {
                return
            }
            // The new version is stored before the event is sent, so a failure while sending does
            // not make the next call report the same change again.
            LocalStorage.putString(UPDATE_APP_VERSION_KEY, sdkVersion)

            val eventSender = ServiceLocator.analytics.value as AnalyticsEventSender
            eventSender.send(
                name = "version_update",
                p1 = 0,
                p2 = 0,
                p3 = 0,
                s1 = storedVersion,
                s2 = sdkVersion,
            )
        } catch (error: Throwable) {
            val eventSender = ServiceLocator.analytics.value as AnalyticsEventSender
            eventSender.send(
                name = "sk_exception",
                p1 = 0,
                p2 = 0,
                p3 = 0,
                s1 = "AnalyticsEvent.trackVersionUpdate exc: ${error.message}",
                s2 = null,
            )
        }
    }

    /**
     * Reports the given load duration, the time since the init timer's start mark, and the session
     * flow id, each in whole milliseconds as Int.
     */
    fun trackSdkLoaded(duration: Duration) {
        val loadTimeMs = duration.inWholeMilliseconds.toInt()
        val initTimer = ServiceLocator.initTimer.value as InitTimerImpl
        val timeOnInit = initTimer.dependencies.timeDiffer.getDiff(initTimer.startMark).inWholeMilliseconds.toInt()
        val flowId = (ServiceLocator.sessionState.value as SessionStateImpl).flowId

        val eventSender = ServiceLocator.analytics.value as AnalyticsEventSender
        eventSender.send(
            name = "saykit_loaded",
            p1 = loadTimeMs,
            p2 = flowId,
            p3 = timeOnInit,
            s1 = null,
            s2 = null,
        )
    }

    fun trackAppUpdate() {
        try {
            val appInfo = ServiceLocator.appInfo.value as AppInfo
            // Example: version name "1.2" with code 34 gives "1.2.34", so a change in either part
            // counts as an update.
            val currentAppVersion = "${appInfo.version.name}.${appInfo.version.code}"
            val storedAppVersion = readString(APP_VERSION_KEY)

            if (storedAppVersion.isEmpty()) {
                LocalStorage.putString(APP_VERSION_KEY, currentAppVersion)
                return
            }
            if (storedAppVersion == currentAppVersion) {
                return
            }
            LocalStorage.putString(APP_VERSION_KEY, currentAppVersion)

            val eventSender = ServiceLocator.analytics.value as AnalyticsEventSender
            eventSender.send(
                name = "app_update",
                p1 = 0,
                p2 = 0,
                p3 = 0,
                s1 = storedAppVersion,
                s2 = currentAppVersion,
            )
        } catch (error: Throwable) {
            val eventSender = ServiceLocator.analytics.value as AnalyticsEventSender
            eventSender.send(
                name = "sk_exception",
                p1 = 0,
                p2 = 0,
                p3 = 0,
                s1 = "AnalyticsEvent.trackAppUpdate exc: ${error.message}",
                s2 = null,
            )
        }
    }
}
