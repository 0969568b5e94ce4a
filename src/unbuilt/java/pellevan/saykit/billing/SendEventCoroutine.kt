/*
 * Saves the named event to the event store, then tells the event queue about it, as a priority
 * event when the flag is set and as a normal one otherwise.
 */
package pellevan.saykit.billing

internal class SendEventCoroutine(
    private val repository: EventRepository,
    private val eventName: String,
    private val priority: Boolean,
) {
    suspend fun run() {
        val eventStore = repository.dependencies.eventStore()
        eventStore.save(eventName)

        val eventQueue = repository.dependencies.eventQueue()
        val event = if (priority) {
            EventKind.NewPriorityEvent
        } else {
            EventKind.NewEvent
        }
        eventQueue.onEvent(event)
    }
}
