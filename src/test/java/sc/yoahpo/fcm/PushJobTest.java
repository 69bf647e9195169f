/*
 * Checks how FireBaseMessagingService reacts to one data message, depending on the state each test
 * sets up. With nothing launched, it posts a notification, stores a count and broadcasts a badge
 * update. On the main screen it vibrates and the history reloads instead. With the main screen
 * sent away, it posts a notification that opens the main screen. The push helper builds a new
 * service per message and calls onMessageReceived directly; appTaskRuns fills the running-task
 * list; storedCount and badge read back the preference and the latest badge broadcast.
 */
package sc.yoahpo.fcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/** A push message posts a notification and raises the badge, or vibrates and refreshes, by the app's state. */
public class PushJobTest extends AppTest {
    /**
     * badge() searches the sent broadcasts for this action and reads their badge_count extra.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    /** A home launcher that takes badge counts, as a phone has one; Robolectric has none. */
    @Before
    public void installLauncher() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.MainActivity");
        pm.addActivityIfNotPresent(home);
        // CATEGORY_DEFAULT sits beside HOME because resolution with MATCH_DEFAULT_ONLY matches
        // only filters that carry the default category.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, homeFilter);
        ComponentName badges = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeCountReceiver");
        pm.addReceiverIfNotPresent(badges);
        // The receiver takes the BADGE action under the same package as the home activity.
        pm.addIntentFilterForReceiver(badges, new IntentFilter(BADGE));
    }

    @Test
    public void messagesWhileTheAppIsClosedNotifyRaiseTheBadgeAndOpeningTheMainScreenClearsIt() throws Exception {
        // No activity is launched and no task is listed when this message arrives. The third
        // argument becomes the notification id that is read back below.
        push("Money in", "Two sent you 10.00 THB", "7");
        assertEquals(1, storedCount());
        assertEquals(1, badge());
        push("Money in", "Two sent you 20.00 THB", "8");
        // Ids 7 and 8 give two separate notifications. Each push raises the stored count and the
        // badge by one, from 1 to 2.
        assertEquals(2, notifications().size());
        Notification second = notifications().getNotification(8);
        assertEquals("Money in", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two sent you 20.00 THB", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Two sent you 10.00 THB", notifications().getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, storedCount());
        assertEquals(2, badge());

        // The user taps the notification: it opens the login screen, then logs in to the main screen.
        second.contentIntent.send();
        // getNextStartedActivity removes the intent that the content intent started, so the test
        // can launch that intent itself.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        // Both counters are checked only once the login has reached the main screen, and both are
        // back to 0.
        logIn(launch(opened), "0811111111", "pass1111");
        assertEquals(0, storedCount());
        assertEquals(0, badge());
    }

    @Test
    public void withATaskInStateZeroEmptyAndNullIdsPostAsIdZero() throws Exception {
        launch();
        appTaskRuns();
        // The ids "null", "" and null all land on notification id 0, so each new message replaces
        // the shown one while the count and the badge keep rising: 1, 2, 3.
        push("Notice", "first", "null");
        assertEquals(1, notifications().size());
        assertEquals("first", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push("Notice", "second", "");
        // Still one notification: the empty id reused id 0 and replaced "first".
        assertEquals(1, notifications().size());
        Notification latest = notifications().getNotification(0);
        assertEquals("second", latest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, storedCount());
        assertEquals(2, badge());
        // A real null, not the string null, also lands on id 0.
        push("Notice", "third", null);
        latest = notifications().getNotification(0);
        assertEquals("third", latest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, badge());
        // In this state the notification leads to the login screen, unlike in the background case.
        latest.contentIntent.send();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onTheMainScreenAMessageVibratesAndReloadsTheHistory() throws Exception {
        final Activity main = logIn(launch(), "0811111111", "pass1111");
        appTaskRuns();
        waitUntil("the history", historyRows(main, 3));
        // The transfer of 10 is placed before any message. The unchanged 3 rows and the 5,000.00
        // balance after the tick therefore show that nothing reloads on its own.
        transfer("10");
        // The 3-second tick alone does not reload: only a message does.
        advance(3000);
        idle();
        assertEquals(3, history(main).size());
        assertEquals("5,000.00", text(main, R.id.tvYodTHB));

        push("Money in", "Two sent you 10.00 THB", "9");
        // On the main screen no notification is posted; the vibrator runs for 100 ms instead.
        assertEquals(0, notifications().size());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        // The reload comes with the next 3-second tick, so the clock is advanced before waiting.
        advance(3000);
        waitUntil("the new transfer in the history", historyRows(main, 4));
        // The newest row is on top: amount +10.00 and sender code mem20002.
        assertEquals("+10.00", text(history(main).get(0), R.id.tvYodItemHis));
        assertEquals("mem20002", text(history(main).get(0), R.id.tvPhoneItemHis));
        // The balances come with their own request, which may answer after the history.
        waitUntil("the new balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(main, R.id.tvYodTHB).equals("5,010.00");
            }
        });
        // A message handled on the main screen leaves the stored count at 0.
        assertEquals(0, storedCount());
    }

    @Test
    public void aLongHistoryCanBeScrolledWhileAMessageReloadsIt() throws Exception {
        // Fifty transfers of 1 give the list more rows than fit, so there is something to scroll.
        for (int i = 0; i < 50; i++) {
            transfer("1");
        }
        Activity main = logIn(launch(), "0811111111", "pass1111");
        appTaskRuns();
        RecyclerView list = view(main, R.id.rcyHisPay);
        waitUntil("the history", itemCount(list, 50));
        // A RecyclerView needs a size from layout before scrollBy can move it.
        layout(list);
        transfer("10");
        push("Money in", "Two sent you 10.00 THB", "9");
        // The next 3-second tick reloads the list; it is scrolled as soon as the reload starts.
        for (int i = 0; list.getAdapter().getItemCount() > 0; i++) {
            assertTrue(i < 1000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The scroll hits the list while it is empty and waiting to refill. The wait then requires
        // 50 items again.
        list.scrollBy(0, 3000);
        waitUntil("the reloaded history", itemCount(list, 50));
        list.scrollToPosition(0);
        // After scrolling back, the top row is the newest transfer.
        assertEquals("+10.00", text(history(main).get(0), R.id.tvYodItemHis));
    }

    @Test
    public void withTheAppInTheBackgroundAMessageNotifiesAndOpensTheMainScreen() throws Exception {
        Activity main = logIn(launch(), "0811111111", "pass1111");
        appTaskRuns();
        goAway(main);
        push("Money in", "Two sent you 10.00 THB", "5");
        // In the background the message is notified under its own id, 5. The stored count stays 0,
        // and the notification opens MainActivity rather than the login screen.
        Notification notification = notifications().getNotification(5);
        assertEquals("Money in", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two sent you 10.00 THB", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, storedCount());
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The host's part: the push service hands a message to the app's service. */
    private void push(String title, String text, String id) {
        // The payload keys are title, text and id. A null id goes in as a null value, which
        // HashMap allows.
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("text", text);
        data.put("id", id);
        // A new service instance is built and created for every message, and onMessageReceived is
        // called with a RemoteMessage made from the map.
        Robolectric.buildService(FireBaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        idle();
    }

    /** The system's part: a task of the app is listed as running. */
    private void appTaskRuns() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, LoginActivity.class);
        // setTasks replaces the task list with this single entry, whose base activity is the login
        // activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The history rows shown (type 1 rows have an amount). */
    private List<View> history(Activity main) {
        return rows(main, R.id.rcyHisPay, R.id.tvYodItemHis);
    }

    private Callable<Boolean> historyRows(final Activity main, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row count must be equal, so a wait for 4 rows is not met by 5.
                return history(main).size() == count;
            }
        };
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int storedCount() {
        // -1 marks a value that was never stored, which keeps it distinct from the 0 left after
        // clearing.
        return new AllCommand().getIntShare(app, Utils.SHARE_COUNT_BRANT, -1);
    }

    /** The count of the last badge update the launcher received. */
    private int badge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans newest first, so after badge broadcasts of 1 and then 2 this returns 2. -1 means
        // no BADGE broadcast was found, or the latest one has no badge_count.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }
}
