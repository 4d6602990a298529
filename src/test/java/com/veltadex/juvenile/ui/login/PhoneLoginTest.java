/*
 * Exercises phone login against the stub server, from the first-run splash and from the Me tab's
 * login dialog. The splash test requests a code, is refused with a wrong one, then logs in with
 * ApiClient.debugLog on so that the RequestSend log lines can be searched for the token and the
 * device id. The dialog test advances the main looper with idle to step through the code
 * countdown, the voice code's appearance and a pause of the app. quietRequests turns the static
 * debug flag back off after every test.
 */
package com.veltadex.juvenile.ui.login;

import static com.veltadex.juvenile.Wire.newPhone;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.client.ApiClient;
import com.veltadex.juvenile.core.analytics.AnalyticsManager;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.ui.account.AccountFragment;
import com.veltadex.juvenile.ui.accountdetail.AccountDetailFragment;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.ui.splash.SplashLoginFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static com.veltadex.juvenile.ui.login.LoginScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;
import static com.veltadex.juvenile.AppHost.waitFor;

import java.time.Duration;

/** Phone login, as the first-run splash and the login dialogs do it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    @After
    public void quietRequests() {
        // debugLog is static and would outlive the test, so it is reset here.
        ApiClient.debugLog = false;
    }

    @Test
    public void splashLoginSavesTheSessionSendsItAndOpensHome() {
        // Without guideSeen the app starts on the first-run splash.
        MainActivity activity = AppHost.launch(2000).get();
        View splash = find(activity, SplashLoginFragment.class).requireView();
        click(splash.findViewById(R.id.showMobile));
        String phone = newPhone();
        type(splash, R.id.mobileNumber, phone);
        click(splash.findViewById(R.id.getCaptcha));
        // The code button is disabled at the moment of the tap, before any settle.
        assertFalse(splash.findViewById(R.id.getCaptcha).isEnabled());
        AppHost.settle(1000);

        // A wrong code: the server's refusal is shown and nobody is logged in.
        type(splash, R.id.captcha, "000000");
        click(splash.findViewById(R.id.login));
        // This waits for any toast and then checks that it carries the server's refusal text.
        waitFor(5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码错误或已失效", ShadowToast.getTextOfLatestToast());
        assertFalse(AccountRepository.INSTANCE.isLoggedIn());

        // Logging is switched on only for the successful login, so the entries searched below come
        // from it.
        ApiClient.debugLog = true;
        type(splash, R.id.captcha, phone.substring(5));
        click(splash.findViewById(R.id.login));
        waitFor(5000, () -> find(activity, HomeFragment.class) != null);
        AppHost.settle(1000);
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("TOKEN", null);
        // The token is stored with its Bearer prefix, and it is the same string the repository
        // hands out and the Authorization header carries.
        assertTrue(token, token.startsWith("Bearer "));
        assertEquals(token, AccountRepository.INSTANCE.getToken());
        assertNotNull(find(activity, HomeFragment.class));
        assertNull(find(activity, SplashLoginFragment.class));

        // Later calls carry the token; the device id is reported for the new account.
        String deviceSync = null;
        // The loop keeps the last matching log entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RequestSend")) {
            if (item.msg.contains("device/login/sync/watched_articles")) deviceSync = item.msg;
        }
        assertNotNull("device info not sent", deviceSync);
        assertTrue(deviceSync, deviceSync.contains("Authorization: " + token));
        assertTrue(deviceSync, deviceSync.contains(AnalyticsManager.Companion.getOrCreate(app()).getDeviceId()));
    }

    /** The main login dialog, as the Me tab's gate opens it: the 60 s countdown, the voice code after 10 s, an empty number refused. */
    @Test
    public void dialogCountdownVoiceCodeAndEmptyNumber() {
        guideSeen();
        ActivityController<MainActivity> main = AppHost.launch(4000);
        MainActivity activity = main.get();
        selectTab(activity, HomeFragment.Tab.Account);
        AccountFragment me = find(activity, AccountFragment.class);
        // While logged out, the profile row opens the login dialog instead of the profile page.
        click(me.requireView().findViewById(R.id.infoContainer));
        LoginDialogFragment2 dialog = find(me.getChildFragmentManager(), LoginDialogFragment2.class);
        View v = dialog.requireView();
        click(v.findViewById(R.id.showMobile));
        type(v, R.id.mobileNumber, newPhone());
        click(v.findViewById(R.id.getCaptcha));
        // The button's label starts counting at 60 as soon as a code is requested.
        assertEquals("60s后重试", text(v, R.id.getCaptcha));
        assertFalse(v.findViewById(R.id.getCaptcha).isEnabled());

        // At 8 s the voice code row is still hidden, and at 10 s it shows.
        idle(8);
        assertEquals(View.GONE, v.findViewById(R.id.voiceCaptchaContainer).getVisibility());
        idle(2);
        assertEquals(View.VISIBLE, v.findViewById(R.id.voiceCaptchaContainer).getVisibility());
        // The app left to read the SMS and opened again: the countdown goes on.
        main.pause().stop();
        idle(1);
        main.start().resume();

        // Another number during the countdown: no new SMS code, but the voice code after a confirmation.
        String phone = newPhone();
        type(v, R.id.mobileNumber, phone);
        // Changing the number does not re-enable the button while the countdown runs.
        assertFalse(v.findViewById(R.id.getCaptcha).isEnabled());
        click(v.findViewById(R.id.getVoiceCaptcha));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.settle(1000);

        // An empty number is refused with a hint, and no confirmation is asked.
        type(v, R.id.mobileNumber, "");
        click(v.findViewById(R.id.getVoiceCaptcha));
        assertEquals(app().getString(R.string.error_mobile_number_empty), ShadowToast.getTextOfLatestToast());
        // The same dialog being the latest one proves no new confirmation opened.
        assertSame(confirm, ShadowDialog.getLatestDialog());

        // 8 + 2 + 1 + 49 = 60 idled seconds, plus the earlier settle, take the countdown past 60
        // s, so the button resets.
        idle(49);
        assertEquals(app().getString(R.string.login_hint_get_code), text(v, R.id.getCaptcha));
        assertTrue(v.findViewById(R.id.getCaptcha).isEnabled());

        // A wrong code is refused with the server's message; the voice code logs in, the dialog closes
        // and the Me tab goes on as logged in: its profile row now opens the profile page.
        type(v, R.id.mobileNumber, phone);
        type(v, R.id.captcha, "000000");
        // The toast is reset so that the wait sees only the refusal of this attempt.
        ShadowToast.reset();
        click(v.findViewById(R.id.login));
        waitFor(5000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码错误或已失效", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
        type(v, R.id.captcha, phone.substring(5));
        click(v.findViewById(R.id.login));
        waitFor(5000, () -> !dialog.isAdded());
        assertFalse(dialog.isAdded());
        assertTrue(AccountRepository.INSTANCE.isLoggedIn());
        // Now that the user is logged in, the same row starts the profile page, named by the
        // key_fragment extra.
        click(me.requireView().findViewById(R.id.infoContainer));
        assertEquals(AccountDetailFragment.class.getName(),
                shadowOf(app()).getNextStartedActivity().getStringExtra("key_fragment"));
    }

    private static void idle(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs the tasks that fall due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
