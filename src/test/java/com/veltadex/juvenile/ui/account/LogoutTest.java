/*
 * Checks that ending a session leaves nothing behind, whether it ends by the settings screen's
 * logout or by the server refusing a stale token. In both cases the login state, the stored token
 * and the Authorization header must be cleared, and the Me tab must fall back to its logged-out
 * layout. assertLoggedOut probes the header with a real self-profile call that must fail with 403.
 * assertMeTabLoggedOut resumes the main activity again before inspecting it, then destroys it so
 * nothing of it reaches the next test.
 */
package com.veltadex.juvenile.ui.account;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.data.FollowRepository;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.data.UserRepository;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.config.ApiConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import retrofit2.adapter.rxjava2.HttpException;

import static com.veltadex.juvenile.ui.account.MeSession.app;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Logout from settings, and on a 403; the Me tab then shows the logged-out state. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /** Session, header (the server now refuses the user's own calls) and stored token are gone. */
    private static void assertLoggedOut() {
        assertFalse(AccountRepository.INSTANCE.isLoggedIn());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("TOKEN", null));
        // The self-profile call is made for real, and a 403 shows no usable Authorization header
        // remains. If the call succeeds, fail() ends the test; any other exception propagates and
        // fails it too.
        try {
            UserRepository.INSTANCE.refreshSelf().blockingGet();
            fail("the Authorization header is still sent");
        } catch (HttpException e) {
            assertEquals(403, e.code());
        }
    }

    private static void assertMeTabLoggedOut(ActivityController<MainActivity> main) {
        // Pausing and resuming makes the Me tab run its resume path again with the session gone,
        // and the settle lets its views update.
        main.pause().resume();
        AppHost.settle(1000);
        View me = find(main.get(), AccountFragment.class).requireView();
        assertEquals(View.VISIBLE, me.findViewById(R.id.loginHint).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.followContainer).getVisibility());
        // Closed, so its lists do not reload with the next test's account and log that one out on a 403.
        main.pause().stop().destroy();
    }

    @Test
    public void logoutFromSettingsClearsSessionHeaderAndCaches() {
        MeSession.login();
        // Liking a story and following author 11 first fill the favourite and following caches, so
        // the zero sizes checked after logout show those caches were cleared.
        StoryRepository.INSTANCE.likeStory(1001L, true).blockingAwait();
        FollowRepository.INSTANCE.updateFollow(11, true).blockingGet();
        ActivityController<MainActivity> main = MeSession.launchMeTab();
        click(find(main.get(), AccountFragment.class).requireView().findViewById(R.id.settingsContainer));
        // Settings is opened for result from the Me tab; the test builds that activity from the
        // captured intent.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        FragmentHostActivity settings = Robolectric.buildActivity(FragmentHostActivity.class, request.intent).setup().get();
        AppHost.settle(1000);

        click(settings.findViewById(R.id.logOut));
        AlertDialog confirm = (AlertDialog) MeSession.latestDialog();
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(app().getString(R.string.info_logout), ShadowToast.getTextOfLatestToast());
        // Logout finishes settings with RESULT_OK, the result the Me tab would receive.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertLoggedOut();
        assertEquals(0, StoryRepository.INSTANCE.getFavouriteCache().size());
        assertEquals(0, FollowRepository.INSTANCE.getFollowingCache().size());
        assertMeTabLoggedOut(main);
    }

    @Test
    public void aRefusedSessionLogsOutOnTheFirst403() {
        MeSession.login();
        // The server no longer knows the saved token.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("TOKEN", "Bearer expired").commit();
        // The same bad token also goes into the API header with the current user id, so the next
        // request is refused.
        ApiConfig.Companion.applyAuthToken("Bearer expired", AccountRepository.INSTANCE.getUserId());
        ActivityController<MainActivity> main = MeSession.launchMeTab();
        // Launching the Me tab makes such a request, and that first 403 must already have logged
        // the app out.
        assertLoggedOut();
        assertMeTabLoggedOut(main);
    }
}
