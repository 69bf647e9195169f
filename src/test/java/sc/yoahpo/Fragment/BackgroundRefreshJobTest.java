package sc.yoahpo.Fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.Callable;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.activity.MainnceActivity;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background refresh while the main screen shows: every 60 s (or on a tap of the
 * countdown) balances and loaded history pages refresh; a login on another device logs this one
 * out; a closed service opens the maintenance screen once; the "logged in on the web" banner.
 */
public class BackgroundRefreshJobTest extends AppTest {

    @Test
    public void aTransferFromAnotherMemberAppearsEveryMinuteAndOnATap() throws Exception {
        // 53 rows in all: page 0 (50) and page 1 (the 3 seeded ones).
        for (int i = 0; i < 50; i++) {
            transfer("1");
        }
        Activity main = logIn();
        final RecyclerView list = view(main, R.id.rcyHisPay);
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("5,050.00", text(main, R.id.tvYodTHB));
        list.scrollToPosition(49);
        layout(list);
        advance(2000);
        waitUntil("page 1", itemCount(list, 53));
        list.scrollToPosition(0);

        // No tap: once the countdown runs out both loaded pages come back with the new row on top.
        transfer("25");
        cycle(main);
        assertEquals("5,075.00", text(main, R.id.tvYodTHB));
        assertEquals(54, list.getAdapter().getItemCount());
        assertEquals("+25.00", firstAmount(list));
        assertEquals("60", text(main, R.id.tvTimeRefresh));

        // A tap on the countdown refreshes at once.
        transfer("10");
        tap(main, R.id.rlAreaTimeRefresh);
        assertEquals(View.VISIBLE, view(main, R.id.lnAreaLoading).getVisibility());
        finishRefresh(main);
        assertEquals("5,085.00", text(main, R.id.tvYodTHB));
        assertEquals(55, list.getAdapter().getItemCount());
        assertEquals("+10.00", firstAmount(list));
    }

    @Test
    public void aLoginOnAnotherDeviceSendsThisOneBackToTheLoginForm() throws Exception {
        Activity main = logIn();
        JSONObject reply = new JSONObject(post("check_login.php", "txt_phone", "0811111111", "txt_country", "66",
                "txt_password", "pass1111", "txt_os", "2", "txt_uid", "other-push-token", "txt_udid", "other-device",
                "lang", "en", "txt_dname", "Pixel 9"));
        assertEquals("1", reply.getString("status"));
        cycle(main);

        assertTrue(main.isFinishing());
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // In a cleared task, so no screen from before the logout stays reachable.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        LoginActivity login = loginForm((LoginActivity) next(main));
        assertEquals("**" + lang("alert_login") + " Pixel 9**", text(login, R.id.tvAlertLogin));
        assertEquals("", new AllCommand().getStringShare(app, Utils.SHARE_JSON_DATA_LOGIN, ""));
    }

    @Test
    public void aClosedServiceOpensTheMaintenanceScreenOnce() {
        Activity main = logIn();
        server.setService(false, "Back at 10:00");
        cycle(main);
        Activity maintenance = next(main);
        assertTrue(maintenance instanceof MainnceActivity);
        assertEquals("Back at 10:00", text(maintenance, R.id.tvTimeMainnance));

        // While it is the top of the app's task, further cycles leave it alone.
        appTask(MainnceActivity.class);
        cycle(main);
        cycle(main);
        assertEquals(0, maintenanceScreensStarted(main));

        // Once it is no longer on top (its start was dropped, or it closed), the next cycle opens it again.
        appTask(MainActivity.class);
        cycle(main);
        assertEquals(1, maintenanceScreensStarted(main));
    }

    @Test
    public void theWebLoginBannerShowsAndItsCloseRowClearsIt() {
        final Activity main = logIn();
        assertEquals(View.GONE, view(main, R.id.lnAreaLoginOnWeb).getVisibility());
        server.setLoginWeb("mem10001", true, "Chrome, 10:00");
        cycle(main);
        assertEquals(View.VISIBLE, view(main, R.id.lnAreaLoginOnWeb).getVisibility());
        assertEquals(lang("alert_login_web") + " Chrome, 10:00", text(main, R.id.tvLoginOnWeb));

        tap(main, R.id.lnCloseLoginOnWeb);
        waitUntil("the banner to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(main, R.id.lnAreaLoginOnWeb).getVisibility() == View.GONE;
            }
        });
        assertFalse(server.member("mem10001").loginWeb);
        assertEquals("", text(main, R.id.tvLoginOnWeb));
        cycle(main);
        assertEquals(View.GONE, view(main, R.id.lnAreaLoginOnWeb).getVisibility());
    }

    /** Logs member 1 in through the form and returns the main screen once its history has loaded. */
    private Activity logIn() {
        final Activity main = logIn(launch(), "0811111111", "pass1111");
        final RecyclerView list = view(main, R.id.rcyHisPay);
        waitUntil("the history and the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0 && text(main, R.id.tvYodTHB).length() > 0
                        && text(main, R.id.tvTimeRefresh).length() > 0;
            }
        });
        return main;
    }

    /** Lets the countdown run out and waits until the refresh it starts has been handled. */
    private void cycle(final Activity main) {
        for (int i = 0; view(main, R.id.lnAreaLoading).getVisibility() != View.VISIBLE; i++) {
            assertTrue("the countdown runs out within 60 s", i <= 61);
            advance(1000);
        }
        finishRefresh(main);
    }

    /** The requests go out one second after the countdown reaches zero; waits until they are handled. */
    private void finishRefresh(final Activity main) {
        advance(1000);
        waitUntil("the end of the refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(main, R.id.rlAreaTimeRefresh).getVisibility() == View.VISIBLE
                        && view(main, R.id.lnAreaLoading).getVisibility() == View.GONE;
            }
        });
    }

    /** The system's part: the app's task is listed with the given activity on top. */
    private void appTask(Class<? extends Activity> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, LoginActivity.class);
        task.topActivity = new ComponentName(app, top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** How many more MainnceActivity starts the main screen has asked for. */
    private int maintenanceScreensStarted(Activity main) {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(MainnceActivity.class.getName())) {
                count++;
            }
        }
        return count;
    }

    private String firstAmount(RecyclerView list) {
        list.scrollToPosition(0);
        layout(list);
        return text(list.getChildAt(0), R.id.tvYodItemHis);
    }
}
