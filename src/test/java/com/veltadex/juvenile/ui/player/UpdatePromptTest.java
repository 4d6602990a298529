/*
 * Checks the update prompt the player shows under the fragment tag "update": prompt() looks it up
 * in the list's child fragment manager, and null means it is not showing. The first test clears
 * the remembered version in prefs so the home feed prompts again, answers Later and checks the
 * version stored and a later player left alone. The second sets UpdateManager's static updateInfo
 * by reflection to a forced update and resets it to null in finally, so the static value does not
 * carry into later tests in the same JVM.
 */
package com.veltadex.juvenile.ui.player;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static com.veltadex.juvenile.ui.player.PlayerScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.waitFor;

/** The update prompt the player shows 5 s after it opens, for a version newer than 1.4.4. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    private static DialogFragment prompt(StoryVideoListFragment list) {
        return (DialogFragment) list.getChildFragmentManager().findFragmentByTag("update");
    }

    @Test
    public void theServersNewerVersionIsPromptedUntilAnswered() {
        prepare(true);
        // Forgets any earlier answer so that the prompt shows; commit writes synchronously, before
        // the home screen is launched.
        prefs().edit().remove("REMOTE_VERSION").commit();
        // The splash fetched 1.5.0 (not forced); the home feed prompts it and pauses meanwhile.
        StoryVideoListFragment list = list(launchHome());
        assertTrue(waitFor(3000, () -> prompt(list) != null));
        DialogFragment dialog = prompt(list);
        assertEquals("新版本 1.5.0：更多互动故事，播放更流畅。", ((TextView) dialog.getView().findViewById(R.id.content)).getText().toString());
        assertTrue(dialog.isCancelable());
        assertFalse(exo(center(list)).getPlayWhenReady());
        // "Later" closes it and remembers the version: a story opened later is not interrupted.
        dialog.getView().findViewById(R.id.cancel).performClick();
        AppHost.settle(500);
        assertNull(prompt(list));
        // The stored answer equals the server's 1.5.0, which is why the story opened next must
        // play without a prompt.
        assertEquals("1.5.0", prefs().getString("REMOTE_VERSION", null));
        StoryVideoListFragment again = openStory(1013);
        AppHost.settle(4000);
        assertNull(prompt(again));
        assertTrue(exo(center(again)).getPlayWhenReady());
    }

    @Test
    public void aForcedUpdateCannotBeDismissed() throws Exception {
        prepare(true);
        // getDeclaredField with setAccessible lets the test write the field whatever its
        // visibility; being static, it is set with a null instance.
        Field info = UpdateManager.class.getDeclaredField("updateInfo");
        info.setAccessible(true);
        info.set(null, new UpdateManager.UpdateInfo(new UpdateManager.AppVersion("1.5.0"), "必须更新", true,
                "https://application-release.example/juvenile.apk"));
        try {
            // Though 1.5.0 was answered before (prepare), a forced update is prompted again.
            StoryVideoListFragment list = openStory(1013);
            assertTrue(waitFor(4000, () -> prompt(list) != null));
            DialogFragment dialog = prompt(list);
            assertFalse(dialog.isCancelable());
            assertEquals(View.GONE, dialog.getView().findViewById(R.id.cancel).getVisibility());
            // Back does not close it; "update now" opens the download and leaves the prompt up.
            dialog.getDialog().onBackPressed();
            dialog.getView().findViewById(R.id.confirm).performClick();
            AppHost.settle(500);
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("https://application-release.example/juvenile.apk", download.getDataString());
            assertTrue(dialog.getDialog().isShowing());
            assertFalse(exo(center(list)).getPlayWhenReady());
        } finally {
            info.set(null, null);
        }
    }
}
