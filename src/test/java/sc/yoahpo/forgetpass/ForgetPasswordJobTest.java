package sc.yoahpo.forgetpass;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.login.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, forgot password: from the login form's link, phone -> OTP -> new password; afterwards the
 * new password logs in and the old one does not.
 */
public class ForgetPasswordJobTest extends AppTest {

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        LoginActivity login = openLoginForm();
        Activity forget = openForgetPassword(login);
        assertEquals(lang("forget_password"), text(forget, R.id.tvTitleForgetPassWord));
        assertEquals(lang("fill_registered_phone"), text(forget, R.id.tvTxtPhoneForgetPass));

        // The country list holds every country; a search narrows it and a tap picks one.
        type(forget, R.id.edCountry, "");
        assertEquals(3, countries(forget).size());
        type(forget, R.id.edCountry, "thai");
        assertEquals(1, countries(forget).size());
        countries(forget).get(0).performClick();
        idle();
        assertEquals("Thailand (66)", text(forget, R.id.edCountry));

        checkPhone(forget, "0811111111");
        waitForPage(forget, 1);
        assertEquals(lang("fill_otp_sms"), text(forget, R.id.tvTxtOTPForgetPass));
        enterOtp(forget, server.lastOtp("66", "0811111111"));
        waitForPage(forget, 2);

        type(forget, R.id.edCreatePassWord, "newpass77");
        type(forget, R.id.edFirmPassWord, "newpass77");
        tap(forget, R.id.tvSaveForgetPass);
        assertEquals("Done.", alertTitle());
        confirmAlert();
        assertTrue(forget.isFinishing());
        assertEquals("newpass77", server.member("mem10001").password);

        // Back on the login form: the old password is refused, the new one opens the main screen.
        logIn(login, "0811111111", "pass1111");
        assertEquals("Wrong phone number or password.", alertTitle());
        confirmAlert();
        logIn(login, "0811111111", "newpass77");
        waitUntil("the main screen", startedMain(login));
    }

    @Test
    public void unknownPhoneWrongOtpAndMismatchAreRefused() {
        LoginActivity login = openLoginForm();
        Activity forget = openForgetPassword(login);

        // The registered number under another country is not a member.
        type(forget, R.id.edCountry, "china");
        countries(forget).get(0).performClick();
        idle();
        checkPhone(forget, "0811111111");
        assertEquals("This phone number is not registered.", alertTitle());
        confirmAlert();
        assertEquals(0, pager(forget).getCurrentItem());
        assertNull(server.lastOtp("86", "0811111111"));

        type(forget, R.id.edCountry, "thai");
        countries(forget).get(0).performClick();
        idle();
        checkPhone(forget, "0822222222");
        waitForPage(forget, 1);
        String otp = server.lastOtp("66", "0822222222");
        enterOtp(forget, otp.equals("0000") ? "1111" : "0000");
        assertEquals("Wrong OTP.", alertTitle());
        confirmAlert();
        assertEquals(1, pager(forget).getCurrentItem());
        enterOtp(forget, otp);
        waitForPage(forget, 2);

        type(forget, R.id.edCreatePassWord, "newpass77");
        type(forget, R.id.edFirmPassWord, "newpass78");
        tap(forget, R.id.tvSaveForgetPass);
        assertEquals(lang("password_not_match"), alertTitle());
        confirmAlert();
        assertEquals(2, pager(forget).getCurrentItem());
        assertFalse(forget.isFinishing());
        assertEquals("pass2222", server.member("mem20002").password);
    }

    private LoginActivity openLoginForm() {
        final LoginActivity login = launch();
        waitUntil("the login form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View form = login.findViewById(R.id.tvLogin);
                return form != null && form.isShown();
            }
        });
        return login;
    }

    private Activity openForgetPassword(LoginActivity login) {
        assertEquals(lang("forget_password") + "?", text(login, R.id.tvForgetPassWord));
        tap(login, R.id.tvForgetPassWord);
        Activity forget = next(login);
        assertTrue(forget instanceof ForgetActivity);
        return forget;
    }

    /** The rows the country list shows now. */
    private List<View> countries(Activity activity) {
        RecyclerView list = view(activity, R.id.rcyCountry);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i).findViewById(R.id.lnItemCountry));
        }
        return rows;
    }

    private void checkPhone(Activity forget, String phone) {
        type(forget, R.id.edPhone, phone);
        tap(forget, R.id.tvCheckPhoneNumber);
    }

    private void enterOtp(Activity forget, String otp) {
        type(forget, R.id.edOTP1, otp.substring(0, 1));
        type(forget, R.id.edOTP2, otp.substring(1, 2));
        type(forget, R.id.edOTP3, otp.substring(2, 3));
        type(forget, R.id.edOTP4, otp.substring(3, 4));
        tap(forget, R.id.tvCheckOTP);
    }

    private void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.edUserName, phone);
        type(login, R.id.edPassWord, password);
        tap(login, R.id.tvLogin);
    }

    private ViewPager pager(Activity forget) {
        return view(forget, R.id.vpForgetPass);
    }

    private void waitForPage(final Activity forget, final int page) {
        waitUntil("page " + page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager(forget).getCurrentItem() == page;
            }
        });
    }

    private Callable<Boolean> startedMain(final Activity from) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadowOf(from).peekNextStartedActivity();
                return intent != null && intent.getComponent().getClassName().equals(MainActivity.class.getName());
            }
        };
    }

    private String alertTitle() {
        return ((SweetAlertDialog) dialog()).getTitleText();
    }
}
