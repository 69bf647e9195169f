/*
 * Shows a maintenance screen whose title, help link and update button text come from language
 * keys, and whose note text comes from the saved SHARE_CON_NOTE preference. Tapping update sends a
 * background GET to checkOpen.php with hashed identifiers while a loading dialog is shown. When
 * the reply's con_service is 1, the saved note is deleted and the screen closes; otherwise the
 * screen stays open. A failed reply offers a retry, and tapping help opens HelpActivity.
 */
package sc.yoahpo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class MainnceActivity extends AppCompatActivity implements View.OnClickListener {
    //init value
    private KeyLang keyLang;
    private AllCommand allCommand;


    //fr view
    private TextView tvTitleMainnance, tvTimeMainnance, tvUpdate, tvHelper;

    //fr process
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainnance);
        // initView must run first, because onSetTextToView and setOnClickToView dereference
        // allCommand, keyLang and the TextViews it assigns.
        initView();
        onSetTextToView();
        setOnClickToView();
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so only the two TextViews registered in setOnClickToView
        // trigger an action and any other view is ignored.
        if (v == tvUpdate) {
            onLoadUpdate();
        } else if (v == tvHelper) {
            startActivity(new Intent(MainnceActivity.this, HelpActivity.class));
        }
    }

    private void onLoadUpdate() {
        // Runs on the thread-pool executor rather than the default serial one, so this request is
        // not queued behind other AsyncTasks in the app.
        new AsyncTask<String, Void, String>() {
            // These initializers run on the calling thread when the task is created, so
            // preferences are read before the background work starts. The saved URL is used as a
            // bare prefix, so it must already end with the path separator for checkOpen.php to
            // follow it. The language falls back to LANG_DEFAULT when none is saved.
            String urlServer = allCommand.getStringShare(MainnceActivity.this, Utils.SHARE_SAVE_URL, "");
            String lang = allCommand.getStringShare(MainnceActivity.this, Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
            String mid = allCommand.getMIDIsMD5();
            String token = allCommand.getUserIsMD5();
            String code = allCommand.getPassIsMD5();
            String qrcode = allCommand.getQRCodeIsMD5();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog shown here is dismissed in onPostExecute once the request has
                // finished.
                mDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {
                // When the request throws, this empty string is what onPostExecute receives.
                String data = "";

                try {
                    String url = urlServer + "checkOpen.php?mid=" + mid + "&token=" + token + "&code=" + code + "&name=" + qrcode + "&lang=" + lang;
                    data = allCommand.GET_OK_HTTP_SendData(url);
                } catch (Exception e) {
                    onShowLogCat("***Err***", "get checkOpen From Server " + e.getMessage());
                }
                return data;
            }

            @Override
            protected void onPostExecute(String s) {
                // The screen was rotated or closed while the request ran: its views and dialog are gone.
                if (isDestroyed()) return;
                try {
                    onShowLogCat("data Check checkOpen", s);
                    mDialog.dismiss();
                    mDialog.cancel();
                    JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));

                    // A missing or null con_service counts as 0 and leaves the screen open; only
                    // the exact value 1 closes it.
                    int conService = 0;
                    if (!jsonObject.isNull("con_service")) {
                        conService = jsonObject.getInt("con_service");
                    }

                    if (conService == 1) {
                        // The note is removed before finish, so a later maintenance screen shows
                        // an empty note unless one is saved again.
                        allCommand.deleteShareData(MainnceActivity.this, Utils.SHARE_CON_NOTE);
                        finish();
                    }

                } catch (Exception e) {
                    onShowLogCat("***Err***", "set Login From Server " + e.getMessage());
                    // Any failure while reading the reply shows a warning whose button dismisses
                    // it and calls onLoadUpdate again, so each retry builds a new task that
                    // re-reads the saved URL and language.
                    allCommand.dialogWarning404(MainnceActivity.this, allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            onLoadUpdate();
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setOnClickToView() {
        tvUpdate.setOnClickListener(this);
        tvHelper.setOnClickListener(this);
    }

    private void onSetTextToView() {
        tvTitleMainnance.setText(allCommand.getLangFromJson(keyLang.getMaintenance()));
        tvTimeMainnance.setText(allCommand.getStringShare(MainnceActivity.this, Utils.SHARE_CON_NOTE, ""));
        tvHelper.setText(allCommand.getLangFromJson(keyLang.getHelp()));
        // OR-ing in the underline flag keeps the view's existing paint flags instead of replacing
        // them.
        tvHelper.setPaintFlags(tvHelper.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvUpdate.setText(allCommand.getLangFromJson(keyLang.getUpdate()));
    }

    private void initView() {
        //init value
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        //fr process
        mDialog = allCommand.dialogLoading(this);

        tvTitleMainnance = (TextView) findViewById(R.id.tvTitleMainnance);
        tvTimeMainnance = (TextView) findViewById(R.id.tvTimeMainnance);
        tvUpdate = (TextView) findViewById(R.id.tvUpdate);
        tvHelper = (TextView) findViewById(R.id.tvHelper);
    }

    private void onShowLogCat(String msg, String con) {
    }
}
