/*
 * Collects the settings flow into SettingsSink. Each emission is expanded by SettingsTransform,
 * and flatMapConcat collects those flows one at a time, in order.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.flow.flatMapConcat

internal class SettingsFlowCollector(private val owner: SettingsOwner) {
    suspend fun collect() {
        SettingsFlowWrapper(
            (owner.dependencies.settings() as SettingsState).flow
                .flatMapConcat(SettingsTransform())
        ).collect(SettingsSink(owner))
    }
}
