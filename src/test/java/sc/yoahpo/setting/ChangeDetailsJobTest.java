/*
 * Drives a logged-in member through the settings tab's four change flows (phone, email, password,
 * PIN), each a ViewPager of pages inside the settings container. Each test starts from a fresh
 * launch and a phone-and-password login, then types into fields and taps through the pages. It
 * checks the alerts, the pager page reached, and the member record the server holds. Success runs
 * end by logging in or relaunching with the new detail; refusal runs check that the record is
 * unchanged and that back returns page by page to the menu. PIN pads are found by their fragment
 * class, because the pages reuse the same digit ids.
 */
package sc.yoahpo.setting;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.login.CheckPinFragment;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.newemail.NewEmailPinFragment;
import sc.yoahpo.newpass.NewPassPinFragment;
import sc.yoahpo.newphone.NewPhonePinFragment;
import sc.yoahpo.newpin.NewFirmPinFragment;
import sc.yoahpo.newpin.NewInputPinFragment;
import sc.yoahpo.newpin.NewOldPinFragment;
import stub.backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Change phone, email, password and PIN from the settings tab of a logged-in member. */
public class ChangeDetailsJobTest extends AppTest {
    /**
     * The expected titles are looked up through lang() with these keys rather than written as
     * fixed text.
     */
    private final KeyLang keyLang = new KeyLang();
    /**
     * Used only to read stored preferences and the stored login data in assertions.
     */
    private final AllCommand allCommand = new AllCommand();

    @Test
    public void changePhoneWithResentOtpThenLogInWithTheNewPhone() {
        // The member logged in here has phone 0811111111 in country 66 and PIN 1111; the later
        // assertions on the server record rely on these values.
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewPhone);
        assertEquals(lang(keyLang.getMenuNewPhoneNumber()), text(main, R.id.tvNewPhone));
        assertEquals("Thailand (66)", text(main, R.id.edCountry));
        // Another country: typing part of it and leaving the field picks it.
        type(main, R.id.edCountry, "Chi");
        type(main, R.id.edPhone, "0833333333");
        assertEquals("China (86)", text(main, R.id.edCountry));
        // Tapping check sends the number; the pager reaching page 1 shows the server accepted it
        // and an OTP page opened.
        tap(main, R.id.tvCheckPhoneNumber);
        onPage(main, R.id.vpNewPhone, 1);
        assertEquals(lang(keyLang.getFirmOTP()), text(main, R.id.tvNewPhone));

        // The resend comes before the code is read, so lastOtp returns the newly sent code for
        // country 86 and this number.
        resendOtp(main, "86", "0833333333");
        otp(main, server.lastOtp("86", "0833333333"));
        onPage(main, R.id.vpNewPhone, 2);
        assertEquals(lang(keyLang.getInputPin()), text(main, R.id.tvNewPhone));
        // A correct PIN completes the change; the server record must then hold both the new
        // country and the new phone.
        pin(main, NewPhonePinFragment.class, "1111");
        assertEquals("Done.", alertText());
        confirmAlert();
        menuShown(main);
        Member member = server.member("mem10001");
        assertEquals("86", member.country);
        assertEquals("0833333333", member.phone);

