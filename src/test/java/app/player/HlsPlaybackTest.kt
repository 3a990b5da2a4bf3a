/*
 * Checks that an HLS playlist answered with HTTP 500 is retried under LoadErrorPolicy. A single
 * failure still plays both segments to the end, while constant failure ends in a manifest parse
 * error once the retries run out.
 */
package app.player

import app.policy.LoadErrorPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HlsPlaybackTest {
    private val playlist = ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n" +
        "#EXTINF:1.0,\n0.mp3\n#EXTINF:1.0,\n1.mp3\n#EXT-X-ENDLIST\n").toByteArray()

    private val segment = mp3(38)

    @Test
    fun playlistFailingOnceIsRetriedAndPlaysToTheEnd() {
        val server = server(mapOf(
            "/s.m3u8" to listOf(500 to ByteArray(0), 200 to playlist),
            "/0.mp3" to listOf(200 to segment), "/1.mp3" to listOf(200 to segment),
        ))
        val recorder = playUrl(server.url("/s.m3u8").toString())

        assertEquals(recorder.events.toString(), "ended", recorder.outcome())
        server.shutdown()
    }

    @Test
    fun playlistAlwaysFailingEndsInAnErrorAfterTheRetries() {
        val server = server(mapOf("/s.m3u8" to listOf(500 to ByteArray(0))))
        val recorder = playUrl(server.url("/s.m3u8").toString())

        assertEquals(listOf("ERROR_CODE_PARSING_MANIFEST_MALFORMED"), recorder.values("error"))
        // The server repeats its last answer, so every request fails; with RETRY_COUNT 3 that is
        // one first request plus three retries, 4 in all.
        assertEquals(LoadErrorPolicy.RETRY_COUNT + 1, server.requestCount)
        server.shutdown()
    }
}
