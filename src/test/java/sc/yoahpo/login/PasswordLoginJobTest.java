/*
 * Exercises the login form's phone-and-password path: country search and pick, the show/hide
 * toggle, and a login that opens the main screen with its balances. Server settings drive the
 * failures. A block length makes the third wrong password open a countdown screen that survives a
 * relaunch and a rotation, and a locked member opens a lock screen. Further tests cover empty
 * input, a rotation while the request runs, and the form's three links.
 */
package sc.yoahpo.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.HelpActivity;
import sc.yoahpo.activity.LockActivity;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.activity.TimeActivity;
import sc.yoahpo.forgetpass.ForgetActivity;
import sc.yoahpo.register.RegisterActivity;
import stub.backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with phone and password on the login form. */
public class PasswordLoginJobTest extends AppTest {

    @Test
    public void memberPicksCountryBySearchShowsPasswordAndLogsIn() {
        LoginActivity login = loginForm(launch());
        RecyclerView countries = view(login, R.id.rcyCountry);
        // Any search shows the dropdown: "a" matches all 3 countries, "tha" matches only Thailand.
        type(login, R.id.edCountry, "a");
        assertEquals(View.VISIBLE, view(login, R.id.lnShowCountry).getVisibility());
        assertEquals(3, countries.getAdapter().getItemCount());
        type(login, R.id.edCountry, "tha");
        assertEquals(1, countries.getAdapter().getItemCount());
        tapRow(login, R.id.rcyCountry, R.id.tvCountry, "Thailand (66)");
        assertEquals("Thailand (66)", text(login, R.id.edCountry));
        assertEquals(View.GONE, view(login, R.id.lnShowCountry).getVisibility());

        type(login, R.id.edUserName, "0811111111");
        type(login, R.id.edPassWord, "pass1111");
        EditText password = view(login, R.id.edPassWord);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Each tap of the icon switches the field between a PasswordTransformationMethod and none,
        // so two taps bring back the hidden state.
        tap(login, R.id.imgShowHidePassWord);
        assertNull(password.getTransformationMethod());
        tap(login, R.id.imgShowHidePassWord);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        tap(login, R.id.tvLogin);
        Activity main = opened(login);
        assertTrue(main instanceof MainActivity);
        // The main screen replaces the form: the login activity finishes.
        assertTrue(login.isFinishing());
        assertEquals("100.00", text(main, R.id.tvYodCoupon));
        assertEquals("5,000.00", text(main, R.id.tvYodTHB));
        assertEquals("300.00", text(main, R.id.tvYodCNY));
        assertEquals("50.00", text(main, R.id.tvYodUSA));
        Member member = server.member("mem10001");
        assertTrue(member.uid.length() > 0);
        // The device name sent is the build manufacturer and model joined by one space.
        assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, member.dname);
        assertFalse(saved("pass1111"));
    }

    @Test
    public void aTurnWhileTheLoginRequestRunsLeavesTheNewFormUsable() {
        LoginActivity login = loginForm(launch());
        type(login, R.id.edUserName, "0811111111");
        type(login, R.id.edPassWord, "pass1111");
        // The request's answer arrives only after the rotation, so it reaches the old activity;
        // the new form must then log in normally.
        holdRequests();
        tap(login, R.id.tvLogin);
        LoginActivity turned = rotate(login);
        release();
        logIn(loginForm(turned), "0811111111", "pass1111");
    }

    @Test
    public void wrongPasswordsShowTheMessageThenBlockTheDeviceUntilTheTimeRunsOut() throws Exception {
        // With a block of 8 seconds, the countdown starts at 8.
        server.setBlockSeconds(8);
        LoginActivity login = loginForm(launch());
        type(login, R.id.edUserName, "0811111111");
        type(login, R.id.edPassWord, "wrong");
        // Tries 1 and 2 each give the wrong-credentials alert; try 3 opens the block screen.
        for (int i = 0; i < 2; i++) {
            tap(login, R.id.tvLogin);
            assertEquals("Wrong phone number or password.", alertText());
            confirmAlert();
        }
        tap(login, R.id.tvLogin);
        Activity time = opened(login);
        // Wall-clock moment of the block, used below to sleep until the server's 8 seconds are
        // over.
        long blocked = System.currentTimeMillis();
        assertTrue(time instanceof TimeActivity);
        assertEquals(lang("block_login"), text(time, R.id.tvTitleTime));
        assertEquals("8", text(time, R.id.tvCount));

        // The block holds at the next launch; once it runs out the countdown returns to the form.
        leave();
        LoginActivity relaunched = launch();
        Activity again = opened(relaunched);
        assertTrue(again instanceof TimeActivity);
        assertTrue(relaunched.isFinishing());
        assertEquals("Login blocked", text(again, R.id.tvTitleTime));
        assertEquals("Time remaining", text(again, R.id.tvTitleCount));
        assertEquals("seconds", text(again, R.id.tvUniteCount));
        // Time has passed since the block, so any count from 1 to 8 is accepted.
        int left = Integer.parseInt(text(again, R.id.tvCount));
        assertTrue(left >= 1 && left <= 8);
        // A turn of the device does not stop the countdown.
        again = rotate(again);
        // The stand-in's block runs on the wall clock, the countdown on the looper's clock.
        Thread.sleep(Math.max(0, blocked + 8100 - System.currentTimeMillis()));
        // Each 1000 ms of looper time lowers the shown count by one. With 5 left the screen shows
        // 4, 3, 2, 1, 0, stays open at 0 and closes on the next second.
        for (int second = left - 1; second >= 0; second--) {
            advance(1000);
            assertEquals(String.valueOf(second), text(again, R.id.tvCount));
        }
        assertFalse(again.isFinishing());
        advance(1000);
        assertTrue(again.isFinishing());
        // The return to the login form is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((shadowOf(again).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LoginActivity back = (LoginActivity) opened(again);
        advance(600);
        assertEquals("Log in", text(loginForm(back), R.id.tvLogin));
        logIn(back, "0811111111", "pass1111");
    }

    @Test
    public void lockedAccountOpensLockScreenWhoseBackRowReturnsToTheForm() throws Exception {
        server.setLocked("mem10001", true);
        LoginActivity login = launch();
        submitLogIn(login, "0811111111", "pass1111");
        Activity lock = opened(login);
        assertTrue(lock instanceof LockActivity);
        // The lock title is the entry under key 12 of the service_message JSON string.
        assertEquals(new JSONObject(lang("service_message")).getString("12"), text(lock, R.id.tvTitleLock));
        tap(lock, R.id.lnAreaBackLock);
        assertTrue(lock.isFinishing());
        assertTrue((shadowOf(lock).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LoginActivity back = loginForm((LoginActivity) next(lock));
        // After the lock path the phone field is empty and the member's uid on the server is
        // blank.
        assertEquals("", text(back, R.id.edUserName));
        assertEquals("Thailand (66)", text(back, R.id.edCountry));
        assertEquals("", server.member("mem10001").uid);
    }

    @Test
    public void emptyPhoneOrPasswordSendsNothing() {
        LoginActivity login = loginForm(launch());
        type(login, R.id.edPassWord, "pass1111");
        // The first tap has an empty phone, the second a password of one space. Neither may show a
        // dialog, start an activity or register a uid, so whitespace counts as empty.
        tap(login, R.id.tvLogin);
        type(login, R.id.edUserName, "0811111111");
        type(login, R.id.edPassWord, " ");
        tap(login, R.id.tvLogin);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", server.member("mem10001").uid);
    }

    @Test
    public void linksOpenRegisterForgotPasswordAndHelp() {
        LoginActivity login = loginForm(launch());
        tap(login, R.id.tvRegister);
        assertTrue(next(login) instanceof RegisterActivity);
        tap(login, R.id.tvForgetPassWord);
        assertTrue(next(login) instanceof ForgetActivity);
        tap(login, R.id.tvHelp);
        Activity help = next(login);
        assertTrue(help instanceof HelpActivity);
        // The help page loads PATH_HELP followed by _help.php.
        assertEquals(Utils.PATH_HELP + "_help.php", shadowOf((WebView) view(help, R.id.wbHelp)).getLastLoadedUrl());
    }
}
