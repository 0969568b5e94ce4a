/*
 * Starts loading storage data as soon as the view model is built.
 */
package pellevan.saykit.billing

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class StorageDebugViewModel(
    val application: Application,
    storage: DebugStorage,
    source: DebugSource,
    savedState: SavedStateHandle,
    coroutineContextsProvider: CoroutineContextsProvider
) : BaseViewModel(savedState) {

    init {
        // Runs on the provider's IO context inside viewModelScope, so clearing the view model
        // cancels the load.
        viewModelScope.launch(coroutineContextsProvider.io) {
            loadStorage(application, source, storage)
        }
    }
}
