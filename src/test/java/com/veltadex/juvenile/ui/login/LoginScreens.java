/*
 * Helpers shared by the login and event tests. app() is the Robolectric application; guideSeen
 * marks the first-run splash as seen so that launchHome lands on home. loginInDialog fills the
 * mobile form with a number from Wire.newPhone and the code the stub server accepts for it, and
 * startNext builds whatever activity the app started last. Each helper waits with AppHost.settle
 * or waitFor so asynchronous work has finished before the caller asserts.
 */
package com.veltadex.juvenile.ui.login;

import static com.veltadex.juvenile.Wire.newPhone;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.home.HomeFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;
import static com.veltadex.juvenile.AppHost.waitFor;

/** What the login and web page tests share: the app's screens as it opens them, signing in with a fresh number. */
final class LoginScreens {
    /**
     * Only static helpers, so no instances are made.
     */
    private LoginScreens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app past the first-run login splash, on the home screen. */
    static MainActivity launchHome(long millis) {
        guideSeen();
        return AppHost.launch(millis).get();
    }

    /** The first-run login splash counts as seen: the app starts with the splash, then home. */
    static void guideSeen() {
        // commit rather than apply puts the flag on disk before the launch that follows reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("SPLASH_LOGIN_GUIDE", true).commit();
    }

    static void selectTab(MainActivity activity, HomeFragment.Tab tab) {
        TabLayout tabs = find(activity, HomeFragment.class).requireView().findViewById(R.id.tabLayout);
        // The tab is chosen by the enum's ordinal, so HomeFragment.Tab must list its entries in
        // the same order as the TabLayout.
        tabs.getTabAt(tab.ordinal()).select();
        AppHost.settle(2000);
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in with a fresh phone number through the main login dialog's mobile form; returns the number. */
    static String loginInDialog(LoginDialogFragment2 dialog) {
        View v = dialog.requireView();
        // The form is switched to mobile entry first; callers that open the event dialog have
        // already tapped that dialog's own showMobile.
        click(v.findViewById(R.id.showMobile));
        String phone = newPhone();
        type(v, R.id.mobileNumber, phone);
        click(v.findViewById(R.id.getCaptcha));
        AppHost.settle(1000);
        // The stub accepts the characters from index 5 on as the code; for an 11-digit number that
        // leaves its last six digits.
        type(v, R.id.captcha, phone.substring(5));
        click(v.findViewById(R.id.login));
        // Login is asynchronous, so this waits up to 5000 ms for the dialog to be dismissed and
        // then settles 500 ms more.
        waitFor(5000, () -> !dialog.isAdded());
        AppHost.settle(500);
        return phone;
    }

    /** Builds the activity the app last started (launchInHost's FragmentHostActivity) and lets it load. */
    static FragmentHostActivity startNext(long millis) {
        // peekNextStartedActivity does not consume the intent, so the getNextStartedActivity below
        // still returns it.
        waitFor(5000, () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // Only a FragmentHostActivity start is accepted; anything else fails here before the
        // activity is built.
        assertEquals(FragmentHostActivity.class.getName(), intent.getComponent().getClassName());
        FragmentHostActivity next = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        AppHost.settle(millis);
        return next;
    }
}
