/*
 * Plays generated WAV and MPEG audio files and a bundled video clip through ExoMediaPlayer, with a
 * Recorder as the listener, and checks the callbacks it records. Each test drives Robolectric's
 * main looper itself, through runUntil or idle, because callbacks and progress polls run only as
 * that looper advances.
 */
package app.player

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import app.playback.MediaPlayer
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class LocalPlaybackTest {
    @get:Rule val dir = TemporaryFolder()
    private val recorder = Recorder()
    private val events = recorder.events

    /**
     * Sets the source at position 0 and speed 1 and starts playback; tests that need another
     * position or speed make the calls themselves.
     */
    private fun start(file: File): MediaPlayer =
        ExoMediaPlayer.create(RuntimeEnvironment.getApplication()).apply {
            setListener(recorder)
            playMedia(file.path, 0, 1f)
            prepare()
            play()
        }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun localFilePlaysFromItsStartPositionToTheEnd() {
        // wav(2_000) holds 32 000 data bytes at 16 000 bytes a second, so 2 s, which getDuration
        // must report as 2000 ms.
        val file = dir.root.write("silence.wav", wav(2_000))
        val player = ExoMediaPlayer.create(RuntimeEnvironment.getApplication())
        player.setListener(recorder)
        player.playMedia(file.path, 1_000, 1f)
        player.prepare()
        // The player is prepared but not playing here, so the first position poll shows whether
        // the 1 000 ms start position was applied.
        recorder.runUntil { "ready" in events }
        recorder.runUntil { events.last().startsWith("position ") }
        val atReady = events.last().substringAfter(' ').toLong()
        player.play()
        recorder.runUntil()

        assertTrue(events.toString(), "buffering" in events)
        assertEquals(1, events.count { it == "ready" })
        assertTrue("playing true" in events)
        // Events with a space carry values; skipping those and bufferingEnded leaves state events,
        // and the last of them must be ended.
        assertEquals("ended", events.last { !it.contains(' ') && it != "bufferingEnded" })
        assertEquals(2_000L, player.getDuration())
        assertTrue("$atReady", atReady >= 1_000)
        player.release()
    }

    @Test
    fun controlsPauseSeekLoopAndStop() {
        val player = start(dir.root.write("a.mp3", mp3(40)))
        recorder.runUntil { "playing true" in events }
        player.pause()
        recorder.runUntil { recorder.values("playing").last() == "false" }
        // The player is paused, so 600 ms of idling spans two 300 ms polls that must still report
        // exactly 800.
        player.seekTo(800)
        idle(600)
        assertEquals("800", recorder.values("position").last())

        player.setLoop(true)
        player.play()
        // With looping on, playback wraps back below 800 instead of ending, which the next
        // assertion confirms by the absence of ended.
        recorder.runUntil { recorder.values("position").last().toLong() < 800 }
        assertFalse(events.toString(), "ended" in events)
        assertEquals("true", recorder.values("playing").last())
        player.stop()
        idle(100)
        assertEquals("false", recorder.values("playing").last())
        player.release()
    }

    @Test
    fun progressIsPolledEvery300MsOnTheListenersLooperAtTheGivenSpeed() {
        val player = ExoMediaPlayer.create(RuntimeEnvironment.getApplication())
        player.setListener(recorder)
        // With a listener but no media, 2 990 ms of looper time must already give ten reports of
        // each progress value.
        idle(2_990)
        for (name in listOf("position", "bufferedPosition", "bufferedDuration")) {
            assertEquals(name, 10, recorder.values(name).size)
        }
        player.playMedia(dir.root.write("a.mp3", mp3(120)).path, 0, 2f)
        player.prepare()
        player.play()
        recorder.runUntil()

        val positions = recorder.values("position").map { it.toLong() }
        assertEquals(positions.sorted(), positions)
        // At speed 2, given to playMedia, the 3.1 s file plays in about 5 polls, not 10.
        val polls = events.subList(events.indexOf("playing true"), events.indexOf("ended"))
        assertTrue(polls.toString(), polls.count { it.startsWith("position ") } in 3..7)
        // Every callback must arrive on the main looper's thread.
        assertEquals(setOf(Looper.getMainLooper().thread), recorder.threads)
        player.release()
    }

    @Test
    fun videoSizeIsReportedWithASurfaceSet() {
        // Registers an AVC decoder with Robolectric's codec list, plus a shadow decoder that
        // copies each input buffer to output, so Media3 can pick and run a video decoder for the
        // clip.
        val avc = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/avc") }
        val level = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileHigh
            level = CodecProfileLevel.AVCLevel4
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                    .setProfileLevels(arrayOf(level)).setColorFormats(intArrayOf(0x7f420888)).build()
            ).build()
        )
        ShadowMediaCodec.addDecoder("avc.decoder", ShadowMediaCodec.CodecConfig(10_000, 10_000) { input, output ->
            output.put(input)
        })
        val clip = File(javaClass.getResource("/video.mp4")!!.toURI())
        val player = start(clip)
        player.setSurface(Surface(SurfaceTexture(0)))
        recorder.runUntil()

        assertTrue(events.toString(), "videoSize 64 48" in events)
        player.release()
    }

    @Test
    fun missingFileReportsMedia3ErrorCode() {
        val player = start(File(dir.root, "missing.wav"))
        recorder.runUntil()

        assertEquals(listOf("ERROR_CODE_IO_FILE_NOT_FOUND"), recorder.values("error"))
        player.release()
    }

    @Test
    fun releaseStopsCallbacksAndThePoll() {
        val player = start(dir.root.write("a.mp3", mp3(40)))
        recorder.runUntil { "playing true" in events }
        // After release, another second of looper time must add no events and leave no task
        // scheduled on the main looper.
        player.release()
        val count = events.size
        idle(1_000)

        assertEquals(count, events.size)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
