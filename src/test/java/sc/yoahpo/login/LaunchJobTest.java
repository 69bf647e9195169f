/*
 * Covers what the login activity does at launch. A splash fragment comes first. Then come the
 * login form, the PIN pad once a member has logged in on this phone, the maintenance screen while
 * the server reports the service closed, a retry alert when the server cannot be reached, or a
 * no-internet alert. Several tests rotate the activity or hold requests midway, to check that the
 * start-up chain still lands on the right screen. fragmentShown reads whatever fragment sits in
 * frameLogin.
 */
package sc.yoahpo.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.HelpActivity;
import sc.yoahpo.activity.MainnceActivity;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;
import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch, its start-up checks and the screens they lead to. */
public class LaunchJobTest extends AppTest {

    @Test
    public void splashThenLoginFormWithCountriesThenPinScreenOnceLoggedIn() {
        LoginActivity login = launch();
        // Before the form appears, frameLogin holds the splash fragment.
        assertTrue(fragmentShown(login) instanceof ScreenFragment);
        loginForm(login);
        assertEquals("Log in", text(login, R.id.tvLogin));
        assertEquals("Register", text(login, R.id.tvRegister));
        assertEquals("Forgot password?", text(login, R.id.tvForgetPassWord));
        assertEquals("Select country", ((TextView) view(login, R.id.edCountry)).getHint().toString());
        assertEquals("Thailand (66)", text(login, R.id.edCountry));
        tap(login, R.id.imgShowCountry);
        assertEquals(View.VISIBLE, view(login, R.id.lnShowCountry).getVisibility());
        // Rows in list order, each ended by a bar, so three countries give three bars.
        assertEquals("Thailand (66)|China (86)|United States (1)|", countries(login));

        logIn(login, "0811111111", "pass1111");
        // A successful login leaves a non-empty uid on the server for the member.
        assertTrue(server.member("mem10001").uid.length() > 0);

        // The next launch finds the member registered on this phone and asks for the PIN.
        leave();
        final LoginActivity again = launch();
        waitUntil("the PIN pad", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs both the PIN fragment and its first digit key; the login button must then
                // be absent.
                return fragmentShown(again) instanceof CheckPinFragment && again.findViewById(R.id.tvNum1) != null;
            }
        });
        assertEquals("Enter PIN", text(again, R.id.tvInputCheckPin));
        assertNull(again.findViewById(R.id.tvLogin));
    }

    @Test
    public void closedServiceShowsMaintenanceUntilUpdateFindsItOpen() {
        // The closed service carries a note, which the maintenance screen shows in its time field.
        server.setService(false, "Back at 10:00");
        LoginActivity login = launch();
        Activity mainnce = opened(login);
        goAway(login);
        assertTrue(mainnce instanceof MainnceActivity);
        assertEquals("Under maintenance", text(mainnce, R.id.tvTitleMainnance));
        assertEquals("Back at 10:00", text(mainnce, R.id.tvTimeMainnance));
        assertEquals("Update", text(mainnce, R.id.tvUpdate));

        tap(mainnce, R.id.tvHelper);
        Activity help = next(mainnce);
        assertTrue(help instanceof HelpActivity);
        assertEquals("Help", text(help, R.id.tvTitleHelp));
        tap(help, R.id.lnAreaBackHelp);
        assertTrue(help.isFinishing());

        tap(mainnce, R.id.tvUpdate);
        // While the service stays closed, the check ends with the latest dialog hidden, and the
        // screen stays open with the same note.
        waitUntil("the check to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(mainnce.isFinishing());
        assertEquals("Back at 10:00", text(mainnce, R.id.tvTimeMainnance));

        // Once the server reports the service open, Update finishes the maintenance screen and
        // clears the stored note.
        server.setService(true, "");
        tap(mainnce, R.id.tvUpdate);
        final Activity closing = mainnce;
        waitUntil("the maintenance screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return closing.isFinishing();
            }
        });
        assertEquals("", new AllCommand().getStringShare(app, Utils.SHARE_CON_NOTE, ""));
        comeBack(login);
        advance(600);
        loginForm(login);
        // The form after maintenance still shows the default country.
        assertEquals("Thailand (66)", text(login, R.id.edCountry));
    }

    @Test
    public void anUnreachableServerOffersARetryThatLoads() throws Exception {
        // With the server stopped, the start-up check shows the try-again alert. A fresh server is
        // started and its base URL saved before the alert is confirmed, so the retry goes to the
        // new address.
        server.stop();
        LoginActivity login = launch();
        assertEquals(lang(new KeyLang().getErrorPleaseTryAgain()), alertText());
        server = BackendServer.start(0);
        new AllCommand().saveStringShare(app, Utils.SHARE_SAVE_URL, server.baseUrl());
        confirmAlert();
        loginForm(login);
    }

    @Test
    public void aTurnDuringTheStartUpChecksStillEndsOnTheLoginForm() {
        // The checks started by the first activity answer only after it has been recreated; the
        // new activity must still reach the form.
        holdRequests();
        LoginActivity turned = rotate(launch());
        release();
        advance(600);
        loginForm(turned);
    }

    @Test
    public void aTurnWhileUpdateChecksShowsNoAlertFromTheOldScreen() {
        server.setService(false, "Back at 10:00");
        Activity mainnce = opened(launch());
        holdRequests();
        tap(mainnce, R.id.tvUpdate);
        // The old screen's check is released with the server stopped, so it fails.
        rotate(mainnce);
        server.stop();
        release();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when the latest dialog is hidden, or is of a type other than WARNING_TYPE.
        assertFalse(latest.isShowing() && ((SweetAlertDialog) latest).getAlerType() == SweetAlertDialog.WARNING_TYPE);
    }

    @Test
    public void noNetworkShowsTheMessageAndTheChainRunsOnTheNextResume() {
        loginForm(launch());
        leave();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; a null active network is what
        // reads as no connection.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = launch();
        assertEquals("No internet connection.", alertText());
        confirmAlert();
        // After the alert the splash stays on screen until the network is back and the activity
        // resumes.
        assertTrue(fragmentShown(login) instanceof ScreenFragment);

        shadowOf(cm).setActiveNetworkInfo(network);
        goAway(login);
        comeBack(login);
        advance(600);
        loginForm(login);
    }

    private static Object fragmentShown(LoginActivity login) {
        // null when frameLogin holds no fragment, which every instanceof check treats as false.
        return login.getSupportFragmentManager().findFragmentById(R.id.frameLogin);
    }

    /** The texts of the country list's rows, each followed by "|". */
    private String countries(LoginActivity login) {
        StringBuilder out = new StringBuilder();
        // Rows are the tvCountry views inside rcyCountry.
        for (View row : rows(login, R.id.rcyCountry, R.id.tvCountry)) {
            out.append(text(row, R.id.tvCountry)).append('|');
        }
        return out.toString();
    }
}
