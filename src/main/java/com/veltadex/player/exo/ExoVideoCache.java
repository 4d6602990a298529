/*
 * Wraps one process-wide SimpleCache with least-recently-used eviction, stored in a static field
 * that the first instance creates. The query methods read that cache directly. preload downloads a
 * URI into it through a CacheDataSourceFactory whose keys ignore the query string, and
 * CacheWriter.cache() blocks the calling thread until the download ends. clearCache walks every
 * key and removes all of its spans.
 */
package com.veltadex.player.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import com.veltadex.player.api.VideoCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExoVideoCache implements VideoCache {
    /**
     * Static because SimpleCache allows one instance per folder; later instances reuse it and
     * their maxCacheBytes does not reach the evictor.
     */
    private static Cache sharedCache;
    private long maxCacheBytes;
    /**
     * An entry exists under the query-stripped URI while a preload of that URI runs.
     */
    private HashMap<Uri, AtomicBoolean> cancelFlags = new HashMap<>();

    private DataSource.Factory upstreamFactory;
    private DataSource.Factory cachingFactory;

    public ExoVideoCache(Context context) {
        // 536870912 bytes is 512 MiB.
        this(context, 536870912L);
    }

    private ExoVideoCache(Context context, long maxCacheBytes) {
        this.maxCacheBytes = maxCacheBytes;
        if (sharedCache == null) {
            LeastRecentlyUsedCacheEvictor cacheEvictor = new LeastRecentlyUsedCacheEvictor(maxCacheBytes);
            // Stored in a video_cache folder under the app cache directory, with its index kept in
            // an ExoDatabaseProvider database.
            sharedCache = new SimpleCache(new File(context.getCacheDir(), "video_cache"), cacheEvictor, new ExoDatabaseProvider(context));
        }
    }

    @Override
    public Object getCache() {
        return sharedCache;
    }

    @Override
    public boolean isCached(Uri uri) {
        if (uri == null) return false;
        // The key comes from the library's default factory, not from getCacheKey.
        String key = CacheKeyFactory.DEFAULT.buildCacheKey(new DataSpec(uri));
        long contentLength = ContentMetadata.getContentLength(sharedCache.getContentMetadata(key));
        // True when the bytes cached from offset 0 add up to the content length stored in the
        // cache metadata.
        return sharedCache.getCachedBytes(key, 0L, contentLength) == contentLength;
    }

    public boolean isPrefixCached(Uri uri) {
        if (uri == null) return false;
        // Checks bytes 0 to 600000 under the query-stripped key that preload writes; example:
        // 400000 cached bytes give false.
        DataSpec dataSpec = new DataSpec(uri, 0L, 600000L, getCacheKey(uri));
        return sharedCache.getCachedBytes(
                dataSpec.key, dataSpec.position, dataSpec.length) >= dataSpec.length;
    }

    public void clearCache() {
        try {
            // The loop sits inside the try, so the first CacheException skips every key after it.
            for (String cachedKey : sharedCache.getKeys()) {
                removeCachedKey(cachedKey);
            }
        } catch (Cache.CacheException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void preload(Uri uri) {
        if (uri == null) return;

        try {
            AtomicBoolean cancelFlag = new AtomicBoolean();
            cancelFlags.put(normalizeUri(uri), cancelFlag);
            // The cast holds because the factory's createDataSource returns the CacheDataSource
            // built by buildDataSource.
            new CacheWriter(
                    (com.google.android.exoplayer2.upstream.cache.CacheDataSource) getCachingFactory().createDataSource(),
                    new DataSpec(uri), new byte[CacheWriter.DEFAULT_BUFFER_SIZE_BYTES], null).cache();
            // Reached only when cache() returns normally.
            cancelFlags.remove(normalizeUri(uri));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void removeCachedKey(String key) throws Cache.CacheException {
        for (CacheSpan span : sharedCache.getCachedSpans(key)) {
            sharedCache.removeSpan(span);
        }
    }

    private DataSource.Factory getUpstreamFactory() {
        if (upstreamFactory == null) {
            // Uses an empty user agent and has no transfer listener, so preloads do not touch any
            // player's statistics.
            upstreamFactory = new com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory().setUserAgent("");
        }
        return upstreamFactory;
    }

    private DataSource.Factory getCachingFactory() {
        if (cachingFactory == null) {
            // The three-argument constructor gives the default maximum cache file size and no
            // transfer listener.
            cachingFactory =
                    new CacheDataSourceFactory(
                            sharedCache,
                            getUpstreamFactory(),
                            new CacheKeyFactory() {
                                @Override
                                public String buildCacheKey(DataSpec dataSpec) {
                                    return dataSpec.key != null
                                            ? dataSpec.key
                                            : getDefaultCacheKey(dataSpec.uri);
                                }

                                private String getDefaultCacheKey(Uri uri) {
                                    return uri.buildUpon().clearQuery().toString();
                                }
                            });
        }
        return cachingFactory;
    }


    private Uri normalizeUri(Uri uri) {
        // Example: v.mp4?x=1 becomes v.mp4, so URIs that differ only in their query share one
        // cancel-flag entry.
        return Uri.parse(uri.buildUpon().clearQuery().toString());
    }

    private String getCacheKey(Uri uri) {
        return uri.buildUpon().clearQuery().toString();
    }


    public long getCacheSize() {
        // Total bytes the cache holds on disk, over all keys.
        return sharedCache.getCacheSpace();
    }
}
