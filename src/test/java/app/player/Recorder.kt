package app.player

import android.os.Looper
import app.playback.PlayerListener
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records each callback as a line such as "playing true", and drives the main looper. */
class Recorder : PlayerListener {
    val events = mutableListOf<String>()
    val threads = mutableSetOf<Thread>()

    private fun add(event: String) {
        threads += Thread.currentThread()
        events += event
    }

    override fun onReady() = add("ready")
    override fun onEnded() = add("ended")
    override fun onBuffering() = add("buffering")
    override fun onBufferingEnded() = add("bufferingEnded")
    override fun onPlaying(isPlaying: Boolean) = add("playing $isPlaying")
    override fun onPosition(position: Long) = add("position $position")
    override fun onBufferedPosition(position: Long) = add("bufferedPosition $position")
    override fun onBufferedDuration(duration: Long) = add("bufferedDuration $duration")
    override fun onBandwidth(bytesPerSecond: Long) = add("bandwidth $bytesPerSecond")
    override fun onVideoSize(width: Int, height: Int) = add("videoSize $width $height")
    override fun onError(errorCodeName: String, message: String) = add("error $errorCodeName")

    /** Values of the events named [name], in order. */
    fun values(name: String) = events.filter { it.startsWith("$name ") }.map { it.substringAfter(' ') }

    /** The last "ended" or "error ..." event, or null before either. */
    fun outcome() = events.lastOrNull { it == "ended" || it.startsWith("error ") }

    /** Runs the main looper in 20 ms steps until [done] or 60 s of looper time pass. */
    fun runUntil(done: () -> Boolean = { outcome() != null }) {
        repeat(3000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(1)
        }
    }
}

/** A mono 8 kHz 16-bit WAV of [ms] of silence. */
fun wav(ms: Int): ByteArray {
    val data = 16 * ms
    val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
    return header.array() + ByteArray(data)
}

/** [frames] silent MPEG audio frames, 26 ms each, which play as an unsupported track. */
fun mp3(frames: Int) = ByteArray(417 * frames).also {
    for (i in it.indices step 417) { it[i] = -1; it[i + 1] = -5; it[i + 2] = -112 }
}

fun File.write(name: String, bytes: ByteArray) = resolve(name).apply { writeBytes(bytes) }

/** A loopback server that answers each path with its answers in turn, repeating the last. */
fun server(routes: Map<String, List<Pair<Int, ByteArray>>>) = MockWebServer().apply {
    val served = mutableMapOf<String?, Int>()
    dispatcher = object : Dispatcher() {
        @Synchronized
        override fun dispatch(request: RecordedRequest): MockResponse {
            val answers = routes[request.path] ?: return MockResponse().setResponseCode(404)
            val n = served.merge(request.path, 1, Int::plus)!!
            val (code, body) = answers[minOf(n, answers.size) - 1]
            return MockResponse().setResponseCode(code).setBody(Buffer().write(body))
                .throttleBody(4_096, 20, TimeUnit.MILLISECONDS)
        }
    }
    start(InetAddress.getLoopbackAddress(), 0)
}

/** Plays [url] through playWithHeaders and records it until onEnded or onError. */
fun playUrl(url: String, headers: Map<String, String> = emptyMap(), defaultSource: Boolean = false) =
    Recorder().also {
        val player = ExoMediaPlayer.create(RuntimeEnvironment.getApplication())
        player.setListener(it)
        player.playWithHeaders(url, 0, headers, 1f, defaultSource)
        player.prepare()
        player.play()
        it.runUntil()
        player.release()
    }
