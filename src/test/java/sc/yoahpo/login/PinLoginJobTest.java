/*
 * These tests check the PIN login screen that a new launch shows after a password login, using the
 * driving helpers and backend stub (`server`) inherited from AppTest. Each test first calls
 * pinScreen, which logs member 1 in, leaves the app, relaunches it and waits for the keypad and QR
 * code. The tests then tap keys and check three things: which activity opens next, the stub's
 * record for the member, and shared preferences. selectedDots reads the PIN dots by tint colour,
 * and answerPermission replays the system's answer to a storage request.
 */
package sc.yoahpo.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.LockActivity;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.activity.TimeActivity;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with the PIN, from a new launch after a password login. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinLoginJobTest extends AppTest {
    /**
     * Member 1's code: the QR image on screen and the saved QR image must both decode to it, and
     * the saved file name uses its upper-case form.
     */
    private static final String CODE = "mem10001";
    private final KeyLang keyLang = new KeyLang();

    @Test
    public void pinScreenShowsOwnQrCodeAndRightPinOpensMain() throws Exception {
        LoginActivity login = pinScreen();
        assertEquals(CODE, decode(((BitmapDrawable) this.<ImageView>view(login, R.id.imgQRCodesPin).getDrawable()).getBitmap()));
        assertEquals(lang(keyLang.getInputPin()), text(login, R.id.tvInputCheckPin));
        // Clearing the stored device name lets the final assertion show that the PIN login wrote
        // this device's name back to the server.
        server.member(CODE).dname = "";

        // a slip corrected with the clear key, then the member's PIN 1111
        tap(login, R.id.tvNum1);
        tap(login, R.id.tvNum2);
        // Tapping 1, 2, then clear must drop only the last digit, so one dot stays selected and
        // three more 1s complete the PIN 1111.
        tap(login, R.id.tvC);
        assertEquals(1, selectedDots(login));
        tap(login, R.id.tvNum1);
        tap(login, R.id.tvNum1);
        tap(login, R.id.tvNum1);
        Activity main = opened(login);
        assertTrue(main instanceof MainActivity);
        // A successful login finishes the login screen, so Back from main does not return to it.
        assertTrue(login.isFinishing());
        assertEquals(new AllCommand().getDeviceName(app), server.member(CODE).dname);
    }

    @Test
    public void wrongPinsClearTheDotsAndShowTheMessageThenTheThirdBlocks() {
        // A one-second block makes the countdown on the timed screen start at "1".
        server.setBlockSeconds(1);
        LoginActivity login = pinScreen();
        for (int round = 1; round <= 2; round++) {
            pin(login, "2222");
            assertEquals("Wrong PIN.", alertText());
            assertEquals(0, selectedDots(login));
            confirmAlert();
        }
        // The third wrong PIN opens the timed block screen instead of another message.
        pin(login, "2222");
        Activity time = opened(login);
        assertTrue(time instanceof TimeActivity);
        assertEquals("1", text(time, R.id.tvCount));
        // The default passed here is true, so a false result means the app stored false.
        assertFalse(new AllCommand().getBooleanShare(app, Utils.SHARE_REGISTER_SUCCESS, true));
        // A block from wrong PINs does not lock the account on the server.
        assertFalse(server.member(CODE).locked);
    }

    @Test
    public void lockedAccountOpensLockScreenThatLeadsBackToLoginForm() throws Exception {
        LoginActivity login = pinScreen();
        // The account is locked only after the PIN screen is up, so the lock is reported by the
        // PIN check itself.
        server.setLocked(CODE, true);
        pin(login, "1111");
        Activity lock = opened(login);
        assertTrue(lock instanceof LockActivity);
        assertEquals("Your account is locked. Please contact support.", text(lock, R.id.tvTitleLock));
        // The default passed is "x", so an empty result means the stored phone number was
        // overwritten with "".
        assertEquals("", new AllCommand().getStringShare(app, Utils.SHARE_PHONE_NUMBER, "x"));
        assertTrue(server.member(CODE).locked);

        tap(lock, R.id.lnAreaBackLock);
        assertEquals(LoginActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        leave();
        // After the lock, the next launch must land on the password form rather than the PIN
        // screen.
        loginForm(launch());
    }

    @Test
    public void savingQrCodeAsksStoragePermissionThenWritesImage() throws Exception {
        LoginActivity login = pinScreen();
        File saved = new File(new File(Environment.getExternalStorageDirectory(), "DCIM/RAWPay"), "QR" + CODE.toUpperCase() + ".png");
        tap(login, R.id.imgQRCodesPin);
        assertEquals(View.VISIBLE, view(login, R.id.lnFullQRCodePin).getVisibility());

        // refused: nothing is written
        tap(login, R.id.tvSaveQRCodePin);
        // After a refusal, no file may appear at the expected path.
        answerPermission(login, PackageManager.PERMISSION_DENIED);
        assertFalse(saved.exists());

        // asked again and granted
        tap(login, R.id.tvSaveQRCodePin);
        // The grant is recorded before the answer is delivered, so the screen's own permission
        // check agrees with the result it receives.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(login, PackageManager.PERMISSION_GRANTED);
        assertEquals(lang(keyLang.getSaveSuccess()), alertText());
        assertTrue(saved.exists());
        FileInputStream image = new FileInputStream(saved);
        assertEquals(CODE, decode(BitmapFactory.decodeStream(image)));
        image.close();

        confirmAlert();
        tap(login, R.id.tvClosePin);
        // Closing hides the enlarged QR panel as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view(login, R.id.lnFullQRCodePin).getVisibility());
    }

    /** Logs member 1 in through the login form, leaves the app and opens it again on the PIN screen. */
    private LoginActivity pinScreen() {
        logIn(launch(), "0811111111", "pass1111");
        leave();

        final LoginActivity login = launch();
        // waitUntil polls this check; the QR drawable must already be a BitmapDrawable, because
        // the tests cast it and decode its bitmap.
        waitUntil("the PIN screen with its QR code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View pad = login.findViewById(R.id.tvNum1);
                ImageView qr = login.findViewById(R.id.imgQRCodesPin);
                return pad != null && pad.isShown() && qr.getDrawable() instanceof BitmapDrawable;
            }
        });
        return login;
    }

    private int selectedDots(Activity activity) {
        int selected = 0;
        int[] dots = {R.id.imgPin1, R.id.imgPin2, R.id.imgPin3, R.id.imgPin4};
        for (int dot : dots) {
            // A dot counts only when its tint equals color_pin_s; any other tint, such as the
            // unselected colour, is not counted.
            if (ImageViewCompat.getImageTintList(this.<ImageView>view(activity, dot)).getDefaultColor() == activity.getResources().getColor(R.color.color_pin_s)) {
                selected++;
            }
        }
        return selected;
    }

    /** Answers the storage request the screen made, as the system dialog would. */
    private void answerPermission(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric delivers a permission request as an activity started for result, so the
        // answer carries the names and results extras and is fed back through receiveResult.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
        // Running the main looper lets the screen handle the result before the caller asserts.
        idle();
    }
}
