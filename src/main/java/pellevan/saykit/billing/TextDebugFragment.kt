/*
 * Shows one store as a single scrolling text. ARG_SCREEN picks the kind of store, and ARG_PATH or
 * ARG_TYPE names the file or store. onViewCreated reads the content off the main thread and then
 * sets it. onResume builds the title from the same arguments.
 */
package pellevan.saykit.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.R
import java.io.File

/** The plain text screen of a file, a shared preferences store, a data store or the WebView cookies. */
class TextDebugFragment : Fragment() {
    /**
     * These getters read the arguments on every access, and `!!` throws when a key is missing. So
     * a screen needs only the keys that its own branch touches: ARG_PATH for files, ARG_TYPE for
     * preferences and data stores.
     */
    private val screen get() = DebugScreen.valueOf(requireArguments().getString("ARG_SCREEN")!!)
    private val path get() = requireArguments().getString("ARG_PATH")!!
    private val type get() = requireArguments().getString("ARG_TYPE")!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(requireContext()).apply { addView(debugTextView(context, "")) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val text = (view as ScrollView).getChildAt(0) as TextView
        val storage = DebugStorage(requireContext().applicationContext)
        val screen = screen
        viewLifecycleOwner.lifecycleScope.launch {
            // The read runs on the IO dispatcher, and the result is assigned back on the main
            // thread. If the view is destroyed first, the coroutine is cancelled and the text is
            // never set.
            text.text = withContext(Dispatchers.IO) {
                when (screen) {
                    // Sorting by key makes the order stable. For example, name=ann and level=3
                    // show as "level = 3", a newline, then "name = ann".
                    DebugScreen.SHARED_PREFS -> storage.prefs(PrefsType.valueOf(type)).all.toSortedMap()
                        .entries.joinToString("\n") { "${it.key} = ${it.value}" }
                    // readText decodes the whole file as UTF-8.
                    DebugScreen.DATA_STORE -> storage.dataStoreFile(DataStoreType.valueOf(type)).readText()
                    // This line only reports whether any cookie exists. It does not list the
                    // cookies themselves.
                    DebugScreen.COOKIES -> "hasCookies = ${CookieManager.getInstance().hasCookies()}"
                    else -> File(path).readText()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = when (screen) {
            DebugScreen.COOKIES -> getString(R.string.sk_debug_screen_cookies)
            // Stores are titled with their enum name from ARG_TYPE. Files are titled with their
            // last path part, so a path ending in today.txt shows "today.txt".
            DebugScreen.SHARED_PREFS, DebugScreen.DATA_STORE -> type
            else -> File(path).name
        }
    }
}
