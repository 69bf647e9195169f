package sc.yoahpo.fcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: a push message posts a notification and raises the badge, or vibrates and refreshes, by the app's state. */
public class PushJobTest extends AppTest {
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** A home launcher that takes badge counts, as a phone has one; Robolectric has none. */
    @Before
    public void installLauncher() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity");
        pm.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, homeFilter);
        ComponentName badges = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeCountReceiver");
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter(BADGE));
    }

    @Test
    public void messagesWhileTheAppIsClosedNotifyRaiseTheBadgeAndOpeningTheMainScreenClearsIt() throws Exception {
        push("Money in", "Two sent you 10.00 THB", "7");
        assertEquals(1, storedCount());
        assertEquals(1, badge());
        push("Money in", "Two sent you 20.00 THB", "8");
        assertEquals(2, notifications().size());
        Notification second = notifications().getNotification(8);
        assertEquals("Money in", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two sent you 20.00 THB", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Two sent you 10.00 THB", notifications().getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, storedCount());
        assertEquals(2, badge());

        // The user taps the notification: it opens the login screen, then logs in to the main screen.
        second.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        Activity main = logIn(launch(opened));
        assertTrue(main instanceof MainActivity);
        assertEquals(0, storedCount());
        assertEquals(0, badge());
    }

    @Test
    public void withATaskInStateZeroEmptyAndNullIdsPostAsIdZero() throws Exception {
        launch();
        appTaskRuns();
        push("Notice", "first", "null");
        assertEquals(1, notifications().size());
        assertEquals("first", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push("Notice", "second", "");
        assertEquals(1, notifications().size());
        Notification latest = notifications().getNotification(0);
        assertEquals("second", latest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, storedCount());
        assertEquals(2, badge());
        latest.contentIntent.send();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onTheMainScreenAMessageVibratesAndReloadsTheHistory() throws Exception {
        final Activity main = logIn(launch());
        appTaskRuns();
        waitUntil("the history", rows(main, 3));
        transfer("mem20002", "mem10001", "2222", "10");
        // The 3-second tick alone does not reload: only a message does.
        advance(3000);
        idle();
        assertEquals(3, historyRows(main));
        assertEquals("5,000.00", text(main, R.id.tvYodTHB));

        push("Money in", "Two sent you 10.00 THB", "9");
        assertEquals(0, notifications().size());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        advance(3000);
        waitUntil("the new transfer in the history", rows(main, 4));
        assertEquals("+10.00", ((TextView) row(main, 0).findViewById(R.id.tvYodItemHis)).getText().toString());
        assertEquals("mem20002", ((TextView) row(main, 0).findViewById(R.id.tvPhoneItemHis)).getText().toString());
        assertEquals("5,010.00", text(main, R.id.tvYodTHB));
        assertEquals(0, storedCount());
    }

    @Test
    public void withTheAppInTheBackgroundAMessageNotifiesAndOpensTheMainScreen() throws Exception {
        Activity main = logIn(launch());
        appTaskRuns();
        goAway(main);
        push("Money in", "Two sent you 10.00 THB", "5");
        Notification notification = notifications().getNotification(5);
        assertEquals("Money in", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two sent you 10.00 THB", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, storedCount());
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The host's part: the push service hands a message to the app's service. */
    private void push(String title, String text, String id) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("text", text);
        data.put("id", id);
        Robolectric.buildService(FireBaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        idle();
    }

    /** The system's part: a task of the app is listed as running. */
    private void appTaskRuns() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, LoginActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private Activity logIn(final LoginActivity login) {
        waitUntil("the login form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View form = login.findViewById(R.id.tvLogin);
                return form != null && form.isShown();
            }
        });
        type(login, R.id.edUserName, "0811111111");
        type(login, R.id.edPassWord, "pass1111");
        tap(login, R.id.tvLogin);
        waitUntil("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return next(login);
    }

    /** Another member pays at the stand-in, as from their own phone. */
    private void transfer(String from, String to, String pin, String money) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "transfer.php").openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("txt_code_from=" + from + "&txt_code_to2=" + to + "&txt_code_to1=&txt_pin=" + pin
                + "&txt_currency=thb&txt_money=" + money).getBytes("UTF-8"));
        out.close();
        assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status\":\"1\""));
    }

    private RecyclerView history(Activity main) {
        RecyclerView list = view(main, R.id.rcyHisPay);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** History rows shown (type 1 rows have an amount). */
    private int historyRows(Activity main) {
        RecyclerView list = history(main);
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tvYodItemHis) != null) n++;
        }
        return n;
    }

    private View row(Activity main, int i) {
        return history(main).getChildAt(i);
    }

    private Callable<Boolean> rows(final Activity main, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return historyRows(main) == n;
            }
        };
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int storedCount() {
        return new AllCommand().getIntShare(app, Utils.SHARE_COUNT_BRANT, -1);
    }

    /** The count of the last badge update the launcher received. */
    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }
}
