package com.veltadex.player.exo;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.a.ae;
import com.google.android.a.af;
import com.google.android.a.e_2;
import com.google.android.a.g_2;
import com.google.android.a.h_2;
import com.google.android.a.i.i;
import com.google.android.a.i.l;
import com.google.android.a.i.u;
import com.google.android.a.j_2;
import com.google.android.a.k.g;
import com.google.android.a.l.f;
import com.google.android.a.l.h;
import com.google.android.a.l.k;
import com.google.android.a.l.n;
import com.google.android.a.l.o;
import com.google.android.a.l.s;
import com.google.android.a.m.ac;
import com.google.android.a.w;
import com.google.android.a.x;

import com.veltadex.player.api.Player;
import com.veltadex.player.api.VideoCache;
import com.veltadex.player.event.PlayerEventDispatcher;
import com.veltadex.player.event.PlayerListenerAdapter;
import com.veltadex.player.event.SpeedMeter;
import com.veltadex.player.model.MediaSource;
import com.veltadex.player.model.VideoSize;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Creates the internal player only on first need. Its callbacks are turned into
 * PlayerEventDispatcher notifications that carry this class's own state codes.
 */
public class ExoPlayerImpl implements Player {
    private ae exoPlayer;
    private VideoCache videoCache;
    private Context context;
    private PlayerEventDispatcher eventListener;

    private Uri uri;
    private boolean preparing;
    private boolean buffering;
    private boolean loading;

    /**
     * -1 means no track report yet, so the first report after a prepare always counts as a change.
     */
    private int lastTrackCount = -1;
    /**
     * Codes: 0 after reset or prepare, 1 buffering with a transfer open, 8 buffering without one,
     * 2 ready with playWhenReady, 3 ready without it, 4 mirrors internal state 4.
     */
    private int playbackState = 0;

    private SpeedMeter sessionStats;
    private MediaSource sessionInfo;

    // 缓存工厂对象 重复使用
    private f.a_2 sourceFactory;
    private f.a_2 cacheSourceFactory;

    public ExoPlayerImpl(Context context) {
        this.context = context;
        eventListener = new PlayerEventDispatcher(this);
        // Every instance makes an ExoVideoCache. They all share one static cache.
        videoCache = new ExoVideoCache(this.context);
    }

    @Override
    public Object getInternalPlayer() {
        return getExoPlayer();
    }

    @Override
    public void setDataSource(Uri uri) {
        l mediaSource = createMediaSource(uri);
        // Starts playback as soon as the source is ready.
        prepareSource(mediaSource, true);
    }

    @Override
    public void prepare() {
        ae exoPlayer = getOrCreatePlayer();
        // Same call as seekTo, so prepare() in state 4 restarts from position 0.
        if (exoPlayer.b() == 4) {
            exoPlayer.a(0L);
        }
        exoPlayer.a(true);
    }

