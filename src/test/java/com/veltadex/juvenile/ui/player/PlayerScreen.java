/*
 * Shared helpers for the player tests: preference and network setup, launching the app or the
 * standalone host, and reading the story list and its players. Tests call prepare before
 * launching, because launching reads the stored flags and the network type. After every launch and
 * gesture, AppHost.settle lets the main looper and scheduled work run before any reads. The
 * reading helpers walk from an activity to the visible StoryVideoListFragment, then to its
 * RecyclerView, the custom layout manager's center holder, and the ExoPlayer under it. The server
 * helpers block on the app's own ApiClient services.
 */
package com.veltadex.juvenile.ui.player;

import com.veltadex.juvenile.Wire;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonObject;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.client.ApiClient;
import com.veltadex.juvenile.model.ArticleItem;
import com.veltadex.juvenile.service.ArticleService;
import com.veltadex.juvenile.ui.home.HomePlayerFragment;
import com.veltadex.juvenile.ui.navigator.LinkRouter;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.widget.StoryVideoListLayoutManager;
import com.veltadex.player.exo.ExoPlayerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


import static org.robolectric.Shadows.shadowOf;

/** The story player as the app shows it: on the home video tab after the splash, or standalone in FragmentHostActivity. */
final class PlayerScreen {

    /**
     * This is the app's default preference store, the one the tests edit keys in.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Splash guide, slide guide and the server's update prompt (1.5.0) already seen; Wi-Fi (no traffic warning) or mobile data. */
    static void prepare(boolean wifi) {
        // commit writes synchronously, so the values are in place before the activity is launched.
        prefs().edit().putBoolean("SPLASH_LOGIN_GUIDE", true).putBoolean("VIDEO_SLIDE_UP_GUIDE", true)
                .putString("REMOTE_VERSION", "1.5.0").commit();
        // A finger on the screen puts the window in touch mode, where nothing takes focus by itself.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network connected and available, of type Wi-Fi or mobile with subtype
        // 0; the traffic warning depends on the type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Launches the app and closes the event poster the home screen opens over the video tab. */
    static MainActivity launchHome() {
        MainActivity activity = AppHost.launch(4000).get();
        // Looks through every dialog shown so far. Only a dialog that has a poster view and is
        // still showing gets its close tapped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View close = dialog.findViewById(R.id.poster) != null ? dialog.findViewById(R.id.close) : null;
            if (close != null && dialog.isShowing()) {
                close.performClick();
            }
        }
        AppHost.settle(1500);
        return activity;
    }

    static FragmentActivity launchStandalone(Intent intent) {
        // setup runs create, start and resume in one call; the settle then lets the story list
        // load.
        FragmentActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        AppHost.settle(3000);
        return activity;
    }

    /** The story list the user sees: the visible page of the home tabs, or the standalone one. */
    static StoryVideoListFragment list(FragmentActivity activity) {
        return find(activity.getSupportFragmentManager());
    }

    /**
     * Depth first through each fragment and its children. The first story list with a visible hint
     * and a view wins, which picks the page the user sees among the home tabs. Returns null when
     * there is none.
     */
    private static StoryVideoListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof StoryVideoListFragment && f.getUserVisibleHint() && f.getView() != null) {
                return (StoryVideoListFragment) f;
            }
            StoryVideoListFragment child = find(f.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    static RecyclerView recycler(StoryVideoListFragment f) {
        return f.getView().findViewById(R.id.storyVideoList);
    }

    static VideoListAdapter adapter(StoryVideoListFragment f) {
        return (VideoListAdapter) recycler(f).getAdapter();
    }

    static int centerPosition(StoryVideoListFragment f) {
        return ((StoryVideoListLayoutManager) recycler(f).getLayoutManager()).getCenterPosition();
    }

    static StoryViewHolder center(StoryVideoListFragment f) {
        View view = ((StoryVideoListLayoutManager) recycler(f).getLayoutManager()).getCenterView();
        // Null when the layout manager has no center view, for example while the list is still
        // empty.
        return view == null ? null : (StoryViewHolder) recycler(f).getChildViewHolder(view);
    }

    static SimpleExoPlayer exo(StoryViewHolder holder) {
        // Unwraps the app's player down to the SimpleExoPlayer; the casts fail if the holder's
        // player has another implementation.
        return ((ExoPlayerImpl) holder.getStoryView().getPlayer().getInternalPlayer()).getExoPlayer();
    }

    static String playingUrl(StoryViewHolder holder) {
        SimpleExoPlayer exo = exo(holder);
        // Null when the player has no media item yet.
        return exo.getCurrentMediaItem() == null ? null : exo.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    static <T extends View> T view(StoryViewHolder holder, int id) {
        return holder.itemView.findViewById(id);
    }

    /** A finger drag from the lower to the upper part of the list and a quick release, as a swipe to the next story. */
    static void swipeUp(RecyclerView rv) {
        long t = SystemClock.uptimeMillis();
        // For a height of 1000 the finger starts at 800 and ends at 200.
        float x = rv.getWidth() / 2f, from = rv.getHeight() * 0.8f, to = rv.getHeight() * 0.2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 10 ms apart, each a fifth of the way: 680, 560, 440, 320 and 200 for that
            // height. The release at 60 ms keeps the fling fast.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 5, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, to, 0));
        // Gives the list time to snap to the next page and switch playback.
        AppHost.settle(2500);
    }

    /** The story as the server answers the app now (its own headers: device id, session token). */
    static ArticleItem article(long id) {
        // blockingGet waits on the calling thread until the server answers.
        return ApiClient.getInstance().getService(ArticleService.class).getArticle(null, id).blockingGet();
    }

    /** Logs a fresh account in through the app's own calls, as any login screen ends (the code is the phone's last 4 digits). */
    static void logIn() {
        Wire.login(RuntimeEnvironment.getApplication());
    }

    /** The standalone player opened on one story by its link, as LinkRouter does. */
    static StoryVideoListFragment openStory(long id) {
        return list(launchStandalone(storyIntent(id)));
    }

    /** LinkRouter's intent for a story's link: the player in its own full-screen host. */
    static Intent storyIntent(long id) {
        // Empty extras: the route is chosen from the link alone.
        return new LinkRouter().createIntent(RuntimeEnvironment.getApplication(),
                "https://www.kidsapp.example/article/" + id, new JsonObject());
    }

    static HomePlayerFragment homePlayer(MainActivity activity) {
        // Looks only at direct children of the top-level fragments.
        for (Fragment home : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : home.getChildFragmentManager().getFragments()) {
                if (child instanceof HomePlayerFragment) {
                    return (HomePlayerFragment) child;
                }
            }
        }
        return null;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private PlayerScreen() {
    }
}
