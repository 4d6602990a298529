/*
 * Checks when the app asks the user to turn notifications on, with the system switch reported off
 * in every test. The home-screen alert depends on two preferences, the date of the last check and
 * the number of cancels; the follow alert depends on a flag set when that alert is cancelled.
 * lastCheck backdates the stored date. shownAlert picks the newest AlertDialog and confirms it is
 * this alert, so each step can count dialogs or read the preferences the alert updates.
 */
package com.veltadex.juvenile.ui.account;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.FollowRepository;
import com.veltadex.juvenile.ui.author.FollowListFragment;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.dialog.NotificationAlert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDate;

import java.util.List;

import static com.veltadex.juvenile.ui.account.MeSession.app;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications-off alert from the home screen and after a follow. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlertTest {
    private SharedPreferences prefs;

    @Before
    public void notificationsOff() {
        // Robolectric's notification manager reports notifications off, the only state in which
        // the alert can show.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Takes the newest alert and asserts that it is showing and that its message is the
     * notification text.
     */
    private static AlertDialog shownAlert() {
        List<AlertDialog> alerts = MeSession.alerts();
        AlertDialog alert = alerts.get(alerts.size() - 1);
        assertTrue(alert.isShowing());
        assertEquals(app().getString(R.string.account_setting_notification_dialog_content),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        return alert;
    }

    private static View followButton(RecyclerView authors) {
        // The follow button of the first row in the followed-author list.
        return authors.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow);
    }

    private void lastCheck(int daysAgo) {
        // The date is stored as an ISO date string; for example, 7 stores today minus 7 days.
        prefs.edit().putString("NOTIFICATION_SWITCH_ALERT_TIMESTAMP", LocalDate.now().minusDays(daysAgo).toString()).commit();
    }

    @Test
    public void homeShowsTheAlertAWeekAfterTheLastCheckAndAtMostThreeTimes() {
        // A check seven days ago is enough: the alert shows while launching, and cancelling it
        // stores a count of 1.
        lastCheck(7);
        MainActivity main = MeSession.launchMeTab().get();
        click(shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(1, prefs.getInt("NOTIFICATION_SWITCH_ALERT_COUNT", 0));

        // The home screen's check refreshed the date: the next check within the week stays quiet.
        assertFalse(NotificationAlert.INSTANCE.maybeShowCountAlert(main));
        // Six days is less than a week, so nothing shows.
        lastCheck(6);
        assertFalse(NotificationAlert.INSTANCE.maybeShowCountAlert(main));
        // A week on it shows again, until three cancels are counted.
        lastCheck(8);
        // With two cancels counted, the alert shows a third time. Cancelling it makes the count
        // three, and after that even an 8-day-old date stays quiet.
        prefs.edit().putInt("NOTIFICATION_SWITCH_ALERT_COUNT", 2).commit();
        assertTrue(NotificationAlert.INSTANCE.maybeShowCountAlert(main));
        click(shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        lastCheck(8);
        assertFalse(NotificationAlert.INSTANCE.maybeShowCountAlert(main));
        // With notifications on it never shows.
        prefs.edit().putInt("NOTIFICATION_SWITCH_ALERT_COUNT", 0).commit();
        lastCheck(8);
        // The count and the date are reset to values that would show the alert, so only the switch
        // being on keeps it away.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertFalse(NotificationAlert.INSTANCE.maybeShowCountAlert(main));
    }

    @Test
    public void aFollowShowsTheAlertUntilItIsCancelled() {
        MeSession.login();
        FollowRepository.INSTANCE.updateFollow(11, true).blockingGet();
        MainActivity main = MeSession.launchMeTab().get();
        // A baseline of the alerts shown so far, so alerts raised while launching are not counted.
        int alerts = MeSession.alerts().size();
        click(find(main, AccountFragment.class).requireView().findViewById(R.id.followContainer));
        FragmentHostActivity follows = MeSession.startNext(main, FragmentHostActivity.class, 2000);
        RecyclerView authors = find(follows, FollowListFragment.class).requireView().findViewById(R.id.followList);

        // Unfollowing asks nothing; following again shows the alert, whose "go" opens the system settings.
        click(followButton(authors));
        // The first tap unfollows author 11, who was followed before launch.
        AppHost.settle(1000);
        assertEquals(alerts, MeSession.alerts().size());
        click(followButton(authors));
        AppHost.settle(1000);
        assertEquals(alerts + 1, MeSession.alerts().size());
        click(shownAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive button starts an activity whose data is the app's package URI.
        assertEquals("package:" + app().getPackageName(), String.valueOf(shadowOf(follows).getNextStartedActivity().getData()));

        // Once cancelled, later follows stay quiet.
        click(followButton(authors));
        AppHost.settle(1000);
        click(followButton(authors));
        AppHost.settle(1000);
        // Choosing "go" did not count as a refusal, so following again shows a second alert.
        assertEquals(alerts + 2, MeSession.alerts().size());
        click(shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        // Cancelling sets the follow-denied flag, which keeps the next unfollow and follow from
        // adding an alert.
        assertTrue(prefs.getBoolean("NOTIFICATION_SWITCH_ALERT_FOLLOW_DENIED", false));
        click(followButton(authors));
        AppHost.settle(1000);
        click(followButton(authors));
        AppHost.settle(1000);
        assertEquals(alerts + 2, MeSession.alerts().size());
    }
}
