/*
 * Migrates the analytics database, but only if its file already exists. The work runs on the
 * database coroutine context. Failures other than cancellation are logged and reported, and never
 * reach the caller.
 */
package pellevan.saykit.billing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

internal class DelegatingAppContext(
    dependencies: AppDependencies,
) : AnalyticsDatabaseMigrator, AnalyticsDatabaseMigratorDependencies by dependencies {

    suspend fun migrateIfNeeded() {
        logger.log("[AnalyticsDatabaseMigrator][migrateIfNeeded]")
        // The file name is the configured name plus ".db", so "events" becomes "events.db".
        val dbPath = "${dbConfig.databaseName()}.db"
        if (context.getDatabasePath(dbPath).exists()) {
            try {
                withContext(coroutineContexts.database.value) { migrate(dbPath) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // The error is swallowed here so the caller carries on as if no migration were
                // needed.
                logger.logError("[AnalyticsDatabaseMigrator][migrateIfNeeded]", cause)
                errorReporter.report(cause)
            }
        }
    }
}
