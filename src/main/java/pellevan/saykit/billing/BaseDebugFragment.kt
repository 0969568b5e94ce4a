/*
 * Renders a view model's groups as a scrolling column of text rows and sends a clicked row to the
 * subclass. onCreateView builds a ScrollView that holds one vertical LinearLayout. onViewCreated
 * depends on that shape to find the list again. It then rebuilds every row each time the groups
 * flow emits a non-null list. onResume names the host activity after whichever screen is in front.
 */
package pellevan.saykit.billing

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import pellevan.saykit.R

/** A debug screen that shows its view model's groups as a list and hands a clicked row to [onItemClick]. */
abstract class BaseDebugFragment : Fragment() {
    abstract val screenTitle: String

    abstract fun getViewModel(): BaseViewModel

    abstract fun onItemClick(item: DebugItem)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(requireContext()).apply { addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These casts hold only because onCreateView returns a ScrollView whose first and only
        // child is the LinearLayout.
        val list = (view as ScrollView).getChildAt(0) as LinearLayout
        viewLifecycleOwner.lifecycleScope.launch {
            // filterNotNull skips the initial null, so nothing shows before loading, not even the
            // empty text. Each later list replaces all rows, because the views are cleared first.
            getViewModel().groups.filterNotNull().collect { groups ->
                list.removeAllViews()
                // Only a loaded but empty list reaches this line. It shows the single empty-text
                // row instead of any group.
                if (groups.isEmpty()) list.addView(debugTextView(list.context, getString(R.string.sk_debug_empty)))
                for (group in groups) {
                    list.addView(debugTextView(list.context, group.title).apply { setTypeface(typeface, Typeface.BOLD) })
                    for (item in group.items) {
                        list.addView(debugTextView(list.context, item.title).apply {
                            // The tag is the item's prefixed id, so a row can be found again with
                            // findViewWithTag.
                            tag = item.id
                            setOnClickListener { onItemClick(item) }
                        })
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is set on resume rather than on creation, so it is set again when this screen
        // returns to the front after a back press.
        requireActivity().title = screenTitle
    }
}

/** A padded text row of the debug screens. */
internal fun debugTextView(context: Context, text: String) = TextView(context).apply {
    this.text = text
    // The padding values are in pixels.
    setPadding(32, 24, 32, 24)
}
