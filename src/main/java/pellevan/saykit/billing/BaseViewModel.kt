package pellevan.saykit.billing

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/** The state of a debug list screen. */
abstract class BaseViewModel(protected val savedState: SavedStateHandle) : ViewModel() {
    /** The groups that the screen shows; null until they are loaded. */
    val groups = MutableStateFlow<List<DebugGroup>?>(null)
}
