/*
 * Plays a story's videos in a texture view through a playlist bound to the view's player, and
 * preloads videos into a video cache. setStory and setPlayer both release the playlist, load the
 * first video's URL and prepare it, guarded by isUpdating. setPlayer also attaches a listener that
 * prefetches the next playlist item on a source-change event and routes errors. Quiz answers map
 * answer ids to preloaded URIs; playChildVideo plays one directly after detaching the playlist,
 * and ensurePlaylist or reset rebinds it. A non-null player should arrive only after a story is
 * set, because setPlayer reads the story's video list without a null check.
 */
package com.veltadex.juvenile.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.math.MathUtils;

import com.veltadex.juvenile.R;
import com.veltadex.juvenile.model.ArticleVideo;
import com.veltadex.juvenile.device.AppLogger;
import com.veltadex.juvenile.ui.model.Story;
import com.veltadex.juvenile.ui.player.AnalyticsPlayer;
import com.veltadex.juvenile.ui.widget.quiz.Answer;
import com.veltadex.player.api.Player;
import com.veltadex.player.api.Playlist;
import com.veltadex.player.api.VideoCache;
import com.veltadex.player.event.PlayerListenerAdapter;
import com.veltadex.player.exo.ExoPlaylist;
import com.veltadex.player.exo.ExoVideoCache;
import com.veltadex.player.model.MediaSource;
import com.veltadex.player.view.VideoTextureView;

import java.util.List;

