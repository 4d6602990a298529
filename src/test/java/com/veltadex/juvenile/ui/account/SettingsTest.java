/*
 * Drives the settings screen in a Robolectric app: openSettings builds a FragmentHostActivity from
 * SettingsFragment's host intent, openPushSettings taps the first settings row to open the push
 * page, and switchOf picks out one row's switch. Each test logs in through MeSession first. The
 * tests then check the push switches against the config the stub server saves, the disabled state
 * when system notifications are off, and the cache row's total and its clearing. AppHost.settle
 * waits between steps so that asynchronous loads and saves finish before anything is asserted.
 */
package com.veltadex.juvenile.ui.account;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.Wire;
import com.veltadex.juvenile.data.UserRepository;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.model.UserPushConfig;
import com.veltadex.juvenile.ui.notificationsetting.NotificationSettingFragment;
import com.veltadex.juvenile.ui.notificationsetting.SettingsFragment;
import com.veltadex.player.exo.ExoVideoCache;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static com.veltadex.juvenile.ui.account.MeSession.app;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings as the Me tab opens them (SettingsFragment's host intent), and the push settings page in it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static FragmentHostActivity openSettings() {
        Intent intent = SettingsFragment.Companion.newInstance().createHostIntent(app());
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // before the settle lets its data load.
        FragmentHostActivity settings = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        AppHost.settle(1000);
        return settings;
    }

    /** The rows of the push settings page: status, divider, follow, recommend. */
    private static ViewGroup openPushSettings(FragmentHostActivity settings) {
        // Row 0 of itemContainer opens the push page, and row 2 is the cache row used further
        // down, so reordering the settings rows breaks both tests.
        click(((ViewGroup) settings.findViewById(R.id.itemContainer)).getChildAt(0));
        AppHost.settle(1500);
        // Rows are read from the push fragment's own container: index 0 is the status, 1 the
        // divider, 2 follow and 3 recommend.
        return find(settings, NotificationSettingFragment.class).requireView().findViewById(R.id.container);
    }

    private static CheckBox switchOf(ViewGroup rows, int index) {
        // Every row inflates its own itemSwitch, so the lookup has to be scoped to the row and not
        // to the whole page.
        return rows.getChildAt(index).findViewById(R.id.itemSwitch);
    }

    @Test
    public void pushSwitchesAreSavedToTheServerAndReadBack() {
        MeSession.login();
        FragmentHostActivity settings = openSettings();
        ViewGroup rows = openPushSettings(settings);
        assertEquals(app().getString(R.string.account_setting_notification_receive_on),
                ((TextView) rows.getChildAt(0).findViewById(R.id.info)).getText().toString());
        // A freshly logged-in account starts with both switches on.
        assertTrue(switchOf(rows, 2).isChecked());
        assertTrue(switchOf(rows, 3).isChecked());

        // Leaving the page saves the switches.
        click(switchOf(rows, 2));
        // The save happens only when the page is left, so the settle must come before the
        // repository is asked for the stored config.
        settings.onBackPressed();
        AppHost.settle(1500);
        // blockingGet asks the server for its current config, so these assertions check what was
        // actually saved and not the UI state.
        UserPushConfig saved = UserRepository.INSTANCE.fetchPushConfig().blockingGet();
        assertFalse(saved.getReceiveFollow());
        assertTrue(saved.getReceiveRecommend());

        // The next visit reads them back from the server.
        rows = openPushSettings(openSettings());
        // This is a new activity, so the follow switch being off can only have come from the
        // server.
        assertFalse(switchOf(rows, 2).isChecked());
        assertTrue(switchOf(rows, 3).isChecked());

        // A visit whose settings never loaded leaves the saved ones alone.
        Wire.fail("GET", "/jpush");
        // With GET /jpush failing, the page never has a loaded config, and leaving it must not
        // write defaults over the stored follow=false.
        settings = openSettings();
        openPushSettings(settings);
        settings.onBackPressed();
        AppHost.settle(1500);
        // Normal stub responses are restored before the check, because otherwise the fetch below
        // would fail as well.
        Wire.install();
        assertFalse(UserRepository.INSTANCE.fetchPushConfig().blockingGet().getReceiveFollow());
    }

    @Test
    public void systemNotificationsOffDisableTheSwitchesWhoseRowsShowTheAlert() {
        MeSession.login();
        // The shadow reports notifications as disabled before the page is built, since the page
        // reads that state when it opens.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        FragmentHostActivity settings = openSettings();
        ViewGroup rows = openPushSettings(settings);
        assertEquals(app().getString(R.string.account_setting_notification_receive_off),
                ((TextView) rows.getChildAt(0).findViewById(R.id.info)).getText().toString());
        // The switches are disabled rather than turned off, and their stored values are not
        // checked here.
        assertFalse(switchOf(rows, 2).isEnabled());
        assertFalse(switchOf(rows, 3).isEnabled());

        // The status row opens the system's settings for the app; a disabled switch's row shows the alert.
        click(rows.getChildAt(0));
        // getNextStartedActivity pops the intent the status row started; its package: URI must
        // name this app.
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals(Uri.parse("package:" + app().getPackageName()), system.getData());
        // The tap goes to disabledMask, the view over a disabled switch, rather than to the switch
        // itself.
        click(rows.getChildAt(2).findViewById(R.id.disabledMask));
        // The message is read through the platform's android.R.id.message view of the AlertDialog.
        AlertDialog alert = (AlertDialog) MeSession.latestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app().getString(R.string.account_setting_notification_dialog_content),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cacheSizeCountsVideoAndImageCachesAndClearingEmptiesTheVideoCache() throws Exception {
        MeSession.login();
        // A video as the player caches it, and a file in Glide's disk cache, in this app's cache dir (the
        // process-wide video cache an earlier test's app made is dropped first).
        Field shared = ExoVideoCache.class.getDeclaredField("sharedCache");
        shared.setAccessible(true);
        shared.set(null, null);
        ExoVideoCache video = new ExoVideoCache(app());
        // preload fetches through the stub, so the video cache is non-empty before the screen
        // opens.
        video.preload(Uri.parse("https://media.service.example/video/1001.mp4"));
        assertTrue(video.getCacheSize() > 0);
        File image = new File(Glide.getPhotoCacheDir(app()), "cached.0");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // 200000 zero bytes make the image cache clearly non-empty.
            out.write(new byte[200000]);
        }
        long images = 0;
        // The expected image size sums every file in Glide's photo dir, not just the one written,
        // because the row's total is compared against the whole directory.
        for (File f : Glide.getPhotoCacheDir(app()).listFiles()) images += f.length();

        FragmentHostActivity settings = openSettings();
        View clear = ((ViewGroup) settings.findViewById(R.id.itemContainer)).getChildAt(2);
        TextView size = clear.findViewById(R.id.info);
        // The row shows the video and image bytes added together, formatted with
        // Formatter.formatShortFileSize for the app's locale.
        assertEquals(Formatter.formatShortFileSize(app(), video.getCacheSize() + images), size.getText().toString());

        click(clear);
        AppHost.settle(1500);
        assertEquals(app().getString(R.string.account_setting_clear_cache_complete), ShadowToast.getTextOfLatestToast());
        // After clearing, the row shows the literal text 0 MB rather than a Formatter result, so
        // it is compared as plain text.
        assertEquals("0 MB", size.getText().toString());
        assertEquals(0, video.getCacheSize());
    }
}
