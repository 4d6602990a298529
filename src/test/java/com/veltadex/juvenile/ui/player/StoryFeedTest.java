/*
 * Drives the story player under Robolectric through the static helpers of PlayerScreen: each test
 * calls prepare(true), launches the home feed or a standalone player, then reads the list
 * fragment, its VideoListAdapter and the centred StoryViewHolder to check what plays and what
 * shows. Effects on the server are read back through article(id) and StoryRepository.INSTANCE.
 * Asynchronous work is awaited with AppHost.waitFor, asserted true when its condition held within
 * the given milliseconds, or with AppHost.settle for a fixed time. The adapter's count includes
 * the footer row, so a footer makes it one more than the stories.
 */
package com.veltadex.juvenile.ui.player;

import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.model.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

import static com.veltadex.juvenile.ui.player.PlayerScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.waitFor;

/** The story feed on the home video tab, and the standalone player opened on a story. */
@RunWith(RobolectricTestRunner.class)
public class StoryFeedTest {

    @Test
    public void homeFeedPlaysTheCentredStoryAndPages() {
        prepare(true);
        StoryVideoListFragment list = list(launchHome());
        VideoListAdapter adapter = adapter(list);
        assertTrue(adapter.getItemCount() > 3);
        // One story per page; the centred one plays its own video.
        Story first = adapter.getStory(0);
        assertEquals(0, centerPosition(list));
        assertEquals(first.getVideoList().get(0).getUrl(), playingUrl(center(list)));
        assertTrue(exo(center(list)).getPlayWhenReady());
        assertEquals(first.getTitle(), ((TextView) view(center(list), R.id.title)).getText().toString());
        // The settled free story is marked watched for this device on the server.
        assertTrue(waitFor(5000, () -> article(first.getId()).getCurUserHasTraversaledThisStory()));
        // A swipe up pages to the next story, which then plays.
        swipeUp(recycler(list));
        // One swipe moves exactly one page: the centre is index 1 and its row's top is 0, so the
        // list snapped flush rather than stopping part-way.
        assertEquals(1, centerPosition(list));
        assertEquals(0, center(list).itemView.getTop());
        assertEquals(adapter.getStory(1).getVideoList().get(0).getUrl(), playingUrl(center(list)));
        assertTrue(exo(center(list)).getPlayWhenReady());
    }

    @Test
    public void pullToRefreshReloadsAndTheFooterLoadsMore() {
        prepare(true);
        StoryVideoListFragment list = list(launchHome());
        VideoListAdapter adapter = adapter(list);
        // Taken before the refresh, which rebinds the rows; count is read while no footer row
        // shows, so the footer later makes it count + 1.
        long id = adapter.getStory(0).getId();
        int count = adapter.getItemCount();
        // The server's count changes behind the screen; a pull to refresh loads the first page again.
        StoryRepository.INSTANCE.recordShare(id).blockingAwait();
        // Read back from the server once recordShare has completed, so shares is what the reloaded
        // first row must show.
        int shares = article(id).getFinalShareCount();
        ((SmartRefreshLayout) list.getView().findViewById(R.id.refreshLayout)).autoRefresh();
        assertTrue(waitFor(6000, () -> adapter.getStory(0).getShareCount() == shares && center(list) != null));
        assertEquals(String.valueOf(shares), ((TextView) view(center(list), R.id.shareCount)).getText().toString());
        // At the last story the footer shows; on it the next page is asked for, the server has none, the footer goes.
        RecyclerView rv = recycler(list);
        rv.scrollToPosition(count - 1);
        AppHost.settle(1500);
        // The one-pixel scroll after the jump moves the list once more; only after it does the
        // test expect the footer row, making count + 1 items.
        rv.scrollBy(0, 1);
        AppHost.settle(300);
        assertEquals(count + 1, adapter.getItemCount());
        // Paging onto the footer is what asks for the next page; with none on the server the
        // footer row is removed and the count falls back to count.
        swipeUp(rv);
        assertTrue(waitFor(5000, () -> adapter.getItemCount() == count));
    }

    /** A next page that has stories, loaded from the footer: they follow the page's last story. */
    @Test
    public void theFooterBringsTheNextPageAfterTheLastStory() {
        prepare(true);
        // A tag's stories in pages of 3, loaded by the tag screen first.
        StoryRepository.TagStoryPager tag = StoryRepository.INSTANCE.getTagPager(22, 3);
        // blockingGet loads the page synchronously, so page holds the stories the player starts
        // with, the last at index 2.
        List<Story> page = tag.refreshFirstPage().blockingGet();
        // The same pager is handed to the player, so the pages it loads go on tag;
        // tag.getStories() is therefore the order the adapter must show.
        StoryVideoListFragment list = list(launchStandalone(StoryVideoListFragment.Companion
                .create(page.get(2), tag, null, null).createCutoutIntent(RuntimeEnvironment.getApplication())));
        VideoListAdapter adapter = adapter(list);
        // Opened on the page's last story, the footer shows below it; on the footer the next page comes.
        assertEquals(2, centerPosition(list));
        // Three stories plus the footer row, which shows because the story opened is the page's
        // last.
        assertEquals(4, adapter.getItemCount());
        swipeUp(recycler(list));
        assertTrue(waitFor(5000, () -> adapter.getItemCount() > 4));
        AppHost.settle(1000);
        // In the pager's order (a footer may follow them again); the first new story shows after the last one.
        List<Story> stories = tag.getStories();
        assertTrue(stories.size() > 3);
        // Compares only the first stories.size() rows, so a footer row after them is never read.
        for (int i = 0; i < stories.size(); i++) assertEquals(stories.get(i).getId(), adapter.getStory(i).getId());
        // Index 3 is the first story of the second page, straight after the first page's last at
        // 2.
        recycler(list).scrollToPosition(3);
        AppHost.settle(1000);
        assertEquals(3, centerPosition(list));
        assertEquals(stories.get(3).getTitle(), ((TextView) view(center(list), R.id.title)).getText().toString());
    }

