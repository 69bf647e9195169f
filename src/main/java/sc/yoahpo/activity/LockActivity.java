/*
 * Shows a lock notice whose title is entry "12" of the service-message JSON. Tapping the back area
 * marks the app as locked, resets the stored login values, and restarts at LoginActivity in a
 * fresh task. Every finish() plays a slide-out animation.
 */
package sc.yoahpo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class LockActivity extends AppCompatActivity {

    private LinearLayout lnAreaBackLock;
    private TextView tvTitleLock;
    private TextView tvBackLock;

    private AllCommand allCommand;
    private KeyLang keyLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        allCommand = new AllCommand();
        keyLang = new KeyLang();

        lnAreaBackLock = (LinearLayout) findViewById(R.id.lnAreaBackLock);
        tvBackLock = (TextView) findViewById(R.id.tvBackLock);
        tvTitleLock = (TextView) findViewById(R.id.tvTitleLock);

        try {
            // If parsing fails, the back label is also left as the layout's default, because its
            // setText comes after the parse inside the try.
            JSONObject msg = new JSONObject(allCommand.coverStringFromServerObject(allCommand.getLangFromJson(keyLang.getServiceMessage())));
            tvBackLock.setText(allCommand.getLangFromJson(keyLang.getBack()));
            // A missing or JSON-null key "12" gives an empty title instead of throwing.
            tvTitleLock.setText(msg.isNull("12") ? "" : msg.getString("12"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        lnAreaBackLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared values are written before the login screen starts, so LoginActivity
                // already sees the locked state and the reset login values.
                allCommand.saveBooleanShare(LockActivity.this, Utils.SHARE_IS_LOCK, true);
                allCommand.saveStringShare(LockActivity.this, Utils.SHARE_M_LOGIN_WEB, "0");
                allCommand.saveStringShare(LockActivity.this, Utils.SHARE_M_DNAME, "");
                Intent intent = new Intent(LockActivity.this, LoginActivity.class);
                // Clearing the task removes this screen and the earlier ones, so back from the
                // login screen cannot return to them.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
