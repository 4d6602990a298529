/*
 * Checks the player's three one-off hints, each remembered in default shared preferences under its
 * own key. A test first clears that key, so the hint is due, and calls prepare to choose Wi-Fi or
 * mobile data. It then acts through the UI and checks both the screen and the stored value. The
 * mobile-data test fakes network changes by sending the connectivity broadcast, and rewinds the
 * stored timestamp to show that the warning comes back the next day. The guide test watches views
 * added over the player, and the quiz test reads a bubble's visibility.
 */
package com.veltadex.juvenile.ui.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.veltadex.juvenile.ui.player.PlayerScreen.*;
import static org.junit.Assert.*;
import static com.veltadex.juvenile.AppHost.waitFor;

/** The player's hints: the mobile-data warning (once a day), the one-time slide guide, the quiz guide bubble. */
@RunWith(RobolectricTestRunner.class)
public class PlayerHintsTest {

    /**
     * Only the most recent dialog is checked, and only while it is still showing; otherwise the
     * result is null. An older warning that was dismissed therefore counts as no warning.
     */
    private static AlertDialog trafficWarning() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The system's broadcast when the network changes. */
    private static void networkChanged() {
        // The app's receiver reads the active network that prepare set; the settle gives it time
        // to react.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle(1000);
    }

    /** Records what is laid over the player (the guide closes by itself a few seconds later). */
    private static List<View> laidOver(StoryVideoListFragment list) {
        // The listener has to be attached before the guide appears. It records additions only, so
        // the guide stays in the list after it closes itself.
        List<View> added = new ArrayList<>();
        ((ViewGroup) list.getView().findViewById(R.id.rootView)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return added;
    }

    @Test
    public void mobileDataIsWarnedOnceADay() {
        prepare(false);
        // Without the timestamp the app treats today as not yet warned.
        prefs().edit().remove("TRAFFIC_WARNING").commit();
        StoryVideoListFragment list = list(launchHome());
        networkChanged();
        // On mobile data, not warned today: nothing loads or plays until the warning is accepted.
        assertNotNull(trafficWarning());
        // An empty adapter shows that nothing loaded while the warning was open.
        assertEquals(0, adapter(list).getItemCount());
        // Taken before the tap, so a stored time of at least this value proves that accepting
        // wrote it.
        long before = System.currentTimeMillis();
        trafficWarning().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(3000);
        assertTrue(prefs().getLong("TRAFFIC_WARNING", 0) >= before);
        assertTrue(adapter(list).getItemCount() > 0);
        assertTrue(exo(center(list)).getPlayWhenReady());
        // Accepted today: a story opened later (it loops) plays on through a network change.
        StoryVideoListFragment story = openStory(1013);
        assertTrue(exo(center(story)).getPlayWhenReady());
        networkChanged();
        assertNull(trafficWarning());
        assertTrue(exo(center(story)).getPlayWhenReady());
        // Accepted yesterday: asked again, and "no" leaves the video paused.
        prefs().edit().putLong("TRAFFIC_WARNING", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)).commit();
        networkChanged();
        assertNotNull(trafficWarning());
        // Showing the warning pauses the video that was playing.
        assertFalse(exo(center(story)).getPlayWhenReady());
        trafficWarning().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(1000);
        assertFalse(exo(center(story)).getPlayWhenReady());
    }

    @Test
    public void slideGuideShowsOnceAfterTheFirstStory() {
        prepare(true);
        // Removing the flag makes the guide due again, while prepare set it to true.
        prefs().edit().remove("VIDEO_SLIDE_UP_GUIDE").commit();
        MainActivity activity = AppHost.launch(500).get();
        // launch(500) does not close the poster, so the test polls until a visible story list
        // exists.
        assertTrue(waitFor(5000, () -> list(activity) != null));
        List<View> shown = laidOver(list(activity));
        // Some seconds after the list first settles, with no swipe meanwhile, the guide shows and is remembered.
        assertTrue(waitFor(15000, () -> !shown.isEmpty()));
        // The cursor view identifies the added view as the slide guide.
        assertNotNull(shown.get(0).findViewById(R.id.cursor));
        assertTrue(prefs().getBoolean("VIDEO_SLIDE_UP_GUIDE", false));
        // The next start shows none.
        MainActivity next = AppHost.launch(500).get();
        assertTrue(waitFor(5000, () -> list(next) != null));
        List<View> shownNext = laidOver(list(next));
        // Waits five seconds and expects nothing added in that time.
        AppHost.settle(5000);
        assertTrue(shownNext.isEmpty());
    }

    @Test
    public void quizGuideShowsUntilTheQuizTabIsOpened() {
        prepare(true);
        prefs().edit().remove("HOME_PLAYER_QUIZ_GUIDE").commit();
        View home = homePlayer(launchHome()).getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.quizGuide).getVisibility());
        // Opening the quiz tab hides the bubble for good.
        ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(1).select();
        AppHost.settle(1000);
        assertEquals(View.GONE, home.findViewById(R.id.quizGuide).getVisibility());
        assertTrue(prefs().getBoolean("HOME_PLAYER_QUIZ_GUIDE", false));
        // A fresh launch reads the stored flag and keeps the bubble hidden.
        assertEquals(View.GONE, homePlayer(launchHome()).getView().findViewById(R.id.quizGuide).getVisibility());
    }
}
