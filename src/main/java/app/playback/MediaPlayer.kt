/*
 * Declares the controls of a player. playMedia or playWithHeaders sets the source, and the tests
 * then call prepare and play in that order. State comes back through the listener given to
 * setListener.
 */
package app.playback

import android.view.Surface

/** A media player that reports its state to a [PlayerListener]. */
interface MediaPlayer {
    fun setListener(listener: PlayerListener)
    fun playMedia(path: String, startPosition: Long, speed: Float)
    fun playWithHeaders(
        url: String,
        startPosition: Long,
        headers: Map<String, String>,
        speed: Float,
        useDefaultHttpSource: Boolean,
    )
    fun play()
    fun pause()
    fun prepare()
    fun stop()
    fun release()
    fun seekTo(position: Long)
    fun setLoop(loop: Boolean)
    fun getSpeed(): Float
    fun setSpeed(speed: Float)
    fun getDuration(): Long
    fun setSurface(surface: Surface)
}
