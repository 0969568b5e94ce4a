/*
 * Shows the storage debug screen and routes each clicked item by the prefix of its id. The text
 * after the prefix becomes a bundle argument for the matching screen, which the hosting activity
 * opens. The view model comes from the factory built in the companion object.
 */
package pellevan.saykit.billing

import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import pellevan.saykit.R

class StorageDebugFragment : BaseDebugFragment() {

    override val screenTitle: String get() = getString(R.string.sk_debug_screen_storage)

    /**
     * Lazy: the factory runs on first access, and the instance then lasts as long as the
     * fragment's view-model store.
     */
    private val storageViewModel: StorageDebugViewModel by viewModels { createViewModelFactory() }

    override fun getViewModel(): BaseViewModel = storageViewModel

    /**
     * The activity must implement DebugHost, or the cast throws ClassCastException.
     */
    override fun onItemClick(item: DebugItem) {
        when {
            // For example, "dir:/data/x" opens DIRECTORY with ARG_PATH "/data/x".
            item.id.startsWith("dir:") -> {
                (requireActivity() as DebugHost).openScreen(
                    DebugScreen.DIRECTORY,
                    bundleOf("ARG_PATH" to item.id.removePrefix("dir:"))
                )
            }
            item.id.startsWith("prefs:") -> {
                // valueOf throws IllegalArgumentException if the text after "prefs:" names no
                // PrefsType constant.
                val type = PrefsType.valueOf(item.id.removePrefix("prefs:"))
                (requireActivity() as DebugHost).openScreen(
                    DebugScreen.SHARED_PREFS,
                    bundleOf("ARG_TYPE" to type.name)
                )
            }
            item.id.startsWith("datastore:") -> {
                val type = DataStoreType.valueOf(item.id.removePrefix("datastore:"))
                (requireActivity() as DebugHost).openScreen(
                    DebugScreen.DATA_STORE,
                    bundleOf("ARG_TYPE" to type.name)
                )
            }
            item.id.startsWith("file:") -> {
                (requireActivity() as DebugHost).openScreen(
                    DebugScreen.TEXT_FILE,
                    bundleOf("ARG_PATH" to item.id.removePrefix("file:"))
                )
            }
            // This is an exact match, so an id with a suffix falls through to else.
            item.id == "webview_cookies" -> {
                (requireActivity() as DebugHost).openScreen(DebugScreen.COOKIES)
            }
            // only forces the view model to be created
            else -> storageViewModel
        }
    }

    companion object {
        private fun createViewModelFactory(): ViewModelProvider.Factory =
            StorageDebugViewModelFactory()
    }
}
