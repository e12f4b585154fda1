/*
 * Tests the file logging tree against the app's external logs folder. The first test checks that a
 * line lands in a timestamped session file. It also checks that a crash is written there before
 * the earlier uncaught-exception handler runs. The second test checks that files older than a week
 * are deleted at start-up and that writing rolls into a new part past 5 MB. The default handler is
 * swapped inside a test and restored after each one.
 */
package eu.elnotia.loguploader

import eu.elnotia.loguploader.TestApp.app
import eu.elnotia.loguploader.utils.FileLoggingTree
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

/** The debug log files. */
@RunWith(RobolectricTestRunner::class)
class FileLoggingTreeTest {
    private val logDir get() = app.getExternalFilesDir("logs")!!
    /**
     * Taken when the test object is created, before any FileLoggingTree installs its handler, so
     * restore can put the earlier handler back.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After fun restore() = Thread.setDefaultUncaughtExceptionHandler(previousHandler)

    private fun parts() = logDir.listFiles()!!.map { it.name }.filter { it.startsWith("app_log_") }.sorted()

    @Test
    fun linesGoToTheSessionFile_andACrashIsWrittenBeforeThePreviousHandler() {
        logDir.listFiles()!!.forEach { it.delete() }
        var session: File? = null
        var seenByPrevious = ""
        // The tree is expected to hand crashes on to this handler. The handler reads the session
        // file at that moment, so the assertion below shows the crash line was already on disk
        // before the hand-off.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> seenByPrevious = session!!.readText() }
        val tree = FileLoggingTree(app)
        tree.w("disk almost full")
        // The application's own tree writes to this folder too, so the session file is found by its line.
        session = logDir.listFiles()!!.single { it.readText().contains(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} W/App: disk almost full\n")) }
        // The name holds the date and time to the second, then part p0.
        assertTrue(session.name.matches(Regex("app_log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_p0\\.txt")))

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(seenByPrevious.contains("E/Crash: FATAL EXCEPTION: boom"))
    }

    @Test
    fun aNewPartStartsPast5MbAndOldFilesAreDeleted() {
        val week = 7 * 24 * 60 * 60 * 1000L
        // One minute either side of the seven-day limit: the file 7 days plus a minute old is
        // deleted when the tree is built, and the one 7 days minus a minute old is kept.
        val stale = File(logDir.apply { mkdirs() }, "app_log_old_p0.txt").apply { writeText("old"); setLastModified(System.currentTimeMillis() - week - 60_000) }
        val recent = File(logDir, "app_log_recent_p0.txt").apply { writeText("recent"); setLastModified(System.currentTimeMillis() - week + 60_000) }
        val tree = FileLoggingTree(app)
        assertFalse(stale.exists())
        assertTrue(recent.exists())

        // Planted alone, as the app plants it: the new part's own log line must not rotate again.
        Timber.uprootAll()
        Timber.plant(tree)
        // 5 MiB of text plus its line prefix pushes part 0 past the limit, so the next line opens
        // part 1.
        Timber.i("x".repeat(5 * 1024 * 1024))
        Timber.i("after rotation")
        Timber.uproot(tree)
        val part1 = parts().single { it.endsWith("_p1.txt") }
        // The oversized line itself stays in part 0; the next part starts only for the line after
        // it.
        assertTrue(File(logDir, part1.replace("_p1.txt", "_p0.txt")).length() > 5 * 1024 * 1024)
        assertTrue(File(logDir, part1).readText().contains("I/App: after rotation"))
    }
}
