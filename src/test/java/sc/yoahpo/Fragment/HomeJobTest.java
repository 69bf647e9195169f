/*
 * Drives the home tab of the main screen through its real views, logging in through the launcher
 * and the login form first. Each test's logIn waits until the QR image, the THB balance and at
 * least one history row show, since these load from the backend server after the main screen
 * opens. Transfers posted to the server before login shape the history, and the server's member
 * records are read back to check what the app saved there. The small helpers at the end join
 * several view texts into one string, so a failing assertion shows every field at once.
 */
package sc.yoahpo.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab: own QR code (full screen, save, share), balances of the open currencies,
 * hide/show money, history with pull-to-refresh and paging, naming a counterparty, the countdown.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobTest extends AppTest {

    @Test
    public void homeShowsQrCodeBalancesAndHistory() throws Exception {
        // Member 1 starts with three seeded history rows, all with member 2.
        Activity main = logIn("0811111111", "pass1111");
        assertEquals("mem10001", text(main, R.id.tvEncode));
        // Decoding the drawable's pixels checks that the picture itself encodes the member code,
        // not only the label beside it.
        assertEquals("mem10001", decode(((BitmapDrawable) qrCode(main)).getBitmap()));
        // The order is Coupon, THB, CNY, USA, as balances() joins them.
        assertEquals("100.00|5,000.00|300.00|50.00", balances(main));

        // Newest first; money in is green with "+", money out red.
        List<View> rows = rows(main);
        assertEquals(3, rows.size());
        assertRow(rows.get(0), "03/05/2024", "To", "-200.00", R.color.color_item_his_pay_yod_ii);
        assertRow(rows.get(1), "02/05/2024", "From", "+50.00", R.color.color_item_his_pay_yod_i);
        assertRow(rows.get(2), "01/05/2024", "To", "-150.00", R.color.color_item_his_pay_yod_ii);
        assertEquals("Two", name(rows.get(0)));

        // Full screen; Save asks for storage, and once granted writes the picture to DCIM/RAWPay.
        tap(main, R.id.imgQRCodes);
        assertEquals(View.VISIBLE, view(main, R.id.lnFullQRCode).getVisibility());
        tap(main, R.id.tvSaveQRCode);
        // Robolectric records the permission request instead of showing it, so the test plays the
        // system: it grants the permission and delivers the result itself.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        File saved = new File(Environment.getExternalStorageDirectory(), Utils.PATH_LIST + "/QRMEM10001.png");
        // Nothing may be written before the permission is granted.
        assertFalse(saved.exists());
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        SweetAlertDialog done = (SweetAlertDialog) dialog();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, done.getAlerType());
        assertEquals(lang("save_success"), done.getTitleText());
        confirmAlert();
        // The saved file is decoded as well, so the picture on disk must hold the same code.
        assertEquals("mem10001", decode(BitmapFactory.decodeStream(new FileInputStream(saved))));
        tap(main, R.id.tvClose);
        // Close hides the panel as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view(main, R.id.lnFullQRCode).getVisibility());

        // Share: a chooser around a text with the member's link.
        tap(main, R.id.lnShareEncode);
        // getNextStartedActivity consumes the intent, so a later check would not see this chooser
        // again.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the share phrase, a newline, then the web path followed by the member
        // code.
        assertEquals(lang("txt_share") + "\n" + Utils.PATH_WEB + "mem10001", send.getStringExtra(Intent.EXTRA_TEXT));

        // Hide masks balances and amounts; a second tap shows them again.
        tap(main, R.id.lnAreaHideMoney);
        assertEquals("****|****|****|****", balances(main));
        // Rows are fetched again after the tap because the list rebinds its views; row 1 is the
        // "+50.00" one.
        assertEquals("****", amount(rows(main).get(1)));
        tap(main, R.id.lnAreaHideMoney);
        assertEquals("100.00|5,000.00|300.00|50.00", balances(main));
        assertEquals("+50.00", amount(rows(main).get(1)));
    }

    @Test
    public void historyLoadsNextPageAtItsEndAndPullRefreshes() throws Exception {
        // Fifty transfers of 1 from member 2 fill page 0 (50 rows), pushing the three seeded rows
        // to page 1: 50 + 3 = 53 in all.
        for (int i = 1; i <= 50; i++) {
            transfer("1");
        }
        Activity main = logIn("0811111111", "pass1111");
        RecyclerView list = view(main, R.id.rcyHisPay);
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("+1.00", amount(rows(main).get(0)));

        // Scrolling to the end asks for page 1, which holds the three oldest rows; a pull while it
        // loads leaves it to finish.
        list.scrollToPosition(49);
        // Laying the list out after the scroll binds the last rows, which is what asks for the
        // next page; advance then runs main-looper work due within two seconds.
        rows(main);
        advance(2000);
        SwipeRefreshLayout swipe = view(main, R.id.swRefreshHisPay);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The count still reaches 53, so the pull during the page load did not replace the
        // appended page.
        waitUntil("page 1", itemCount(list, 53));
        list.scrollToPosition(52);
        List<View> rows = rows(main);
        // The last row is the oldest seeded one.
        assertRow(rows.get(rows.size() - 1), "01/05/2024", "To", "-150.00", R.color.color_item_his_pay_yod_ii);

        // A pull reloads page 0 with the newest transfer on top.
        transfer("7.5");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // After this pull only page 0 is loaded again, so the count drops back to 50.
        idle();
        waitUntil("the reload", itemCount(list, 50));
        list.scrollToPosition(0);
        assertEquals("+7.50", amount(rows(main).get(0)));
        // The refresh spinner must stop once the reload is in.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void historyRowNamesItsCounterpartyInThePhoneBook() {
        // Member 2's history holds the same three seeded rows, with mem10001 as counterparty.
        final Activity main = logIn("0822222222", "pass2222");
        // Member two opens THB only.
        assertEquals(View.VISIBLE, view(main, R.id.lnAreaTHB).getVisibility());
        // Each of the other three currency areas is gone, not merely hidden.
        for (int id : new int[]{R.id.lnAreaCoupon, R.id.lnAreaCNY, R.id.lnAreaUSA}) {
            assertEquals(View.GONE, view(main, id).getVisibility());
        }
        assertEquals("1,000.00", text(main, R.id.tvYodTHB));

        rows(main).get(0).findViewById(R.id.imgPhoBook).performClick();
        assertEquals(View.VISIBLE, view(main, R.id.lnAreaPhoBook).getVisibility());
        // The counterparty code is shown inside quotes.
        assertEquals("\"mem10001\"", text(main, R.id.tvQRCodeEditPhoBook));
        assertEquals("", text(main, R.id.edNamePhoBook));
        type(main, R.id.edNamePhoBook, "Nobody");
        tap(main, R.id.tvCanPhoBook);
        assertEquals(View.GONE, view(main, R.id.lnAreaPhoBook).getVisibility());
        // Cancel sends nothing: the server's phone book of member 2 stays empty and the row stays
        // unnamed.
        assertTrue(server.member("mem20002").phoneBook.isEmpty());
        assertEquals("", name(rows(main).get(0)));

        rows(main).get(1).findViewById(R.id.imgPhoBook).performClick();
        assertEquals("", text(main, R.id.edNamePhoBook));
        type(main, R.id.edNamePhoBook, "Somchai");
        tap(main, R.id.tvSavePhoBook);
        // Saving goes through the server, so the test waits for the reply to rename the rows.
        waitUntil("the named rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name(rows(main).get(0)).equals("Somchai");
            }
        });
        // Every row has the same counterparty, so one saved name labels all of them.
        for (View row : rows(main)) {
            assertEquals("Somchai", name(row));
        }
        // Exactly one entry holds both the name and the code.
        assertEquals(1, server.member("mem20002").phoneBook.size());
        assertEquals("Somchai", server.member("mem20002").phoneBook.get(0).name);
        assertEquals("mem10001", server.member("mem20002").phoneBook.get(0).code);

        // The pay tab's phone book lists the new name.
        tap(main, R.id.lnTabMenuPay);
        // The phone book on the pay tab reads the same saved entry.
        tap(main, R.id.lnShowPhoBook);
        RecyclerView book = view(main, R.id.rcyPhonBook);
        layout(book);
        assertEquals(1, book.getChildCount());
        assertEquals("Somchai", text(book.getChildAt(0), R.id.tvNamePhoBook));
    }

    @Test
    public void countdownShowsAndCountsDown() {
        Activity main = logIn("0811111111", "pass1111");
        // The countdown starts at 60 and drops by one each second on the looper's clock.
        assertEquals("60", text(main, R.id.tvTimeRefresh));
        advance(1000);
        assertEquals("59", text(main, R.id.tvTimeRefresh));
    }

    /** Logs in through the form; the main screen once its QR code, balances and history show. */
    private Activity logIn(String phone, String password) {
        // Uses AppTest's logIn, which asserts that the form opens MainActivity.
        final Activity main = logIn(launch(), phone, password);
        waitUntil("the home tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All three must hold, since the QR image, balances and history arrive separately.
                return qrCode(main) != null && text(main, R.id.tvYodTHB).length() > 0
                        && ((RecyclerView) view(main, R.id.rcyHisPay)).getAdapter().getItemCount() > 0;
            }
        });
        return main;
    }

    private List<View> rows(Activity main) {
        // Only children holding an amount view count as history rows.
        return rows(main, R.id.rcyHisPay, R.id.tvYodItemHis);
    }

    private void assertRow(View row, String date, String type, String amount, int colour) {
        // The counterparty in these rows is always mem20002 and the currency THB; the rest varies
        // per row.
        assertEquals(date + "|" + type + "|mem20002|THB|" + amount, text(row, R.id.tvDateItemHis) + "|" + text(row, R.id.tvTxtToFromItemHis)
                + "|" + text(row, R.id.tvPhoneItemHis) + "|" + text(row, R.id.tvCoinItemHis) + "|" + amount(row));
        // The colour resource is resolved to its int value to compare with the text's colour.
        assertEquals(app.getResources().getColor(colour), ((TextView) row.findViewById(R.id.tvYodItemHis)).getCurrentTextColor());
    }

    private Drawable qrCode(Activity main) {
        return ((ImageView) view(main, R.id.imgQRCodes)).getDrawable();
    }

    private static String amount(View row) {
        return text(row, R.id.tvYodItemHis);
    }

    private static String name(View row) {
        return text(row, R.id.tvNameToFromItemHis);
    }

    /**
     * Joined with "|", so "****|****|****|****" means all four balances are masked.
     */
    private String balances(Activity main) {
        return text(main, R.id.tvYodCoupon) + "|" + text(main, R.id.tvYodTHB) + "|" + text(main, R.id.tvYodCNY) + "|" + text(main, R.id.tvYodUSA);
    }
}
