/*
 * Builds a StorageDebugViewModel whatever class is asked for. It wires in the application, the
 * storage locations, a source rooted at the ARG_PATH argument, the saved state and the IO context.
 */
package pellevan.saykit.billing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras

/** Builds the storage screen's view model, rooted at the screen's `ARG_PATH` argument when it has one. */
class StorageDebugViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Creation fails with an exception when the extras carry no application.
        val application = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
        // The handle is filled from the extras' default arguments. A missing ARG_PATH becomes a
        // null path, which makes the list start at filesDir.
        val savedState = extras.createSavedStateHandle()
        // The cast is unchecked because modelClass is never looked at.
        @Suppress("UNCHECKED_CAST")
        return StorageDebugViewModel(
            application,
            DebugStorage(application),
            DebugSource(savedState["ARG_PATH"]),
            savedState,
            CoroutineContextsImpl()
        ) as T
    }
}
