package sc.yoahpo.login;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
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
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.activity.MainnceActivity;
import sc.yoahpo.activity.TimeActivity;
import sc.yoahpo.manager.AllCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launch, its start-up checks and the screens they lead to. */
public class LaunchJobTest extends AppTest {

    @Test
    public void splashThenLoginFormWithCountriesThenPinScreenOnceLoggedIn() {
        LoginActivity login = launch();
        assertTrue(shown(login) instanceof ScreenFragment);
        loginForm(login);
        assertEquals("Log in", text(login, R.id.tvLogin));
        assertEquals("Register", text(login, R.id.tvRegister));
        assertEquals("Forgot password?", text(login, R.id.tvForgetPassWord));
        assertEquals("Select country", ((TextView) view(login, R.id.edCountry)).getHint().toString());
        assertEquals("Thailand (66)", text(login, R.id.edCountry));
        tap(login, R.id.imgShowCountry);
        assertEquals(View.VISIBLE, view(login, R.id.lnShowCountry).getVisibility());
        RecyclerView countries = view(login, R.id.rcyCountry);
        assertEquals("Thailand (66)|China (86)|United States (1)|", rows(countries));

        type(login, R.id.edUserName, "0811111111");
        type(login, R.id.edPassWord, "pass1111");
        tap(login, R.id.tvLogin);
        assertEquals(MainActivity.class.getName(), shadowOf(started(login)).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.member("mem10001").uid.length() > 0);

        // The next launch finds the member registered on this phone and asks for the PIN.
        leave();
        final LoginActivity again = launch();
        waitUntil("the PIN pad", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(again) instanceof CheckPinFragment && again.findViewById(R.id.tvNum1) != null;
            }
        });
        assertEquals("Enter PIN", text(again, R.id.tvInputCheckPin));
        assertNull(again.findViewById(R.id.tvLogin));
    }

    @Test
    public void closedServiceShowsMaintenanceUntilUpdateFindsItOpen() {
        server.setService(false, "Back at 10:00");
        LoginActivity login = launch();
        Activity mainnce = next(started(login));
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
        waitUntil("the check to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(mainnce.isFinishing());
        assertEquals("Back at 10:00", text(mainnce, R.id.tvTimeMainnance));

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
        assertEquals("Thailand (66)", text(login, R.id.edCountry));
    }

    @Test
    public void blockedDeviceCountsDownThenReturnsToLoginForm() throws Exception {
        server.setBlockSeconds(4);
        LoginActivity login = loginForm(launch());
        type(login, R.id.edUserName, "0811111111");
        type(login, R.id.edPassWord, "wrong");
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                confirmAlert();
            }
            tap(login, R.id.tvLogin);
        }
        assertEquals(TimeActivity.class.getName(), shadowOf(started(login)).getNextStartedActivity().getComponent().getClassName());
        long blocked = System.currentTimeMillis();

        // Opened again while the block holds, the start-up check shows the countdown.
        leave();
        LoginActivity again = launch();
        Activity time = next(started(again));
        assertTrue(time instanceof TimeActivity);
        assertTrue(again.isFinishing());
        assertEquals("Login blocked", text(time, R.id.tvTitleTime));
        assertEquals("Time remaining", text(time, R.id.tvTitleCount));
        assertEquals("seconds", text(time, R.id.tvUniteCount));
        int seconds = Integer.parseInt(text(time, R.id.tvCount));
        assertTrue(seconds >= 1 && seconds <= 4);
        Thread.sleep(Math.max(0, blocked + 4100 - System.currentTimeMillis()));
        for (int left = seconds - 1; left >= 0; left--) {
            advance(1000);
            assertEquals(String.valueOf(left), text(time, R.id.tvCount));
        }
        assertFalse(time.isFinishing());
        advance(1000);
        assertTrue(time.isFinishing());
        LoginActivity back = loginForm((LoginActivity) next(time));
        assertEquals("Log in", text(back, R.id.tvLogin));
    }

    @Test
    public void noNetworkShowsTheMessageAndTheChainRunsOnTheNextResume() {
        loginForm(launch());
        leave();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = launch();
        assertEquals("No internet connection.", ((SweetAlertDialog) dialog()).getTitleText());
        confirmAlert();
        assertTrue(shown(login) instanceof ScreenFragment);

        shadowOf(cm).setActiveNetworkInfo(network);
        goAway(login);
        comeBack(login);
        advance(600);
        loginForm(login);
    }

    /** Waits for the start-up chain to show the login form, pointing a LoginActivity opened by the app at the stand-in. */
    private LoginActivity loginForm(final LoginActivity login) {
        if (!new AllCommand().getStringShare(app, Utils.SHARE_SAVE_URL, "").equals(server.baseUrl())) {
            new AllCommand().saveStringShare(app, Utils.SHARE_SAVE_URL, server.baseUrl());
            advance(600);
        }
        waitUntil("the login form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(login) instanceof LoginFragment && login.findViewById(R.id.tvLogin) != null;
            }
        });
        return login;
    }

    /** Waits until the activity asks for another one. */
    private Activity started(final Activity from) {
        waitUntil("a screen from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return from;
    }

    private static Object shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.frameLogin);
    }

    /** The texts of the list's rows, each followed by "|". */
    private static String rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.tvCountry)).getText()).append('|');
        }
        return out.toString();
    }
}
