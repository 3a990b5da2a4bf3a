/*
 * Wraps one ExoPlayer behind the app's MediaPlayer interface and turns player events and a 300 ms
 * polling loop into PlayerListener callbacks. playMedia or playWithHeaders clears the current item
 * and picks an HLS or progressive source. That source loads through file, OkHttp or default HTTP
 * data sources, and it is set but not prepared, so callers then use prepare() and play(). The
 * first READY after each new source applies the saved start position and speed once and fires
 * onReady. A buffering flag, set by seeks and buffering states, holds back onPlaying until
 * buffering ends; release() stops the loop and frees the player, disk cache and connection pool.
 */
package app.player

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.Surface
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import app.playback.MediaPlayer
import app.playback.PlayerListener
import app.policy.LoadErrorPolicy
import java.io.File
import java.net.Proxy
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Acts as its own ExoPlayer listener and as the Runnable that the handler reposts, so both paths
 * report through the same nullable listener field.
 */
class ExoMediaPlayer(private val context: Context) : Player.Listener, MediaPlayer, Runnable {
    /**
     * Buffer settings in ExoPlayer's order: keep at least and at most 60 s buffered, and start or
     * resume playback once 1 s is buffered, both at first start and after a rebuffer.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private val player = ExoPlayer.Builder(context)
        .setLoadControl(
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(60_000, 60_000, 1_000, 1_000)
                .build()
        )
        .build()
    /**
     * Desired rate, stored when a new source is set and applied only when that item first becomes
     * ready.
     */
    private var speed = 1f
    /**
     * False from a new source until its first READY; gates the one-time work in handleReady.
     */
    private var playbackReady = false
    private var listener: PlayerListener? = null
    private var handler: Handler? = null
    /**
     * Milliseconds to seek to on the first READY; handleReady zeroes it after use, and 0 means no
     * seek.
     */
    private var startPosition = 0L
    /**
     * True from a buffering state or a seek until a later state change; while set,
     * onIsPlayingChanged reports nothing.
     */
    private var buffering = false
    // One disk cache and connection pool for every client that playWithHeaders builds, as two
    // caches must not share a directory; release() closes them.
    private val cache = Cache(
        File(context.cacheDir, "exoplayer_cache"),
        5 * 1024 * 1024 * 1024L
    )
    private val connectionPool = ConnectionPool()

    init {
        player.addListener(this)
        player.addAnalyticsListener(object : AnalyticsListener {
            @SuppressLint("UnsafeOptInUsageError")
            override fun onBandwidthEstimate(
                eventTime: AnalyticsListener.EventTime,
                totalLoadTimeMs: Int,
                totalBytesLoaded: Long,
                bitrateEstimate: Long
            ) {
                // ExoPlayer gives the estimate in bits per second, so dividing by 8 gives bytes
                // per second: 8,000,000 becomes 1,000,000.
                listener?.onBandwidth(bitrateEstimate / 8)
                super.onBandwidthEstimate(eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate)
            }
        })
    }

