package pellevan.saykit.billing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Drives the debug screens of a [DebugMenuActivity] for the tests and the example. */
class DebugScreenDriver(val activity: DebugMenuActivity) {
    private val content: ViewGroup get() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    /** The texts of the shown screen's rows, once loading has put any there. */
    fun rows(): List<String> {
        // Loading runs on Dispatchers.IO, off the main looper, so this polls up to 500 times at 10
        // ms, about five seconds in all.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val texts = mutableListOf<String>()
            collect(content, texts)
            // The text screen starts with one empty row, which does not count as loaded.
            if (texts.any { it.isNotEmpty() }) return texts
            Thread.sleep(10)
        }
        error("the screen showed nothing")
    }

    fun click(id: String) {
        // Waits for the current screen to load, so the tagged row exists before the click.
        rows()
        content.findViewWithTag<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (view is TextView) texts += view.text.toString()
        // Depth first, so the texts come in on-screen order.
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
