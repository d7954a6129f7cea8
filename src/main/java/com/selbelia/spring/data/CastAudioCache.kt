/*
 * Keeps one process-wide SimpleCache for cast audio in a cast_audio_cache folder under the app
 * cache directory, evicting least recently used entries beyond 200 MiB. It also builds the keys
 * AudioEngine stores entries under.
 */
package com.selbelia.spring.data

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

@OptIn(UnstableApi::class)
object CastAudioCache {
    const val MAX_SIZE_BYTES = 200L * 1024L * 1024L
    @Volatile private var instance: SimpleCache? = null

    /**
     * The volatile read skips the lock once the cache is built. The second check inside
     * synchronized stops two threads from creating two caches over the same folder.
     */
    fun cache(context: Context): SimpleCache =
        instance ?: synchronized(this) {
            instance ?: SimpleCache(
                File(context.applicationContext.cacheDir, "cast_audio_cache"),
                LeastRecentlyUsedCacheEvictor(MAX_SIZE_BYTES),
                StandaloneDatabaseProvider(context.applicationContext)
            ).also { instance = it }
        }

    /**
     * Blank IDs throw IllegalArgumentException; "abc" becomes "cast-audio:abc".
     */
    fun cacheKey(audioAssetId: String): String {
        require(audioAssetId.isNotBlank()) { "Cast audio asset ID is required" }
        return "cast-audio:$audioAssetId"
    }
}
