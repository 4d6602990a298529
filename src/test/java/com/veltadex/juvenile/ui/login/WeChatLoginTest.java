/*
 * Checks WeChat login from the first-run splash. Without the WeChat package, the SDK's
 * not-installed message is toasted and nobody is logged in. With a package installed under
 * WeChat's name, the test plays WeChat's reply by building WXEntryActivity with the intent
 * authAnswer makes. The app then sends the code to the stub server, saves a Bearer token, opens
 * home, and the new account's nickname is read back.
 */
package com.veltadex.juvenile.ui.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.data.UserRepository;
import com.veltadex.juvenile.ui.home.HomeFragment;
import com.veltadex.juvenile.ui.splash.SplashLoginFragment;
import com.veltadex.juvenile.wxapi.WXEntryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static com.veltadex.juvenile.ui.login.LoginScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.click;
import static com.veltadex.juvenile.AppHost.find;
import static com.veltadex.juvenile.AppHost.waitFor;

/** WeChat login through the real WeChat SDK, its answer delivered to WXEntryActivity, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    @Test
    public void withoutWeChatTheAnswerIsShown() {
        // No package is installed under WeChat's name in this test, so the SDK finds WeChat
        // missing.
        MainActivity activity = AppHost.launch(2000).get();
        View splash = find(activity, SplashLoginFragment.class).requireView();
        click(splash.findViewById(R.id.loginWechat));
        AppHost.settle(500);
        assertEquals(app().getString(R.string.lib_social_error_wechat_not_installed),
                ShadowToast.getTextOfLatestToast());
        assertFalse(AccountRepository.INSTANCE.isLoggedIn());
    }

    @Test
    public void authCodeFromWeChatLogsInAndSavesTheSession() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature("0123456789abcdef")};
        // Installing a package with this name and a signature makes the SDK treat WeChat as
        // present, so the tap sends a SendAuth request.
        shadowOf(app().getPackageManager()).installPackage(weChat);
        MainActivity activity = AppHost.launch(2000).get();
        View splash = find(activity, SplashLoginFragment.class).requireView();
        click(splash.findViewById(R.id.loginWechat));

        // WeChat answers the SDK's SendAuth request by starting WXEntryActivity with the auth code.
        String code = UUID.randomUUID().toString();
        Robolectric.buildActivity(WXEntryActivity.class, authAnswer(code)).setup();
        // The code exchange is asynchronous, so this waits for home to appear.
        waitFor(5000, () -> find(activity, HomeFragment.class) != null);

        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("TOKEN", null);
        assertTrue(String.valueOf(token), token != null && token.startsWith("Bearer "));
        assertTrue(AccountRepository.INSTANCE.isLoggedIn());
        assertNotNull(find(activity, HomeFragment.class));
        // refreshSelf fetches the logged-in account from the server; the nickname is checked for
        // the prefix given to accounts made through WeChat.
        assertTrue(UserRepository.INSTANCE.refreshSelf().blockingGet().getNickname().startsWith("微信用户"));
        AppHost.settle(300);
    }

    /** The intent WeChat delivers to the app's WXEntryActivity for a granted SendAuth request. */
    private static Intent authAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode 0 marks the request as granted.
        resp.errCode = 0;
        resp.code = code;
        Bundle extras = new Bundle();
        // toBundle writes the response's fields into the extras that WXEntryActivity receives.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int sdkVersion = 638058496;
        // The content, version and package passed to the last extra's call are the same values put
        // in the other extras, so they must stay matched when edited.
        return new Intent(app(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, sdkVersion, "com.tencent.mm"));
    }
}