        // Home draws its QR code again, clearing the flag, once it shows.
        assertTrue(allCommand.getBooleanShare(app, Utils.SHARE_NEWPHONE_SUCCESS, false));
        // The flag was set by the phone change; the home tab is what redraws the QR code and
        // resets it.
        tap(main, R.id.lnTabMenuHome);
        final ImageView qr = view(main, R.id.imgQRCodes);
        // Polls until the image view holds a BitmapDrawable, meaning the QR bitmap has been set.
        waitUntil("the home QR code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return qr.getDrawable() instanceof BitmapDrawable;
            }
        });
        // The default passed here is true, so a false result means the flag is stored as false,
        // not merely absent.
        assertFalse(allCommand.getBooleanShare(app, Utils.SHARE_NEWPHONE_SUCCESS, true));
        LoginActivity login = loginForm(logOut(main));
        // The login form starts on the preselected country again, so China has to be picked before
        // the new phone can log in.
        type(login, R.id.edCountry, "Chi");
        logIn(login, "0833333333", "pass1111");
    }

    @Test
    public void changeEmailWithThePin() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewEmail);
        type(main, R.id.edEmail, "new.one@example.com");
        tap(main, R.id.tvCheckEmail);
        onPage(main, R.id.vpNewEmail, 1);
        // This page title comes from a string resource, not from a keyLang key like the other
        // flows.
        assertEquals(app.getString(R.string.txt_check_pin), text(main, R.id.tvNewEmail));
        pin(main, NewEmailPinFragment.class, "1111");
        menuShown(main);
        assertEquals("new.one@example.com", server.member("mem10001").email);
        // The cached login data's m_email field must follow the server, so the app shows the new
        // address without a fresh login.
        assertEquals("new.one@example.com", allCommand.getDataFromJson(app, "m_email"));
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewPass);
        assertEquals(lang(keyLang.getMenuNewPassWord()), text(main, R.id.tvNewPass));
        passwords(main, "pass1111", "newpass9", "newpass9");
        onPage(main, R.id.vpNewPass, 1);
        assertEquals(lang(keyLang.getInputPin()), text(main, R.id.tvNewPass));
        // At the PIN page the new password must not be saved yet; it is applied only after the PIN
        // passes.
        assertFalse(saved("newpass9"));
        pin(main, NewPassPinFragment.class, "1111");
        assertEquals("Done.", alertText());
        confirmAlert();
        menuShown(main);
        assertEquals("newpass9", server.member("mem10001").password);
        // After success neither the old nor the new password may be saved locally.
        assertFalse(saved("newpass9") || saved("pass1111"));
        logIn(logOut(main), "0811111111", "newpass9");
    }

    @Test
    public void changePinThenLogInWithTheNewPinAfterRelaunch() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewPin);
        assertEquals(lang(keyLang.getInputPinNew()), text(main, R.id.tvNewPin));
        // The three pages ask for the new PIN, its repeat, then the old PIN; only the old PIN's
        // check commits the change.
        pin(main, NewInputPinFragment.class, "4321");
        onPage(main, R.id.vpNewPin, 1);
        assertEquals(lang(keyLang.getInputFirmPinNew()), text(main, R.id.tvNewPin));
        pin(main, NewFirmPinFragment.class, "4321");
        onPage(main, R.id.vpNewPin, 2);
        assertEquals(lang(keyLang.getInputPinOld()), text(main, R.id.tvNewPin));
        pin(main, NewOldPinFragment.class, "1111");
        assertEquals("Done.", alertText());
        confirmAlert();
        menuShown(main);
        assertEquals("4321", server.member("mem10001").pin);

        leave();
        LoginActivity again = launch();
        // After a relaunch the remembered member goes straight to the PIN pad, so its digit views
        // appear instead of the login form.
        shown(again, R.id.tvNum4);
        pin(again, CheckPinFragment.class, "4321");
        assertTrue(opened(again) instanceof MainActivity);
    }

    @Test
    public void phoneInUseWrongOtpAndWrongPinAreRefusedAndBackStepsToTheMenu() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewPhone);
        // This number belongs to another member, so the first send is refused and the pager stays
        // on page 0.
        sendPhone(main, "0822222222");
        assertEquals("This phone number is already registered.", alertText());
        confirmAlert();
        sendPhone(main, "0844444444");
        onPage(main, R.id.vpNewPhone, 1);

        // The code sent before a resend no longer passes.
        String first = server.lastOtp("66", "0844444444");
        resendOtp(main, "66", "0844444444");
        otp(main, first);
        assertEquals("Wrong OTP.", alertText());
        confirmAlert();
        otp(main, server.lastOtp("66", "0844444444"));
        onPage(main, R.id.vpNewPhone, 2);
        // 2222 is not the member's PIN, so the change is refused and the stored phone must stay as
        // it was.
        pin(main, NewPhonePinFragment.class, "2222");
        assertEquals("Wrong PIN.", alertText());
        confirmAlert();
        assertEquals("0811111111", server.member("mem10001").phone);

        // From page 2 this taps back twice (to pages 1 and 0) and then once more to leave for the
        // menu.
        backToMenu(main, R.id.lnAreaBackPhone, R.id.vpNewPhone);
    }

    @Test
    public void emptyOrUsedEmailAndWrongPinAreRefusedAndBackStepsToTheMenu() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewEmail);
        // The latest dialog is recorded before the blank address is sent; assertSame below means
        // no new dialog opened, so blank input is dropped silently.
        Dialog before = ShadowDialog.getLatestDialog();
        type(main, R.id.edEmail, "  ");
        tap(main, R.id.tvCheckEmail);
        assertSame(before, ShadowDialog.getLatestDialog());
        // An address another member holds; the server refuses it and the pager stays on page 0.
        type(main, R.id.edEmail, "two@example.com");
        tap(main, R.id.tvCheckEmail);
        assertEquals("This email is not valid or is already used.", alertText());
        confirmAlert();
        assertEquals(0, currentPage(main, R.id.vpNewEmail));

        type(main, R.id.edEmail, "new.one@example.com");
        tap(main, R.id.tvCheckEmail);
        onPage(main, R.id.vpNewEmail, 1);
        pin(main, NewEmailPinFragment.class, "2222");
        assertEquals("Wrong PIN.", alertText());
        confirmAlert();
        // The refused PIN leaves the member's original email in place.
        assertEquals("one@example.com", server.member("mem10001").email);

        backToMenu(main, R.id.lnAreaBackEmail, R.id.vpNewEmail);
    }

    @Test
    public void passwordMismatchWrongOldPasswordAndWrongPinAreRefusedAndBackStepsToTheMenu() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewPass);
        // The repeat differs from the new password, so the app refuses locally before any
        // old-password check.
        passwords(main, "pass1111", "newpass9", "newpass8");
        assertEquals(lang(keyLang.getAlertPassWordDoNotMatch()), alertText());
        confirmAlert();
        // Matching new passwords with a wrong old one reach the server, which answers with its own
        // message.
        passwords(main, "wrong", "newpass9", "newpass9");
        assertEquals("Wrong password.", alertText());
        confirmAlert();
        passwords(main, "pass1111", "newpass9", "newpass9");
        onPage(main, R.id.vpNewPass, 1);
        pin(main, NewPassPinFragment.class, "2222");
        assertEquals("Wrong PIN.", alertText());
        confirmAlert();
        assertEquals("pass1111", server.member("mem10001").password);

        backToMenu(main, R.id.lnAreaBackNewPass, R.id.vpNewPass);
    }

    @Test
    public void pinMismatchAndWrongOldPinAreRefusedAndBackStepsToTheMenu() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewPin);
        pin(main, NewInputPinFragment.class, "4321");
        onPage(main, R.id.vpNewPin, 1);
        // A repeat that differs stays on the confirm page; the next entry retries the repeat
        // without going back to the first page.
        pin(main, NewFirmPinFragment.class, "4322");
        assertEquals(lang(keyLang.getAlertPinNewError()), alertText());
        confirmAlert();
        assertEquals(1, currentPage(main, R.id.vpNewPin));
        pin(main, NewFirmPinFragment.class, "4321");
        onPage(main, R.id.vpNewPin, 2);
        // The first two entries matched, so only the old-PIN check fails here and the stored PIN
        // stays 1111.
        pin(main, NewOldPinFragment.class, "2222");
        assertEquals("Wrong PIN.", alertText());
        confirmAlert();
        assertEquals("1111", server.member("mem10001").pin);

        backToMenu(main, R.id.lnAreaBackNewPin, R.id.vpNewPin);
    }

    @Test
    public void aTurnWhileThePhoneOrEmailCheckRunsLeavesTheNewScreenUsable() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuNewPhone);
        // The check is sent while requests are held and the activity is rotated before release;
        // the same check sent again on the new instance must still reach page 1.
        holdRequests();
        sendPhone(main, "0844444444");
        // rotate returns the recreated activity; main is reassigned because the old instance's
        // views no longer show.
        main = rotate(main);
        release();
        sendPhone(main, "0844444444");
        onPage(main, R.id.vpNewPhone, 1);
        backToMenu(main, R.id.lnAreaBackPhone, R.id.vpNewPhone);

        tap(main, R.id.tvMenuNewEmail);
        type(main, R.id.edEmail, "new.one@example.com");
        holdRequests();
        tap(main, R.id.tvCheckEmail);
        main = rotate(main);
        release();
        tap(main, R.id.tvCheckEmail);
        onPage(main, R.id.vpNewEmail, 1);
    }

    /**
     * Opens the settings tab, waits for its menu, and returns the same activity so calls can be
     * chained.
     */
    private Activity settings(Activity main) {
        tap(main, R.id.lnTabMenuSetting);
        menuShown(main);
        return main;
    }

    /** Logs out from the settings menu and returns the login screen it opens. */
    private LoginActivity logOut(Activity main) {
        // Goes through settings first because the logout row lives in that menu; the cast fails
        // the test if another screen opens.
        tap(settings(main), R.id.tvMenuLogout);
        return (LoginActivity) next(main);
    }

    /** The menu shows again and the flow is gone from its container. */
    private void menuShown(Activity main) {
        // Checking both GONE and zero children fails if a flow fragment is hidden but still
        // attached.
        shown(main, R.id.svMenuSetting);
        assertEquals(View.GONE, view(main, R.id.frameSetting).getVisibility());
        assertEquals(0, this.<ViewGroup>view(main, R.id.frameSetting).getChildCount());
    }

    /** Back steps one page at a time, then leaves the flow for the menu. */
    private void backToMenu(Activity main, int backId, int pagerId) {
        ViewPager pager = view(main, pagerId);
        // For example, a pager on page 2 gets taps expecting 1 and then 0; on page 0 the loop is
        // skipped and only the final tap runs.
        for (int item = pager.getCurrentItem() - 1; item >= 0; item--) {
            tap(main, backId);
            assertEquals(item, pager.getCurrentItem());
        }
        tap(main, backId);
        menuShown(main);
    }

    private void passwords(Activity main, String old, String created, String repeated) {
        type(main, R.id.edPassOld, old);
        type(main, R.id.edCreatePassNew, created);
        type(main, R.id.edFirmPassNew, repeated);
        tap(main, R.id.tvCheckPassNew);
    }

    /** Types the PIN on the pad of the given page: the pager's pages share the pad's ids. */
    private void pin(Activity activity, Class<? extends Fragment> page, String pin) {
        // Searches every fragment of the activity, including nested ones, for the page's class; a
        // missing page gives null and the test fails on getView.
        View pad = find(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), page).getView();
        for (char digit : pin.toCharArray()) {
            // Each digit maps to the id named tvNum plus that digit, so '4' clicks tvNum4; idle()
            // runs after each click before the next digit.
            pad.findViewById(app.getResources().getIdentifier("tvNum" + digit, "id", app.getPackageName())).performClick();
            idle();
        }
    }

    private static Fragment find(List<Fragment> fragments, Class<? extends Fragment> type) {
        for (Fragment fragment : fragments) {
            // Depth-first: a matching fragment is returned at once, otherwise its children are
            // searched, but only while it has a host, as a detached fragment's child manager is
            // not queried.
            Fragment found = type.isInstance(fragment) ? fragment
                    : fragment.getHost() == null ? null : find(fragment.getChildFragmentManager().getFragments(), type);
            if (found != null) {
                return found;
            }
        }
        // No fragment in this list or below it matched.
        return null;
    }
}
