/*
 * Checks sharing from the home feed's centred story: shareTo opens the share sheet from the row's
 * share button and taps one target, and qqAnswers plays QQ's side by running the activity the app
 * started and giving it a result code. WeChat targets only toast, while the QQ targets count a
 * share only on an OK answer, both on the server and in the row.
 */
package com.veltadex.juvenile.ui.player;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.ui.share.ShareDialogFragment;
import com.veltadex.library.social.QQEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.veltadex.juvenile.ui.player.PlayerScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.veltadex.juvenile.AppHost.waitFor;

/** The player's share button, the share sheet, and the share counted on Ok. */
@RunWith(RobolectricTestRunner.class)
public class StoryShareTest {

    private static void shareTo(StoryVideoListFragment list, int target) {
        view(center(list), R.id.shareContainer).performClick();
        // The sheet is a child fragment of the list, tagged "share"; it must be gone again 500 ms
        // after a target is tapped.
        assertTrue(waitFor(8000, () -> list.getChildFragmentManager().findFragmentByTag("share") != null));
        Fragment sheet = list.getChildFragmentManager().findFragmentByTag("share");
        assertTrue(sheet instanceof ShareDialogFragment);
        sheet.getView().findViewById(target).performClick();
        AppHost.settle(500);
        assertNull(list.getChildFragmentManager().findFragmentByTag("share"));
    }

    /** QQ's answer to the share that the app started through QQ's entry activity. */
    private static void qqAnswers(int resultCode) {
        // Taken off Robolectric's record of started activities, so the same start is not read
        // twice.
        Intent toQQ = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QQEntryActivity.class.getName(), toQQ.getComponent().getClassName());
        Activity entry = Robolectric.buildActivity(QQEntryActivity.class, toQQ).setup().get();
        // The result arrives with request code 0 and no data, and the entry activity must finish
        // on it.
        shadowOf(entry).callOnActivityResult(0, resultCode, null);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatAnswersNotInstalledAndAnOkFromQQIsCounted() {
        prepare(true);
        Application app = RuntimeEnvironment.getApplication();
        StoryVideoListFragment list = list(launchHome());
        long id = adapter(list).getStory(centerPosition(list)).getId();
        // The server's count before any share; each later check is against it.
        int before = article(id).getFinalShareCount();
        // WeChat session and timeline: no WeChat here, so nothing is shared or counted.
        shareTo(list, R.id.shareWechat);
        assertEquals(app.getString(R.string.lib_social_error_wechat_not_installed), ShadowToast.getTextOfLatestToast());
        shareTo(list, R.id.shareMoment);
        assertEquals(before, (int) article(id).getFinalShareCount());
        // QQ installed: QQ answers Ok and the share is counted, on the server and on screen.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // With this package registered, a lookup of com.tencent.mobileqq succeeds, which is how
        // Tencent.isQQInstalled decides.
        shadowOf(app.getPackageManager()).installPackage(qq);
        shareTo(list, R.id.shareQQ);
        qqAnswers(Activity.RESULT_OK);
        // One OK answer adds exactly one: before + 1.
        assertTrue(waitFor(5000, () -> article(id).getFinalShareCount() == before + 1));
        AppHost.settle(500);
        assertEquals(String.valueOf(before + 1), ((TextView) view(center(list), R.id.shareCount)).getText().toString());
        // Qzone, cancelled in QQ: not counted.
        shareTo(list, R.id.shareQZone);
        qqAnswers(Activity.RESULT_CANCELED);
        AppHost.settle(1000);
        assertEquals(before + 1, (int) article(id).getFinalShareCount());
    }
}
