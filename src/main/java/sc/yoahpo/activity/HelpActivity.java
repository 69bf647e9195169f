/*
 * Shows a help web page inside the app, with a loading dialog that covers the page until it has
 * loaded. The labels come from the language JSON through AllCommand and KeyLang. The system back
 * button is ignored, so the on-screen back area is the only way out.
 */
package sc.yoahpo.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class HelpActivity extends AppCompatActivity {

    private LinearLayout lnAreaBackHelp;
    private WebView mWebView;
    private TextView tvBackHelp;
    private TextView tvTitleHelp;
    private Dialog mDialog;

    private AllCommand allCommand;
    private KeyLang keyLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        allCommand = new AllCommand();
        keyLang = new KeyLang();
        mDialog = allCommand.dialogLoading(this);

        lnAreaBackHelp = (LinearLayout) findViewById(R.id.lnAreaBackHelp);
        mWebView = (WebView) findViewById(R.id.wbHelp);
        tvBackHelp = (TextView) findViewById(R.id.tvBackHelp);
        tvTitleHelp = (TextView) findViewById(R.id.tvTitleHelp);

        // JavaScript is turned on before loadUrl so that scripts on the help page run from the
        // first load.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new AppWebViewClients());
        mWebView.loadUrl(Utils.PATH_HELP + "_help.php");

        this.tvBackHelp.setText(allCommand.getLangFromJson(keyLang.getBack()));
        this.tvTitleHelp.setText(allCommand.getLangFromJson(keyLang.getHelp()));

        this.lnAreaBackHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * The empty body swallows the system back press, so only the click listener on lnAreaBackHelp
     * can close the screen.
     */
    @Override
    public void onBackPressed() { }


    /**
     * An inner class, so it can reach the activity's mDialog. The dialog is shown once, at
     * construction, and is hidden on each finished page load.
     */
    public class AppWebViewClients extends WebViewClient {
        public AppWebViewClients() {
            mDialog.show();
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every followed link in this same WebView. Returning true tells the WebView
            // that the navigation has been handled.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // show() is only called in the constructor, so later navigations run without a loading
            // dialog, and this dismiss has nothing left to hide.
            mDialog.dismiss();
            mDialog.cancel();
        }
    }

}
