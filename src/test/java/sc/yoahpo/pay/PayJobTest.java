package sc.yoahpo.pay;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.ImageViewCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.vision.CameraSource;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;
import stub.backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pay: the payee by phone book, typed code, gallery picture or camera scan, then currency,
 * amount, PIN and the bill; also started by a yoahpo://<member code> link.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayJobTest extends AppTest {

    @Test
    public void payFromThePhoneBookThroughEveryStep() throws Exception {
        Member.Contact other = new Member.Contact();
        other.id = "9";
        other.name = "Old friend";
        other.code = "mem90009";
        server.member("mem10001").phoneBook.add(other);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Activity main = payTab("0811111111", "pass1111");

        // The phone book lists both entries; a tap fills the code and closes the list.
        tap(main, R.id.lnShowPhoBook);
        List<View> book = rows(main, R.id.rcyPhonBook, R.id.tvNamePhoBook);
        assertEquals(2, book.size());
        assertEquals("Two", text(book.get(0), R.id.tvNamePhoBook));
        assertEquals("Old friend", text(book.get(1), R.id.tvNamePhoBook));
        book.get(0).performClick();
        idle();
        assertEquals("mem20002", text(main, R.id.edEnterAcc));
        assertFalse(view(main, R.id.lnShowAreaPhoneBook).isShown());
        tap(main, R.id.tvNextEnterAcc);

        // Every open currency is listed with its balance.
        shown(main, R.id.tvNextCur);
        for (int row : new int[]{R.id.lnCurCoupon, R.id.lnCurTHB, R.id.lnCurCNY, R.id.lnCurUSA}) {
            assertTrue(view(main, row).isShown());
        }
        assertEquals("100.00", text(main, R.id.tvYodCurCoupon));
        assertEquals("5,000.00", text(main, R.id.tvYodCurTHB));
        assertEquals("300.00", text(main, R.id.tvYodCurCNY));
        assertEquals("50.00", text(main, R.id.tvYodCurUSA));
        tap(main, R.id.lnCurTHB);
        tap(main, R.id.tvNextCur);
        shown(main, R.id.edEnterYod);
        assertEquals("THB", text(main, R.id.tvShowSelCur));
        keys(main, R.id.edEnterYod, "175");
        // The check is answered while the app is in the background; the PIN step shows on return.
        view(main, R.id.tvNextEnterYod).performClick();
        goAway(main);
        waitUntil("the check's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.edEnterYod) == null || view(main, R.id.tvNextEnterYod).isEnabled();
            }
        });
        comeBack(main);
        shown(main, R.id.tvNum1);

        long before = System.currentTimeMillis();
        pin(main, "111");
        // A quick fifth tap while the payment is sent is refused and sends nothing.
        view(main, R.id.tvNum1).performClick();
        view(main, R.id.tvNum1).performClick();
        shown(main, R.id.tvBlackHome);
        long after = System.currentTimeMillis();
        assertEquals(4825, server.member("mem10001").thb, 0.001);
        assertEquals(1175, server.member("mem20002").thb, 0.001);
        JSONArray history = history("mem20002");
        assertEquals(4, history.length());
        assertEquals("175", history.getJSONObject(0).getString("p_total"));
        assertEquals("mem10001", history.getJSONObject(0).getString("p_text"));

        // The bill shows from, to, date, amount and currency, and its image is saved to the phone.
        Bitmap bill = ((BitmapDrawable) ((ImageView) view(main, R.id.imgBill)).getDrawable()).getBitmap();
        assertTrue("the bill shows the payment", isBill(main, bill, "175.00", "thb", before, after));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/RAWPay").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith("F0001T0002.png"));
        byte[] png = Files.readAllBytes(saved[0].toPath());
        assertTrue(bill.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));

        // Home shows the new balance and the payment on top of the reloaded history.
        tap(main, R.id.tvBlackHome);
        waitUntil("the payment in the history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<View> amounts = rows(main, R.id.rcyHisPay, R.id.tvYodItemHis);
                return amounts.size() == 4 && text(amounts.get(0), R.id.tvYodItemHis).equals("-175.00");
            }
        });
        assertEquals("4,825.00", text(main, R.id.tvYodTHB));
    }

    @Test
    @Config(shadows = Gallery.class)
    public void payeeByGalleryPictureOrCameraScanAndRefusedCodes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity main = payTab("0811111111", "pass1111");
        type(main, R.id.edEnterAcc, "mem77777");
        tap(main, R.id.tvNextEnterAcc);
        assertEquals(lang("alert_scan_qrcode3"), alertText());
        confirmAlert();
        pickPicture(main, picture(null));
        assertEquals(lang("res_scan_error"), alertText());
        confirmAlert();
        pickPicture(main, picture("mem10001"));
        assertEquals(lang("alert_scan_qrcode2"), alertText());
        confirmAlert();

        // The payee's code goes on to the currency step; back on the scan screen it is filled in.
        pickPicture(main, picture("mem20002"));
        backFromCurrency(main);

        // The camera: the screen starts it once its surface exists. A lookup that cannot reach the
        // server shows its message, whose button starts the camera again; a frame with the code goes on.
        SurfaceView preview = view(main, R.id.cameraPreview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        AllCommand command = new AllCommand();
        command.saveStringShare(app, Utils.SHARE_SAVE_URL, "http://127.0.0.1:1/");
        assertTrue(CameraSource.lastStarted().deliverFrame(command.onCreateBarcode("mem20002")));
        assertEquals(lang("error_please_try_again"), alertText());
        command.saveStringShare(app, Utils.SHARE_SAVE_URL, server.baseUrl());
        confirmAlert();
        assertTrue(CameraSource.lastStarted().deliverFrame(command.onCreateBarcode("mem20002")));
        backFromCurrency(main);
    }

    @Test
    public void onlyCurrencyIsSkippedAndAmountAndPinAreChecked() {
        Activity main = payTab("0822222222", "pass2222");
        type(main, R.id.edEnterAcc, "MEM10001");
        tap(main, R.id.tvNextEnterAcc);
        shown(main, R.id.edEnterYod);
        assertEquals("THB", text(main, R.id.tvShowSelCur));

        tap(main, R.id.tvNextEnterYod);
        assertEquals(lang("fill_amount_more_than_zero"), alertText());
        confirmAlert();
        keys(main, R.id.edEnterYod, "0");
        tap(main, R.id.tvNextEnterYod);
        assertEquals(lang("fill_amount_more_than_zero"), alertText());
        confirmAlert();

        // More than the balance cannot be typed, and the server refuses it when the balance fell.
        type(main, R.id.edEnterYod, "");
        keys(main, R.id.edEnterYod, "10005");
        assertEquals("1,000", text(main, R.id.edEnterYod));
        server.member("mem20002").thb = 900;
        tap(main, R.id.tvNextEnterYod);
        assertEquals("The amount must be above zero and within your balance.", alertText());
        confirmAlert();
        server.member("mem20002").thb = 1000;

        type(main, R.id.edEnterYod, "");
        keys(main, R.id.edEnterYod, "200");
        // A digit typed in front that passes the balance is undone as a whole.
        ((EditText) view(main, R.id.edEnterYod)).getText().insert(0, "9");
        idle();
        assertEquals("200", text(main, R.id.edEnterYod));
        tap(main, R.id.tvNextEnterYod);
        shown(main, R.id.tvNum1);
        pin(main, "1111");
        assertEquals("Wrong PIN.", alertText());
        confirmAlert();
        assertEquals(1000, server.member("mem20002").thb, 0.001);
        assertEquals(5000, server.member("mem10001").thb, 0.001);

        // A send that cannot reach the server, then the phone is turned: the pad starts empty and
        // nothing is sent again.
        AllCommand command = new AllCommand();
        command.saveStringShare(app, Utils.SHARE_SAVE_URL, "http://127.0.0.1:1/");
        pin(main, "2222");
        assertEquals(lang("error_please_try_again"), alertText());
        command.saveStringShare(app, Utils.SHARE_SAVE_URL, server.baseUrl());
        main.recreate();
        idle();
        ImageView lastDot = view(current(MainActivity.class), R.id.imgPin4);
        assertEquals(app.getResources().getColor(R.color.color_pin_u), ImageViewCompat.getImageTintList(lastDot).getDefaultColor());
        assertEquals(1000, server.member("mem20002").thb, 0.001);

        // The phone is turned while a payment is sent: the gone screen's answer is dropped.
        Activity turned = current(MainActivity.class);
        holdRequests();
        pin(turned, "2222");
        rotate(turned);
        release();
        assertEquals(800, server.member("mem20002").thb, 0.001);
    }

    @Test
    public void linkWithAMemberCodeGoesStraightToPayingThatMember() {
        // Logged in: the main screen is running when the link opens the app. Coupon is not open.
        server.member("mem10001").open = "0111";
        payTab("0811111111", "pass1111");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        Activity main = next(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("yoahpo://mem20002"))));
        assertTrue(main instanceof MainActivity);
        shown(main, R.id.tvNextCur);
        assertNull("the home tab is not shown with it", main.findViewById(R.id.tvYodTHB));
        // Next goes on in the first open currency.
        assertFalse(view(main, R.id.lnCurCoupon).isShown());
        tap(main, R.id.tvNextCur);
        shown(main, R.id.edEnterYod);
        assertEquals("THB", text(main, R.id.tvShowSelCur));
        tap(main, R.id.lnAreaBackEnterYod);
        shown(main, R.id.tvNextEnterAcc);
        assertEquals("mem20002", text(main, R.id.edEnterAcc));
    }

    /** The phone's media store reads the picture behind the Uri (Robolectric's gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            InputStream in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        }
    }

    /** Logs in with phone and password on the login form and opens the Pay tab. */
    private Activity payTab(String phone, String password) {
        LoginActivity login = loginForm(launch());
        type(login, R.id.edCountry, "thai");
        rows(login, R.id.rcyCountry, R.id.lnItemCountry).get(0).performClick();
        Activity main = logIn(login, phone, password);
        tap(main, R.id.lnTabMenuPay);
        shown(main, R.id.tvNextEnterAcc);
        return main;
    }

    /** From the currency step back to the scan screen, which shows the accepted payee's code. */
    private void backFromCurrency(Activity main) {
        shown(main, R.id.tvNextCur);
        tap(main, R.id.lnAreaBackCur);
        shown(main, R.id.tvNextEnterAcc);
        assertEquals("mem20002", text(main, R.id.edEnterAcc));
    }

    /** Types one key at a time, as the keyboard does. */
    private void keys(Activity activity, int id, String keys) {
        EditText editText = view(activity, id);
        editText.requestFocus();
        for (char key : keys.toCharArray()) {
            editText.getText().append(key);
            idle();
        }
    }

    /** A picture of the code (null: a blank picture) in the phone's pictures folder. */
    private Uri picture(String code) throws Exception {
        Bitmap bitmap = code == null ? Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888) : new AllCommand().onCreateBarcode(code);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), code + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** Taps the gallery button and answers the picker with the picture, as the gallery app does. */
    private void pickPicture(Activity main, Uri picture) {
        tap(main, R.id.lnOpenImageQRCode);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    /** The stand-in's history of a member, newest first. */
    private JSONArray history(String code) throws Exception {
        InputStream in = new URL(server.baseUrl() + "list_payment.php?pp=0&txt_code=" + code).openStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONArray(body);
    }

    /** Whether the picture is the bill from member 1 to member 2 made between the times, with any logo. */
    private boolean isBill(Activity activity, Bitmap bill, String money, String currency, long before, long after)
            throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        for (String date : new String[]{format.format(new Date(before)), format.format(new Date(after))}) {
            for (Field logo : R.drawable.class.getFields()) {
                if (logo.getName().startsWith("logo_") && bill.sameAs(new BillManager().getBill(activity, "mem10001",
                        "mem20002", money, currency, date, lang("transfer_process_success"),
                        lang("transfer_amount") + " :", logo.getInt(null)))) {
                    return true;
                }
            }
        }
        return false;
    }
}
