/*
 * Drives the edit-profile screen end to end under Robolectric with native graphics, so bitmaps
 * really decode, crop and encode. Each test logs in a fresh account through MeSession and opens
 * the screen from the Me tab's info block. It then plays the other side of each
 * activity-for-result exchange itself: it reads the intent the app started, writes the image the
 * album or camera would supply, runs the crop activity and feeds the crop's result back. After
 * each step it settles the main looper and reads the profile back from the server through
 * UserRepository, so the assertions cover both the views and the upload.
 */
package com.veltadex.juvenile.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.veltadex.juvenile.AppHost;
import com.veltadex.juvenile.MainActivity;
import com.veltadex.juvenile.R;
import com.veltadex.juvenile.data.UserRepository;
import com.veltadex.juvenile.ui.base.FragmentHostActivity;
import com.veltadex.juvenile.ui.model.User;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static com.veltadex.juvenile.ui.account.MeSession.app;
import static com.veltadex.juvenile.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile, opened from the Me tab's info block; the images are real (decoded, cropped, encoded). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {

    /**
     * Launches the Me tab, taps its info block and builds the activity that tap started, so the
     * returned host already shows the edit-profile fragment after a 1000 ms settle.
     */
    private FragmentHostActivity openEditProfile() {
        MainActivity main = MeSession.launchMeTab().get();
        click(AppHost.find(main, AccountFragment.class).requireView().findViewById(R.id.infoContainer));
        return MeSession.startNext(main, FragmentHostActivity.class, 1000);
    }

    /**
     * Writes a 1200 by 900 solid blue PNG at full quality and closes the stream. Because the image
     * is wider than tall and larger than 512, the tests can see both the square crop and the
     * downscale.
     */
    private static void writeImage(OutputStream out) throws Exception {
        Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.BLUE);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Taps the list item at the given position in the newest AlertDialog, then settles 300 ms so
     * the choice's follow-up is queued. In the avatar dialog 0 is the album and 1 the camera; in
     * the gender dialog 1 is female, as the first test asserts.
     */
    private static void chooseItem(int which) {
        ((AlertDialog) MeSession.latestDialog()).getListView().performItemClick(null, which, which);
        AppHost.settle(300);
    }

    /** Runs the crop screen the app started and hands its result back, then lets the upload finish. */
    private static void cropAndUpload(Activity host) {
        // The crop must be the next activity started for result. Building it with create() alone
        // is enough, because the assertion below requires UCropActivity to have set RESULT_OK
        // during creation; its result intent is what the host receives. The 4000 ms settle covers
        // the upload that the result triggers.
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
        shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper.get()).getResultIntent());
        AppHost.settle(4000);
    }

    /**
     * Downloads the avatar URL synchronously with a new OkHttp client and decodes it, so the sizes
     * checked are those of the stored image.
     */
    private static Bitmap serverAvatar(User user) throws Exception {
        byte[] bytes = new OkHttpClient().newCall(new Request.Builder().url(user.getAvatar()).build()).execute().body().bytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void albumPictureIsCroppedUploadedAndSavedWithNicknameAndGender() throws Exception {
        MeSession.login();
        // The avatar before the change, compared later to prove that the upload replaced it.
        String before = UserRepository.INSTANCE.refreshSelf().blockingGet().getAvatar();
        FragmentHostActivity host = openEditProfile();

        // Album: the picked picture is cropped square to at most 512 px and uploaded through Qiniu.
        File picked = new File(app().getCacheDir(), "picked.png");
        // picked.png lives in the app's cache dir, so the file URI handed back as the album result
        // points at a file the app can read.
        writeImage(new FileOutputStream(picked));
        Uri uri = Uri.fromFile(picked);
        click(host.findViewById(R.id.avatarContainer));
        chooseItem(0);
        // Choosing the album must start an ACTION_OPEN_DOCUMENT picker for result; the test
        // answers it with the file URI and a read grant, as a document picker would.
        ShadowActivity.IntentForResult album = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, album.intent.getAction());
        shadowOf(host).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        AppHost.settle(300);
        cropAndUpload(host);
        assertEquals(app().getString(R.string.info_upload_success), ShadowToast.getTextOfLatestToast());
        User user = UserRepository.INSTANCE.refreshSelf().blockingGet();
        assertNotEquals(before, user.getAvatar());
        Bitmap avatar = serverAvatar(user);
        // The 1200 by 900 source comes back from the server as 512 by 512, so the crop made it
        // square and scaled it down to the 512 limit.
        assertEquals(512, avatar.getWidth());
        assertEquals(512, avatar.getHeight());

        // Nickname and gender go to the server and back onto the rows.
        ViewGroup rows = host.findViewById(R.id.itemContainer);
        // Row 1 of itemContainer is the nickname and row 2 the gender; the same indexes are read
        // back at the end.
        click(rows.getChildAt(1));
        AlertDialog edit = (AlertDialog) MeSession.latestDialog();
        ((EditText) edit.findViewById(R.id.editNickname)).setText("  小画家  ");
        // The nickname was entered with spaces on both sides, and the stored and shown values are
        // asserted without them, so the screen trims before sending.
        click(edit.getButton(AlertDialog.BUTTON_POSITIVE));
        AppHost.settle(1500);
        click(rows.getChildAt(2));
        chooseItem(1);
        AppHost.settle(1500);
        // Both changes are checked twice: from the server's copy of the profile and from the rows'
        // info text.
        user = UserRepository.INSTANCE.refreshSelf().blockingGet();
        assertEquals("小画家", user.getNickname());
        assertEquals(User.Gender.Female, user.getGender());
        assertEquals("小画家", ((TextView) rows.getChildAt(1).findViewById(R.id.info)).getText().toString());
        assertEquals(app().getString(R.string.gender_female), ((TextView) rows.getChildAt(2).findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void cameraPictureGoesToTheCropAndBadNicknamesAreRefused() throws Exception {
        String phone = MeSession.login();
        // Registers a camera activity for ACTION_IMAGE_CAPTURE with the shadow package manager, so
        // that the intent resolves and the capture intent is started below.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        FragmentHostActivity host = openEditProfile();

        // Camera: the camera app writes into the app's file-provider Uri, which then goes to the crop screen.
        click(host.findViewById(R.id.avatarContainer));
        chooseItem(1);
        ShadowActivity.IntentForResult capture = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The output URI must come from the app's file provider, and the only file in the external
        // Pictures dir is its target. The test writes the "photo" there itself and answers with no
        // data intent, as camera apps do when EXTRA_OUTPUT is set.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app().getString(R.string.file_provider_authorities), output.getAuthority());
        File[] shots = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shots.length);
        writeImage(new FileOutputStream(shots[0]));
        shadowOf(host).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppHost.settle(300);
        // The crop is started on that same output URI with a maximum width of 512.
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(output, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        assertEquals(512, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));

        // A nickname wider than 20 (a CJK character counts 2) or blank is refused and the dialog stays open.
        ViewGroup rows = host.findViewById(R.id.itemContainer);
        // The first text is 11 CJK characters, which counts as 22 and is over the limit of 20; the
        // second is only spaces.
        click(rows.getChildAt(1));
        AlertDialog edit = (AlertDialog) MeSession.latestDialog();
        EditText field = edit.findViewById(R.id.editNickname);
        field.setText("一二三四五六七八九十一");
        click(edit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(app().getString(R.string.error_nickname_too_long), ShadowToast.getTextOfLatestToast());
        field.setText("   ");
        click(edit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(app().getString(R.string.error_nickname_empty), ShadowToast.getTextOfLatestToast());
        // Neither refusal closed the dialog.
        assertTrue(edit.isShowing());
        AppHost.settle(1000);
        // After a settle the server still holds the default nickname: the prefix plus the phone's
        // digits from index 7, the same digits used as the login code. So neither refused name was
        // sent.
        assertEquals("用户" + phone.substring(7), UserRepository.INSTANCE.refreshSelf().blockingGet().getNickname());
    }
}
