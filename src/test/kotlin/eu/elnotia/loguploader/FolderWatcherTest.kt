/*
 * Drives FolderWatcherService in its two modes and records every event it hands to the callback.
 * The list is synchronized because events may arrive off the test thread. SAF mode gets a tree URI
 * from the test documents provider over a temporary folder; local mode gets the folder itself.
 * Files with other extensions than .log and .txt are expected to be ignored.
 */
package eu.elnotia.loguploader

import eu.elnotia.loguploader.TestApp.app
import eu.elnotia.loguploader.service.FolderWatcherCallback
import eu.elnotia.loguploader.service.FolderWatcherEvent
import eu.elnotia.loguploader.service.FolderWatcherEvent.FileCreated
import eu.elnotia.loguploader.service.FolderWatcherEvent.FileModified
import eu.elnotia.loguploader.service.FolderWatcherService
import eu.elnotia.loguploader.stubs.FolderDocumentsProvider
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The folder watcher, polling a SAF tree or observing a local folder. */
@RunWith(RobolectricTestRunner::class)
class FolderWatcherTest {
    @get:Rule val tmp = TemporaryFolder()

    private val events = Collections.synchronizedList(mutableListOf<FolderWatcherEvent>())
    private val callback = object : FolderWatcherCallback {
        override fun onEvent(event: FolderWatcherEvent) { events += event }
    }

    /**
     * Polls every 50 ms for up to 10 s. On timeout it returns quietly and leaves the assertion to
     * report the shortfall.
     */
    private fun waitFor(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (events.size < count && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    @Test
    fun safPollingReportsCreatedThenGrownFilesInAStableOrder() {
        val folder = tmp.newFolder("saf")
        val t = System.currentTimeMillis() - 60_000
        File(folder, "b.log").apply { writeText("b"); setLastModified(t) }
        File(folder, "c.txt").apply { writeText("c"); setLastModified(t + 1000) }
        val a = File(folder, "a.log").apply { writeText("a"); setLastModified(t + 1000) }
        File(folder, "x.bin").apply { writeText("x"); setLastModified(t) }
        // A null local folder together with a tree URI selects polling.
        val watcher = FolderWatcherService(app, null, FolderDocumentsProvider.pick(folder).data, callback)
        watcher.startWatching()
        waitFor(3)
        // The order is by last-modified time, ties broken by name: b.log at t, then a.log and
        // c.txt, both at t+1000. x.bin is skipped.
        assertEquals(listOf(FileCreated("b.log"), FileCreated("a.log"), FileCreated("c.txt")), events.toList())

        // Only a later last-modified time counts as growth.
        a.appendText("aa")
        // a.log moves to t+5000 with 3 bytes. c.txt grows too but keeps t+1000, so it must not be
        // reported.
        a.setLastModified(t + 5000)
        File(folder, "c.txt").apply { appendText("cc"); setLastModified(t + 1000) }
        waitFor(4)
        // Waits on past the fourth event, so a late FileModified for c.txt would show up before
        // the check.
        Thread.sleep(2_500)
        watcher.stopWatching()
        assertEquals(listOf(FileModified("a.log", 3)), events.drop(3))
    }

    @Test
    fun localFolderIsObserved() {
        val folder = tmp.newFolder("local")
        // A folder and no URI select observing.
        val watcher = FolderWatcherService(app, folder, null, callback)
        watcher.startWatching()
        File(folder, "run.log").writeText("started")
        File(folder, "skip.bin").writeText("no")
        waitFor(1)
        watcher.stopWatching()
        assertEquals(FileCreated("run.log"), events.first())
        // A single write may be reported as several events, so only the file name is pinned, not
        // the count.
        assertTrue(events.all { it is FileCreated && it.name == "run.log" || it is FileModified && it.name == "run.log" })
    }
}
