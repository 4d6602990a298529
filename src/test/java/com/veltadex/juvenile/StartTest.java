/*
 * Each test launches MainActivity as the launcher does. It then checks which screen MainActivity
 * puts in its container first, and where the start ends up. A hook run before every test records
 * each fragment resumed in R.id.container into shown, whichever activity creates it. The login
 * guide preference, together with Wire's login and install, set up the state the start reads. The
 * first test also compares Wire's recorded calls with the start-up requests.
 */
package com.veltadex.juvenile;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.ui.PreferenceKey;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.ui.splash.SplashFragment;
import com.veltadex.juvenile.ui.splash.SplashLoginFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screens MainActivity has shown in its container, in order (the splash may be gone on a slow machine). */
    private final List<Fragment> shown = new ArrayList<>();

    @Before
    public void recordScreens() {
        // Registered on the application, so it sees MainActivity and any other activity the start
        // opens. The cast requires each of them to be a FragmentActivity.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                        new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                                // Registration is not recursive (the false argument), so only the
                                // activity's own fragments are reported. Of those, only the
                                // container's fragments count.
                                if (f.getId() == R.id.container) shown.add(f);
                            }
                        }, false);
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * shown is cleared first because the hook keeps recording across launches within one test. If
     * nothing was resumed within 300 ms, get(0) throws IndexOutOfBoundsException.
     */
    private Fragment firstScreen() {
        shown.clear();
        AppHost.launch(300);
        return shown.get(0);
    }

    private void setLoginGuideSeen(boolean seen) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes at once and returns whether it succeeded, so the value is stored before
        // the next launch reads it.
        prefs.edit().putBoolean(PreferenceKey.SPLASH_LOGIN_GUIDE.name(), seen).commit();
    }

    @Test
    public void splashRunsStartTasksThenHomeWithFourTabs() {
        setLoginGuideSeen(true);
        // The third test shows the splash comes first with the guide seen, logged in or not. Login
        // and install prepare Wire before the launch.
        Wire.login(app);
        Wire.install();
        ActivityController<MainActivity> main = AppHost.launch(300);
        MainActivity activity = main.get();
        assertTrue(String.valueOf(shown), shown.get(0) instanceof SplashFragment);

        // Each entry is method, path and status as Wire records them. containsAll ignores order
        // and any extra calls.
        List<String> startCalls = Arrays.asList("GET /web/v2/update_prompt 200", "GET /web/v2/activity_infos 200",
                "GET /web/v2/me 200", "POST /web/v2/open/status 200", "GET /web/v2/global_setting 200");
        Fragment home = shown.get(0);
        // the splash stays at least 3 s
        for (int i = 0; i < 50 && !(home instanceof HomeFragment && Wire.calls.containsAll(startCalls)); i++) {
            // Up to 50 turns of settle(200) run, each advancing the clock by at least 200 ms. The
            // loop stops once home is shown and every start call has been seen, and the two
            // asserts below then report which part was missing.
            AppHost.settle(200);
            // The container is read again on every turn, because the splash is replaced by another
            // fragment.
            home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        }
        assertTrue(Wire.calls.toString(), Wire.calls.containsAll(startCalls));
        assertTrue(String.valueOf(home), home instanceof HomeFragment);
        TabLayout tabs = home.requireView().findViewById(AppResources.ViewIds.tabLayout);
        ViewPager pages = home.requireView().findViewById(AppResources.ViewIds.childPager);
        // The pager adapter and the tab bar must both hold four entries, one for each
        // HomeFragment.Tab value.
        assertEquals(4, pages.getAdapter().getCount());
        assertEquals(4, tabs.getTabCount());
        for (HomeFragment.Tab tab : HomeFragment.Tab.values()) {
            // Tabs are matched by the enum's ordinal, and each title is resolved from the app's
            // resources.
            assertEquals(tab.getTitle(app.getResources()), tabs.getTabAt(tab.ordinal()).getText().toString());
        }
        // Coming back to the home tab starts the tab bar's colour change; the app may close before it ends.
        tabs.getTabAt(HomeFragment.Tab.Discovery.ordinal()).select();
        AppHost.settle(1000);
        tabs.getTabAt(HomeFragment.Tab.Home.ordinal()).select();
        main.pause().stop().destroy();
        // Settling after destroy lets work posted before teardown run now. Anything it throws then
        // fails this test rather than the next one.
        AppHost.settle(500);
    }

    /** The start waits for the server's global config too, however long it takes after the other start-up tasks. */
    @Test
    public void theSplashWaitsForTheGlobalConfig() {
        setLoginGuideSeen(true);
        // The interceptor runs on the request's own thread, so the 6 s sleep delays only the
        // global_setting reply and not the main looper.
        Wire.intercept(chain -> {
            if (chain.request().url().encodedPath().endsWith("/global_setting")) {
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    // A sleep cut short becomes InterruptedIOException, the IOException kind an
                    // interceptor may throw.
                    throw new java.io.InterruptedIOException();
                }
            }
            return chain.proceed(chain.request());
        });
        // After 4.5 s of real time, the 6 s sleep on the network thread is still running. The
        // splash must therefore still be showing, even though Robolectric's clock is past the
        // splash's minimum stay.
        MainActivity activity = AppHost.launch(4500).get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SplashFragment);
        // Up to 8 s more gives the delayed reply time to arrive and the home screen time to
        // follow.
        assertTrue(AppHost.waitFor(8000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment));
        // The slow config is this test's own: the next test gets the plain clients again.
        Wire.install();
    }

    @Test
    public void loginSplashOnlyOnFirstRunWhileLoggedOut() {
        // Starts with no guide flag and no login, so the login splash must come first.
        assertTrue(firstScreen() instanceof SplashLoginFragment);
        setLoginGuideSeen(true);
        // Once the guide has been seen, the plain splash comes first.
        assertTrue(firstScreen() instanceof SplashFragment);
        setLoginGuideSeen(false);
        Wire.login(app);
        // With the guide unseen again but a login present, the plain splash still comes first.
        assertTrue(firstScreen() instanceof SplashFragment);
    }
}