    override fun setListener(listener: PlayerListener) {
        this.listener = listener
        // The no-argument Handler binds to the calling thread's Looper, so setListener must run on
        // a thread that has one, and every polling tick runs there.
        this.handler = Handler()
        // Starts the polling loop in run(), which reschedules itself until release() clears the
        // handler.
        handler?.post(this)
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun playMedia(path: String, startPosition: Long, speed: Float) {
        // Saved before the reset so handleReady can seek there once the new item is ready.
        this.startPosition = startPosition
        resetPlayer()

        this.speed = speed

        // Reads through FileDataSource, so path must name local file content rather than a network
        // URL.
        val fileDataSourceFactory = FileDataSource.Factory()

        val uri = Uri.parse(path)
        val mediaSource =
            createMediaSource(uri, fileDataSourceFactory)

        // Cleared so the coming READY counts as the first for this item.
        playbackReady = false

        player.setMediaSource(mediaSource)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                handleReady()
            }

            Player.STATE_ENDED -> {
                listener?.onEnded()
            }

            Player.STATE_BUFFERING -> {
                buffering = true
                listener?.onBuffering()
                // Reports the buffer as buffering begins rather than waiting for the next polling
                // tick.
                listener?.onBufferedPosition(player.bufferedPosition)
                listener?.onBufferedDuration(player.totalBufferedDuration)
            }

            else -> Unit
        }
        // Every state other than buffering, including IDLE, READY and ENDED, counts as the end of
        // buffering, so onBufferingEnded can fire more than once without an onBuffering between.
        if (playbackState != Player.STATE_BUFFERING) {
            buffering = false
            listener?.onBufferingEnded()
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun playWithHeaders(
        url: String,
        startPosition: Long,
        headers: Map<String, String>,
        speed: Float,
        useDefaultHttpSource: Boolean,
    ) {
        this.startPosition = startPosition
        resetPlayer()
        // A copy of the caller's map, which the header interceptor reads on every request.
        val customHeaders = mutableMapOf<String, String>()
        headers.forEach {
            customHeaders[it.key] = it.value
        }

        this.speed = speed

        // Only the OkHttp client sends every caller header; the default source takes just the user
        // agent from them.
        val dataSourceFactory: DataSource.Factory = if (!useDefaultHttpSource) {
            val okHttpClient = OkHttpClient.Builder().apply {
                retryOnConnectionFailure(true)
                followRedirects(true)
                proxy(Proxy.NO_PROXY)
                connectionPool(connectionPool)
                cache(cache)
                // This application interceptor strips these headers; the interceptor below then sets
                // the caller's, and OkHttp's own defaults fill only what the caller left out.
                addInterceptor(UserAgentInterceptor())

                // An application interceptor, which may call proceed again for the retry below.
                addInterceptor { chain ->
                    val request = chain.request()
                    val requestBuilder = request.newBuilder()


                    customHeaders.forEach {
                        // header() replaces any existing value, and OkHttp's defaults are added
                        // later only where a header is missing.
                        requestBuilder.header(it.key, it.value)
                    }

                    var response = chain.proceed(requestBuilder.build())

                    // On 401 or 403 the request goes out once more with a browser user agent, and
                    // the retry's response is kept whatever its code.
                    if (response.code == 403 || response.code == 401) {
                        Log.d("ExoPlayerImpl","Request Failed with code ${response.code}")
                        // Close the failed response body to avoid resource leaks
                        response.close()
                        // Change the User-Agent to a desktop Chrome agent
                        val newUserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                                "Chrome/122.0.0.0 Safari/537.36"

                        requestBuilder.header("user-agent", newUserAgent)

                        val retryRequest = requestBuilder.build()
                        // Only header names are logged, values may carry credentials
                        Log.d("ExoPlayerImpl", "Retry: ${retryRequest.url}: ${retryRequest.method} ${retryRequest.headers.names()}")

                        response = chain.proceed(retryRequest)
                    }

                    // Logs the method of the request as it first reached this interceptor, with
                    // the final status code.
                    Log.d("ExoPlayerImpl", "Final [${response.code}]: ${request.method}")

                    // Any status still outside 2xx is swapped for a 200 with an empty video/mp2t
                    // body, so ExoPlayer sees a successful empty response instead of an HTTP
                    // status error.
                    if (!response.isSuccessful) {
                        // Return a dummy 200 response with an empty body
                        val emptyBody = "".toResponseBody("video/mp2t".toMediaType())
                        response = okhttp3.Response.Builder()
                            .code(200)
                            .protocol(Protocol.HTTP_1_1)
                            .request(response.request)
                            .body(emptyBody)
                            .message("OK")
                            .build()
                    }

                    response
                }

            }.build()
            OkHttpDataSource.Factory(okHttpClient)
        } else {
            // Cross-protocol redirects let an https URL redirect to http or back, which
            // DefaultHttpDataSource refuses unless this is set.
            val defaultHttpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
            // Only a user-agent entry, matched in any case, is applied here; for {"User-Agent":
            // "X", "Referer": "Y"} the agent becomes X and Referer is not sent.
            customHeaders.forEach {
                if (it.key.lowercase() == "user-agent") {
                    Log.d("ExoPlayerImpl", "customHeaders  ${it.value}")
                    defaultHttpDataSourceFactory.setUserAgent(it.value)
                }
            }
            // Logs each transfer step of this data source; the OkHttp branch has no such listener.
            defaultHttpDataSourceFactory.setTransferListener(TransferLogger())
            defaultHttpDataSourceFactory
        }

        val uri = Uri.parse(url)

        val mediaSource =
            createMediaSource(uri, dataSourceFactory)

        playbackReady = false



        player.setMediaSource(mediaSource)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        listener?.onVideoSize(videoSize.width, videoSize.height)
    }

    override fun onPlayerError(error: PlaybackException) {
        // error.message is nullable, and toString() turns null into the text "null".
        listener?.onError(error.errorCodeName, error.message.toString())
    }

    override fun play() {
        // Clears the flag so the coming play-state change is reported, unless the player enters
        // buffering first.
        buffering = false
        player.play()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // During buffering or a seek, isPlaying flips are dropped; the listener learns that
        // buffering is over from onBufferingEnded.
        if (buffering) return
        listener?.onPlaying(player.isPlaying)
    }

    override fun getSpeed(): Float {
        return speed
    }

    override fun getDuration(): Long {
        // ExoPlayer returns C.TIME_UNSET while the duration is unknown, so callers may get that
        // constant instead of a length.
        return player.duration
    }

    override fun pause() {
        buffering = false
        player.pause()
    }

    override fun prepare() {
        // Prepares without starting, so playback begins only when play() is called.
        player.playWhenReady = false
        player.prepare()
    }

    override fun release() {
        // Nulling the handler ends the polling loop: a tick already queued still runs once, finds
        // no listener and posts nothing more.
        handler = null
        listener = null
        player.clearVideoSurface()
        player.setVideoSurface(null)
        player.stop()
        player.release()
        // Closes the shared disk cache, sized 5 × 1024 × 1024 = 5,242,880 as an Int, then times
        // 1024L = 5,368,709,120 bytes as a Long, and drops pooled connections.
        cache.close()
        connectionPool.evictAll()
    }

    /**
     * Polling tick: reports position and buffer state, then schedules itself 300 ms later on the
     * current handler.
     */
    override fun run() {
        listener?.onPosition(player.currentPosition)
        listener?.onBufferedPosition(player.bufferedPosition)
        listener?.onBufferedDuration(player.totalBufferedDuration)
        handler?.postDelayed(this, 300L)
    }

    override fun seekTo(position: Long) {
        // Set before seeking so play-state flips caused by the seek are held back until the player
        // leaves buffering.
        buffering = true
        player.seekTo(position)
    }

    override fun setLoop(loop: Boolean) {
        player.repeatMode = when (loop) {
            // REPEAT_MODE_ONE replays the current item when it ends instead of reaching
            // STATE_ENDED.
            true -> Player.REPEAT_MODE_ONE
            false -> Player.REPEAT_MODE_OFF
        }
    }

    override fun setSpeed(speed: Float) {
        // Stored so getSpeed returns it and handleReady reapplies the same rate to the next
        // source.
        this.speed = speed
        player.setPlaybackSpeed(speed)
    }

    override fun setSurface(surface: Surface) {
        player.setVideoSurface(surface)
    }

    override fun stop() {
        buffering = false
        player.stop()
    }

    private fun createMediaSource(
        uri: Uri,
        dataSourceFactory: DataSource.Factory
    ): MediaSource {
        // inferContentType looks at the URI, so a path ending in .m3u8 gives C.TYPE_HLS; every
        // other type, DASH included, goes to the progressive source.
        val contentType = Util.inferContentType(uri)
        if (contentType == C.TYPE_HLS) {
            return HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .setLoadErrorHandlingPolicy(LoadErrorPolicy())
                .createMediaSource(MediaItem.fromUri(uri))
        } else {
            return ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))
        }
    }

    private fun handleReady() {
        if (!playbackReady) {
            if (startPosition != 0L) {
                // With startPosition 30000 this seeks to 30 s; the seek brings another buffering
                // and READY pass, which playbackReady, now true, lets through without repeating
                // this block.
                player.seekTo(startPosition)
                startPosition = 0L
            }
            setSpeed(speed)
            // this makes it sure we won't execute onReady()
            // if we have unprepared player
            listener?.onReady()
        }
        // Runs on every READY, also after a rebuffer or seek, so onIsPlayingChanged resumes
        // reporting.
        buffering = false
        playbackReady = true
    }

    private fun resetPlayer() {
        // Stopping first halts loading of the old item before its items are removed.
        player.stop()
        player.clearMediaItems()
    }

    @OptIn(UnstableApi::class)
    private class UserAgentInterceptor : okhttp3.Interceptor {
        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            return chain.proceed(
                chain.request().newBuilder()
                    .removeHeader("user-agent")
                    .removeHeader("connection")
                    .removeHeader("accept-encoding")
                    .build()
            )
        }
    }

    @OptIn(UnstableApi::class)
    private class TransferLogger : TransferListener {
        override fun onTransferInitializing(
            source: DataSource,
            dataSpec: DataSpec,
            isNetwork: Boolean
        ) {
            Log.d(
                "ExoPlayerImpl",
                "onTransferInitializing [${dataSpec.uri}]: ${source.uri}"
            )
        }

        override fun onTransferStart(
            source: DataSource,
            dataSpec: DataSpec,
            isNetwork: Boolean
        ) {
            Log.d(
                "ExoPlayerImpl",
                "onTransferStart [${dataSpec.uri}]: ${source.uri}"
            )
        }

        override fun onBytesTransferred(
            source: DataSource,
            dataSpec: DataSpec,
            isNetwork: Boolean,
            bytesTransferred: Int
        ) {
            Log.d(
                "ExoPlayerImpl",
                "onBytesTransferred [${dataSpec.uri}]: ${source.uri}"
            )
        }

        override fun onTransferEnd(
            source: DataSource,
            dataSpec: DataSpec,
            isNetwork: Boolean
        ) {
            Log.d(
                "ExoPlayerImpl",
                "onTransferEnd [${dataSpec.uri}]: ${source.uri}"
            )
        }
    }

    companion object {
        /**
         * Hands back the object typed as the MediaPlayer interface.
         */
        fun create(context: Context): MediaPlayer = ExoMediaPlayer(context)
    }
}