public class StoryVideoView extends VideoTextureView {
    private int errorCount;
    /**
     * Type 10001 errors reach the callback at most this many times until resetErrorCount; after
     * that they show the failure toast.
     */
    private int maxErrorRetries = 3;
    private Playlist playlistManager;
    private float density;
    /**
     * Set while the playlist is reloaded; a setStory or setPlayer arriving in the meantime skips
     * its own reload.
     */
    private boolean isUpdating;
    private Story story;
    private VideoCache cache;
    private io.reactivex.disposables.Disposable disposable;
    private ErrorCallback callback;
    /**
     * Maps answer id to video URI for the current quiz; setQuizVideos refills it.
     */
    private SparseArray<Uri> childVideoUris;
    private PlayerListenerAdapter playbackListener = new PlayerListenerAdapter() {
        @Override
        public void onSourceChanged(Player player, int event, MediaSource source) {
            switch (event) {
                // Source-change event code 2 triggers a prefetch of the next playlist item.
                case 2:
                    StoryVideoView.this.prefetchNext();
                    return;
                default:
                    return;
            }
        }

        @Override
        public boolean onError(Player player, int type, Exception error) {
            // Example with a callback set: the first three type 10001 errors reach it, and the
            // fourth shows the toast. Every branch returns true.
            if (type == 10001 && StoryVideoView.this.callback != null && StoryVideoView.this.errorCount < StoryVideoView.this.maxErrorRetries) {
                StoryVideoView.this.callback.onError(type, error);
                StoryVideoView.this.errorCount = StoryVideoView.this.errorCount + 1;
            } else if (type == 2) {
                error.printStackTrace();
            } else {
                Toast.makeText(StoryVideoView.this.getContext(), StoryVideoView.this.getContext().getString(R.string.error_video_request_failed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    public interface ErrorCallback {
        void onError(int type, Exception exception);
    }

    @Override
    protected void onVideoSizeChanged(int width, int height) {
    }

    public StoryVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        this.playlistManager = new ExoPlaylist();
        this.playlistManager.setRepeatMode(2);
        this.childVideoUris = new SparseArray<>();
        this.density = getContext().getResources().getDisplayMetrics().density;
        this.cache = new ExoVideoCache(getContext());
        setScaleType(2);
    }

    public void reset() {
        resetErrorCount();
        cacheVideo(null);
        ensurePlaylist();
    }

    public void resetErrorCount() {
        this.errorCount = 0;
    }

    public Bitmap getCurrentFrameBitmap() {
        return getCurrentBitmap();
    }

    public void setStory(Story story) {
        // The video size is reset on every call, even when the story is unchanged.
        resetVideoSize();
        // Only a change in video count, or in any URL at the same index, counts. A story with a
        // different id but the same URLs keeps the old story object and does not reload.
        if (isStoryChanged(this.story, story)) {
            this.story = story;
            if (story != null) {
                int mode;
                switch (story.getVideoPlayStrategy()) {
                    case LOOP_STORY:
                        mode = 1;
                        break;
                    case NORMAL:
                        mode = 0;
                        break;
                    default:
                        mode = 2;
                        break;
                }
                this.playlistManager.setRepeatMode(mode);
            }
            Player target = getPlayer();
            if (target != null && !this.isUpdating) {
                this.isUpdating = true;
                target.stop();
                this.playlistManager.release();
                // Only the first video's URL is loaded. An empty URL, or no story, still leads to
                // prepare without setUri.
                if (story != null && !story.getVideoList().isEmpty()) {
                    ArticleVideo firstVideo = story.getVideoList().get(0);
                    if (!TextUtils.isEmpty(firstVideo.getUrl())) {
                        this.playlistManager.setUri(Uri.parse(firstVideo.getUrl()));
                    }
                }
                this.playlistManager.prepare();
                this.isUpdating = false;
            }
            setInfoToPlayer("");
        }
    }

    private void setInfoToPlayer(String category) {
        Player player = getPlayer();
        Story story = this.story;
        if ((player instanceof AnalyticsPlayer) && story != null) {
            // The playlist's current index is used to index the story's video list, so the two
            // must line up.
            int index = this.playlistManager.getCurrentItem();
            ((AnalyticsPlayer) player).setContext(getContext());
            ((AnalyticsPlayer) player).setArticleId(Long.valueOf(story.getStoryId()));
            ((AnalyticsPlayer) player).setMediaId(story.getVideoList().get(index).getId());
            ((AnalyticsPlayer) player).setMediaWeight(story.getVideoList().get(index).getWeight());
            ((AnalyticsPlayer) player).register();
        }
    }

    private boolean isStoryChanged(Story oldStory, Story newStory) {
        if (oldStory == null && newStory == null) {
            return false;
        }
        if (oldStory == null || newStory == null) {
            return true;
        }
        int size = oldStory.getVideoList().size();
        if (size != newStory.getVideoList().size()) {
            return true;
        }
        List<ArticleVideo> oldVideos = oldStory.getVideoList();
        List<ArticleVideo> newVideos = newStory.getVideoList();
        for (int index = 0; index < size; index++) {
            if (!TextUtils.equals(oldVideos.get(index).getUrl(), newVideos.get(index).getUrl())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setPlayer(Player player) {
        super.setPlayer(player);
        // The playlist is bound to the new player before the release and reload, and the listener
        // is added after prepare.
        if (player != null && !this.isUpdating) {
            this.playlistManager.setPlayer(getPlayer());
            this.isUpdating = true;
            this.playlistManager.release();
            if (!this.story.getVideoList().isEmpty()) {
                ArticleVideo firstVideo = this.story.getVideoList().get(0);
                if (!TextUtils.isEmpty(firstVideo.getUrl())) {
                    this.playlistManager.setUri(Uri.parse(firstVideo.getUrl()));
                }
            }
            this.playlistManager.prepare();
            setupLoadingCallback(player);
            this.isUpdating = false;
        } else if (player == null) {
            this.playlistManager.release();
            removeLoadingCallback(this.playlistManager.getPlayer());
            this.playlistManager.setPlayer(getPlayer());
        }
        setInfoToPlayer("");
    }

    public void setCallback(ErrorCallback callback) {
        this.callback = callback;
    }

    public void restartPlaylist() {
        if (getPlayer() != null) {
            this.playlistManager.seekToItem(0);
        }
    }

    public void pause() {
        if (getPlayer() != null) {
            getPlayer().pause();
        }
    }

    public void setQuizVideos(List<Answer> answers) {
        // Each answer's video is preloaded when not cached; every cacheVideo call replaces the
        // stored subscription reference.
        this.childVideoUris.clear();
        for (Answer answer : answers) {
            Uri uri = Uri.parse(answer.getVideoUrl());
            if (!this.cache.isCached(uri)) {
                cacheVideo(uri);
            }
            this.childVideoUris.put(answer.getId(), uri);
        }
    }

    public void playChildVideo(int videoId) {
        Uri uri = this.childVideoUris.get(videoId, null);
        if (uri == null) {
            AppLogger.INSTANCE.error(this, "given child video id " + videoId + " is not exist.");
            return;
        }
        Player target = getPlayer();
        if (target != null) {
            // The playlist is detached first so it no longer drives the player; ensurePlaylist
            // later finds no playlist player and rebinds through setPlayer, reloading the story's
            // first video.
            this.playlistManager.setPlayer(null);
            target.setDataSource(uri);
        }
    }

    public void ensurePlaylist() {
        if (this.playlistManager.getPlayer() == null) {
            setPlayer(getPlayer());
        }
    }

    public boolean isPlaying() {
        if (getPlayer() != null) {
            return getPlayer().isPlaying();
        }
        return false;
    }

    public void play() {
        if (getPlayer() != null) {
            getPlayer().play();
        }
    }

    public int getPlaylistCurrentIndex() {
        return this.playlistManager.getCurrentItem();
    }

    private void setupLoadingCallback(Player player) {
        player.addListener(this.playbackListener);
    }

    private void removeLoadingCallback(Player player) {
        if (player != null) {
            player.removeListener(this.playbackListener);
        }
    }

    private void prefetchNext() {
        Playlist playlistManager = this.playlistManager;
        Story story = this.story;
        // The next index is clamped to the last item: with 3 items, current 0 gives 1, and current
        // 2 gives 2, which re-checks the current video.
        int index = MathUtils.clamp(playlistManager.getCurrentItem() + 1, 0, playlistManager.getItemCount() - 1);
        Uri uri = Uri.parse(story.getVideoList().get(index).getUrl());
        if (!this.cache.isCached(uri)) {
            cacheVideo(uri);
        }
    }

    // Preloads the given video into the cache asynchronously.
    private void cacheVideo(Uri uri) {
        // A live subscription is only forgotten here, not disposed, so its preload keeps running;
        // reset passes null just to clear the reference.
        if (!(this.disposable == null || this.disposable.isDisposed())) {
            this.disposable = null;
        }
        if (uri != null) {
            // The preload runs on the io scheduler; subscribe() is given no handlers.
            this.disposable = io.reactivex.Completable.create(emitter -> downloadVideo(uri, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
        }
    }

    private void downloadVideo(Uri uri, io.reactivex.CompletableEmitter emitter) throws Exception {
        this.cache.preload(uri);
        emitter.onComplete();
    }
}
