package com.veltadex.player.exo;

import com.google.android.a.l.a.a_2;
import com.google.android.a.l.e;
import com.google.android.a.l.f;
import com.google.android.a.l.m;
import com.google.android.a.l.s;

/**
 * Every call to a() builds a new cache-backed data source. The cache, the key builder and the
 * listeners are fixed at construction and shared by all of them.
 */
public class CacheDataSourceFactory implements f.a_2 {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. The shorter constructors use this as the largest single
     * cache file.
     */
    private static final int DEFAULT_MAX_CACHE_FILE_SIZE = 2 * 1024 * 1024;
    private final a_2 cache;
    private final f.a_2 upstreamFactory;
    private final f.a_2 fallbackFactory;
    private final e.a_2 dataSinkFactory;
    private final int flags;
    private final com.google.android.a.l.a.d_2.a_2 eventListener;
    private final com.google.android.a.l.a.f cacheKeyBuilder;
    private final s transferListener;

    @Override
    public f a() {
        return buildDataSource();
    }

    public CacheDataSourceFactory(
            a_2 cache, f.a_2 upstreamFactory, com.google.android.a.l.a.f cacheKeyBuilder) {
        this(
                cache,
                upstreamFactory,
                cacheKeyBuilder,
                DEFAULT_MAX_CACHE_FILE_SIZE,
                /* transferListener= */ null);
    }

    public CacheDataSourceFactory(
            a_2 cache,
            f.a_2 upstreamFactory,
            com.google.android.a.l.a.f cacheKeyBuilder,
            s transferListener) {
        this(
                cache,
                upstreamFactory,
                cacheKeyBuilder,
                DEFAULT_MAX_CACHE_FILE_SIZE,
                transferListener);
    }

    /**
     * @param cache             The cache.
     * @param upstreamFactory   Creates the data sources that read data not in the cache.
     * @param cacheKeyBuilder   Builds the cache key for a data spec.
     * @param maxFileSize       The maximum size of a single cache file, in bytes.
     * @param transferListener  An optional listener.
     */
    public CacheDataSourceFactory(
            a_2 cache,
            f.a_2 upstreamFactory,
            com.google.android.a.l.a.f cacheKeyBuilder,
            long maxFileSize,
            s transferListener) {
        // The fallback is a new m(). The cache sink is limited to maxFileSize bytes per file.
        // Flags are 0 and there is no event listener.
        this(
                cache,
                upstreamFactory,
                new m(),
                new com.google.android.a.l.a.c_2(cache, maxFileSize),
                0,
                /* eventListener= */ null,
                cacheKeyBuilder,
                transferListener);
    }

    /**
     * @param cache             The cache.
     * @param upstreamFactory   Creates the data sources that read data not in the cache.
     * @param fallbackFactory   A second data source factory handed to the created data source.
     * @param dataSinkFactory   Creates the sinks that write to the cache. May be null.
     * @param flags             Flags for the created data source. May be 0.
     * @param eventListener     An optional listener for cache events.
     * @param cacheKeyBuilder   Builds the cache key for a data spec.
     * @param transferListener  An optional listener.
     */
    public CacheDataSourceFactory(
            a_2 cache,
            f.a_2 upstreamFactory,
            f.a_2 fallbackFactory,
            e.a_2 dataSinkFactory,
            int flags,
            com.google.android.a.l.a.d_2.a_2 eventListener,
            com.google.android.a.l.a.f cacheKeyBuilder,
            s transferListener) {
        this.cache = cache;
        this.upstreamFactory = upstreamFactory;
        this.fallbackFactory = fallbackFactory;
        this.dataSinkFactory = dataSinkFactory;
        this.flags = flags;
        this.eventListener = eventListener;
        this.cacheKeyBuilder = cacheKeyBuilder;
        this.transferListener = transferListener;
    }

    /**
     * Creates a cache data source and attaches the transfer listener, if one was given.
     *
     * @return The data source created.
     */
    public com.google.android.a.l.a.d_2 buildDataSource() {
        com.google.android.a.l.a.d_2 cacheDataSource =
                new com.google.android.a.l.a.d_2(
                        cache,
                        upstreamFactory.a(),
                        fallbackFactory.a(),
                        dataSinkFactory != null ? dataSinkFactory.a() : null,
                        flags,
                        eventListener,
                        cacheKeyBuilder);
        // The listener is optional. Without one, the source is returned as built.
        if (transferListener != null) {
            cacheDataSource.a(transferListener);
        }
        return cacheDataSource;
    }
}
