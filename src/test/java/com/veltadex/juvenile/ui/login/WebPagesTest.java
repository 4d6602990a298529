/*
 * Drives the app under Robolectric to each screen that opens a web page, and checks the page's
 * title and the URL its WebView last loaded. The feedback test goes through the account tab of the
 * home screen. The link test taps the two clickable spans in the contract text of the splash
 * login, then of the event login dialog the poster opens, then of that dialog's nested phone
 * login. Each tap starts a new activity, and the page fragment is looked up in the activity that
 * startNext returns.
 */
package com.veltadex.juvenile.ui.login;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.ui.account.AccountFragment;
import com.veltadex.juvenile.ui.browser.BrowserFragment;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.ui.splash.SplashLoginFragment;
import com.veltadex.juvenile.ui.web.EventPosterDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.veltadex.juvenile.ui.login.LoginScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;

/** The feedback page, and the user agreement and privacy pages linked from the login screens. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Expected URLs of the two policy pages; every login screen checked here must load exactly
     * these.
     */
    static final String AGREEMENT = "https://app.service.example/agreement.html";
    static final String PRIVACY = "https://app.service.example/privacy.html";

    @Test
    public void feedbackPageFromTheMeTab() {
        MainActivity activity = launchHome(4000);
        selectTab(activity, HomeFragment.Tab.Account);
        click(find(activity, AccountFragment.class).requireView().findViewById(R.id.feedbackContainer));
        BrowserFragment page = find(startNext(500), BrowserFragment.class);
        assertEquals(app().getString(R.string.account_item_feedback), text(page.requireView(), R.id.title));
        // Only the last URL handed to the WebView is recorded, so any later load by the page
        // fragment would replace this one.
        assertEquals("http://feedback.example/form", loadedUrl(page));
    }

    @Test
    public void agreementAndPrivacyLinksOfTheLoginScreens() {
        MainActivity activity = AppHost.launch(2000).get();
        View splash = find(activity, SplashLoginFragment.class).requireView();
        // Index 0 and 1 follow the order getSpans returns the spans in, which is expected to be
        // the agreement first and the privacy page second.
        assertPage(openLink(splash, 0), "用户协议", AGREEMENT);
        assertPage(openLink(splash, 1), "隐私政策", PRIVACY);

        // Past the splash, the poster's event login dialog and its phone login dialog link the same pages.
        click(splash.findViewById(R.id.skip));
        // Skipping the splash leads to the home screen; five seconds gives the poster dialog time
        // to be attached.
        AppHost.settle(5000);
        HomeFragment home = find(activity, HomeFragment.class);
        // The poster dialog lives in the home fragment's child manager, and tapping the poster
        // adds the event login dialog to that same manager.
        click(find(home.getChildFragmentManager(), EventPosterDialog.class).requireView().findViewById(R.id.poster));
        LoginDialogFragment eventLogin = find(home.getChildFragmentManager(), LoginDialogFragment.class);
        assertPage(openLink(eventLogin.requireView(), 1), "隐私政策", PRIVACY);
        click(eventLogin.requireView().findViewById(R.id.showMobile));
        // The phone login is nested one level deeper, in the event login dialog's own child
        // manager.
        View phoneLogin = find(eventLogin.getChildFragmentManager(), LoginDialogFragment2.class).requireView();
        assertPage(openLink(phoneLogin, 0), "用户协议", AGREEMENT);
    }

    /** Taps the link with that index in the screen's contract text; returns the page it opens. */
    private static PrivacyFragment openLink(View screen, int index) {
        TextView contract = screen.findViewById(R.id.contract);
        Spanned text = (Spanned) contract.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Every screen must carry exactly two links; more or fewer fails here before any tap.
        assertEquals(2, links.length);
        // Calling onClick directly skips touch handling and layout; only the span's own handler
        // runs, and it starts the page activity.
        links[index].onClick(contract);
        return find(startNext(500), PrivacyFragment.class);
    }

    private static void assertPage(PrivacyFragment page, String title, String url) {
        assertEquals(title, text(page.requireView(), R.id.title));
        assertEquals(url, loadedUrl(page));
    }

    private static String loadedUrl(Fragment page) {
        WebView webView = page.requireView().findViewById(R.id.webView);
        // The shadow returns null if nothing was loaded, which makes the equality check in the
        // caller fail.
        return shadowOf(webView).getLastLoadedUrl();
    }
}
