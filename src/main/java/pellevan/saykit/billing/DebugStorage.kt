package pellevan.saykit.billing

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import pellevan.saykit.R
import java.io.File

/** The app's shared preferences that the storage screen lists. */
enum class PrefsType { DEFAULT }

/** The app's preferences data stores (files under files/datastore) that the storage screen lists. */
enum class DataStoreType(val fileName: String) { SETTINGS("settings.preferences_pb") }

/** Where the app's named stores are. */
class DebugStorage(private val context: Context) {
    fun prefs(type: PrefsType): SharedPreferences = when (type) {
        // This is the file name that Android's default shared preferences use, so these are the
        // app's default preferences.
        PrefsType.DEFAULT -> context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
    }

    /**
     * The path is built whether or not the file exists, so callers check isFile themselves.
     */
    fun dataStoreFile(type: DataStoreType): File = File(context.filesDir, "datastore/${type.fileName}")
}

/** What the storage list is rooted at: the app's files directory, or the directory at [path]. */
class DebugSource(val path: String?)

/**
 * Fills the view model's groups with the storage under the source's root: its directories and files,
 * and at the top level also the non-empty preferences, the existing data stores and the WebView cookies.
 */
fun BaseViewModel.loadStorage(application: Application, source: DebugSource, storage: DebugStorage) {
    /**
     * A null path roots the list at the app's files directory.
     */
    val root = source.path?.let(::File) ?: application.filesDir
    /**
     * listFiles gives null when the root is not a readable directory, and orEmpty turns that into
     * empty groups. Both halves keep the name order.
     */
    val (dirs, files) = root.listFiles().orEmpty().sortedBy { it.name }.partition { it.isDirectory }
    /**
     * Preferences, data stores and cookies appear only at the top level, never in a subdirectory.
     */
    val topLevel = source.path == null
    val groups = listOf(
        R.string.sk_debug_storage_group_directories to dirs.map { DebugItem("dir:${it.absolutePath}", it.name) },
        R.string.sk_debug_storage_group_prefs to PrefsType.entries.filter { topLevel && storage.prefs(it).all.isNotEmpty() }
            .map { DebugItem("prefs:${it.name}", it.name) },
        R.string.sk_debug_storage_group_data_stores to DataStoreType.entries.filter { topLevel && storage.dataStoreFile(it).isFile }
            .map { DebugItem("datastore:${it.name}", it.name) },
        R.string.sk_debug_storage_group_files to files.map { DebugItem("file:${it.absolutePath}", it.name) },
        R.string.sk_debug_storage_group_webview to listOfNotNull(
            DebugItem("webview_cookies", application.getString(R.string.sk_debug_storage_cookies)).takeIf { topLevel }
        ),
    )
    /**
     * Groups with no rows are dropped, so an empty subdirectory yields an empty list and the
     * fragment shows its empty text.
     */
    this.groups.value = groups.filter { it.second.isNotEmpty() }.map { DebugGroup(application.getString(it.first), it.second) }
}
