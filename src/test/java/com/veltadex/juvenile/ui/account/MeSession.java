/*
 * Shared helpers for the account tests. login registers a fresh phone account through the app's
 * own repositories, saves the session as the login screen does and primes the user LiveData;
 * launchMeTab then starts MainActivity and switches to the Me tab. Robolectric does not start
 * activities on its own, so startNext and host build the next FragmentHostActivity from an intent
 * and settle the looper for a given time. latestDialog and alerts read the dialogs Robolectric has
 * recorded. Call login before launchMeTab when a test needs a signed-in Me tab.
 */
package com.veltadex.juvenile.ui.account;

import com.veltadex.juvenile.Wire;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.core.api.ApiExtensionsKt;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.data.UserRepository;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.ui.model.User;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.find;

/** The Me tab's tests: a fresh account logged in through the app's own repository, and its screens as the app opens them. */
final class MeSession {
    /**
     * Not instantiable; the class has only static helpers.
     */
    private MeSession() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh phone account (code = its last 4 digits), logged in and saved as the login screen does. */
    static String login() {
        String phone = Wire.newPhone();
        login(phone);
        return phone;
    }

    static void login(String phone) {
        // Sends the code first, then logs in with the phone's digits from index 7 as the code, and
        // saves the returned session into the app.
        AccountRepository.INSTANCE.sendVerificationCode(phone, "sms").blockingGet();
        ApiExtensionsKt.saveSession(AccountRepository.INSTANCE.loginWithPhone(phone, phone.substring(7)).blockingGet(), app());
        // The account's profile, as the Me tab loads it before its entries can be used. The repository's
        // LiveData outlives the test's app: a post an earlier test left queued on its reset looper would hold
        // back every later post (LiveData posts only when none is pending), so that one is dropped.
        User user = UserRepository.INSTANCE.refreshSelf().blockingGet();
        // Draining the main looper first runs whatever is already queued, before the pending slot
        // is reset by reflection below.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Field pending = LiveData.class.getDeclaredField("mPendingData");
            Field notSet = LiveData.class.getDeclaredField("NOT_SET");
            pending.setAccessible(true);
            notSet.setAccessible(true);
            pending.set(UserRepository.INSTANCE.getUserLiveData(), notSet.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setValue on the main thread delivers the profile at once, so the Me tab finds it when it
        // starts.
        UserRepository.INSTANCE.getUserLiveData().setValue(user);
    }

    /** Starts the app past the login splash and opens the Me tab. */
    static ActivityController<MainActivity> launchMeTab() {
        // The flag is committed before launch so that the first activity already reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("SPLASH_LOGIN_GUIDE", true).commit();
        ActivityController<MainActivity> controller = AppHost.launch(5000);
        MainActivity activity = controller.get();
        HomeFragment home = find(activity.getSupportFragmentManager(), HomeFragment.class);
        ViewGroup root = (ViewGroup) home.requireView();
        // Searches only the home fragment's direct children for the TabLayout and selects the
        // Account tab by its enum ordinal. If no TabLayout is found, nothing is selected and the
        // settle still runs.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TabLayout) {
                ((TabLayout) root.getChildAt(i)).getTabAt(HomeFragment.Tab.Account.ordinal()).select();
            }
        }
        AppHost.settle(3000);
        return controller;
    }

    /** Builds the activity the given one last started (the FragmentHostActivity of launchInHost) and lets it load. */
    static <T extends Activity> T startNext(Activity from, Class<T> type, long millis) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is built at most once; if none was started, the assertion fails with its message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        T next = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.settle(millis);
        return next;
    }

    static FragmentHostActivity host(Fragment fragment, long millis) {
        // Only the fragment's class and arguments go into the intent; the passed instance itself
        // is never attached, so any state set on it outside its arguments is lost.
        Intent intent = FragmentHostActivity.Companion.createIntent(app(), fragment.getClass(), fragment.getArguments(), false);
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        AppHost.settle(millis);
        return activity;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The alert dialogs shown so far, oldest first. */
    static List<AlertDialog> alerts() {
        List<AlertDialog> alerts = new ArrayList<>();
        // Dialogs that are not AlertDialogs are skipped; the order of the recorded list is kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) alerts.add((AlertDialog) dialog);
        }
        return alerts;
    }
}
