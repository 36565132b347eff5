/*
 * Runs the Python backend for each test over a temp copy of the plugin files. It also offers
 * helpers that let Robolectric tests wait on coroutines by pumping the main looper.
 */
package com.meldatia

import android.os.Looper
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Runs stubs/backend.py over a copy of stubs/plugins that a test may change. */
class TestBackend : ExternalResource() {
    val folder: File = Files.createTempDirectory("backend").toFile()
    val log = File(folder, "backend.log")
    private lateinit var process: Process

    override fun before() {
        File("stubs/plugins").copyRecursively(folder)
        process = ProcessBuilder("python3", "stubs/backend.py", folder.path).redirectErrorStream(true).redirectOutput(log).start()
        // Blocks until the process logs serving, so no test connects before it listens; stderr
        // goes to the same log.
        waitUntil { "serving" in log.readText() }
    }

    override fun after() {
        process.destroy()
        process.waitFor()
    }
}

/** Idles the main looper, which runs Dispatchers.Main, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun <T> awaitOnMainLooper(block: suspend () -> T): T {
    // The block runs on IO so this thread stays free to idle the main looper; await then returns
    // the value or rethrows the block's exception.
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    waitUntil { result.isCompleted }
    return runBlocking { result.await() }
}
