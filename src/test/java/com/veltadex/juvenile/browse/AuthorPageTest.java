/*
 * Robolectric tests of the author page for the seeded author, run against the stub server through
 * the app's repositories. infoAndStories covers a logged-out visit: the name, the story list and
 * its count label, a story opening the player over this author's stories, a tag opening its tag
 * page, and follow asking for a login. followStateAfterFollowAndUnfollow logs in a fresh account.
 * It checks the follow button, its label and the fan count against the server's follow list
 * through a follow, an unfollow, a pause and resume, and a refused follow.
 */
package com.veltadex.juvenile.browse;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.Wire;
import com.veltadex.juvenile.data.FollowRepository;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.ui.author2.AuthorFragment;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.login.LoginDialogFragment2;
import com.veltadex.juvenile.ui.model.FollowAuthorItem;
import com.veltadex.juvenile.ui.model.StoryPlayAction;
import com.veltadex.juvenile.ui.tag.TagStoryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AuthorPageTest {

    private static final int AUTHOR = 12; // seed: 科学小博士

    /**
     * Fails with a ClassCastException or NullPointerException if the id is not a TextView in the
     * activity.
     */
    private static String text(FragmentHostActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Asks the server through FollowRepository, not the screen, so it checks what the follow
     * button actually changed there.
     */
    private static boolean following() {
        for (FollowAuthorItem item : FollowRepository.INSTANCE.getFollowingUsers(null).blockingGet()) {
            if (item.getAuthor().getId() == AUTHOR) {
                return true;
            }
        }
        return false;
    }

    /** The author page: the author's info, tags and stories; a story opens the player over the author's stories, a tag its tag page. */
    @Test
    public void infoAndStories() {
        // Logged out, so the follow click at the end must open the login dialog instead of
        // following.
        Browse.login(false);
        FragmentHostActivity activity = Browse.host(AuthorFragment.Factory.newInstance(AUTHOR));
        assertEquals("科学小博士", text(activity, R.id.name));
        RecyclerView stories = activity.findViewById(R.id.storyList);
        assertTrue(stories.getAdapter().getItemCount() > 0);
        assertEquals(text(activity, R.id.videoCount), String.valueOf(stories.getAdapter().getItemCount()));

        stories.getLayoutManager().findViewByPosition(0).performClick();
        StoryPlayAction action = Browse.playerOpened();
        assertEquals(AUTHOR, action.getStory().getAuthorUid());
        // The player pages over this author's stories, not only the clicked one.
        assertEquals(AUTHOR, ((StoryRepository.AuthorStoryPager) action.getDataSource()).getAuthorId());

        TextView tag = (TextView) ((ViewGroup) activity.findViewById(R.id.tagContainer)).getChildAt(0);
        tag.performClick();
        Bundle args = Browse.started(TagStoryListFragment.class);
        assertEquals(tag.getText().toString(), args.getString("tag_name"));

        activity.findViewById(R.id.follow).performClick();
        // Gives the dialog time to be added before it is looked up.
        AppHost.settle(500);
        assertNotNull(AppHost.find(activity, LoginDialogFragment2.class));
    }

    /** Follow and unfollow: the button, its label and the fan count follow the server's state, also after the page comes back. */
    @Test
    public void followStateAfterFollowAndUnfollow() {
        Browse.login(true);
        // Built here rather than through Browse.host, so the controller is kept for the pause and
        // resume below.
        ActivityController<FragmentHostActivity> controller = org.robolectric.Robolectric.buildActivity(FragmentHostActivity.class,
                AuthorFragment.Factory.newInstance(AUTHOR).createHostIntent(Browse.context())).setup();
        AppHost.settle(3000);
        FragmentHostActivity activity = controller.get();
        TextView follow = activity.findViewById(R.id.follow);
        // Baseline fan count; a fresh account follows nobody, so the button starts unselected.
        int fans = Integer.parseInt(text(activity, R.id.fansCount));
        assertFalse(follow.isSelected());
        assertEquals(activity.getString(R.string.author_follow_author), follow.getText().toString());

        follow.performClick();
        AppHost.settle(2000);
        assertTrue(follow.isSelected());
        assertEquals(activity.getString(R.string.author_followed), follow.getText().toString());
        // A count of 7 must read 8 after the follow and 7 again after the unfollow.
        assertEquals(fans + 1, Integer.parseInt(text(activity, R.id.fansCount)));
        assertTrue(following());

        follow.performClick();
        AppHost.settle(2000);
        assertFalse(follow.isSelected());
        assertEquals(fans, Integer.parseInt(text(activity, R.id.fansCount)));
        assertFalse(following());

        // Pause and resume must reload the state without showing the author followed again.
        controller.pause().resume();
        AppHost.settle(2000);
        assertFalse(follow.isSelected());
        assertEquals(activity.getString(R.string.author_follow_author), follow.getText().toString());

        // A follow the server refuses is undone on screen, and the button works again afterwards.
        Wire.fail("POST", "/user/follow/author");
        follow.performClick();
        AppHost.settle(2000);
        assertFalse(follow.isSelected());
        // The fan count goes back to its baseline too.
        assertEquals(fans, Integer.parseInt(text(activity, R.id.fansCount)));
        // Puts back a plain pass-through client, so the next follow reaches the stub.
        Wire.install();
        follow.performClick();
        AppHost.settle(2000);
        assertTrue(follow.isSelected());
        assertTrue(following());
    }
}