    /** Recreated (as on a rotation), the standalone player keeps its full-screen window that stays on. */
    @Test
    public void aRecreatedPlayerKeepsItsWindow() {
        prepare(true);
        ActivityController<FragmentHostActivity> player = Robolectric.buildActivity(FragmentHostActivity.class, storyIntent(1013)).setup();
        AppHost.settle(1000);
        // recreate() destroys the activity and builds a new one with a new window, so the flag
        // below must have been set again.
        player.recreate();
        AppHost.settle(1000);
        // A non-zero masked value means FLAG_KEEP_SCREEN_ON is set on the recreated window.
        assertNotEquals(0, player.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotNull(list(player.get()));
    }

    @Test
    public void standalonePlayerPausesResumesAndSeeks() {
        prepare(true);
        // Frames come only as the clock is run on: else one idle runs the bar's whole animation, moving the clock,
        // and with it the player, to the story's end.
        ShadowChoreographer.setPaused(true);
        StoryVideoListFragment player = openStory(1013);
        StoryViewHolder holder = center(player);
        assertTrue(playingUrl(holder).endsWith("story-1013.mp4"));
        assertTrue(waitFor(5000, () -> holder.getStoryView().isPlaying()));
        // The player's "playing" state reached the row: its loading sign is gone.
        assertEquals(View.INVISIBLE, view(holder, R.id.loadingView).getVisibility());
        // A tap pauses with the pause sign; the bar then stands at the player's position, its maximum the length.
        holder.getStoryView().performClick();
        AppHost.settleInPlace(300);
        assertFalse(exo(holder).getPlayWhenReady());
        assertEquals(View.VISIBLE, view(holder, R.id.pauseIndicator).getVisibility());
        SeekBar seekBar = view(holder, R.id.seekBar);
        // The bar's maximum is the length in milliseconds, so a progress of 2000 below means 2 s.
        assertEquals(exo(holder).getDuration(), seekBar.getMax());
        assertEquals(exo(holder).getCurrentPosition(), seekBar.getProgress(), 100);
        // A second tap resumes.
        holder.getStoryView().performClick();
        AppHost.settle(300);
        assertTrue(exo(holder).getPlayWhenReady());
        assertEquals(View.GONE, view(holder, R.id.pauseIndicator).getVisibility());
        // Dragging the bar seeks the player there and plays on.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is called by hand in the order of a real drag: start, a change with
        // fromUser true, stop.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2000);
        drag.onProgressChanged(seekBar, 2000, true);
        assertEquals("00:02", ((TextView) view(holder, R.id.progress)).getText().toString());
        drag.onStopTrackingTouch(seekBar);
        // After the drag ends the player stands within 150 ms of the 2000 ms the bar was set to.
        assertEquals(2000, exo(holder).getCurrentPosition(), 150);
        assertTrue(exo(holder).getPlayWhenReady());
    }

    @Test
    public void theEndOfAStoryAdvancesOrShowsTheEndOverlay() {
        prepare(true);
        // Alone, a story played once ("order") ends on its overlay.
        StoryVideoListFragment single = openStory(1007);
        assertEquals(1, adapter(single).getItemCount());
        // Up to 8 s, since the story has to play through before the overlay shows.
        assertTrue(waitFor(8000, () -> view(center(single), R.id.completeLayout).getVisibility() == View.VISIBLE));
        // Opened from a tag's list (loaded by the tag screen first), it moves on to the next story.
        List<Story> tagged = StoryRepository.INSTANCE.getTagPager(24, 21).refreshFirstPage().blockingGet();
        int at = 0;
        while (tagged.get(at).getId() != 1007) {
            at++;
        }
        int next = at + 1;
        // A fresh pager for tag 24 goes to the player, so its list is expected in the same order
        // as tagged.
        StoryVideoListFragment tag = list(launchStandalone(StoryVideoListFragment.Companion
                .create(tagged.get(at), StoryRepository.INSTANCE.getTagPager(24, 21), null, null)
                .createCutoutIntent(RuntimeEnvironment.getApplication())));
        // No swipe is made: the end of 1007 alone must move the centre to next, e.g. from index 4
        // to 5.
        assertTrue(waitFor(8000, () -> centerPosition(tag) == next));
        AppHost.settle(1000);
        assertEquals(tagged.get(next).getVideoList().get(0).getUrl(), playingUrl(center(tag)));
        assertEquals(View.GONE, view(center(tag), R.id.completeLayout).getVisibility());
    }
}
