package app.playback

/** Callbacks a [MediaPlayer] reports; positions and durations are in ms. */
interface PlayerListener {
    fun onReady()
    fun onEnded()
    fun onBuffering()
    fun onBufferingEnded()
    fun onPlaying(isPlaying: Boolean)
    fun onPosition(position: Long)
    fun onBufferedPosition(position: Long)
    fun onBufferedDuration(duration: Long)
    fun onBandwidth(bytesPerSecond: Long)
    fun onVideoSize(width: Int, height: Int)
    fun onError(errorCodeName: String, message: String)
}
