package app.policy

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo

/**
 * Retries every load error, parse errors included, [RETRY_COUNT] times [RETRY_DELAY_MS] apart,
 * then lets the error end playback. A failed answer on the OkHttp path arrives as an empty 200
 * body and so as a parse error, which Media3's default policy never retries.
 */
@OptIn(UnstableApi::class)
class LoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long =
        if (loadErrorInfo.errorCount <= RETRY_COUNT) RETRY_DELAY_MS else C.TIME_UNSET

    override fun getMinimumLoadableRetryCount(dataType: Int): Int = RETRY_COUNT

    companion object {
        const val RETRY_COUNT = 3
        const val RETRY_DELAY_MS = 1_000L
    }
}
