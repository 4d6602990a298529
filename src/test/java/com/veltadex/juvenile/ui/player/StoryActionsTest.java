/*
 * Checks the like, favourite and follow buttons on the center story of the home player, while
 * logged out and logged in. When logged out, each tap opens a login dialog tagged "login" in the
 * list fragment's child manager. logInThroughDialog fills the phone form, and the like queued
 * before the login then runs. A dialog closed without logging in drops its action, which a later
 * login through Wire shows. Each state change is confirmed on the server through the app's
 * services, and then in the holder's views and the adapter's story.
 */
package com.veltadex.juvenile.ui.player;

import static com.veltadex.juvenile.Wire.newPhone;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.client.ApiClient;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.service.AuthorService;
import com.veltadex.juvenile.ui.login.LoginDialogFragment2;
import com.veltadex.juvenile.ui.model.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.veltadex.juvenile.ui.player.PlayerScreen.*;
import static org.junit.Assert.*;
import static com.veltadex.juvenile.AppHost.waitFor;

/** Like, favourite and follow from the player's buttons, behind the login gate. */
@RunWith(RobolectricTestRunner.class)
public class StoryActionsTest {

    private static DialogFragment loginDialog(Fragment host) {
        // Null when no login dialog is attached to the host.
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag("login");
    }

    /** Fills in the phone login the gate opened and logs in. */
    private static void logInThroughDialog(Fragment host) {
        DialogFragment dialog = loginDialog(host);
        // When the gate opened another login dialog, its showMobile button adds the phone login to
        // that dialog's own child manager.
        if (!(dialog instanceof LoginDialogFragment2)) {
            dialog.getView().findViewById(R.id.showMobile).performClick();
            AppHost.settle(500);
            dialog = loginDialog(dialog);
        }
        View form = dialog.getView();
        form.findViewById(R.id.showMobile).performClick();
        String phone = newPhone();
        ((EditText) form.findViewById(R.id.mobileNumber)).setText(phone);
        form.findViewById(R.id.getCaptcha).performClick();
        AppHost.settle(1500);
        ((EditText) form.findViewById(R.id.captcha)).setText(phone.substring(7));
        form.findViewById(R.id.login).performClick();
        // Gives the login and any queued action time to finish.
        AppHost.settle(3000);
    }

    private static String text(StoryViewHolder holder, int id) {
        return ((TextView) view(holder, id)).getText().toString();
    }

    private static boolean followed(Story story) {
        // The follow state is read from the server for the logged-in account.
        return ApiClient.getInstance().getService(AuthorService.class).getAuthor(null, story.getAuthorUid()).blockingGet().getCurrentUserIsFollowed();
    }

    @Test
    public void likeWaitsForLoginThenFavouriteAndFollowGoToTheServer() {
        AccountRepository.INSTANCE.logout(RuntimeEnvironment.getApplication());
        prepare(true);
        StoryVideoListFragment list = list(launchHome());
        StoryViewHolder holder = center(list);
        Story story = adapter(list).getStory(centerPosition(list));
        // Logged out, the like opens the login dialog and waits; after the login it runs.
        view(holder, R.id.supportContainer).performClick();
        AppHost.settle(500);
        // The like is not sent yet; it waits behind the dialog.
        assertNotNull(loginDialog(list));
        logInThroughDialog(list);
        assertTrue(AccountRepository.INSTANCE.isLoggedIn());
        // A successful login removes the dialog.
        assertNull(loginDialog(list));
        // Only the login made the server record the like that was queued before it.
        assertTrue(waitFor(5000, () -> article(story.getId()).getCurUserHasSupportedThisStory()));
        AppHost.settle(500);
        // The count shown must equal the server's count after the like.
        assertEquals(String.valueOf(article(story.getId()).getFinalSupportCount()), text(holder, R.id.supportCountView));
        assertTrue(adapter(list).getStory(centerPosition(list)).isCurrentUserSupported());
        // Logged in, favourite and follow act at once.
        view(holder, R.id.collectContainer).performClick();
        assertTrue(waitFor(5000, () -> article(story.getId()).getCurUserHasCollectedThisStory()));
        AppHost.settle(500);
        assertEquals(string(R.string.story_state_collected), text(holder, R.id.collectCountView));
        assertTrue(adapter(list).getStory(centerPosition(list)).isCurrentUserCollected());
        view(holder, R.id.followAuthorBtn).performClick();
        assertTrue(waitFor(5000, () -> followed(story)));
        AppHost.settle(1500);
        // After following, the follow button is hidden.
        assertEquals(View.GONE, view(holder, R.id.followAuthorBtn).getVisibility());
        // A second tap on the like takes it back.
        view(holder, R.id.supportContainer).performClick();
        // The second tap sends the unlike at once, because the account is now logged in.
        assertTrue(waitFor(5000, () -> !article(story.getId()).getCurUserHasSupportedThisStory()));
        AppHost.settle(500);
        assertEquals(String.valueOf(article(story.getId()).getFinalSupportCount()), text(holder, R.id.supportCountView));
    }

    @Test
    public void aClosedLoginDropsTheQueuedActionAndFollowIsNeverQueued() {
        AccountRepository.INSTANCE.logout(RuntimeEnvironment.getApplication());
        prepare(true);
        StoryVideoListFragment list = list(launchHome());
        StoryViewHolder holder = center(list);
        Story story = adapter(list).getStory(centerPosition(list));
        // Favourite and follow while logged out: each opens the dialog, which is closed.
        for (int button : new int[]{R.id.collectContainer, R.id.followAuthorBtn}) {
            view(holder, button).performClick();
            AppHost.settle(500);
            loginDialog(list).getView().findViewById(R.id.close).performClick();
            AppHost.settle(500);
            assertNull(loginDialog(list));
        }
        // A later login elsewhere in the app reloads the story but runs nothing that was dropped.
        logIn();
        AppHost.settle(3000);
        assertFalse(article(story.getId()).getCurUserHasCollectedThisStory());
        assertFalse(followed(story));
        // The label still offers to collect, and the follow button stays visible.
        assertEquals(string(R.string.action_collect), text(holder, R.id.collectCountView));
        assertEquals(View.VISIBLE, view(holder, R.id.followAuthorBtn).getVisibility());
    }
}
