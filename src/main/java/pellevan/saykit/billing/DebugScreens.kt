package pellevan.saykit.billing

import android.os.Bundle

/** The debug screens that a click on a storage entry opens. */
enum class DebugScreen { DIRECTORY, SHARED_PREFS, DATA_STORE, TEXT_FILE, COOKIES }

/** The activity that hosts the debug screens. */
interface DebugHost {
    /**
     * Screens that need no path or type, such as COOKIES, can use the default empty bundle.
     */
    fun openScreen(screen: DebugScreen, args: Bundle = Bundle())
}

/** One row of a debug list; [id] carries its type prefix (`dir:`, `prefs:`, `datastore:`, `file:`). */
data class DebugItem(val id: String, val title: String)

/** A titled group of rows. */
data class DebugGroup(val title: String, val items: List<DebugItem>)
