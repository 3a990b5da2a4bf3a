package app.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalPlaybackTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun localFilePlaysFromItsStartPositionToTheEnd() {
        val file = dir.root.write("silence.wav", wav(2_000))
        val player = ExoMediaPlayer.create(RuntimeEnvironment.getApplication())
        val recorder = Recorder()
        player.setListener(recorder)
        player.playMedia(file.path, 1_000, 1f)
        player.prepare()
        recorder.runUntil { "ready" in recorder.events }
        recorder.runUntil { recorder.events.last().startsWith("position ") }
        val atReady = recorder.events.last().substringAfter(' ').toLong()
        player.play()
        recorder.runUntil()

        val events = recorder.events
        assertTrue(events.toString(), "buffering" in events)
        assertEquals(1, events.count { it == "ready" })
        assertTrue("playing true" in events)
        assertEquals("ended", events.last { !it.contains(' ') && it != "bufferingEnded" })
        assertEquals(2_000L, player.getDuration())
        assertTrue("$atReady", atReady >= 1_000)
        player.release()
    }
}
