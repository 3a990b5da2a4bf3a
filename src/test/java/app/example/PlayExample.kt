/*
 * Plays one media source through ExoMediaPlayer on Robolectric's main looper and prints every
 * listener callback. It picks the network or the file entry point from the media string, then
 * prepares and plays. It advances the looper until onEnded or onError, then prints the duration
 * and releases the player.
 */
package app.example

import android.os.Looper
import app.playback.PlayerListener
import app.player.ExoMediaPlayer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library's example, with Robolectric as the Android host: plays -Dmedia, a file path or an
 * http(s) URL, and prints each callback. Run it with
 * `mvn -q test -Dtest=PlayExample -Dmedia=<file path or http(s) URL>`.
 */
@RunWith(RobolectricTestRunner::class)
class PlayExample {
    @Test
    fun play() {
        // A missing -Dmedia property becomes an empty string, which prints the usage line and ends
        // the test without failing.
        val media = System.getProperty("media").orEmpty()
        if (media.isEmpty()) {
            println("Usage: mvn -q test -Dtest=PlayExample -Dmedia=<file path or http(s) URL>")
            return
        }
        // Set by onEnded and onError; the loop below runs only until one of them fires.
        var done = false
        val player = ExoMediaPlayer.create(RuntimeEnvironment.getApplication())
        player.setListener(object : PlayerListener {
            override fun onReady() = println("onReady")
            override fun onEnded() = println("onEnded").also { done = true }
            override fun onBuffering() = println("onBuffering")
            override fun onBufferingEnded() = println("onBufferingEnded")
            override fun onPlaying(isPlaying: Boolean) = println("onPlaying $isPlaying")
            override fun onPosition(position: Long) = println("onPosition $position")
            override fun onBufferedPosition(position: Long) = println("onBufferedPosition $position")
            override fun onBufferedDuration(duration: Long) = println("onBufferedDuration $duration")
            override fun onBandwidth(bytesPerSecond: Long) = println("onBandwidth $bytesPerSecond")
            override fun onVideoSize(width: Int, height: Int) = println("onVideoSize $width x $height")
            override fun onError(errorCodeName: String, message: String) =
                println("onError $errorCodeName: $message").also { done = true }
        })
        // A string starting with "http" goes to the network path with no headers and without the
        // default HTTP source; anything else is played as a file path.
        if (media.startsWith("http")) {
            player.playWithHeaders(media, 0, emptyMap(), 1f, false)
        } else {
            player.playMedia(media, 0, 1f)
        }
        player.prepare()
        player.play()
        // Callbacks arrive only as the main looper runs, so it is advanced 20 ms at a time;
        // nothing else bounds this loop.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(1)
        }
        println("getDuration ${player.getDuration()}")
        player.release()
    }
}
