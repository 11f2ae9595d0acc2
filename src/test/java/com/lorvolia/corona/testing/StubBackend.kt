package com.lorvolia.corona.testing

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts stubs/backend/server.py once per JVM on a free port, points the app at it through the
 * "stub.backend" system property, and reads the OTPs the server prints. Its output goes to a file
 * named by "stub.backend.log", so tests in every Robolectric sandbox (each has its own copy of
 * this object) share the one server.
 */
object StubBackend {
    /**
     * Re-reads the whole shared log on every access, so each read sees output from every sandbox's
     * requests.
     */
    private val lines get() = File(System.getProperty("stub.backend.log")).readLines()

    /**
     * System properties are JVM-wide while this object is copied per sandbox; if the log property
     * is set, another sandbox has launched the server, so its URL is reused.
     */
    val url: String by lazy { if (System.getProperty("stub.backend.log") != null) System.getProperty("stub.backend") else launch() }

    fun start() {
        // Touching the lazy value starts the server once.
        url
    }

    private fun launch(): String {
        val script = File(System.getProperty("user.dir"), "stubs/backend/server.py")
        val log = File.createTempFile("stub-backend", ".log").apply { deleteOnExit() }
        System.setProperty("stub.backend.log", log.path)
        // Port 0 lets the server take a free port, which it prints in its "listening" line.
        val process = ProcessBuilder("python3", script.path, "--port", "0")
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        // The server is stopped when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val listening = Regex("stub backend listening on (http://\\S+)")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (System.nanoTime() < deadline) {
            val found = lines.firstNotNullOfOrNull { listening.find(it) }
            if (found != null) {
                return found.groupValues[1].also { System.setProperty("stub.backend", it) }
            }
            // A server that died is reported right away with its output, rather than after the
            // whole 15 s.
            check(process.isAlive) { "stub backend exited: " + lines.joinToString("\n") }
            Thread.sleep(50)
        }
        process.destroy()
        error("stub backend did not start within 15 s")
    }

    /** How many requests of this method to this path of the main API the server answered with 200 (from its request log). */
    fun served(method: String, path: String): Int {
        // Matches an access-log entry such as "POST /v1/api/notifications/callNotification
        // HTTP/1.1" 200: one path segment before "/api/", then the path, then a query or a space.
        val request = Regex("\"$method /[^/ ]+/api/$path[? ][^\"]*\" 200 ")
        return synchronized(lines) { lines.count { request.containsMatchIn(it) } }
    }

    /**
     * Remembered per sandbox copy, so only codes handed out in this sandbox are skipped.
     */
    private val given = HashSet<String>()

    /**
     * The latest OTP printed for [phone], matched on the digits without leading zeros, that was not
     * handed out before (a code works once); waits up to 5 s.
     */
    fun otpFor(phone: String): String {
        // "+971500000001" becomes "971500000001"; matching either as a suffix of the other also
        // accepts a log that prints the number as "0500000001", read as "500000001".
        val wanted = phone.filter { it.isDigit() }.trimStart('0')
        val otpLine = Regex("OTP for (.+): (\\d+)")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (System.nanoTime() < deadline) {
            // Newest lines first, so the latest code for the phone wins.
            val code = lines.asReversed().firstNotNullOfOrNull { line ->
                otpLine.find(line)?.takeIf {
                    val printed = it.groupValues[1].filter { c -> c.isDigit() }.trimStart('0')
                    wanted.isNotEmpty() && printed.isNotEmpty() && (printed.endsWith(wanted) || wanted.endsWith(printed))
                }?.groupValues?.get(2)
            }
            // A code already handed out is ignored and the loop waits for a newer one.
            if (code != null && given.add(code)) return code
            Thread.sleep(50)
        }
        error("no OTP for $phone in the stub backend's log")
    }
}
