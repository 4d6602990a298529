/*
 * Drives the app's analytics through both outlets and checks what arrives. Umeng counts come from
 * AppHost, and statistics posts are read from the requests that Wire records. statisticsPosts and
 * awaitPosts filter and poll that shared request list. The last test works on
 * InnerAnalyticsProvider directly: a full batch of events, a failed send that leaves the events in
 * a cache file, and a new provider that sends that file with its next post. Wire.requests and the
 * analytics manager live on across tests, so each test compares counts with values taken before it
 * acts.
 */
package com.veltadex.juvenile.core.analytics;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.AppResources;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.Wire;
import com.veltadex.juvenile.client.ApiClient;
import com.veltadex.juvenile.ui.config.ApiConfig;
import com.veltadex.juvenile.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;
import okhttp3.Request;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Events to the statistics post (batched, cached when offline, sent later) and to Umeng. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The bodies of the statistics posts the stub answered, in order. */
    private static List<String> statisticsPosts() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Iterates over a copy, so requests that app threads add during the loop do not affect
        // this pass.
        for (Request request : new ArrayList<>(Wire.requests)) {
            if (request.url().encodedPath().endsWith("/data/statistics")) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                bodies.add(buffer.readUtf8());
            }
        }
        return bodies;
    }

    /** Runs the app until the stub has answered the given number of statistics posts (at most 5 s). */
    private static List<String> awaitPosts(int posts) throws Exception {
        // Polls up to 25 times at 200 ms. If fewer posts arrive it still returns the list, and the
        // caller's size assertions then fail.
        for (int i = 0; i < 25 && statisticsPosts().size() < posts; i++) AppHost.settle(200);
        return statisticsPosts();
    }

    private static int count(String text, String part) {
        // A split with limit -1 keeps trailing empty parts, so a match at the very end still
        // counts: three parts mean two occurrences. The part is read as a regex, which is fine for
        // the quoted event names used here.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void appEventsReachStatisticsAndUmeng() throws Exception {
        Wire.install();
        ActivityController<MainActivity> main = AppHost.launch(500);
        // Umeng counts accumulate across tests, so the skip click is checked against the count
        // taken just before it.
        int skips = AppHost.umengCount("click_skip_button");
        main.get().findViewById(R.id.skip).performClick();
        AppHost.settle(300);
        assertEquals(skips + 1, AppHost.umengCount("click_skip_button"));

        // leaving the app posts what is queued (the manager lives on across tests: earlier posts may exist)
        int before = statisticsPosts().size();
        // Pausing and stopping the activity counts as leaving the app, which must send the queued
        // events in a statistics post.
        main.pause().stop();
        String body = String.join("\n", awaitPosts(before + 1));
        assertTrue(Wire.calls.toString(), Wire.calls.contains("POST /web/v2/data/statistics 200"));
        assertTrue(body, body.contains("\"close_app\"") && body.contains("\"notification_status\""));
        assertTrue(body.contains(AnalyticsManager.Companion.getOrCreate(app).getDeviceId()));
    }

    /** Each home tab's Umeng page is started while it is shown and ended once another tab is shown. */
    @Test
    public void leavingAHomeTabEndsItsPage() {
        // Uses commit rather than apply, so the preference is written before the launch below
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SPLASH_LOGIN_GUIDE", true).commit();
        HomeFragment home = AppHost.find(AppHost.launch(6000).get(), HomeFragment.class);
        TabLayout tabs = home.requireView().findViewById(AppResources.ViewIds.tabLayout);
        HomeFragment.Tab[] order = {HomeFragment.Tab.Account, HomeFragment.Tab.Discovery, HomeFragment.Tab.FollowTimeline, HomeFragment.Tab.Home};
        String[] pages = {"我的页", "发现页", "关注页_作者"};
        tabs.getTabAt(order[0].ordinal()).select();
        // The order array has one more tab than pages: each pass selects the next tab, and the
        // final Home tab is only selected to end the third page.
        for (int i = 0; i < pages.length; i++) {
            AppHost.settle(1500);
            int open = Collections.frequency(AppHost.umeng("openPages"), pages[i]);
            assertTrue(pages[i], open > 0);
            tabs.getTabAt(order[i + 1].ordinal()).select();
            AppHost.settle(1500);
            // Leaving a tab must remove exactly one entry for its page, so the count drops from
            // open to open - 1.
            assertEquals(pages[i], open - 1, Collections.frequency(AppHost.umeng("openPages"), pages[i]));
        }
    }

    @Test
    public void postsEveryTwentyEventsAndCachesThemWhileOffline() throws Exception {
        Wire.install();
        File cache = new File(app.getFilesDir(), "inner-analytics-cache");
        // The 20 passed here is the batch size: the 20th event fills the batch and triggers the
        // post.
        InnerAnalyticsProvider inner = new InnerAnalyticsProvider(app, 20);
        for (int i = 1; i <= 20; i++) {
            inner.onEvent("device-a", "play", Collections.singletonList(new Pair<>("video_id", String.valueOf(i))));
            // After 19 events, and a 300 ms pause, nothing may have been posted yet.
            if (i == 19) {
                AppHost.settle(300);
                assertTrue(statisticsPosts().isEmpty());
            }
        }
        // The single post must hold all 20 play events.
        assertEquals(1, awaitPosts(1).size());
        assertEquals(20, count(statisticsPosts().get(0), "\"play\""));

        // offline: the client on its built-in address, as before ApiConfig points it at the server
        ApiClient.getInstance().setBaseUrl(ApiClient.defaultBaseUrl());
        try {
            // With the client pointed at its built-in address these events cannot be sent, so the
            // flush has to leave them in the cache file.
            inner.onEvent("device-a", "exit_play", Collections.emptyList());
            inner.onEvent("device-a", "start_play", Collections.emptyList());
            inner.flush();
            // Waits up to 5 s for the cache file to receive bytes, then one more pause so the
            // write can finish.
            for (int i = 0; i < 25 && cache.length() == 0; i++) AppHost.settle(200);
            AppHost.settle(200);
        } finally {
            // Runs in finally so that later tests reach the stub again, even if a step above
            // throws.
            ApiConfig.Companion.init(app);
        }
        assertEquals(1, statisticsPosts().size());
        String cached = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        assertTrue(cached, cached.contains("\"exit_play\"") && cached.contains("\"start_play\""));

        // the next start restores them and sends them with its next post
        InnerAnalyticsProvider next = new InnerAnalyticsProvider(app, 20);
        next.onEvent("device-a", "close_app", Collections.emptyList());
        next.flush();
        assertEquals(2, awaitPosts(2).size());
        // The cache file is deleted only after the send succeeds, so this waits up to 2 s for it
        // to go.
        for (int i = 0; i < 10 && cache.exists(); i++) AppHost.settle(200);
        String sent = statisticsPosts().get(1);
        assertTrue(sent, sent.contains("\"exit_play\"") && sent.contains("\"start_play\"") && sent.contains("\"close_app\""));
        assertFalse(cache.exists());
    }
}
