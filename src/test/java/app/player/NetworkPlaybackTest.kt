/*
 * Plays small WAV files from a loopback server through playWithHeaders and checks what reaches the
 * server. On the OkHttp path the caller's headers are sent, and a 403 is retried with another
 * User-Agent. The default source sends only the User-Agent. A 404 becomes an error, and bandwidth
 * is reported.
 */
package app.player

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkPlaybackTest {
    private val headers = mapOf("User-Agent" to "CallerAgent", "X-Token" to "secret")

    @Test
    fun okHttpSendsCallerHeadersAndRetriesA403WithADesktopAgent() {
        val server = server(mapOf("/a.wav" to listOf(403 to ByteArray(0), 200 to wav(1_000))))
        // The server answers 403 first and 200 after, so two requests are taken below.
        val recorder = playUrl(server.url("/a.wav").toString(), headers)

        val refused = server.takeRequest()
        assertEquals("CallerAgent", refused.getHeader("User-Agent"))
        assertEquals("secret", refused.getHeader("X-Token"))
        val retried = server.takeRequest()
        assertTrue(retried.getHeader("User-Agent")!!.contains("Macintosh"))
        assertEquals("secret", retried.getHeader("X-Token"))
        assertEquals(recorder.events.toString(), "ended", recorder.outcome())
        // playUrl released the player, which closes its disk cache: no file of it stays open.
        val open = File("/proc/self/fd").listFiles()!!.map { runCatching { Files.readSymbolicLink(it.toPath()) } }
        assertTrue(open.none { "exoplayer_cache" in it.toString() })
        server.shutdown()
    }

    @Test
    fun okHttpTurnsA404IntoAnError() {
        // With no routes, every path gets a 404.
        val server = server(emptyMap())
        val recorder = playUrl(server.url("/missing.wav").toString(), headers)

        assertTrue(recorder.events.toString(), recorder.values("error").isNotEmpty())
        server.shutdown()
    }

    @Test
    fun defaultSourceSendsOnlyTheUserAgent() {
        val server = server(mapOf("/a.wav" to listOf(200 to wav(1_000))))
        val recorder = playUrl(server.url("/a.wav").toString(), headers, defaultSource = true)

        val request = server.takeRequest()
        assertEquals("CallerAgent", request.getHeader("User-Agent"))
        assertNull(request.getHeader("X-Token"))
        assertTrue(recorder.events.toString(), "ended" in recorder.events)
        server.shutdown()
    }

    @Test
    fun bandwidthIsReportedInBytesPerSecond() {
        val server = server(mapOf("/a.wav" to listOf(200 to wav(1_000))))
        val recorder = playUrl(server.url("/a.wav").toString())

        // The server throttles bodies to 4 096 bytes per 20 ms, so the load takes measurable time
        // and at least one positive rate is expected.
        assertTrue(recorder.events.toString(), recorder.values("bandwidth").any { it.toLong() > 0 })
        server.shutdown()
    }
}
