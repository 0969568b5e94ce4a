/*
 * Writes a level directory, a JSON file and a preference, then opens DebugMenuActivity. It prints
 * the storage list, opens the directory and then the file, and prints the title and rows of each
 * screen.
 */
package pellevan.saykit.billing

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Example: starts the storage debug screen in its host, prints its rows, and opens a directory and a file. */
@RunWith(RobolectricTestRunner::class)
class StorageScreenExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val levels = File(app.filesDir, "levels").apply { mkdirs() }
        File(levels, "level1.json").writeText("""{"balls": 12}""")
        DebugStorage(app).prefs(PrefsType.DEFAULT).edit().putBoolean("sound", true).commit()

        val activity = Robolectric.buildActivity(DebugMenuActivity::class.java).setup().get()
        val screen = DebugScreenDriver(activity)
        // By loadStorage's rules the rows are: "Directories", "levels", "Shared preferences",
        // "DEFAULT", "WebView" and "WebView cookies". There is no "Files" group because filesDir
        // holds no plain file.
        println("${activity.title}: ${screen.rows()}")

        screen.click("dir:${levels.absolutePath}")
        // The directory list shows only "Files" and "level1.json".
        println("${activity.title} ${levels.name}: ${screen.rows()}")

        screen.click("file:${File(levels, "level1.json").absolutePath}")
        // The title is "level1.json", and the single row is the file's raw JSON text.
        println("${activity.title}: ${screen.rows()}")
    }
}
