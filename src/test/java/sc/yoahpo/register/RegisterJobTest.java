package sc.yoahpo.register;

import android.app.Activity;

import org.junit.Test;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;
import stub.backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Registration from the login form's Register link, through the phone, OTP, password and
 * PIN pages, and the new member's first logins.
 */
public class RegisterJobTest extends AppTest {

    private static final int[] STEPS = {R.id.tvStep1, R.id.tvStep2, R.id.tvStep3, R.id.tvStep4};

    @Test
    public void registersAndTheNewMemberLogsIn() {
        LoginActivity login = loginForm(launch());
        Activity register = openRegister(login);
        assertEquals(lang("register"), text(register, R.id.tvTitleRegister));

        // A country other than the preselected one: typing part of it and leaving the field picks it.
        type(register, R.id.edCountry, "Chi");
        sendPhone(register, "0855555555");
        assertEquals("China (86)", text(register, R.id.edCountry));
        page(register, 1);
        String first = server.lastOtp("86", "0855555555");
        assertNotNull(first);

        // A wrong code is refused with the stand-in's message and the page stays.
        otp(register, first.substring(0, 3) + ((first.charAt(3) - '0' + 1) % 10));
        assertEquals("Wrong OTP.", alertText());
        confirmAlert();
        assertEquals(1, currentPage(register, R.id.vpRegister));

        // Resend: the stand-in sends a new code, which moves on.
        resendOtp(register, "86", "0855555555");
        otp(register, server.lastOtp("86", "0855555555"));
        page(register, 2);

        // Password and its repeat: a mismatch is refused, a match moves on.
        type(register, R.id.edCreatePassWord, "newpass55");
        type(register, R.id.edFirmPassWord, "newpass56");
        tap(register, R.id.tvNextPassRegister);
        assertEquals(lang("password_not_match"), alertText());
        confirmAlert();
        assertEquals(2, currentPage(register, R.id.vpRegister));
        type(register, R.id.edFirmPassWord, "newpass55");
        tap(register, R.id.tvNextPassRegister);
        page(register, 3);

        // The fourth digit of the PIN creates the member.
        pin(register, "5678");
        assertEquals("Registration complete. Please log in.", alertText());
        confirmAlert();
        assertTrue(register.isFinishing());
        Member member = server.memberByPhone("86", "0855555555");
        assertEquals("newpass55", member.password);
        assertEquals("5678", member.pin);

        // The login form still shows: phone and password log in.
        type(login, R.id.edCountry, "Chi");
        logIn(login, "0855555555", "newpass55");

        // The next launch asks for the PIN, which logs in too.
        leave();
        LoginActivity again = launch();
        shown(again, R.id.tvNum1);
        pin(again, "5678");
        assertTrue(opened(again) instanceof MainActivity);
    }

    @Test
    public void registeredPhoneIsRefusedAndBackClearsTheValues() {
        LoginActivity login = loginForm(launch());
        Activity register = openRegister(login);

        // The preselected country (66) with the number member 1 holds.
        assertEquals("Thailand (66)", text(register, R.id.edCountry));
        sendPhone(register, "0811111111");
        assertEquals("This phone number is already registered.", alertText());
        confirmAlert();
        assertEquals(0, currentPage(register, R.id.vpRegister));
        assertNull(server.lastOtp("66", "0811111111"));

        // A free number goes on to the PIN page; two digits are typed, then the back area is tapped.
        sendPhone(register, "0866666666");
        page(register, 1);
        otp(register, server.lastOtp("66", "0866666666"));
        page(register, 2);
        type(register, R.id.edCreatePassWord, "secret66");
        type(register, R.id.edFirmPassWord, "secret66");
        tap(register, R.id.tvNextPassRegister);
        page(register, 3);
        tap(register, R.id.tvNum1);
        tap(register, R.id.tvNum2);
        assertEquals("secret66", new AllCommand().getStringMemory(Utils.SHARE_PASSWORD_S, ""));
        assertFalse(saved("secret66"));
        assertEquals("12", pref(Utils.SHARE_PIN));

        tap(register, R.id.lnAreaBackRegister);
        assertTrue(register.isFinishing());
        assertEquals("", new AllCommand().getStringMemory(Utils.SHARE_PASSWORD_S, ""));
        assertEquals("", new AllCommand().getStringMemory(Utils.SHARE_FIRM_PASSWORD_S, ""));
        assertEquals("", pref(Utils.SHARE_PIN));
        assertNull(server.memberByPhone("66", "0866666666"));

        // Opened again, registration starts on the first page.
        Activity second = openRegister(login);
        assertEquals(0, currentPage(second, R.id.vpRegister));
        assertEquals("", text(second, R.id.edPhone));
    }

    private Activity openRegister(LoginActivity login) {
        tap(login, R.id.tvRegister);
        Activity register = next(login);
        assertTrue(register instanceof RegisterActivity);
        steps(register, 0);
        return register;
    }

    /** Waits for the given page, then checks that the indicators up to it, and only those, are on. */
    private void page(Activity register, int page) {
        onPage(register, R.id.vpRegister, page);
        steps(register, page);
    }

    private void steps(Activity register, int page) {
        for (int i = 0; i < STEPS.length; i++) {
            assertEquals("tvStep" + (i + 1) + " on page " + page, i <= page, view(register, STEPS[i]).isEnabled());
        }
    }

    private String pref(String key) {
        return new AllCommand().getStringShare(app, key, "");
    }
}
