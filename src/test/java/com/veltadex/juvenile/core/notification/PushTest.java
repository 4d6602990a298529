/*
 * Follows a push message from the push SDK entry points to what the user sees: registration sets
 * the JPush alias and tags, and a payload becomes a notification. Tapping that notification opens
 * the pushed page, records the opened message, logs a click event and clears the launcher badge.
 * The push helper builds each payload and checks the notification it produces. jpush, the MiPush
 * receiver and HmsPushService each only hand the payload over. standIn reads static fields that
 * the JPush and Umeng classes used here keep, and deepLink runs PushNavigatorActivity on a view
 * intent and returns the activity it starts.
 */
package com.veltadex.juvenile.core.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.Wire;
import com.veltadex.juvenile.ui.author2.AuthorFragment;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.browser.BrowserFragment;
import com.veltadex.juvenile.ui.navigator.PushNavigatorActivity;
import com.veltadex.juvenile.ui.player.StoryVideoListFragment;
import com.veltadex.juvenile.ui.tag.TagStoryListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import cn.jpush.android.api.JPushInterface;
import com.huawei.hms.push.RemoteMessage;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, notification, its tap and the deep link. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Object standIn(Class<?> type, String field) throws Exception {
        // Passes null as the receiver to get, which works only for static fields.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The click_push_notification events for story 1003 that the Umeng stand-in got. */
    private static int articleClicks() throws Exception {
        int n = 0;
        // Counts only clicks that match the article's video_id and push_type, so events from other
        // pushes or tests do not change the result.
        for (Map.Entry<String, Map<String, String>> event : (List<Map.Entry<String, Map<String, String>>>) standIn(MobclickAgent.class, "events")) {
            if (event.getKey().equals("click_push_notification") && "1003".equals(event.getValue().get("video_id"))
                    && "recommend".equals(event.getValue().get("push_type"))) n++;
        }
        return n;
    }

    /** Hands a message for url to a push entry as its SDK would; returns the notification it became. */
    private Notification push(String url, Consumer<String> entry) {
        JsonObject payload = new JsonObject();
        payload.addProperty("title", "新故事");
        payload.addProperty("message", "快来看");
        payload.addProperty("url", url);
        payload.addProperty("push_type", "recommend");
        // Derives message_id from the URL's hash, so each URL has its own id that the tests can
        // recompute when they check lastOpenedMessageId.
        payload.addProperty("message_id", "msg-" + url.hashCode());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Takes the notification count before delivery, so the wait and the check below catch
        // exactly one new notification.
        int before = shadowOf(manager).getAllNotifications().size();
        entry.accept(payload.toString());
        // Waits up to 5 s, because the entry may post the notification off the calling thread.
        AppHost.waitFor(5000, () -> shadowOf(manager).getAllNotifications().size() != before);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(before + 1, shown.size());
        for (Notification n : shown) {
            // Finds the new notification by the payload that its tap intent carries, since older
            // notifications are still present.
            if (shadowOf(n.contentIntent).getSavedIntent().getStringExtra("key_message_payload").contains(url)) {
                assertEquals("新故事", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
                assertEquals("快来看", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                return n;
            }
        }
        throw new AssertionError("no notification for " + url);
    }

    /** A custom message as the JPush SDK delivers it: a broadcast to the receiver in the manifest. */
    private void jpush(String message) {
        // Adds the package as the category and sets the package, so only this app's JPush receiver
        // gets the broadcast.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, message));
    }

    private Intent deepLink(String link) {
        PushNavigatorActivity navigator = Robolectric.buildActivity(PushNavigatorActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // The navigator must finish itself at once; what matters is the activity it starts.
        assertTrue(navigator.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void registersShowsAndOpensPushedPages() throws Exception {
        assertTrue(PushManager.INSTANCE.getPushProvider() instanceof JPushProvider);
        String accountId = Wire.login(app);
        // Logging in registers the account id as the JPush alias and the single tag "all".
        assertEquals(accountId, standIn(JPushInterface.class, "alias"));
        assertEquals(Collections.singleton("all"), standIn(JPushInterface.class, "tags"));

        // a launcher that takes badge counts, so that clearing the badge can be seen
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addReceiverIfNotPresent(launcher);
        packages.addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // An article URL must open StoryVideoListFragment when the notification is tapped.
        Notification article = push("https://www.kidsapp.example/article/1003", this::jpush);
        Intent tap = shadowOf(article.contentIntent).getSavedIntent();
        assertEquals(StoryVideoListFragment.class.getName(), tap.getStringExtra("key_fragment"));
        int clicks = articleClicks();
        // Building the host from the tap intent is what records the open, logs the click and
        // clears the badge checked below.
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, tap).setup().get();
        AppHost.settle(500);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StoryVideoListFragment);
        assertEquals("msg-" + "https://www.kidsapp.example/article/1003".hashCode(),
                standIn(JPushInterface.class, "lastOpenedMessageId"));
        // Exactly one new click for story 1003 is logged, measured against the count taken before
        // the tap.
        assertEquals(clicks + 1, articleClicks());
        boolean badgeCleared = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Looks through every broadcast for a badge count of 0 addressed to this app's
            // package.
            badgeCleared |= sent.getIntExtra("badge_count", -1) == 0 && app.getPackageName().equals(sent.getStringExtra("badge_count_package_name"));
        }
        assertTrue(badgeCleared);

        // An author link must open AuthorFragment.
        assertEquals(AuthorFragment.class.getName(), deepLink("https://www.kidsapp.example/author/12").getStringExtra("key_fragment"));
        // A tag link, with its name as a query parameter, must open TagStoryListFragment inside
        // FragmentHostActivity.
        Intent tag = deepLink("https://www.kidsapp.example/tag/24?name=动物");
        assertEquals(TagStoryListFragment.class.getName(), tag.getStringExtra("key_fragment"));
        assertEquals(FragmentHostActivity.class.getName(), tag.getComponent().getClassName());
    }

    @Test
    public void messagesFromEachPushServiceBecomeNotificationsThatOpenTheirPages() throws Exception {
        AppHost.launch(2000);
        String url = "https://app.service.example/feedback.html";
        // Sending the content intent starts the activity, which is then taken from the app's
        // started activities and built.
        push(url, this::jpush).contentIntent.send();
        // An app page URL must open BrowserFragment, and its WebView must load exactly that URL.
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        AppHost.settle(500);
        WebView page = AppHost.find(host, BrowserFragment.class).requireView().findViewById(R.id.webView);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertEquals("msg-" + url.hashCode(), standIn(JPushInterface.class, "lastOpenedMessageId"));

        // The MiPush pass-through message and the HMS service message go through the same push
        // checks as JPush, so each must also produce a matching notification.
        push("https://www.kidsapp.example/tag/24", content -> {
            MiPushMessage message = new MiPushMessage();
            message.setContent(content);
            new MiPushReceiver().onReceivePassThroughMessage(app, message);
        });
        // setupService creates the HMS service the way the system would, before the message is
        // delivered to it.
        push("https://www.kidsapp.example/author/12",
                data -> Robolectric.setupService(HmsPushService.class).onMessageReceived(new RemoteMessage(data)));
    }
}
