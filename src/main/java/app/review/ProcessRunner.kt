/*
 * Runs an external command until it ends or the time limit passes, with its error output merged
 * into standard output. A daemon thread drains the output while the calling thread waits. The
 * result records an exit code only when the process ended in time.
 */
package app.review

import com.altatix.process.ProcessSpec
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** How a process is run: [directory] is its working folder, the current one when null. */
class ProcessOptions(val directory: File? = null)

/** Runs a command to its end and collects what it printed. */
object ProcessRunner {
    /** [output] is the standard and error output together; [ok] means it exited 0 within the time limit. */
    class Result(val output: String, val exitCode: Int?, val ok: Boolean)

    /** Runs [spec] for at most [timeout]; a process still running then is killed and is not [Result.ok]. */
    fun run(options: ProcessOptions, spec: ProcessSpec, timeout: Duration): Result {
        val process = ProcessBuilder(spec.command)
            .directory(options.directory)
            .redirectErrorStream(true)
            .start()
        /**
         * Standard input is closed at once, so a command that reads input sees its end instead of
         * waiting.
         */
        process.outputStream.close()
        val output = StringBuilder()
        // Read on its own thread, so a full pipe never blocks the wait below.
        val reader = thread(isDaemon = true) {
            output.append(process.inputStream.bufferedReader().readText())
        }
        val finished = process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        /**
         * On timeout the process is killed and the reader gets up to one second to finish; the
         * exit code stays null.
         */
        if (!finished) {
            process.destroyForcibly()
            reader.join(1000)
            return Result(output.toString(), null, false)
        }
        /**
         * Joining the reader with no limit makes sure all output has been appended before the
         * builder is read.
         */
        reader.join()
        val code = process.exitValue()
        return Result(output.toString(), code, code == 0)
    }
}
