/*
 * Helpers the browse tests call to reset the login state, start screens the way the app does, and
 * read back what the app started. A test normally calls login first, then home or host. Both of
 * those clear the cached AndroidViewModelFactory before building an activity. started and
 * playerOpened then inspect, one at a time, the intents those screens launched.
 */
package com.veltadex.juvenile.browse;

import com.veltadex.juvenile.Wire;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.data.StoryRepository;
import com.veltadex.juvenile.data.UserRepository;
import com.veltadex.juvenile.ui.base.BaseFragment;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.model.StoryPlayAction;
import com.veltadex.juvenile.ui.player.StoryVideoListFragment;
import com.veltadex.juvenile.ui.PreferenceKey;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.AppResources;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.find;

/** Shared steps of the browse tests: a fresh account logged in through the app's own code, the home tabs. */
final class Browse {

    /**
     * Only static helpers; never instantiated.
     */
    private Browse() {
    }

    static Context context() {
        // The Application Robolectric created for the running test, which changes from test to
        // test.
        return RuntimeEnvironment.getApplication();
    }

    /** Logs out (the app's own logout), then, if asked, logs a new account in as the login screen does. */
    static void login(boolean fresh) {
        // Runs even when a new account follows, so no session from an earlier test is left.
        AccountRepository.INSTANCE.logout(context());
        if (!fresh) {
            return;
        }
        Wire.login(context());
        // Loads the new account's own data before the screens under test read it, then lets
        // pending main-thread work run.
        UserRepository.INSTANCE.refreshSelf().blockingGet();
        AppHost.settle(200);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Starts the app past the splash to the home screen and selects the given home tab. */
    static HomeFragment home(HomeFragment.Tab tab) {
        forgetOldApplication();
        // commit rather than apply, so the flag is written before the activity below reads it.
        prefs().edit().putBoolean(PreferenceKey.SPLASH_LOGIN_GUIDE.name(), true).commit();
        MainActivity activity = AppHost.launch(6000).get();
        HomeFragment home = find(activity, HomeFragment.class);
        TabLayout tabs = home.requireView().findViewById(AppResources.ViewIds.tabLayout);
        // Tab positions are assumed to follow the enum's declaration order.
        tabs.getTabAt(tab.ordinal()).select();
        AppHost.settle(3000);
        return home;
    }

    /** The activity the app started last: FragmentHostActivity with the given fragment; returns the fragment's arguments. */
    static Bundle started(Class<? extends Fragment> fragment) {
        // Robolectric removes the intent it returns, so consecutive calls read successive starts,
        // one per click.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity is started", intent);
        assertEquals(FragmentHostActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fragment.getName(), intent.getStringExtra("key_fragment"));
        return intent.getBundleExtra("key_arguments");
    }

    /** The player was opened last; returns the play action it was handed. */
    static StoryPlayAction playerOpened() {
        // The player gets only an id in play_action_id; the action itself is read from the
        // repository's view cache by that id.
        return StoryRepository.INSTANCE.getViewCache().get(started(StoryVideoListFragment.class).getString("play_action_id"));
    }

    /** Hosts a screen as the app does (FragmentHostActivity from the fragment's own host intent) and lets it load. */
    static FragmentHostActivity host(BaseFragment fragment) {
        forgetOldApplication();
        // setup drives the activity through create, start and resume before the load settles.
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class,
                fragment.createHostIntent(context())).setup().get();
        AppHost.settle(3000);
        return activity;
    }

    /**
     * AndroidViewModelFactory.getInstance keeps the first Application it was given in a static field, and Robolectric
     * makes a new Application for each test in the same JVM: without this, view models of later tests would read
     * the preferences of an earlier test's Application.
     */
    static void forgetOldApplication() {
        try {
            Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // A static field, so the target object is null; clearing it leaves the next
            // getInstance call to take the current test's Application.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Turns a renamed or missing field into a test failure rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
