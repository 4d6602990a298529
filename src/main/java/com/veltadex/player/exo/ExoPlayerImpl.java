/*
 * Adapts the ExoPlayer SimpleExoPlayer to the Player interface. The engine is built lazily by
 * getOrCreatePlayer, which attaches this class's player and video listeners once. setDataSource
 * turns a URI into a progressive media source through a cache-backed factory, whose upstream is an
 * HTTP factory, and prepares it with play-when-ready set. The transfer listener sets loading and
 * counts bytes in a SpeedMeter. The player listener maps engine states to this class's own
 * playbackState codes and reports them through a PlayerEventDispatcher, and the video listener
 * reports size and first-frame statistics. Query methods read the state those callbacks write.
 */
package com.veltadex.player.exo;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.PlaybackParameters;

import com.veltadex.player.api.Player;
import com.veltadex.player.api.VideoCache;
import com.veltadex.player.event.PlayerEventDispatcher;
import com.veltadex.player.event.PlayerListenerAdapter;
import com.veltadex.player.event.SpeedMeter;
import com.veltadex.player.model.MediaSource;
import com.veltadex.player.model.VideoSize;

import java.io.IOException;

public class ExoPlayerImpl implements Player {
    /**
     * Null until the first getOrCreatePlayer call. pause, stop, seekTo, getCurrentPosition and
     * getDuration do nothing or return defaults while it is null, whereas play, prepare,
     * setSurface and getBufferedPosition create it.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Set in the constructor and not cleared in this class, so createMediaSource takes the cache
     * branch.
     */
    private VideoCache videoCache;
    private Context context;
    private PlayerEventDispatcher eventListener;

    private Uri uri;
    private boolean preparing;
    /**
     * True only between a STATE_BUFFERING report and the next state change; onTransferStart reads
     * it to announce state 1 when a transfer begins mid-buffering.
     */
    private boolean buffering;
    /**
     * True from onTransferStart to onTransferEnd; it decides whether a buffering report becomes
     * state 1 or state 8.
     */
    private boolean loading;

    /**
     * -1 means no track report yet in this session, so the first onTracksChanged takes the 107
     * branch, because engine period indices are not negative.
     */
    private int lastPeriodIndex = -1;
    /**
     * This class's own code, not the engine's state constant: 0 after reset or prepareSource, then
     * whichever code onPlayerStateChanged last stored.
     */
    private int playbackState = 0;

    /**
     * Created on each transfer initialization, then stopped, reported and dropped at the first
     * rendered frame.
     */
    private SpeedMeter sessionStats;
    /**
     * Replaced on each prepareSource and passed with every state notification; the transfer
     * listener and setCurrentUri write into it.
     */
    private MediaSource sessionInfo;

    // 缓存工厂对象 重复使用
    private DataSource.Factory sourceFactory;
    /**
     * The cache factory wraps the HTTP factory as its upstream.
     */
    private DataSource.Factory cacheSourceFactory;

    public ExoPlayerImpl(Context context) {
        this.context = context;
        eventListener = new PlayerEventDispatcher(this);
        // ExoVideoCache keeps its cache in a static field, so every player instance reads and
        // writes the same disk cache.
        videoCache = new ExoVideoCache(this.context);
    }

    @Override
    public Object getInternalPlayer() {
        return getExoPlayer();
    }

    @Override
    public void setDataSource(Uri uri) {
        com.google.android.exoplayer2.source.MediaSource mediaSource = createMediaSource(uri);
        // Play-when-ready is true, so playback starts as soon as the engine reaches the ready
        // state, without a play() call.
        prepareSource(mediaSource, true);
    }

    @Override
    public void prepare() {
        // Re-prepares whatever source the engine already holds; unlike prepareSource, it does not
        // reset the session fields.
        getOrCreatePlayer().prepare();
    }

