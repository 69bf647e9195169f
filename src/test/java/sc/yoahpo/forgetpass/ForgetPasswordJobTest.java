/*
 * Walks the forgot-password screen opened from the login form. The vpForgetPass pager goes through
 * page 0 (country and phone), page 1 (OTP) and page 2 (new password). The OTP always comes from
 * the server's record, never from the screen. The refusal test checks after each alert that the
 * page index stays where it was, and the rotation test checks that a check still running across
 * recreation does not stall the new screen.
 */
package sc.yoahpo.forgetpass;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import java.util.List;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.login.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Forgot password: from the login form's link, phone -> OTP -> new password; afterwards the
 * new password logs in and the old one does not.
 */
public class ForgetPasswordJobTest extends AppTest {

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        LoginActivity login = loginForm(launch());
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

        sendPhone(forget, "0811111111");
        onPage(forget, R.id.vpForgetPass, 1);
        assertEquals(lang("fill_otp_sms"), text(forget, R.id.tvTxtOTPForgetPass));
        // The code is read from what the server recorded for country code 66 and that phone.
        otp(forget, server.lastOtp("66", "0811111111"));
        onPage(forget, R.id.vpForgetPass, 2);

        type(forget, R.id.edCreatePassWord, "newpass77");
        type(forget, R.id.edFirmPassWord, "newpass77");
        tap(forget, R.id.tvSaveForgetPass);
        assertEquals("Done.", alertText());
        confirmAlert();
        // Confirming the Done alert finishes the screen, and the server now holds the new
        // password.
        assertTrue(forget.isFinishing());
        assertEquals("newpass77", server.member("mem10001").password);
        assertFalse(saved("newpass77"));

        // Back on the login form: the old password is refused, the new one opens the main screen.
        submitLogIn(login, "0811111111", "pass1111");
        // The old password now gets the wrong-credentials alert.
        assertEquals("Wrong phone number or password.", alertText());
        confirmAlert();
        logIn(login, "0811111111", "newpass77");
    }

    @Test
    public void unknownPhoneWrongOtpAndMismatchAreRefused() {
        LoginActivity login = loginForm(launch());
        Activity forget = openForgetPassword(login);

        // The registered number under another country is not a member.
        type(forget, R.id.edCountry, "china");
        countries(forget).get(0).performClick();
        idle();
        sendPhone(forget, "0811111111");
        assertEquals("This phone number is not registered.", alertText());
        confirmAlert();
        assertEquals(0, currentPage(forget, R.id.vpForgetPass));
        assertNull(server.lastOtp("86", "0811111111"));

        type(forget, R.id.edCountry, "thai");
        countries(forget).get(0).performClick();
        idle();
        sendPhone(forget, "0822222222");
        onPage(forget, R.id.vpForgetPass, 1);
        String code = server.lastOtp("66", "0822222222");
        // Picks a code that is sure to be wrong: 1111 when the real code is 0000, otherwise 0000.
        otp(forget, code.equals("0000") ? "1111" : "0000");
        assertEquals("Wrong OTP.", alertText());
        confirmAlert();
        // A wrong OTP keeps page 1; the right code afterwards still advances.
        assertEquals(1, currentPage(forget, R.id.vpForgetPass));
        otp(forget, code);
        onPage(forget, R.id.vpForgetPass, 2);

        type(forget, R.id.edCreatePassWord, "newpass77");
        type(forget, R.id.edFirmPassWord, "newpass78");
        tap(forget, R.id.tvSaveForgetPass);
        assertEquals(lang("password_not_match"), alertText());
        confirmAlert();
        // Mismatched entries keep page 2 and the screen open, and the member's password on the
        // server is unchanged.
        assertEquals(2, currentPage(forget, R.id.vpForgetPass));
        assertFalse(forget.isFinishing());
        assertEquals("pass2222", server.member("mem20002").password);
    }

    @Test
    public void aTurnWhileThePhoneCheckRunsLeavesTheNewScreenUsable() {
        Activity forget = openForgetPassword(loginForm(launch()));
        // With requests held, the first phone check is still pending when the activity is
        // recreated. After release, a second send from the new screen must reach page 1.
        holdRequests();
        sendPhone(forget, "0811111111");
        forget = rotate(forget);
        release();
        sendPhone(forget, "0811111111");
        onPage(forget, R.id.vpForgetPass, 1);
    }

    private Activity openForgetPassword(LoginActivity login) {
        // The link shows the forget_password string with a question mark appended.
        assertEquals(lang("forget_password") + "?", text(login, R.id.tvForgetPassWord));
        tap(login, R.id.tvForgetPassWord);
        Activity forget = next(login);
        assertTrue(forget instanceof ForgetActivity);
        return forget;
    }

    /** The rows the country list shows now. */
    private List<View> countries(Activity activity) {
        // Rows are the lnItemCountry views inside rcyCountry.
        return rows(activity, R.id.rcyCountry, R.id.lnItemCountry);
    }
}
