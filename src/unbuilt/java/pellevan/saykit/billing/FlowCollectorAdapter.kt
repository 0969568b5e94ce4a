/*
 * Exposes a MutableStateFlow as a plain Flow, wrapping each collector in FlowCollectorWrapper
 * before collecting the state flow.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class FlowCollectorAdapter(private val flow: MutableStateFlow<Any?>) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        flow.collect(FlowCollectorWrapper(collector))
    }
}
