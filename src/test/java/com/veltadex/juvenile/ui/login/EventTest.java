/*
 * Covers the event poster and the clipboard invite on the home screen. The poster appears on a
 * launch made after the login splash is marked seen. Tapping it while logged out opens
 * LoginDialogFragment, whose mobile form LoginDialogFragment2 is filled in by loginInDialog; after
 * that the event page is started in a FragmentHostActivity. loadPage fires the WebView's
 * onPageFinished and returns the last script it ran, so the tests can check the token, user id or
 * invite text handed to the page. Preference keys decide whether the poster shows again, and
 * onClipboard asks EventRepository which clipboard texts count as an invite.
 */
package com.veltadex.juvenile.ui.login;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.data.EventRepository;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.ui.web.BrowserFragment;
import com.veltadex.juvenile.ui.web.EventPosterDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static com.veltadex.juvenile.ui.login.LoginScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;

/** The event poster, the event page with the session handed in, and the invite code on the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * The page the event opens; loadPage compares it with the WebView's last loaded url, and its
     * 71 matches the poster version stored after a launch.
     */
    static final String EVENT_URL = "https://app.service.example/activity/71.html";
    /**
     * The full invite text; one test swaps its code segment to make a second, different invite.
     */
    static final String INVITE = "快来下载吱扭App：K7Q2P9，长按复制本消息，打开登录App领积分";

    @Test
    public void posterLogsInAndOpensTheEventPageWithTheSession() {
        // 6000 ms lets home load the event and show the poster dialog.
        MainActivity activity = launchHome(6000);
        HomeFragment home = find(activity, HomeFragment.class);
        // The poster is a child of HomeFragment, so it is looked up in home's child fragment
        // manager and not the activity's.
        EventPosterDialog poster = find(home.getChildFragmentManager(), EventPosterDialog.class);
        assertNotNull("no event poster", poster);

        // Logged out, the poster asks for a login first: the event login dialog, then its phone form.
        click(poster.requireView().findViewById(R.id.poster));
        LoginDialogFragment eventLogin = find(home.getChildFragmentManager(), LoginDialogFragment.class);
        assertNotNull("no event login dialog", eventLogin);
        click(eventLogin.requireView().findViewById(R.id.showMobile));
        // The phone form sits in eventLogin's own child manager; a successful login dismisses both
        // dialogs and the poster.
        loginInDialog(find(eventLogin.getChildFragmentManager(), LoginDialogFragment2.class));
        assertTrue(AccountRepository.INSTANCE.isLoggedIn());
        assertFalse(eventLogin.isAdded());
        assertFalse(poster.isAdded());

        // After login the app starts the event page in a new activity, which startNext builds.
        BrowserFragment page = find(startNext(1000), BrowserFragment.class);
        String js = loadPage(page, EVENT_URL);
        // The script must contain these quoted key and value pairs exactly, so any change to how
        // the page is handed the session breaks these string matches.
        assertTrue(js, js.contains("\"app_token\", \"" + AccountRepository.INSTANCE.getToken() + "\""));
        assertTrue(js, js.contains("\"app_uid\", \"" + AccountRepository.INSTANCE.getUserId() + "\""));
    }

    @Test
    public void posterShownOncePerVersion() {
        guideSeen();
        // The first launch shows the poster and stores its version under EVENT_POSTER_VERSION.
        assertTrue(posterShown());
        assertEquals(71, PreferenceManager.getDefaultSharedPreferences(app()).getInt("EVENT_POSTER_VERSION", -1));
        // The stored version equals the current one, so the second launch skips the poster.
        assertFalse(posterShown());
        // A poster updated after the one seen is shown again.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("EVENT_POSTER_TIMESTAMP", "2020-05-24T00:00:00Z").commit();
        // commit writes the timestamp synchronously, so the next launch already reads it.
        assertTrue(posterShown());
    }

    /** Starts the app, reports whether the home screen shows the poster, closes it and leaves the app. */
    private static boolean posterShown() {
        ActivityController<MainActivity> controller = AppHost.launch(6000);
        HomeFragment home = find(controller.get(), HomeFragment.class);
        EventPosterDialog poster = find(home.getChildFragmentManager(), EventPosterDialog.class);
        // The dialog is closed and the activity paused so that each call starts a fresh home; the
        // result depends only on whether the dialog existed.
        if (poster != null) click(poster.requireView().findViewById(R.id.close));
        controller.pause();
        return poster != null;
    }

    @Test
    public void clipboardInviteOpensTheInvitePageAfterLogin() {
        // The clipboard is set before launch because the app reads it while starting.
        clipboard().setPrimaryClip(ClipData.newPlainText("", INVITE));
        guideSeen();
        ActivityController<MainActivity> app = AppHost.launch(6000);
        MainActivity activity = app.get();
        HomeFragment home = find(activity, HomeFragment.class);
        // With an invite on the clipboard, the poster is not shown, and the clipboard is emptied
        // once the text is taken.
        assertNull(find(home.getChildFragmentManager(), EventPosterDialog.class));
        assertEquals("", clipboard().getText().toString());

        // The event login dialog opens directly in the poster's place.
        LoginDialogFragment eventLogin = find(home.getChildFragmentManager(), LoginDialogFragment.class);
        click(eventLogin.requireView().findViewById(R.id.showMobile));
        loginInDialog(find(eventLogin.getChildFragmentManager(), LoginDialogFragment2.class));
        BrowserFragment page = find(startNext(1000), BrowserFragment.class);
        String js = loadPage(page, EVENT_URL);
        // The page receives the whole clipboard text as app_invite_code, not just the code
        // segment.
        assertTrue(js, js.contains("\"app_invite_code\", \"" + INVITE + "\""));

        // Back in the app, logged in: a new code on the clipboard opens the invite page at once.
        String next = INVITE.replace("K7Q2P9", "M3X8B1");
        clipboard().setPrimaryClip(ClipData.newPlainText("", next));
        // Pausing and resuming brings the app back to the foreground, where it reads the clipboard
        // again.
        app.pause().resume();
        AppHost.settle(2500);
        page = find(startNext(1000), BrowserFragment.class);
        assertTrue(loadPage(page, EVENT_URL).contains(next));
        assertEquals("", clipboard().getText().toString());
    }

    @Test
    public void inviteCodePattern() {
        // The full text and its surrounding phrases with an empty code both count, while a text
        // without the closing phrase, a code broken by commas, an inserted line break or a changed
        // leading phrase do not.
        assertTrue(onClipboard(INVITE));
        assertTrue(onClipboard("下载吱扭App：，长按复制本消息，打开登录App"));
        assertFalse(onClipboard("快来下载吱扭App：K7Q2P9"));
        assertFalse(onClipboard("快来下载吱扭App：K7，Q2，长按复制本消息，打开登录App"));
        assertFalse(onClipboard("快来下载吱扭App：K7Q2P9，\n长按复制本消息，打开登录App"));
        assertFalse(onClipboard("快来下载吱扭：K7Q2P9，长按复制本消息，打开登录App"));
        // The code the event page has already taken is not taken again.
        EventRepository.INSTANCE.setToken(INVITE);
        assertFalse(onClipboard(INVITE));
        EventRepository.INSTANCE.setToken("");
    }

    private static boolean onClipboard(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("", text));
        // hasClipboardEvent reads the primary clip through the application context given.
        return EventRepository.INSTANCE.hasClipboardEvent(app());
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** The event page's WebView: the url it loads, then the script it runs when that page has loaded. */
    private static String loadPage(BrowserFragment page, String url) {
        WebView webView = page.requireView().findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        // ShadowWebView records loads without running them, so onPageFinished is called by hand
        // after the url check to make the page run its script.
        assertEquals(url, shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(webView, url);
        return shadow.getLastEvaluatedJavascript();
    }
}
