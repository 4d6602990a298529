/*
 * Checks the tag story list end to end with Robolectric: a tag fragment is hosted for tag 22, its
 * list is matched against the first page that StoryRepository returns for that tag, and tapping a
 * row must open the player. The player action has to carry the tapped story and a TagStoryPager
 * for the same tag, so the player can move through the same stories.
 */
package com.veltadex.juvenile.browse;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.model.Story;
import com.veltadex.juvenile.ui.model.StoryPlayAction;
import com.veltadex.juvenile.ui.tag.TagStoryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TagPageTest {

    /** The tag page lists the tag's stories; a story opens the player over the tag's stories. */
    @Test
    public void storiesOfTagOpenPlayer() {
        Browse.login(false);
        FragmentHostActivity activity = Browse.host(TagStoryListFragment.Companion.newInstance(22, "科普"));
        assertEquals("科普", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.storyList);
        // Loads the tag's first page directly, with a page size of 21, so the row count can be
        // compared with what the fragment's adapter shows.
        List<Story> tagged = StoryRepository.INSTANCE.getTagPager(22, 21).refreshFirstPage().blockingGet();
        assertFalse(tagged.isEmpty());
        assertEquals(tagged.size(), list.getAdapter().getItemCount());

        // Position 1 is the second row, so the tag needs at least two stories for this to work;
        // the check above only rules out an empty list.
        list.getLayoutManager().findViewByPosition(1).performClick();
        StoryPlayAction action = Browse.playerOpened();
        assertEquals(tagged.get(1).getId(), action.getStory().getId());
        assertEquals(22, ((StoryRepository.TagStoryPager) action.getDataSource()).getTagId());
        assertEquals(tagged, action.getDataSource().getStories());
    }
}
