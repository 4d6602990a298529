/*
 * Robolectric tests of the discover tab, the rank lists and category paging, run against the stub
 * server. The UI tests reach screens through Browse and click rows found by adapter position. Each
 * click is checked through the intent it started or the player's play action, while the
 * repositories are queried directly for the expected values. aTabShownBeforeItsViewLoadsWithIt
 * hosts the tab by hand to cover a visibility hint set before the view exists. categoryPaging
 * drives the shared CategoryPager without any screen.
 */
package com.veltadex.juvenile.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.DiscoveryRepository;
import com.veltadex.juvenile.data.FollowRepository;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.discovery.BannerPagerAdapter;
import com.veltadex.juvenile.ui.discovery.DiscoveryFragment;
import com.veltadex.juvenile.ui.discovery2.RankListAdapter;
import com.veltadex.juvenile.ui.discovery2.RankListFragment;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.ui.model.Author;
import com.veltadex.juvenile.ui.model.DiscoveryCategory;
import com.veltadex.juvenile.ui.model.Event;
import com.veltadex.juvenile.ui.model.FollowAuthorItem;
import com.veltadex.juvenile.ui.model.RankListItem;
import com.veltadex.juvenile.ui.model.Story;
import com.veltadex.juvenile.ui.model.StoryPlayAction;
import com.veltadex.juvenile.ui.web.BrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /** The discover tab: a banner opens its page, a category opens the player on its play list, the headers open the rank lists. */
    @Test
    public void bannersCategoriesAndRankEntrances() {
        Browse.login(true);
        HomeFragment home = Browse.home(HomeFragment.Tab.Discovery);
        DiscoveryFragment tab = AppHost.find(home.requireActivity(), DiscoveryFragment.class);
        RecyclerView list = tab.requireView().findViewById(R.id.discoveryList);
        // Position 0 of the list is the header with banners and rank entries; categories start at
        // position 1.
        View header = list.getLayoutManager().findViewByPosition(0);

        ViewPager banners = header.findViewById(R.id.viewPager);
        BannerPagerAdapter pages = (BannerPagerAdapter) banners.getAdapter();
        // More than one banner, so the URL sets below compare more than a single page.
        assertTrue(pages.getBanners().size() > 1);
        assertFalse(((TextView) header.findViewById(R.id.authorName)).getText().toString().isEmpty());
        assertFalse(((TextView) header.findViewById(R.id.storyTitle)).getText().toString().isEmpty());
        // each banner page opens its own page
        Set<String> targets = new HashSet<>(), opened = new HashSet<>();
        for (Event banner : pages.getBanners()) {
            targets.add(banner.getTargetUrl());
        }
        // Clicks the pages the ViewPager holds as children, which may be fewer than the banners.
        // Since sets are compared, these clicks must still reach every distinct target URL, and
        // order or repeats don't count.
        for (int i = 0; i < banners.getChildCount(); i++) {
            banners.getChildAt(i).performClick();
            // Each call reads the next started intent, one per click.
            Bundle page = Browse.started(BrowserFragment.class);
            opened.add(page.getString("url"));
            assertEquals("discover_page", page.getString("from"));
        }
        assertEquals(targets, opened);

        View categoryView = list.getLayoutManager().findViewByPosition(1);
        // The first category in the shared pager must be the one at list position 1.
        DiscoveryCategory category = DiscoveryRepository.INSTANCE.getCategoryPager().getCategories().get(0);
        assertEquals(category.getDescription(), ((TextView) categoryView.findViewById(R.id.description)).getText().toString());
        categoryView.performClick();
        StoryPlayAction action = Browse.playerOpened();
        // The category's id becomes the player's sort type, so category 3 would play sort type 3.
        assertEquals(category.getId(), ((StoryRepository.DiscoveryStoryPager) action.getDataSource()).getSortType());
        // Loads the first page from the stub to show the play list is not empty.
        assertFalse(action.getDataSource().refreshFirstPage().blockingGet().isEmpty());

        header.findViewById(R.id.authorRankContainer).performClick();
        // Both header entries open the same RankListFragment, told apart only by list_type.
        assertEquals("Author", Browse.started(RankListFragment.class).getString("list_type"));
        header.findViewById(R.id.videoRankContainer).performClick();
        assertEquals("Story", Browse.started(RankListFragment.class).getString("list_type"));
    }

    /** A pager may mark the tab shown before its view exists: the tab then loads once its view is made. */
    @Test
    public void aTabShownBeforeItsViewLoadsWithIt() {
        // Needed here because Browse.host, which clears the factory, is not used.
        Browse.forgetOldApplication();
        DiscoveryFragment tab = DiscoveryFragment.Companion.newInstance();
        // Marked visible while it has no view yet, before it is added.
        tab.setUserVisibleHint(true);
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class,
                new Intent(Browse.context(), FragmentHostActivity.class)).setup().get();
        // commitNow adds the fragment and makes its view synchronously, so requireView works once
        // the load settles.
        host.getSupportFragmentManager().beginTransaction().add(R.id.container, tab).commitNow();
        AppHost.settle(3000);
        RecyclerView list = tab.requireView().findViewById(R.id.discoveryList);
        // More than one item means the header plus loaded categories; the header alone would mean
        // the load never ran.
        assertTrue(list.getAdapter().getItemCount() > 1);
    }

    /** The author rank list: the ranked authors in order; following one from the list. */
    @Test
    public void authorRankFollow() {
        // A fresh account follows nobody, so after one follow the server list holds exactly that
        // author.
        Browse.login(true);
        RecyclerView list = Browse.host(RankListFragment.Companion.newAuthorInstance()).findViewById(R.id.recyclerView);
        RankListAdapter adapter = (RankListAdapter) list.getAdapter();
        List<RankListItem<Author>> authors = adapter.getAuthorRankList().getCurrentList();
        assertFalse(authors.isEmpty());
        // The adapter has one item besides the authors, so author rows start at position 1 and
        // position 0 is not an author.
        assertEquals(authors.size() + 1, adapter.getItemCount());
        for (int i = 0; i < authors.size(); i++) {
            // Orders are 1-based and have no gaps: the i-th author has order i + 1.
            assertEquals(i + 1, authors.get(i).getOrder());
        }
        Author first = authors.get(0).getData();
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals(first.getName(), ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.follow).getVisibility());
        row.findViewById(R.id.follow).performClick();
        AppHost.settle(2000);
        // Found again after the follow, since the row may have been rebound to another view.
        row = list.getLayoutManager().findViewByPosition(1);
        assertEquals(View.GONE, row.findViewById(R.id.follow).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.isFollowed).getVisibility());
        List<FollowAuthorItem> followed = FollowRepository.INSTANCE.getFollowingUsers(null).blockingGet();
        assertEquals(1, followed.size());
        assertEquals(first.getId(), followed.get(0).getAuthor().getId());
    }

    /** The video rank list: a ranked story opens the player over the whole ranking. */
    @Test
    public void videoRankOpensPlayer() {
        // Runs logged out, so the ranking and the player must work without an account.
        Browse.login(false);
        RecyclerView list = Browse.host(RankListFragment.Companion.newStoryInstance()).findViewById(R.id.recyclerView);
        List<RankListItem<Story>> stories = ((RankListAdapter) list.getAdapter()).getStoryRankList().getCurrentList();
        assertTrue(stories.size() > 1);
        // Position 2 is the second story, since position 0 is not a story row; hence
        // stories.get(1) below.
        list.getLayoutManager().findViewByPosition(2).performClick();
        StoryPlayAction action = Browse.playerOpened();
        assertEquals(stories.get(1).getData().getId(), action.getStory().getId());
        // The play list's first page holds the whole ranking: a ranking of 10 stories must give a
        // first page of 10.
        assertEquals(stories.size(), action.getDataSource().refreshFirstPage().blockingGet().size());
    }

    /** Category paging (pages of 20): a short page is followed by an empty one, which ends paging without doubling the list; a reload starts over. */
    @Test
    public void categoryPaging() {
        // No login or screen; the repository's shared pager is driven directly.
        DiscoveryRepository.CategoryPager pager = DiscoveryRepository.INSTANCE.getCategoryPager();
        List<DiscoveryCategory> first = pager.reload().blockingGet();
        assertFalse(first.isEmpty());
        // A short first page still reports a next page.
        assertTrue(pager.hasNextPage());
        // The next page is empty, so the accumulated list stays equal to the first page instead of
        // doubling, and paging ends.
        assertEquals(first, pager.next().blockingGet());
        assertFalse(pager.hasNextPage());
        // reload starts over: the same first page, and a next page again.
        assertEquals(first, pager.reload().blockingGet());
        assertTrue(pager.hasNextPage());
        // The pager's stored list is the first page, not two copies of it.
        assertEquals(first, pager.getCategories());
    }
}