    @Override
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.a(false);
        }
    }

    @Override
    public void play() {
        if (exoPlayer != null) {
            exoPlayer.e();
        }
    }

    @Override
    public void reset() {
        // Does nothing if no player was ever created.
        if (exoPlayer != null) {
            playbackState = 0;
            lastTrackCount = -1;
            sessionStats = null;
            exoPlayer.a(false);
            exoPlayer.a((Surface) null);
            exoPlayer.b(true);
            // Removes every listener. Callers must add theirs again after reset().
            resetPlayer();
        }
    }

    @Override
    public void seekTo(long second) {
        if (exoPlayer != null) {
            exoPlayer.a(second);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        getOrCreatePlayer().a(surface);
    }

    @Override
    public long getCurrentPosition() {
        if (exoPlayer != null) {
            return exoPlayer.i();
        }
        return 0L;
    }

    @Override
    public long getDuration() {
        if (exoPlayer != null) {
            return exoPlayer.l();
        }
        return 0L;
    }

    @Override
    public long getBufferedPosition() {
        // Unlike getCurrentPosition, this creates the player if none exists yet.
        return getOrCreatePlayer().j();
    }

    @Override
    public float getPlaybackSpeed() {
        float speed = 1.0f;
        if (exoPlayer != null) {
            speed = exoPlayer.d().b;
        }
        return speed;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean isPlaying() {
        if (exoPlayer != null) {
            // True only in state 3 with c() set. Every other state gives false.
            return exoPlayer.b() == 3 && exoPlayer.c();
        }
        return false;
    }

    @Override
    public void stop() {
        if (exoPlayer != null) {
            exoPlayer.f();
        }
    }

    void prepareSource(l mediaSource, boolean playWhenReady) {
        // The session fields are reset before the new source is handed over. Stale counts and
        // stats never reach the new source's notifications.
        preparing = true;
        loading = false;
        lastTrackCount = -1;
        sessionStats = null;
        playbackState = 0;
        sessionInfo = new MediaSource();
        // playWhenReady is applied before the source is set.
        getOrCreatePlayer().a(playWhenReady);
        getOrCreatePlayer().a(mediaSource);
    }

    void setCurrentUri(Uri uri) {
        this.uri = uri;
        // sessionInfo is replaced in prepareSource. Call this after prepareSource, as ExoPlaylist
        // does, or the URI goes to the discarded object.
        if (sessionInfo != null) {
            sessionInfo.uri = this.uri;
        }
    }

    private ae getOrCreatePlayer() {
        // The listeners are attached only here, so each instance registers them exactly once.
        if (exoPlayer == null) {
            exoPlayer = j_2.a(
                    context,
                    new g_2(context),
                    new com.google.android.a.k.c_2(),
                    new CustomLoadControl()
            );
            exoPlayer.a(buildAudioAttributes(), true);
            exoPlayer.a(new w(1.0f));
            exoPlayer.a(playerListener);
            exoPlayer.a(videoListener);
            com.google.android.a.m.k.a(Integer.MAX_VALUE);
        }
        return exoPlayer;
    }

    /**
     * 沿用默认的加载控制策略
     */
    private class CustomLoadControl extends e_2 {
    }


    private com.google.android.a.b.b_2 buildAudioAttributes() {
        return new com.google.android.a.b.b_2.a_2()
                .a(2)
                .b(1)
                .a();
    }

    public ae getExoPlayer() {
        return getOrCreatePlayer();
    }

    public l createMediaSource(Uri uri) {
        f.a_2 factory;
        // videoCache is always assigned in the constructor, so the cache path is the one taken.
        // The HTTP factory then serves as the cache's upstream.
        if (videoCache != null) {
            factory = createCacheSourceFactory();
        } else {
            factory = createHttpSourceFactory();
        }
        i.a_2 sourceFactory = new i.a_2(factory);
        // Every media source built here uses the 401/403 policy below.
        sourceFactory.a(loadErrorPolicy);
        return sourceFactory.a(uri);
    }

    private f.a_2 createHttpSourceFactory() {
        // Built once and reused by both paths, with transferListener attached.
        if (sourceFactory == null) {
            OkHttpClient client = new OkHttpClient();
            sourceFactory = new com.google.android.a.e.a.b_2(client, ac.a(context, ""), transferListener);
        }
        return sourceFactory;
    }

    private f.a_2 createCacheSourceFactory() {
        if (cacheSourceFactory == null) {
            cacheSourceFactory =
                    new CacheDataSourceFactory(
                            (com.google.android.a.l.a.a_2) videoCache.getCache(),
                            createHttpSourceFactory(),
                            new com.google.android.a.l.a.f() {
                                @Override
                                public String buildCacheKey(h dataSpec) {
                                    return dataSpec.h != null
                                            ? dataSpec.h
                                            : getDefaultCacheKey(dataSpec.a);
                                }

                                private String getDefaultCacheKey(Uri uri) {
                                    return uri.buildUpon().clearQuery().toString();
                                }
                            },
                            transferListener);
        }
        return cacheSourceFactory;
    }

    private s transferListener = new s() {
        @Override
        public void a(com.google.android.a.l.f source, h dataSpec, boolean isNetwork) {
            // A new meter is made per transfer start and counts only network reads. A read that is
            // not from the network marks the session seekable.
            sessionStats = new SpeedMeter();
            sessionStats.enabled = isNetwork;
            sessionStats.start();
            if (sessionInfo != null) {
                sessionInfo.isSeekable = !isNetwork;
            }
        }

        @Override
        public void b(com.google.android.a.l.f source, h dataSpec, boolean isNetwork) {
            loading = true;
            // Buffering that began with no transfer was reported as 8. Once a transfer starts, 1
            // is sent.
            if (buffering) {
                eventListener.notifyInfo(ExoPlayerImpl.this, 1, sessionInfo);
            }
        }

        @Override
        public void a(com.google.android.a.l.f source, h dataSpec, boolean isNetwork, int bytesTransferred) {
            // 首帧渲染后统计对象会被清空, 传输可能仍在继续
            if (sessionStats != null) {
                sessionStats.bytesTransferred += bytesTransferred;
            }
            // Sent for every chunk, even after the meter has been cleared.
            eventListener.notifyBufferUpdate(ExoPlayerImpl.this);
        }

        @Override
        public void c(com.google.android.a.l.f source, h dataSpec, boolean isNetwork) {
            loading = false;
        }
    };

    private com.google.android.a.n.h videoListener = new com.google.android.a.n.h() {
        @Override
        public void a(int width, int height) {

        }

        @Override
        public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            eventListener.notifyVideoSizeChanged(ExoPlayerImpl.this, width, height);
        }

        @Override
        public void d() {
            // Reported once as 108, then cleared, so bytes that arrive later are not counted.
            if (sessionStats != null) {
                sessionStats.stop();
                eventListener.notifyInfo(ExoPlayerImpl.this, 108, sessionStats);
            }
            sessionStats = null;
        }
    };


    private x.a_2 playerListener = new x.a_2() {
        @Override
        public void a_(int playbackState) {

        }

        @Override
        public void a() {

        }

        @Override
        public void a(boolean isLoading) {

        }

        @Override
        public void a(boolean playWhenReady, int playbackState) {
            // Cleared on every state report. Only state 2 sets it again.
            buffering = false;
            if (playbackState == 3) {
                if (playWhenReady) {
                    // States 2, 3 and 4 are sent only on a change. Buffering (1 or 8) is sent on
                    // every report.
                    if (ExoPlayerImpl.this.playbackState != 2) {
                        ExoPlayerImpl.this.playbackState = 2;
                        eventListener.notifyInfo(ExoPlayerImpl.this, 2, sessionInfo);
                    }
                } else if (ExoPlayerImpl.this.playbackState != 3) {
                    ExoPlayerImpl.this.playbackState = 3;
                    eventListener.notifyInfo(ExoPlayerImpl.this, 3, sessionInfo);
                }
            } else if (playbackState == 4) {
                if (ExoPlayerImpl.this.playbackState != 4) {
                    ExoPlayerImpl.this.playbackState = 4;
                    eventListener.notifyInfo(ExoPlayerImpl.this, 4, sessionInfo);
                }
            } else if (playbackState == 2) {
                buffering = true;
                if (loading) {
                    ExoPlayerImpl.this.playbackState = 1;
                    eventListener.notifyInfo(ExoPlayerImpl.this, 1, sessionInfo);
                } else {
                    ExoPlayerImpl.this.playbackState = 8;
                    eventListener.notifyInfo(ExoPlayerImpl.this, 8, sessionInfo);
                }
            }
        }

        @Override
        public void a(af timeline, Object manifest, int reason) {
            // Only reason 2 triggers notifyPrepared. Other timeline changes are ignored.
            if (reason == 2) {
                eventListener.notifyPrepared(ExoPlayerImpl.this);
            }
        }

        @Override
        public void a(u trackGroups, g trackSelections) {
            // Example: the first report with 2 tracks sends 107 with VideoSize(-1, 2). A second
            // report with 2 sends 106.
            int count = exoPlayer.h();
            if (lastTrackCount != count) {
                VideoSize videoSize = new VideoSize(lastTrackCount, count);
                eventListener.notifyInfo(ExoPlayerImpl.this, 107, videoSize);
            } else if (lastTrackCount == count) {
                eventListener.notifyInfo(ExoPlayerImpl.this, 106, null);
            }
            lastTrackCount = count;
        }

        @Override
        public void b(int repeatMode) {

        }

        @Override
        public void a(w parameters) {

        }

        @Override
        public void a(h_2 error) {
            if (error.a == 0) {
                IOException exception = error.a();
                if (exception instanceof n.e) {
                    n.e exception2 = (n.e) exception;
                    // 401 and 403 are reported as 10001. The early return sends exactly one error.
                    if (exception2.c == 401 || exception2.c == 403) {
                        eventListener.notifyError(ExoPlayerImpl.this, 10001, exception);
                        return;
                    }
                }
            }
            eventListener.notifyError(ExoPlayerImpl.this, error.a, error);
        }
    };

    private o loadErrorPolicy = new k() {
        @Override
        public long a(int dataType, long loadDurationMs, IOException exception, int errorCount) {
            if (exception instanceof n.e) {
                n.e exception2 = (n.e) exception;
                // 这两个特殊的错误码 代表当前资源 不能被播放 直接报错完事
                if (exception2.c == 401 || exception2.c == 403) {
                    // This equals Long.MIN_VALUE + 1 and replaces the inherited result for 401 and
                    // 403 only.
                    return -9223372036854775807L;
                } else {
                    return super.a(dataType, loadDurationMs, exception, errorCount);
                }
            } else {
                return super.a(dataType, loadDurationMs, exception, errorCount);
            }
        }
    };


    @Override
    public void addListener(PlayerListenerAdapter listener) {
        eventListener.addListener(listener);
    }

    @Override
    public void removeListener(PlayerListenerAdapter listener) {
        eventListener.removeListener(listener);
    }

    public void resetPlayer() {
        eventListener.clearListeners();
    }


}
