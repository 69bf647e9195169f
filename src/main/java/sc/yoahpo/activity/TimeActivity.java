/*
 * Counts down a login lock once per second on the main thread, starting from the seconds saved
 * under SHARE_TIME_COUNT_LOCK and writing each new value back, so the countdown resumes where it
 * stopped. When the count reaches zero, it clears the saved login, phone, country and registration
 * data, opens LoginActivity in a fresh task and closes itself. onDestroy drops pending messages,
 * so no tick runs after the screen is gone.
 */
package sc.yoahpo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class TimeActivity extends AppCompatActivity {
    //vl
    private Handler mTimeHandler;

    //fr init value
    private AllCommand allCommand;
    private KeyLang keyLang;

    //fr view
    private TextView tvTitleTime, tvTitleCount, tvCount, tvUniteCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        initView();
        onSetTextToView();
        // A recreated activity goes on from the seconds saved at the last tick.
        onTreadTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimeHandler != null) {
            // A null token matches every queued message and callback, so the next scheduled tick
            // is discarded.
            mTimeHandler.removeCallbacksAndMessages(null);
            mTimeHandler = null;
        }
    }

    private void onTreadTime() {
        mTimeHandler = new Handler(Looper.getMainLooper() /*UI thread*/) {
            @Override
            public void handleMessage(Message msg) {
                onShowLogCat("TimeBlockLogin", String.format("%02d", msg.arg1));
                // Each message carries the remaining seconds in arg1 and schedules one successor
                // with arg1 - 1. Example: a saved 3 shows 2, 1 and 0 on three ticks one second
                // apart, and the fourth tick, with arg1 0, takes the else branch and logs out.
                if (msg.arg1 > 0) {
                    tvCount.setText(String.valueOf(msg.arg1 - 1));
                    allCommand.saveStringShare(TimeActivity.this, Utils.SHARE_TIME_COUNT_LOCK, String.valueOf(msg.arg1 - 1));


                    // A new Message is built instead of resending msg, because the looper recycles
                    // msg once handleMessage returns.
                    Message message = new Message();
                    message.arg1 = msg.arg1 - 1;
                    mTimeHandler.sendMessageDelayed(message, 1000);
                } else {
                    tvCount.setText("0");
                    allCommand.saveStringShare(TimeActivity.this, Utils.SHARE_TIME_COUNT_LOCK, "0");

                    allCommand.saveStringShare(TimeActivity.this, Utils.SHARE_M_DNAME, "");
                    allCommand.saveStringShare(TimeActivity.this, Utils.SHARE_M_LOGIN_WEB, "0");
                    allCommand.saveIntShare(TimeActivity.this, Utils.SHARE_ONLINE_APP, 0);
                    allCommand.saveStringShare(TimeActivity.this, Utils.SHARE_PHONE_NUMBER, "");
                    allCommand.saveStringShare(TimeActivity.this, Utils.SHARE_COUNTRY, "");
                    allCommand.saveStringShare(TimeActivity.this, Utils.SHARE_JSON_DATA_LOGIN, "");
                    allCommand.saveBooleanShare(TimeActivity.this, Utils.SHARE_REGISTER_SUCCESS, false);

                    Intent intent = new Intent(TimeActivity.this, LoginActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity already in the
                    // task, so back cannot return to the locked screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    finish();
                }
            }
        };

        // The saved value must parse as an int. When nothing is saved, the first tick, one second
        // later, already sees 0 and logs out.
        String s = allCommand.getStringShare(this, Utils.SHARE_TIME_COUNT_LOCK, "0");
        Message message = new Message();
        message.arg1 = Integer.parseInt(s);
        mTimeHandler.sendMessageDelayed(message, 1000);
    }

    private void onSetTextToView() {
        tvTitleTime.setText(allCommand.getLangFromJson(keyLang.getBlockLogin()));
        tvTitleCount.setText(allCommand.getLangFromJson(keyLang.getTimeRemain()));
        // Shows the raw saved count before the first tick. It is blank when nothing is saved, even
        // though the countdown then starts from 0.
        tvCount.setText(allCommand.getStringShare(TimeActivity.this, Utils.SHARE_TIME_COUNT_LOCK, ""));
        tvUniteCount.setText(allCommand.getLangFromJson(keyLang.getSecond()));
    }

    private void initView() {
        //fr init value
        allCommand = new AllCommand();
        keyLang = new KeyLang();

        tvTitleTime = (TextView) findViewById(R.id.tvTitleTime);
        tvTitleCount = (TextView) findViewById(R.id.tvTitleCount);
        tvCount = (TextView) findViewById(R.id.tvCount);
        tvUniteCount = (TextView) findViewById(R.id.tvUniteCount);
    }

    private void onShowLogCat(String msg, String con) {
    }
}