    @Override
    public void play() {
        SimpleExoPlayer exoPlayer = getOrCreatePlayer();
        // Same call as seekTo, so play() in state 4 restarts from position 0.
        if (exoPlayer.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_ENDED) {
            exoPlayer.seekTo(0L);
        }
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    @Override
    public void reset() {
        if (exoPlayer != null) {
            // The local state is cleared first so listener callbacks fired during the stop see a
            // fresh session.
            playbackState = 0;
            lastPeriodIndex = -1;
            sessionStats = null;
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.setVideoSurface(null);
            // stop(true) also clears the engine's source and position; the engine is kept and can
            // be prepared again.
            exoPlayer.stop(true);
            // Removes every registered listener, so callers must add their listeners again after
            // reset.
            resetPlayer();
        }
    }

    @Override
    public void seekTo(long seekMs) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(seekMs);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        getOrCreatePlayer().setVideoSurface(surface);
    }

    @Override
    public long getCurrentPosition() {
        if (exoPlayer != null) {
            return exoPlayer.getCurrentPosition();
        }
        return 0L;
    }

    @Override
    public long getDuration() {
        if (exoPlayer != null) {
            // Passes on the engine's value, which is C.TIME_UNSET while the duration is unknown.
            return exoPlayer.getDuration();
        }
        return 0L;
    }

    @Override
    public long getBufferedPosition() {
        // Unlike getCurrentPosition, this builds the engine if none exists yet.
        return getOrCreatePlayer().getBufferedPosition();
    }

    @Override
    public float getPlaybackSpeed() {
        float speed = 1.0f;
        if (exoPlayer != null) {
            speed = exoPlayer.getPlaybackParameters().speed;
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
            // True only in state 3 with playWhenReady set. Every other state gives false.
            return exoPlayer.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY && exoPlayer.getPlayWhenReady();
        }
        return false;
    }

