/*
 * Plays interactive stories through to their questions and checks answers, branch videos, scoring
 * and the navigation button. openQuizTab opens the home player's quiz tab, and awaitQuestion waits
 * for the center holder's question overlay. The played helper records every video the holder's
 * ExoPlayer switches to, so a test can wait for a branch video by its URL. The offline test is
 * logged out and follows a two-level branch in story 1015. The online test logs in, compares the
 * server score before and after, and follows the next, more and back navigation.
 */
package com.veltadex.juvenile.ui.player;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.client.ApiClient;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.service.UserService;
import com.veltadex.juvenile.ui.model.Story;
import com.veltadex.juvenile.ui.widget.quiz.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.veltadex.juvenile.ui.player.PlayerScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.waitFor;

/** Interactive stories: the question at the end of the video, answers, branch videos, next/more/back. */
@RunWith(RobolectricTestRunner.class)
public class QuizStoryTest {

    /**
     * Waits until the quiz list has items and a center holder, so callers can read the current
     * story at once.
     */
    private static StoryVideoListFragment openQuizTab() {
        MainActivity activity = launchHome();
        ((TabLayout) homePlayer(activity).getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        AppHost.settle(1500);
        StoryVideoListFragment list = list(activity);
        assertTrue(waitFor(5000, () -> adapter(list).getItemCount() > 0 && center(list) != null));
        return list;
    }

    /** The answer buttons of the question on screen once the video has played to its end. */
    private static ViewGroup awaitQuestion(StoryVideoListFragment list) {
        // Waits up to ten seconds for the video to end and the question to appear; the second wait
        // lets the answers fill in.
        assertTrue(waitFor(10000, () -> center(list) != null && view(center(list), R.id.questionLayout).getVisibility() == View.VISIBLE));
        AppHost.settle(1000);
        // The answer buttons are taken from child 1 of the question layout, so this depends on
        // that layout's child order.
        return (ViewGroup) ((ViewGroup) view(center(list), R.id.questionLayout)).getChildAt(1);
    }

    private static String answerText(ViewGroup answers, int i) {
        return ((TextView) answers.getChildAt(i).findViewById(R.id.content)).getText().toString();
    }

    /** The videos the holder's player is given from now on (it moves on by itself at their end). */
    private static List<String> played(StoryViewHolder holder) {
        // Only switches that happen after this call are recorded; a null item is stored as an
        // empty string.
        List<String> urls = new ArrayList<>();
        exo(holder).addListener(new Player.EventListener() {
            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                urls.add(item == null ? "" : item.playbackProperties.uri.toString());
            }
        });
        return urls;
    }

    private static int score() {
        // Read from the server for the logged-in account.
        return ApiClient.getInstance().getService(UserService.class).getMe(null).blockingGet().getScore();
    }

    @Test
    public void offlineAnswersPlayTheirBranchesAndMoveOn() {
        // Logged out, answers are counted by device id instead of an account.
        AccountRepository.INSTANCE.logout(RuntimeEnvironment.getApplication());
        prepare(true);
        StoryVideoListFragment list = openQuizTab();
        Story first = adapter(list).getStory(0);
        assertEquals(Story.StoryType.INTERACTIVE, first.getType());
        // The question shows; the answer is voted by device id and its own video plays.
        List<Answer> root = first.getQuiz().getRootQuestion().getAnswers();
        ViewGroup answers = awaitQuestion(list);
        // One button for each root answer, in the same order as the model.
        assertEquals(root.size(), answers.getChildCount());
        assertEquals(root.get(0).getContent(), answerText(answers, 0));
        List<String> played = played(center(list));
        answers.getChildAt(0).performClick();
        assertTrue(waitFor(5000, () -> played.contains(root.get(0).getVideoUrl())));
        // An answer with no target question ends the story, so the list is expected to move to
        // position 1.
        if (root.get(0).getTargetQuestion() == null) {
            // A last answer that cannot be chosen again ends the story: the next one comes.
            assertTrue(waitFor(10000, () -> centerPosition(list) == 1));
        }
        // 小鸭子过河, opened alone: its first answer leads to a second question after the answer's video.
        StoryVideoListFragment duck = openStory(1015);
        answers = awaitQuestion(duck);
        assertEquals("坐船过河", answerText(answers, 0));
        List<String> branch = played(center(duck));
        answers.getChildAt(0).performClick();
        // The first branch switch must be to the video of the chosen answer.
        assertTrue(waitFor(5000, () -> branch.size() > 0 && branch.get(0).endsWith("option-511.mp4")));
        // Every poll reads the center holder's question again, until the second question's first
        // answer shows.
        assertTrue(waitFor(10000, () -> "穿上救生衣".equals(answerText(awaitQuestion(duck), 0))));
        answers = awaitQuestion(duck);
        assertEquals(2, answers.getChildCount());
        answers.getChildAt(0).performClick();
        assertTrue(waitFor(5000, () -> branch.size() > 1 && branch.get(1).endsWith("option-513.mp4")));
        // That ends the only story: its end overlay shows.
        assertTrue(waitFor(10000, () -> view(center(duck), R.id.completeLayout).getVisibility() == View.VISIBLE));
    }

    @Test
    public void onlineAnswersAreScoredAndTheNavigationLeads() {
        logIn();
        prepare(true);
        int before = score();
        StoryVideoListFragment list = openQuizTab();
        Story first = adapter(list).getStory(0);
        List<Answer> root = first.getQuiz().getRootQuestion().getAnswers();
        int best = 0;
        // Keeps the first answer with the most points; with points 0, 5 and 5 the result is index
        // 1.
        for (int i = 1; i < root.size(); i++) {
            best = root.get(i).getPoint() > root.get(best).getPoint() ? i : best;
        }
        int points = root.get(best).getPoint();
        // The right answer is scored on the server.
        awaitQuestion(list).getChildAt(best).performClick();
        // The server score has to rise by exactly the chosen answer's points.
        assertTrue(waitFor(5000, () -> score() == before + points));
        assertTrue(article(first.getId()).getCurUserHasChosen());
        // At the next question, "next" moves on to the next story; on the last quiz "more" leads home.
        assertTrue(waitFor(10000, () -> view(center(list), R.id.questionLayout).getVisibility() == View.VISIBLE
                && centerPosition(list) < adapter(list).getItemCount() - 1));
        int at = centerPosition(list);
        assertEquals(string(R.string.quiz_navigation_next), ((TextView) view(center(list), R.id.navigateText)).getText().toString());
        view(center(list), R.id.navigate).performClick();
        assertTrue(waitFor(5000, () -> centerPosition(list) > at));
        int last = adapter(list).getItemCount() - 1;
        // Jumps straight to the last story, where the button offers more.
        recycler(list).scrollToPosition(last);
        assertTrue(waitFor(5000, () -> centerPosition(list) == last));
        assertEquals(string(R.string.quiz_navigation_more), ((TextView) view(center(list), R.id.navigateText)).getText().toString());
        view(center(list), R.id.navigate).performClick();
        // The intent "more" started; null here if nothing was started, which fails on the next
        // line.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // A quiz opened alone offers "back", which leaves the player.
        StoryVideoListFragment alone = openStory(1016);
        assertEquals(string(R.string.quiz_navigation_back), ((TextView) view(center(alone), R.id.navigateText)).getText().toString());
        view(center(alone), R.id.navigate).performClick();
        AppHost.settle(500);
        // "back" finishes the host activity rather than moving through the list.
        assertTrue(alone.getActivity().isFinishing());
    }
}
