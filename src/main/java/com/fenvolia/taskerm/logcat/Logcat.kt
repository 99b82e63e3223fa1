/*
 * Streams device logcat output as an RxJava observable of raw lines or parsed Log records.
 * observeLines clears the log buffer, starts a shell running logcat in epoch format, and reads its
 * output on a background task, pushing lines that pass the listener's checks into a
 * PublishSubject. When the stream ends or closes, a new process is started only while the subject
 * still has observers and has not completed or failed. Disposing the returned observable destroys
 * the current process.
 */
package com.fenvolia.taskerm.logcat

import com.fenvolia.taskerm.rx.runAsync
import com.fenvolia.taskerm.rx.sendError
import com.fenvolia.taskerm.util.TextUtil
import com.fenvolia.taskerm.util.ThreadUtil
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.util.Date

object Logcat {
    open class Listener(
        var component: String? = null,
        var filter: String? = null,
        val callback: ((String) -> Unit)? = null
    ) {
        /**
         * A null filter accepts every line; otherwise a case-sensitive substring test decides.
         */
        open fun matches(log: String) = filter?.let { log.contains(it) } ?: true
    }

    class Log(private val raw: String) {
        /**
         * Tokens 0 to 4 are read below as time, pid, tid, level and component.
         */
        private val split by lazy { TextUtil.split(raw.trim(), " ") }
        private val date: Date? by lazy {
            split.getOrNull(0)?.toFloatOrNull()?.let {
                // Epoch seconds become milliseconds, e.g. "12.5" gives 12500.
                Date((it * 1000).toLong())
            }
        }
        private val pid by lazy {
            split.getOrNull(1)?.toIntOrNull()
        }
        private val tid by lazy {
            split.getOrNull(2)?.toIntOrNull()
        }
        private val level by lazy {
            split.getOrNull(3)?.let { levelString ->
                LogcatLevel.values().first { it.value == levelString }
            }
        }
        val component by lazy {
            split.getOrNull(4)?.let { TextUtil.getBefore(it, ":") }?.trim()
        }
        val log by lazy {
            // The message is everything after the first colon, e.g. "12.5 10 11 D Tag: hi" gives
            // "hi".
            raw.substringAfter(":").trim()
        }

        /**
         * Only component and message are compared, so repeated messages at different times are
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Log

            if (component != other.component) return false
            if (log != other.log) return false

            return true
        }

        override fun hashCode(): Int {
            var result = component?.hashCode() ?: 0
            result = result xor log.hashCode()
            return result
        }
    }

    /**
     * Each embedded quote closes the quoting, adds an escaped quote and reopens it, e.g. a'b
     * becomes 'a'\''b'.
     */
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    fun observeLogs(listener: Listener): Observable<Log> = observeLines(listener).map { Log(it) }
    fun observeLines(listener: Listener): Observable<String> {
        val subject = PublishSubject.create<String>()
        val forward = { log: String ->
            listener.callback?.invoke("$subject: $log")
        }
        // Holds the current process; restarts, the timer and disposal all read or replace it.
        var logcatProcess: Process? = null
        fun start(): Process? {
            val reobserve = {
                fromWhere: String ->
                val shouldReobserve = subject.hasObservers() && !subject.hasComplete() && !subject.hasThrowable()
                forward("${fromWhere} Should re-observe: $shouldReobserve: ${subject.hasObservers()}-${subject.hasComplete()}-${subject.hasThrowable()}")
                if (shouldReobserve) {
                    logcatProcess = start()
                }
            }
            try {
                // Reading the clear command's output and waiting for it ensures the buffer is
                // empty before the new logcat starts, so only new entries arrive.
                val clearProcess =
                    Runtime.getRuntime().exec(arrayOf("logcat", "-c"))
                clearProcess.inputStream.reader().buffered().readText()
                clearProcess.waitFor()
                // Destroying the ended process closes its streams.
                clearProcess.destroy()
                forward("Monitoring logcat with component ${listener.component} and filter ${listener.filter}")
                var command = "logcat -v epoch"
                listener.component?.let {
                    // "*:S" silences every other tag.
                    command = "${command} ${shellQuote(it)} *:S"
                }
                val process = Runtime.getRuntime().exec("sh")
                if (process == null) {
                    subject.sendError("Couldn't start logcat process")
                    return null
                }
                val inputReader =
                    process.inputStream.reader().buffered()
                runAsync {
                    try {
                        inputReader.lineSequence().forEach { log ->
                            if (log.contains(listener.component ?: "") && listener.matches(log))
                                subject.onNext(log)
                        }
                        ThreadUtil.sleep(5000)
                        // After a natural end, waits five seconds before trying to restart.
                        reobserve("Stream ended")
                    } catch (e: IOException) {
                        // Destroying the process usually surfaces here, so the restart check runs
                        // at once.
                        reobserve("Stream Closed")
                    } catch (e: Exception) {
                        forward("Error monitoring: ${e.message}")
                        subject.sendError(e)
                    }
                }

                // Closing the writer ends the shell's input, so the shell exits once logcat stops.
                process.outputStream.bufferedWriter().apply {
                    flush()
                    write("$command\n")
                    flush()
                    close()
                }
                return process
            } catch (e: Throwable) {
                subject.sendError(e)
            }
            return null
        }
        // The first process is destroyed after 15 seconds, which ends its stream and lets
        // reobserve start a fresh one.
        runAsync{
            logcatProcess = start()
            ThreadUtil.sleep(15000)
            forward("Reopening stream after 15 seconds")
            logcatProcess?.destroy()
        }
        return subject.doOnDispose {
            logcatProcess?.destroy()
        }
    }
}
