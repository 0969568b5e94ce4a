/*
 * Hosts the debug screens. It starts with the storage list, and each openScreen call replaces the
 * shown fragment and adds that change to the back stack.
 */
package pellevan.saykit.billing

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** Hosts the debug screens: the storage list first, then each screen that [openScreen] asks for. */
class DebugMenuActivity : FragmentActivity(), DebugHost {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the shown fragment and its back stack, so
        // adding the list again would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, StorageDebugFragment()).commit()
        }
    }

    override fun openScreen(screen: DebugScreen, args: Bundle) {
        // Only DIRECTORY opens another list. Every other screen shares the text fragment, which
        // reads ARG_SCREEN to tell them apart.
        val fragment = if (screen == DebugScreen.DIRECTORY) StorageDebugFragment() else TextDebugFragment()
        // The copy leaves the caller's bundle unchanged while ARG_SCREEN is added.
        fragment.arguments = Bundle(args).apply { putString("ARG_SCREEN", screen.name) }
        // Because of the back stack, a back press returns to the previous list.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit()
    }
}
