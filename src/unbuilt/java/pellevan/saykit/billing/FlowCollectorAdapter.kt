package pellevan.saykit.billing

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class FlowCollectorAdapter(flow: MutableStateFlow<Any?>) : Flow<Any?> {
    private val flow: Flow<Any?> = flow

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each value from the state flow is passed through the wrapper before reaching the
        // collector.
        flow.collect(FlowCollectorWrapper(collector))
    }
}
