package com.veltadex.player.exo;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;

/**
 * Every call to createDataSource() builds a new cache-backed data source. The cache, the key builder and the
 * listeners are fixed at construction and shared by all of them.
 */
public class CacheDataSourceFactory implements DataSource.Factory {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. The shorter constructors use this as the largest single
     * cache file.
     */
    private static final int DEFAULT_MAX_CACHE_FILE_SIZE = 2 * 1024 * 1024;
    private final Cache cache;
    private final DataSource.Factory upstreamFactory;
    private final DataSource.Factory fallbackFactory;
    private final DataSink.Factory dataSinkFactory;
    private final int flags;
    private final com.google.android.exoplayer2.upstream.cache.CacheDataSource.EventListener eventListener;
    private final com.google.android.exoplayer2.upstream.cache.CacheKeyFactory cacheKeyBuilder;
    private final TransferListener transferListener;

    @Override
    public DataSource createDataSource() {
        return buildDataSource();
    }

    public CacheDataSourceFactory(
            Cache cache, DataSource.Factory upstreamFactory, com.google.android.exoplayer2.upstream.cache.CacheKeyFactory cacheKeyBuilder) {
        this(
                cache,
                upstreamFactory,
                cacheKeyBuilder,
                DEFAULT_MAX_CACHE_FILE_SIZE,
                /* transferListener= */ null);
    }

    public CacheDataSourceFactory(
            Cache cache,
            DataSource.Factory upstreamFactory,
            com.google.android.exoplayer2.upstream.cache.CacheKeyFactory cacheKeyBuilder,
            TransferListener transferListener) {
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
            Cache cache,
            DataSource.Factory upstreamFactory,
            com.google.android.exoplayer2.upstream.cache.CacheKeyFactory cacheKeyBuilder,
            long maxFileSize,
            TransferListener transferListener) {
        // The fallback is a new FileDataSource.Factory(). The cache sink is limited to maxFileSize bytes per file.
        // Flags are 0 and there is no event listener.
        this(
                cache,
                upstreamFactory,
                new FileDataSource.Factory(),
                new com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory(cache, maxFileSize),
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
            Cache cache,
            DataSource.Factory upstreamFactory,
            DataSource.Factory fallbackFactory,
            DataSink.Factory dataSinkFactory,
            int flags,
            com.google.android.exoplayer2.upstream.cache.CacheDataSource.EventListener eventListener,
            com.google.android.exoplayer2.upstream.cache.CacheKeyFactory cacheKeyBuilder,
            TransferListener transferListener) {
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
    public com.google.android.exoplayer2.upstream.cache.CacheDataSource buildDataSource() {
        com.google.android.exoplayer2.upstream.cache.CacheDataSource cacheDataSource =
                new com.google.android.exoplayer2.upstream.cache.CacheDataSource(
                        cache,
                        upstreamFactory.createDataSource(),
                        fallbackFactory.createDataSource(),
                        dataSinkFactory != null ? dataSinkFactory.createDataSink() : null,
                        flags,
                        eventListener,
                        cacheKeyBuilder);
        // The listener is optional. Without one, the source is returned as built.
        if (transferListener != null) {
            cacheDataSource.addTransferListener(transferListener);
        }
        return cacheDataSource;
    }
}
