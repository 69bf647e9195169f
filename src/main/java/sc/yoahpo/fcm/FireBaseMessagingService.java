/*
 * Turns data-payload push messages into alerts whose form depends on whether the app has a running
 * task and on a stored online-state integer. onMessageReceived hands every message to
 * onNotificationOHOPay, which reads title, text and id from the data map, consults isRunning, and
 * then posts a notification, vibrates, or does nothing. Values read and written through AllCommand
 * (the online state, a success flag and a badge counter) are the state this service shares with
 * the rest of the app. Before each notification that updates the badge, the counter is
 * incremented, and its stored value is then pushed to the launcher icon with ShortcutBadger.
 */
package sc.yoahpo.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;

public class FireBaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data map is read, so a message's notification block, if any, plays no part in
        // what is shown.
        onNotificationOHOPay(remoteMessage);
    }

    /**
     * Any exception in here, including a failed parse of the id or an unexpected system service
     * result, is swallowed by the catch at the end. Steps already done, such as a saved counter,
     * are not rolled back.
     */
    private void onNotificationOHOPay(RemoteMessage remoteMessage) {
        try {
            AllCommand mCommand = new AllCommand();

            // Title and text may be null when the keys are absent. The builder then shows an empty
            // title or text rather than failing.
            String strTitle = remoteMessage.getData().get("title");
            String strText = remoteMessage.getData().get("text");
            String strIdRemote  = remoteMessage.getData().get("id");
            // A missing id, a payload id of the text "null" or an empty id becomes "0". The id is
            // later passed to Integer.parseInt, so it must be a decimal int.
            if (strIdRemote == null || strIdRemote.trim().equals("null") || strIdRemote.length() <= 0) {
                strIdRemote = "0";
            }

            // Only the values 0, 1 and 2 are handled. Any other stored value leaves the
            // running-app branch without setting the success flag or alerting.
            int onlineState = 0;

            // State 0 and the not-running branch both open LoginActivity and raise the badge.
            // State 2 opens MainActivity and leaves the badge count alone.
            if (isRunning(this)) {

                onlineState = mCommand.getIntShare(FireBaseMessagingService.this, Utils.SHARE_ONLINE_APP, 0);
                if (onlineState == 0) {

                    mCommand.saveBooleanShare(FireBaseMessagingService.this, Utils.SHARE_SUCCESS_PAY, true);

                    // Example: a stored count of 4 becomes 5, is saved, and is read back at the
                    // badge step so the icon shows 5.
                    int countNumberMess = mCommand.getIntShare(FireBaseMessagingService.this, Utils.SHARE_COUNT_BRANT, 0);
                    countNumberMess = countNumberMess + 1;

                    mCommand.saveIntShare(FireBaseMessagingService.this, Utils.SHARE_COUNT_BRANT, countNumberMess);

                    Intent resultIntent = new Intent(this, LoginActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addNextIntent(resultIntent);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every LoginActivity
                    // notification reuse one PendingIntent and update it in place, rather than
                    // creating a new one each time.
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    Uri soung = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // The channel id must match the channel created below on Android O and later.
                    // There, the channel's importance, lights and vibration govern, and the
                    // builder's priority, sound and lights apply only on older releases.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ohopay_id");
                    mBuilder.setContentTitle(strTitle);
                    mBuilder.setContentText(strText);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setSound(soung);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setColor(Color.parseColor("#c4000f"));
                    // Lights blink 1000 ms on and 300 ms off in the given color.
                    mBuilder.setLights(Color.parseColor("#c4000f"), 1000, 300);
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    mBuilder.setOngoing(false);
                    // BigTextStyle lets a long text expand in full instead of being cut to one
                    // line.
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle(mBuilder).bigText(strText));
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "ohopay_id";
                        CharSequence channelName = "ohopay_alert";
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        // Creating a channel whose id already exists keeps the user-visible
                        // settings it already has, so repeating this call on every message is
                        // harmless.
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                        notificationChannel.setDescription("");
                        notificationChannel.setShowBadge(true);
                        notificationChannel.canShowBadge();
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.enableVibration(true);
                        // The pattern alternates off and on times starting with off: 100 ms wait,
                        // 200 ms buzz, 300 ms wait, 400 ms buzz, 500 ms wait.
                        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                        mNotifyMgr.createNotificationChannel(notificationChannel);
                    }
                    // The payload id is the notification id, so a later message with the same id
                    // replaces the earlier one. All messages without an id share 0 and replace
                    // each other. A non-numeric id throws here, after the counter was already
                    // saved.
                    mNotifyMgr.notify(Integer.parseInt(strIdRemote), mBuilder.build());
                    ShortcutBadger.applyCount(getApplicationContext(), mCommand.getIntShare(FireBaseMessagingService.this, Utils.SHARE_COUNT_BRANT, 0));

                } else if (onlineState == 1) {
                    // State 1 only marks success and gives a short buzz. No notification is posted
                    // and the badge counter is untouched.
                    mCommand.saveBooleanShare(FireBaseMessagingService.this, Utils.SHARE_SUCCESS_PAY, true);
                    Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrate for 100 milliseconds
                    v.vibrate(100);
                } else if (onlineState == 2) {
                    mCommand.saveBooleanShare(FireBaseMessagingService.this, Utils.SHARE_SUCCESS_PAY, true);

                    Intent resultIntent = new Intent(this, MainActivity.class);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addNextIntent(resultIntent);
                    // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent and creates a
                    // fresh one for MainActivity.
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                    Uri soung = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ohopay_id");
                    mBuilder.setContentTitle(strTitle);
                    mBuilder.setContentText(strText);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setSound(soung);
                    mBuilder.setContentIntent(resultPendingIntent);
                    mBuilder.setColor(Color.parseColor("#c4000f"));
                    mBuilder.setLights(Color.parseColor("#c4000f"), 1000, 300);
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    mBuilder.setOngoing(false);
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle(mBuilder).bigText(strText));
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "ohopay_id";
                        CharSequence channelName = "ohopay_alert";
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                        notificationChannel.setDescription("");
                        notificationChannel.setShowBadge(true);
                        notificationChannel.canShowBadge();
                        notificationChannel.enableLights(true);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                        mNotifyMgr.createNotificationChannel(notificationChannel);
                    }
                    mNotifyMgr.notify(Integer.parseInt(strIdRemote), mBuilder.build());
                }

            } else {
                // Unlike the running-app branches, this path does not set the success flag. It
                // only counts, notifies and updates the badge.
                int countNumberMess = mCommand.getIntShare(FireBaseMessagingService.this, Utils.SHARE_COUNT_BRANT, 0);
                countNumberMess = countNumberMess + 1;

                mCommand.saveIntShare(FireBaseMessagingService.this, Utils.SHARE_COUNT_BRANT, countNumberMess);

                Intent resultIntent = new Intent(this, LoginActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri soung = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "ohopay_id");
                mBuilder.setContentTitle(strTitle);
                mBuilder.setContentText(strText);
                mBuilder.setAutoCancel(true);
                mBuilder.setSound(soung);
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setColor(Color.parseColor("#c4000f"));
                mBuilder.setLights(Color.parseColor("#c4000f"), 1000, 300);
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                mBuilder.setOngoing(false);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle(mBuilder).bigText(strText));
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "ohopay_id";
                    CharSequence channelName = "ohopay_alert";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    notificationChannel.setDescription("");
                    notificationChannel.setShowBadge(true);
                    notificationChannel.canShowBadge();
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                    mNotifyMgr.createNotificationChannel(notificationChannel);
                }
                mNotifyMgr.notify(Integer.parseInt(strIdRemote), mBuilder.build());
                ShortcutBadger.applyCount(getApplicationContext(), mCommand.getIntShare(FireBaseMessagingService.this, Utils.SHARE_COUNT_BRANT, 0));

            }

        } catch (Exception e) {
        }
    }

    // Shows a notification built from the data payload that opens the login screen.
    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Title, text and badge travel as extras so LoginActivity can read them once the
        // notification is tapped.
        Bundle bundle = new Bundle();
        bundle.putString("title", data.get("title"));
        bundle.putString("text", data.get("text"));
        bundle.putString("badge", data.get("badge"));
        intent.putExtras(bundle);

        // Request code 0 and flags 0 mean a matching existing PendingIntent is returned as is, so
        // its earlier extras stay in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This builder has no channel id, unlike the ones in onNotificationOHOPay.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(data.get("title"));
        notificationBuilder.setContentText(data.get("text"));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setColor(Color.parseColor("#c4000f"));
        notificationBuilder.setLights(Color.parseColor("#c4000f"), 1000, 300);
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle(notificationBuilder).bigText(data.get("text")));
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 means each call replaces the notification from the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Reports whether any task known to the system has a base activity from this app's package.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many tasks as the system will report.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            // The package names are compared ignoring case. The loop returns true at the first
            // match, and the method returns false for an empty list or when nothing matches.
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }
}
