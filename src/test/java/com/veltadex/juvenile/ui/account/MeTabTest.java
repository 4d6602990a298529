/*
 * Exercises the Me tab inside the real home screen against the stub server. Each test first
 * prepares server state through the repositories, such as likes, favourites, follows or the points
 * config. It then launches with MeSession.launchMeTab and checks what the tab renders and which
 * screen each entry starts; screens started by a tap are built from the captured intent. The
 * logged-out test does not log in, so it checks the prompts shown without an account.
 */
package com.veltadex.juvenile.ui.account;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.ConfigRepository;
import com.veltadex.juvenile.data.FollowRepository;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.model.ScoreEntryStatus;
import com.veltadex.juvenile.ui.account.collect.AccountCollectFragment;
import com.veltadex.juvenile.ui.author.FollowListFragment;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.like.LikeFragment;
import com.veltadex.juvenile.ui.login.LoginDialogFragment2;
import com.veltadex.juvenile.ui.model.StoryPlayAction;
import com.veltadex.juvenile.ui.redeem.RedeemProductListFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab as the home screen shows it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @Test
    public void profileLikesFavouritesAndFollowedAuthorsComeFromTheServer() {
        String phone = MeSession.login();
        // Two likes (1001, then 1003), one favourite and one follow give the counts asserted
        // below: 2 likes, 1 favourite and 1 followed author.
        StoryRepository.INSTANCE.likeStory(1001L, true).blockingAwait();
        StoryRepository.INSTANCE.likeStory(1003L, true).blockingAwait();
        StoryRepository.INSTANCE.collectStory(1005L, true).blockingAwait();
        FollowRepository.INSTANCE.updateFollow(11, true).blockingGet();

        MainActivity activity = MeSession.launchMeTab().get();
        AccountFragment me = find(activity, AccountFragment.class);
        View view = me.requireView();
        // The default nickname is the prefix followed by the phone's digits from index 7.
        assertEquals("用户" + phone.substring(7), ((TextView) view.findViewById(R.id.nickname)).getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.followText)).getText().toString());
        TabLayout tabs = view.findViewById(R.id.tabLayout);
        assertEquals("喜欢 2", tabs.getTabAt(0).getText().toString());
        assertEquals("收藏 1", tabs.getTabAt(1).getText().toString());

        // The likes page lists the liked stories (newest first), the favourites page the favourite one.
        RecyclerView likes = find(me.getChildFragmentManager(), LikeFragment.class).requireView().findViewById(R.id.storyList);
        RecyclerView favourites = find(me.getChildFragmentManager(), AccountCollectFragment.class).requireView().findViewById(R.id.storyList);
        assertEquals(2, likes.getAdapter().getItemCount());
        assertEquals(1, favourites.getAdapter().getItemCount());

        // A liked story opens the player on that story, paging through the likes.
        click(likes.findViewHolderForAdapterPosition(1).itemView);
        // The player's action is looked up in StoryRepository's view cache by the play_action_id
        // in the key_arguments bundle. Its data source holds both liked stories, so the player
        // pages through the likes.
        Intent player = shadowOf(activity).getNextStartedActivity();
        StoryPlayAction action = StoryRepository.INSTANCE.getViewCache()
                .get(player.getBundleExtra("key_arguments").getString("play_action_id"));
        assertEquals(1001L, action.getStory().getStoryId());
        assertEquals(2, action.getDataSource().getStories().size());

        // The followed-author list shows author 11; its button unfollows on the server.
        click(view.findViewById(R.id.followContainer));
        FragmentHostActivity host = MeSession.startNext(activity, FragmentHostActivity.class, 3000);
        RecyclerView authors = find(host, FollowListFragment.class).requireView().findViewById(R.id.followList);
        assertEquals(1, authors.getAdapter().getItemCount());
        // The only author is already followed, so its button unfollows; after the settle, the
        // server's following list is empty.
        click(authors.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow));
        AppHost.settle(1500);
        assertTrue(FollowRepository.INSTANCE.getFollowingUsers(null).blockingGet().isEmpty());
    }

    /** Both tab strips follow the pager, but a change of list is reported once. */
    @Test
    public void aChangeOfListIsReportedOnce() {
        MeSession.login();
        AccountFragment me = find(MeSession.launchMeTab().get(), AccountFragment.class);
        // The baseline is taken after launch, so events sent while launching do not affect the
        // difference.
        int clicks = AppHost.umengCount("click_me_tab");
        ((TabLayout) me.requireView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        AppHost.settle(500);
        assertEquals(clicks + 1, AppHost.umengCount("click_me_tab"));
    }

    @Test
    public void pointsEntryOpensTheShopOnlyWhileTheServerConfigAllowsPoints() throws Exception {
        MeSession.login();
        MainActivity activity = MeSession.launchMeTab().get();
        AccountFragment me = find(activity, AccountFragment.class);
        View points = me.requireView().findViewById(R.id.pointContainer);
        assertEquals(View.VISIBLE, points.getVisibility());

        // The stub's global_setting has can_enter_my_score on: the shop opens.
        click(points);
        // The tap starts a FragmentHostActivity whose key_fragment extra names the shop fragment,
        // and no help dialog is added.
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedeemProductListFragment.class.getName(), shop.getStringExtra("key_fragment"));
        assertNull(find(me.getChildFragmentManager(), PointHelpDialogFragment.class));

        // A config without the flag turns points off: the help dialog shows instead.
        Field config = ConfigRepository.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, ConfigRepository.GlobalConfig.Companion.fromResponse(new ScoreEntryStatus()));
        click(points);
        // No activity is started, and the help dialog is added to the fragment's child manager
        // instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(find(me.getChildFragmentManager(), PointHelpDialogFragment.class));
    }

    @Test
    public void loggedOutMeTabShowsTheLoginPrompts() {
        // No login here, so the tab must show the hint, hide the follow and points entries and
        // leave the pager without an adapter.
        MainActivity activity = MeSession.launchMeTab().get();
        AccountFragment me = find(activity, AccountFragment.class);
        View view = me.requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.loginHint).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.followContainer).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.pointContainer).getVisibility());
        assertNull(((androidx.viewpager.widget.ViewPager) view.findViewById(R.id.viewPager)).getAdapter());

        // Each entry that needs an account asks for a login instead of opening its screen.
        for (int id : new int[]{R.id.loginHintButton, R.id.infoContainer, R.id.settingsContainer}) {
            click(view.findViewById(id));
            LoginDialogFragment2 login = find(me.getChildFragmentManager(), LoginDialogFragment2.class);
            assertNotNull(login);
            // Dismissing and settling before the next tap clear the dialog, so the next find
            // succeeds only if that tap added a new one.
            login.dismissAllowingStateLoss();
            AppHost.settle(300);
        }
        // None of the three taps started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
