package com.veltadex.player.exo;

import android.content.Context;
import android.net.Uri;

import com.google.android.a.l.a.a_2;
import com.google.android.a.l.a.g;
import com.google.android.a.l.a.h;
import com.google.android.a.l.a.o;
import com.google.android.a.l.a.p;
import com.google.android.a.l.f;

import com.veltadex.player.api.VideoCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

public class ExoVideoCache implements VideoCache {
    /**
     * One cache per process. Only the first constructor call creates it, so a size passed by later
     * instances has no effect.
     */
    private static a_2 sharedCache;
    private long maxCacheBytes;
    private HashMap<Uri, AtomicBoolean> cancelFlags = new HashMap<>();

    private f.a_2 upstreamFactory;
    private f.a_2 cachingFactory;

    public ExoVideoCache(Context context) {
        // 536870912 = 512 × 1024 × 1024 bytes, so 512 MiB.
        this(context, 536870912L);
    }

    private ExoVideoCache(Context context, long maxCacheBytes) {
        this.maxCacheBytes = maxCacheBytes;
        if (sharedCache == null) {
            o cacheEvictor = new o(maxCacheBytes);
            // The files live in the "video_cache" directory under the app cache dir.
            sharedCache = new p(new File(context.getCacheDir(), "video_cache"), cacheEvictor);
        }
    }

    @Override
    public Object getCache() {
        return sharedCache;
    }

    @Override
    public boolean isCached(Uri uri) {
        // A null URI is reported as not cached, with no lookup.
        if (uri == null) return false;
        h.a_2 result = new h.a_2();
        h.a(new com.google.android.a.l.h(uri), sharedCache, result);
        return result.a() == result.c;
    }

    public boolean isPrefixCached(Uri uri) {
        if (uri == null) return false;
        h.a_2 result = new h.a_2();
        h.a(
                new com.google.android.a.l.h(uri, 0L, 600000L, getCacheKey(uri)), sharedCache, result);
        return result.a() >= result.c;
    }

    public void clearCache() {
        try {
            // Removes every span of every key. On the first failure the trace is printed and the
            // remaining keys stay cached.
            for (String cachedKey : sharedCache.a()) {
                removeCachedKey(cachedKey);
            }
        } catch (a_2.a_3 e) {
            e.printStackTrace();
        }
    }

    @Override
    public void preload(Uri uri) {
        if (uri == null) return;
        h.a_2 result = new h.a_2();

        try {
            AtomicBoolean cancelFlag = new AtomicBoolean();
            // The flag is keyed by the query-stripped URI, the same form used for cache keys.
            cancelFlags.put(normalizeUri(uri), cancelFlag);
            h.a(new com.google.android.a.l.h(uri), sharedCache,
                    (com.google.android.a.l.a.d_2) getCachingFactory().a(), new byte[131072],
                    null, 0, result, null, false);
            cancelFlags.remove(normalizeUri(uri));
        } catch (IOException e) {
            e.printStackTrace();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private void removeCachedKey(String key) throws a_2.a_3 {
        for (g span : sharedCache.a(key)) {
            sharedCache.b(span);
        }
    }

    private f.a_2 getUpstreamFactory() {
        // Created once on first use and reused for every later caching factory.
        if (upstreamFactory == null) {
            OkHttpClient client = new OkHttpClient();
            upstreamFactory = new com.google.android.a.e.a.b_2(client, "");
        }
        return upstreamFactory;
    }

    private f.a_2 getCachingFactory() {
        if (cachingFactory == null) {
            cachingFactory =
                    new CacheDataSourceFactory(
                            sharedCache,
                            getUpstreamFactory(),
                            new com.google.android.a.l.a.f() {
                                @Override
                                public String buildCacheKey(com.google.android.a.l.h dataSpec) {
                                    // The fallback key drops the query, matching getCacheKey.
                                    // Entries written here are found by isPrefixCached.
                                    return dataSpec.h != null
                                            ? dataSpec.h
                                            : getDefaultCacheKey(dataSpec.a);
                                }

                                private String getDefaultCacheKey(Uri uri) {
                                    return uri.buildUpon().clearQuery().toString();
                                }
                            });
        }
        return cachingFactory;
    }


    private Uri normalizeUri(Uri uri) {
        // Gives the same string as getCacheKey, wrapped as a Uri for use as a map key.
        return Uri.parse(uri.buildUpon().clearQuery().toString());
    }

    private String getCacheKey(Uri uri) {
        return uri.buildUpon().clearQuery().toString();
    }


    public long getCacheSize() {
        return sharedCache.b();
    }
}