    @Override
    public void release() {
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    /**
     * Package-private so ExoPlaylist can prepare its concatenated source. Session fields are reset
     * before prepare so the callbacks from the new source start from state 0, and playWhenReady is
     * set before prepare so playback starts when the source is ready.
     */
    void prepareSource(com.google.android.exoplayer2.source.MediaSource mediaSource, boolean playWhenReady) {
        preparing = true;
        loading = false;
        lastPeriodIndex = -1;
        sessionStats = null;
        playbackState = 0;
        sessionInfo = new MediaSource();
        getOrCreatePlayer().setPlayWhenReady(playWhenReady);
        getOrCreatePlayer().prepare(mediaSource);
    }

    /**
     * Writes into the current session, so it must follow prepareSource, which replaces
     * sessionInfo.
     */
    void setCurrentUri(Uri uri) {
        this.uri = uri;
        if (sessionInfo != null) {
            sessionInfo.uri = this.uri;
        }
    }

    private SimpleExoPlayer getOrCreatePlayer() {
        if (exoPlayer == null) {
            exoPlayer = new SimpleExoPlayer.Builder(
                    context,
                    new DefaultRenderersFactory(context))
                    .setTrackSelector(new com.google.android.exoplayer2.trackselection.DefaultTrackSelector())
                    .setLoadControl(new CustomLoadControl())
                    .build();
            // Passing true lets the engine request and manage audio focus for these attributes
            // itself.
            exoPlayer.setAudioAttributes(buildAudioAttributes(), true);
            exoPlayer.setPlaybackParameters(new PlaybackParameters(1.0f));
            // Listeners are attached only here, once per engine, so every later state and track
            // callback reaches this class.
            exoPlayer.addListener(playerListener);
            exoPlayer.addVideoListener(videoListener);
            // Turns off the library's logging for the whole process, since the log level is
            // static.
            com.google.android.exoplayer2.util.Log.setLogLevel(com.google.android.exoplayer2.util.Log.LOG_LEVEL_OFF);
        }
        return exoPlayer;
    }

    /**
     * 沿用默认的加载控制策略
     */
    private class CustomLoadControl extends DefaultLoadControl {
    }


    /**
     * Describes the output as music content with media usage; the engine uses this for audio focus
     * and routing.
     */
    private com.google.android.exoplayer2.audio.AudioAttributes buildAudioAttributes() {
        return new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();
    }

    public SimpleExoPlayer getExoPlayer() {
        return getOrCreatePlayer();
    }

    /**
     * Builds a new ProgressiveMediaSource.Factory on each call but reuses the cached data-source
     * factory; the custom load-error policy decides the retries.
     */
    public com.google.android.exoplayer2.source.MediaSource createMediaSource(Uri uri) {
        DataSource.Factory factory;
        if (videoCache != null) {
            factory = createCacheSourceFactory();
        } else {
            factory = createHttpSourceFactory();
        }
        ProgressiveMediaSource.Factory sourceFactory = new ProgressiveMediaSource.Factory(factory);
        sourceFactory.setLoadErrorHandlingPolicy(loadErrorPolicy);
        return sourceFactory.createMediaSource(MediaItem.fromUri(uri));
    }

    private DataSource.Factory createHttpSourceFactory() {
        if (sourceFactory == null) {
            // The user agent is built with an empty application name; the transfer listener makes
            // network transfers feed sessionStats and the buffering logic.
            sourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, "")).setTransferListener(transferListener);
        }
        return sourceFactory;
    }

    private DataSource.Factory createCacheSourceFactory() {
        if (cacheSourceFactory == null) {
            // Built once with the shared cache and the HTTP factory as upstream; the transfer
            // listener is attached here as well, so cache-side transfers also reach the callbacks.
            cacheSourceFactory =
                    new CacheDataSourceFactory(
                            (com.google.android.exoplayer2.upstream.cache.Cache) videoCache.getCache(),
                            createHttpSourceFactory(),
                            new com.google.android.exoplayer2.upstream.cache.CacheKeyFactory() {
                                @Override
                                public String buildCacheKey(DataSpec dataSpec) {
                                    // An explicit key on the spec wins; otherwise the key is the
                                    // URI with its query removed, so a URI ending in ?t=1 and one
                                    // ending in ?t=2 share cache entries.
                                    return dataSpec.key != null
                                            ? dataSpec.key
                                            : getDefaultCacheKey(dataSpec.uri);
                                }

                                private String getDefaultCacheKey(Uri uri) {
                                    return uri.buildUpon().clearQuery().toString();
                                }
                            },
                            transferListener);
        }
        return cacheSourceFactory;
    }

    private TransferListener transferListener = new TransferListener() {
        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            // Replaces any previous meter; it only measures when the transfer is from the network,
            // and a non-network transfer marks the session seekable.
            sessionStats = new SpeedMeter();
            sessionStats.enabled = isNetwork;
            sessionStats.start();
            if (sessionInfo != null) {
                sessionInfo.isSeekable = !isNetwork;
            }
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            loading = true;
            // A buffering state reported as 8 before loading began is re-announced as 1 once data
            // starts to flow.
            if (buffering) {
                eventListener.notifySourceChanged(ExoPlayerImpl.this, 1, sessionInfo);
            }
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            // 首帧渲染后统计对象会被清空, 传输可能仍在继续
            // Read once, since the main thread may clear the field between the check and the use.
            SpeedMeter stats = sessionStats;
            if (stats != null) {
                stats.bytesTransferred += bytesTransferred;
            }
            // Sent for every chunk, whether or not stats are still being collected.
            eventListener.notifyBufferUpdate(ExoPlayerImpl.this);
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            // A later buffering report with no transfer running becomes state 8.
            loading = false;
        }
    };

    private com.google.android.exoplayer2.video.VideoListener videoListener = new com.google.android.exoplayer2.video.VideoListener() {
        @Override
        public void onSurfaceSizeChanged(int width, int height) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Only width and height are passed on; rotation and pixel aspect ratio are dropped.
            eventListener.notifyVideoSizeChanged(ExoPlayerImpl.this, width, height);
        }

        @Override
        public void onRenderedFirstFrame() {
            // Only the first frame after a transfer initialization reports 108; clearing the field
            // makes onBytesTransferred stop counting.
            if (sessionStats != null) {
                sessionStats.stop();
                eventListener.notifyInfo(ExoPlayerImpl.this, 108, sessionStats);
            }
            sessionStats = null;
        }
    };


    private com.google.android.exoplayer2.Player.EventListener playerListener = new com.google.android.exoplayer2.Player.EventListener() {
        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Cleared on every state change and set again only in the buffering branch.
            buffering = false;
            if (playbackState == com.google.android.exoplayer2.Player.STATE_READY) {
                if (playWhenReady) {
                    // Ready states are reported only on a transition, so two ready-and-playing
                    // callbacks in a row give one notification of 2; STATE_IDLE changes nothing
                    // and sends nothing.
                    if (ExoPlayerImpl.this.playbackState != 2) {
                        ExoPlayerImpl.this.playbackState = 2;
                        eventListener.notifySourceChanged(ExoPlayerImpl.this, 2, sessionInfo);
                    }
                } else if (ExoPlayerImpl.this.playbackState != 3) {
                    ExoPlayerImpl.this.playbackState = 3;
                    eventListener.notifySourceChanged(ExoPlayerImpl.this, 3, sessionInfo);
                }
            } else if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                if (ExoPlayerImpl.this.playbackState != 4) {
                    ExoPlayerImpl.this.playbackState = 4;
                    eventListener.notifySourceChanged(ExoPlayerImpl.this, 4, sessionInfo);
                }
            } else if (playbackState == com.google.android.exoplayer2.Player.STATE_BUFFERING) {
                // Unlike the other branches, buffering is reported on every callback, with 1 when
                // a transfer is running and 8 when none is.
                buffering = true;
                if (loading) {
                    ExoPlayerImpl.this.playbackState = 1;
                    eventListener.notifySourceChanged(ExoPlayerImpl.this, 1, sessionInfo);
                } else {
                    ExoPlayerImpl.this.playbackState = 8;
                    eventListener.notifySourceChanged(ExoPlayerImpl.this, 8, sessionInfo);
                }
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            // Only a source update triggers notifyPrepared. Other timeline changes are ignored.
            if (reason == com.google.android.exoplayer2.Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                eventListener.notifyPrepared(ExoPlayerImpl.this);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Example: the first report at period 2 sends 107 with VideoSize(-1, 2). A second
            // report at period 2 sends 106.
            int periodIndex = exoPlayer.getCurrentPeriodIndex();
            if (lastPeriodIndex != periodIndex) {
                VideoSize videoSize = new VideoSize(lastPeriodIndex, periodIndex);
                eventListener.notifyInfo(ExoPlayerImpl.this, 107, videoSize);
            } else if (lastPeriodIndex == periodIndex) {
                eventListener.notifyInfo(ExoPlayerImpl.this, 106, null);
            }
            lastPeriodIndex = periodIndex;
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // HTTP 401 and 403 source errors are reported as 10001 with the bare IOException. Any
            // other error, such as a 404, is reported with the engine's error type and the full
            // exception.
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                IOException exception = error.getSourceException();
                if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException responseException = (HttpDataSource.InvalidResponseCodeException) exception;
                    if (responseException.responseCode == 401 || responseException.responseCode == 403) {
                        eventListener.notifyError(ExoPlayerImpl.this, 10001, exception);
                        return;
                    }
                }
            }
            eventListener.notifyError(ExoPlayerImpl.this, error.type, error);
        }
    };

    private LoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy() {
        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            // A C.TIME_UNSET delay stops retries, so 401 and 403 reach onPlayerError at once;
            // every other error gets the default backoff.
            if (loadErrorInfo.exception instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException responseException = (HttpDataSource.InvalidResponseCodeException) loadErrorInfo.exception;
                // 这两个特殊的错误码 代表当前资源 不能被播放 直接报错完事
                if (responseException.responseCode == 401 || responseException.responseCode == 403) {
                    return C.TIME_UNSET;
                } else {
                    return super.getRetryDelayMsFor(loadErrorInfo);
                }
            } else {
                return super.getRetryDelayMsFor(loadErrorInfo);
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
        // Public, and also called by reset; it empties the dispatcher's whole listener list.
        eventListener.clearListeners();
    }


}
