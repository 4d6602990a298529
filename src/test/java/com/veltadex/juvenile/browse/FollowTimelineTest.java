/*
 * Robolectric tests of the follow tab on the home screen. It shows recommendation cards of authors
 * while the account is logged out or follows nobody, and the followed authors' stories otherwise.
 * The tests follow authors through the tab's own controls, then compare the server's follow list
 * from FollowRepository with what was chosen. They also check that the same RecyclerView switched
 * from RecommendAuthorAdapter to FollowTimelineAdapter. The last test checks the update dot on the
 * tab against a stored last-visit date and a seeded story.
 */
package com.veltadex.juvenile.browse;

import com.veltadex.juvenile.Wire;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.AppResources.ViewIds;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.FollowRepository;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.ui.authors.FollowTimelineAdapter;
import com.veltadex.juvenile.ui.authors.FollowTimelineFragment;
import com.veltadex.juvenile.ui.authors.RecommendAuthorAdapter;
import com.veltadex.juvenile.ui.PreferenceKey;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.ui.login.LoginDialogFragment2;
import com.veltadex.juvenile.ui.model.FollowAuthorItem;
import com.veltadex.juvenile.ui.model.FollowRecommendAuthor;
import com.veltadex.juvenile.ui.model.FollowRecommendCard;
import com.veltadex.juvenile.ui.model.Story;
import com.veltadex.juvenile.ui.model.StoryPlayAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FollowTimelineTest {

    /**
     * The tab lives among the home activity's fragments, so it is found there again after each
     * home launch.
     */
    private static FollowTimelineFragment followTab(HomeFragment home) {
        return AppHost.find(home.requireActivity(), FollowTimelineFragment.class);
    }

    private static RecyclerView list(FollowTimelineFragment tab) {
        return tab.requireView().findViewById(R.id.recyclerView);
    }

    /** A new account follows nobody: the tab shows cards; choosing a card's authors and following them turns it into their stories. */
    @Test
    public void followCardAuthorsThenOpenTheirStory() {
        // A fresh account, so the follow list afterwards holds exactly the card's authors.
        Browse.login(true);
        FollowTimelineFragment tab = followTab(Browse.home(HomeFragment.Tab.FollowTimeline));
        RecyclerView list = list(tab);
        assertTrue(list.getAdapter() instanceof RecommendAuthorAdapter);
        assertTrue(list.getAdapter().getItemCount() > 0);

        FollowRecommendCard card = ((RecommendAuthorAdapter) list.getAdapter()).getDiffer().getCurrentList().get(0);
        View cardView = list.getLayoutManager().findViewByPosition(0);
        // The card's checkbox selects every author on the card, which the loop checks on the
        // model.
        cardView.findViewById(R.id.cardCheckBox).performClick();
        assertTrue(cardView.findViewById(R.id.cardCheckBox).isSelected());
        Set<Integer> chosen = new HashSet<>();
        for (int i = 0; i < card.getAuthorList().size(); i++) {
            assertTrue(card.getAuthorList().get(i).isSelected());
            chosen.add(card.getAuthorList().get(i).getId());
        }
        // The follow button belongs to the tab, outside the list, and follows all chosen authors
        // at once.
        tab.requireView().findViewById(R.id.follow).performClick();
        AppHost.settle(4000);

        Set<Integer> followed = new HashSet<>();
        for (FollowAuthorItem item : FollowRepository.INSTANCE.getFollowingUsers(null).blockingGet()) {
            followed.add(item.getAuthor().getId());
        }
        // Equal sets: no chosen author is missing and none is extra.
        assertEquals(chosen, followed);
        // The same RecyclerView now has the timeline adapter, so list is still the right view to
        // read.
        assertTrue(list.getAdapter() instanceof FollowTimelineAdapter);
        FollowTimelineAdapter timeline = (FollowTimelineAdapter) list.getAdapter();
        assertFalse(timeline.getDiffer().getCurrentList().isEmpty());
        for (Story story : timeline.getDiffer().getCurrentList()) {
            // Every story in the timeline is by a chosen author.
            assertTrue(chosen.contains(story.getAuthorUid()));
        }

        // Stories start after the header rows, so the first story sits at position
        // getHeaderCount(), which is 1 with one header row.
        int first = timeline.getHeaderCount();
        Story story = timeline.getDiffer().getCurrentList().get(0);
        list.getLayoutManager().findViewByPosition(first).findViewById(R.id.cover).performClick();
        StoryPlayAction action = Browse.playerOpened();
        assertEquals(story.getId(), action.getStory().getId());
        // The player reuses the repository's shared recommend pager instance instead of a new data
        // source.
        assertSame(StoryRepository.INSTANCE.getRecommendPager(), action.getDataSource());
    }

    /** Which mode the tab shows: cards while logged out; following the chosen authors asks for a login first; stories once following someone. */
    @Test
    public void cardModeVersusTimelineMode() {
        // Logged out, which keeps the tab in card mode.
        Browse.login(false);
        FollowTimelineFragment tab = followTab(Browse.home(HomeFragment.Tab.FollowTimeline));
        RecyclerView list = list(tab);
        assertTrue(list.getAdapter() instanceof RecommendAuthorAdapter);
        assertEquals(View.VISIBLE, tab.requireView().findViewById(R.id.actionContainer).getVisibility());
        // Nothing is chosen yet, so the click only shows the error toast.
        tab.requireView().findViewById(R.id.follow).performClick();
        assertEquals(tab.getString(R.string.follow_timeline_error_follow_no_author), ShadowToast.getTextOfLatestToast());
        FollowRecommendCard card = ((RecommendAuthorAdapter) list.getAdapter()).getDiffer().getCurrentList().get(0);
        ViewGroup authors = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.authorContainer);
        // Chooses a single author instead of the whole card.
        authors.getChildAt(0).findViewById(R.id.selected).performClick();
        assertTrue(authors.getChildAt(0).findViewById(R.id.selected).isSelected());
        // Logged out, so this opens the login dialog and the follow waits for the login.
        tab.requireView().findViewById(R.id.follow).performClick();
        AppHost.settle(500);

        // log in in the dialog the tab opened; the chosen author is then followed
        View login = AppHost.find(tab.requireActivity(), LoginDialogFragment2.class).requireView();
        String phone = Wire.newPhone();
        // Switches the dialog to its phone number form.
        login.findViewById(R.id.showMobile).performClick();
        ((EditText) login.findViewById(R.id.mobileNumber)).setText(phone);
        login.findViewById(R.id.getCaptcha).performClick();
        AppHost.settle(1000);
        ((EditText) login.findViewById(R.id.captcha)).setText(phone.substring(5));
        login.findViewById(R.id.login).performClick();
        AppHost.settle(4000);
        int chosen = card.getAuthorList().get(0).getId();
        List<FollowAuthorItem> followed = FollowRepository.INSTANCE.getFollowingUsers(null).blockingGet();
        // Exactly one follow, the author chosen before logging in, made without a second click.
        assertEquals(1, followed.size());
        assertEquals(chosen, followed.get(0).getAuthor().getId());
        // The tab switched to the timeline without being reopened.
        assertTrue(list.getAdapter() instanceof FollowTimelineAdapter);

        // the same account, following someone, opens the tab on their stories
        tab = followTab(Browse.home(HomeFragment.Tab.FollowTimeline));
        // A new home launch for the same account, which now follows one author.
        list = list(tab);
        assertTrue(list.getAdapter() instanceof FollowTimelineAdapter);
        // The action area with the follow button is hidden in timeline mode.
        assertEquals(View.GONE, tab.requireView().findViewById(R.id.actionContainer).getVisibility());
        List<Story> stories = ((FollowTimelineAdapter) list.getAdapter()).getDiffer().getCurrentList();
        assertFalse(stories.isEmpty());
        for (Story story : stories) {
            assertEquals(chosen, story.getAuthorUid());
        }
        // the header recommends authors not followed yet; following one there hides its button
        FollowRecommendAuthor recommended = ((FollowTimelineAdapter) list.getAdapter()).getAuthors().get(0);
        // The header leaves out authors already followed.
        assertNotEquals(chosen, recommended.getId());
        ((ViewGroup) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.authorContainer))
                .getChildAt(0).findViewById(R.id.follow).performClick();
        AppHost.settle(2000);
        // The repository's follow cache now marks the recommended author as followed.
        assertEquals(Boolean.TRUE, FollowRepository.INSTANCE.getFollowingCache().get(recommended.getId()));
        // Read again from the rebound row: its follow button is gone.
        assertEquals(View.GONE, ((ViewGroup) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.authorContainer))
                .getChildAt(0).findViewById(R.id.follow).getVisibility());
    }

    /** The dot on the follow tab: shown when followed authors published since the last visit, cleared by opening the tab. */
    @Test
    public void followUpdateDot() {
        Browse.login(true);
        // Follows author 12 through the repository directly, without any screen.
        FollowRepository.INSTANCE.updateFollow(12, true).blockingGet();
        // last on the home screen on 2020-06-15; author 12 has published a story since (seed: 2020-06-16)
        Browse.prefs().edit().putBoolean(PreferenceKey.HOME_FOLLOW_TIMELINE_GUIDE.name(), true)
                .putString(PreferenceKey.NOTIFICATION_SWITCH_ALERT_TIMESTAMP.name(), "2020-06-15").commit();
        // Opens on the home tab, so the follow tab has not been visited yet.
        HomeFragment home = Browse.home(HomeFragment.Tab.Home);
        TabLayout tabs = home.requireView().findViewById(ViewIds.tabLayout);
        // The dot is the indicator view inside the tab's custom view.
        View dot = tabs.getTabAt(HomeFragment.Tab.FollowTimeline.ordinal()).getCustomView().findViewById(R.id.indicator);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // Selecting the tab clears the dot.
        tabs.getTabAt(HomeFragment.Tab.FollowTimeline.ordinal()).select();
        AppHost.settle(1000);
        assertEquals(View.GONE, dot.getVisibility());
        // Leaving the tab does not bring the dot back.
        tabs.getTabAt(HomeFragment.Tab.Discovery.ordinal()).select();
        AppHost.settle(2000);
        assertEquals(View.GONE, dot.getVisibility());
    }
}
