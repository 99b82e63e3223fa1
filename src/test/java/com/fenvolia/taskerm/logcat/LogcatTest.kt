/*
 * Tests the Logcat helpers by appending lines to the buffer file named by LOGCAT_BUFFER and
 * reading what the observables emit. Each stream test subscribes through watch, which waits until
 * the listener reports that monitoring has begun before any line is written. The shared semaphore
 * counts those reports, so a later report also marks a restart.
 */
package com.fenvolia.taskerm.logcat

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit.SECONDS

class LogcatTest {
    /**
     * Starts empty and gains one permit per "Monitoring logcat" status, so each acquire matches
     * one start.
     */
    private val monitoring = Semaphore(0)
    private val listener = Logcat.Listener("MyTag", "keep") {
        if (it.contains("Monitoring logcat")) monitoring.release()
    }

    private fun append(line: String) = File(System.getenv("LOGCAT_BUFFER")).appendText("$line\n")

    // Lines go to the buffer only once start() has emptied it and says so.
    private fun <T> watch(observable: Observable<T>, items: BlockingQueue<T>): Disposable {
        val disposable = observable.subscribe { items.add(it) }
        // Fails the test if monitoring has not begun within 10 seconds.
        assertTrue(monitoring.tryAcquire(10, SECONDS))
        return disposable
    }

    @Test
    fun parsesLogcatLines() {
        val padded = Logcat.Log("1734370000.123  1234  1250 I MyTag   : hello: world")
        assertEquals("MyTag", padded.component)
        assertEquals("hello: world", padded.log)
        val unpadded = Logcat.Log("1734370001.500 99 100 I MyTag: hello: world")
        assertEquals("MyTag", unpadded.component)
        assertEquals("no colon here", Logcat.Log("no colon here").log)

        // The raw lines differ in timestamp, ids and padding, yet must be equal with equal hashes.
        // Changing only the tag, as below, must break equality.
        assertEquals(padded, unpadded)
        assertEquals(padded.hashCode(), unpadded.hashCode())
        assertNotEquals(padded, Logcat.Log("1734370000.123  1234  1250 I Other   : hello: world"))
    }

    @Test
    fun observeLinesHandsOnTheTagsLinesThatMatchTheFilter() {
        val lines = LinkedBlockingQueue<String>()
        val disposable = watch(Logcat.observeLines(listener), lines)
        // Only the third line passes: this one has "keep" but the wrong tag, and the next has the
        // tag but no "keep".
        append("1734370000.100  1234  1250 I Other   : keep other")
        append("1734370000.200  1234  1250 I MyTag   : drop mine")
        append("1734370000.300  1234  1250 I MyTag   : keep mine")
        assertEquals("1734370000.300  1234  1250 I MyTag   : keep mine", lines.poll(10, SECONDS))
        disposable.dispose()
    }

    @Test
    fun observeLogsHandsOnComponentAndMessage() {
        val logs = LinkedBlockingQueue<Logcat.Log>()
        val disposable = watch(Logcat.observeLogs(listener), logs)
        append("1734370000.300  1234  1250 I MyTag   : keep: this")
        val log = logs.poll(10, SECONDS)
        assertEquals("MyTag", log.component)
        assertEquals("keep: this", log.log)
        disposable.dispose()
    }

    @Test(timeout = 60000)
    fun disposingAfterTheReopenStopsLogcat() {
        val lines = LinkedBlockingQueue<String>()
        val disposable = watch(Logcat.observeLines(listener), lines)
        // After 15 seconds logcat is stopped and started again; lines keep coming until it says so.
        while (!monitoring.tryAcquire(1, SECONDS)) append("1734370000.300  1234  1250 I MyTag   : keep")
        // Drops lines read before the restart, so the next poll sees output of the restarted
        // process.
        lines.clear()
        while (lines.poll(1, SECONDS) == null) append("1734370000.400  1234  1250 I MyTag   : keep")
        disposable.dispose()
        Thread.sleep(1000)
        // After dispose and a one-second pause, no live child process may remain. Listing command
        // lines shows which one survived.
        assertEquals(emptyList<String>(), ProcessHandle.current().descendants()
            .filter { it.isAlive }.map { it.info().commandLine().orElse("?") }.toList())
    }
}
