/*
 * Exercises the storage screens end to end through DebugMenuActivity and DebugScreenDriver. Each
 * test writes files, preferences, data stores or cookies into the app's storage. It then checks
 * which group headers and rows the list shows, opens entries by their prefixed ids, and checks the
 * text screens and titles. The exact row lists assume that each test starts with empty storage.
 */
package pellevan.saykit.billing

import android.content.Context
import android.webkit.CookieManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageDebugScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * setup() drives the activity through resume, so the storage list fragment is already
     * attached.
     */
    private fun open() = DebugScreenDriver(Robolectric.buildActivity(DebugMenuActivity::class.java).setup().get())

    @Test
    fun storageScreenListsTheAppStorageAndOpensADirectoryAndAFile() {
        val logs = File(context.filesDir, "logs").apply { mkdirs() }
        File(logs, "today.txt").writeText("hello")
        File(context.filesDir, "notes.txt").writeText("n")
        DebugStorage(context).prefs(PrefsType.DEFAULT).edit().putString("user", "ann").commit()
        val screen = open()

        assertEquals(context.getString(R.string.sk_debug_screen_storage), screen.activity.title)
        // The header rows are the English group titles. No data store group appears because the
        // settings file does not exist, and a group with no rows is dropped.
        assertEquals(
            listOf("Directories", "logs", "Shared preferences", "DEFAULT", "Files", "notes.txt", "WebView", "WebView cookies"),
            screen.rows()
        )

        screen.click("dir:${logs.absolutePath}")
        // Below the top level only the directory's own entries appear. Preferences, data stores
        // and cookies are left out.
        assertEquals(listOf("Files", "today.txt"), screen.rows())

        screen.click("file:${File(logs, "today.txt").absolutePath}")
        // A text screen is one TextView, so the whole file is a single row.
        assertEquals(listOf("hello"), screen.rows())
        // The title is the file's name, taken from ARG_PATH.
        assertEquals("today.txt", screen.activity.title)

        screen.activity.onBackPressedDispatcher.onBackPressed()
        // Back pops the text screen and shows the directory list again.
        assertEquals(listOf("Files", "today.txt"), screen.rows())
    }

    @Test
    fun storeEntriesOpenWhatTheStoreHolds() {
        DebugStorage(context).prefs(PrefsType.DEFAULT).edit().putInt("level", 3).putString("name", "ann").commit()
        DebugStorage(context).dataStoreFile(DataStoreType.SETTINGS).apply { parentFile!!.mkdirs() }.writeText("theme")
        CookieManager.getInstance().setCookie("https://example.com", "a=1")

        val screen = open()
        // Writing the data store file creates files/datastore, which is why "datastore" also
        // appears as a directory.
        assertEquals(
            listOf("Directories", "datastore", "Shared preferences", "DEFAULT", "Data stores", "SETTINGS", "WebView", "WebView cookies"),
            screen.rows()
        )
        screen.click("prefs:DEFAULT")
        // The keys are sorted and joined with newlines into one row.
        assertEquals(listOf("level = 3\nname = ann"), screen.rows())

        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.click("datastore:SETTINGS")
        assertEquals(listOf("theme"), screen.rows())

        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.click("webview_cookies")
        assertEquals(listOf("hasCookies = true"), screen.rows())
        // The cookies screen takes its title from a string resource rather than from the
        // arguments.
        assertEquals("Cookies", screen.activity.title)
    }

    @Test
    fun emptyDirectoryShowsEmptyAndLeavesTheStoresOut() {
        val empty = File(context.filesDir, "empty").apply { mkdirs() }
        val screen = open()
        // Preferences with no entries are left out, as are data stores whose files are missing.
        // Only the empty directory and the always-present cookies row remain.
        assertEquals(listOf("Directories", "empty", "WebView", "WebView cookies"), screen.rows())

        screen.click("dir:${empty.absolutePath}")
        // Every group of the empty directory is empty, so the list shows the single empty-text
        // row.
        assertEquals(listOf("Empty"), screen.rows())
    }
}
