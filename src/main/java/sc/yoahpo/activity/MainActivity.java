/*
 * Hosts a three-tab bottom menu and swaps fragments in one container, frameMain. It also reacts to
 * posts on a shared bus and shows a pulsing banner when a web login is flagged. onCreate builds
 * the views and helpers, adds the Home, Pay and Setting fragments once with their tags, and picks
 * the first tab. After that, tab clicks and bus events call onManagerFragment, which attaches the
 * chosen fragment, detaches the current one and restyles the menu through onFocusMenu. The
 * selected tab index, pageFocus, survives recreation through the instance-state bundle, and
 * lifecycle callbacks write values under Utils.SHARE_ONLINE_APP and start or clear ThreadUpCredit.
 */
package sc.yoahpo.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import sc.yoahpo.Fragment.HomeFragment;
import sc.yoahpo.Fragment.ThreadUpCredit;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.pay.PayFragment;
import sc.yoahpo.setting.SettingFragment;
import sc.yoahpo.view.CustomVisibilityLinearLayout;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout lnTabMenuHome, lnTabMenuPay, lnTabMenuSetting,lnCloseLoginOnWeb;
    private ImageView imgTabMenuHome, imgTabMenuPay, imgTabMenuSetting;
    private TextView tvTabMenuHome, tvTabMenuPay, tvTabMenuSetting,tvLoginOnWeb;
    /**
     * Tags given to each fragment when it is added. onManagerFragment finds the fragments again by
     * these tags and compares them with the tag of the fragment in frameMain.
     */
    private String TAG_HOME = "HOME", TAG_PAY = "PAY", TAG_SETTING = "SETTING";
    /**
     * Tab indexes. Their values 0, 1 and 2 must match the case labels in onFocusMenu, which
     * switches on literals rather than on these fields.
     */
    private int iKey_Home = 0, iKey_Pay = 1, iKey_Setting = 2;
    private CustomVisibilityLinearLayout lnAreaLoginOnWeb;
    private Dialog mDialog;
    private ObjectAnimator animatorLoginOnWeb;
    private AllCommand allCommand;
    private KeyLang keyLang;

    /**
     * The first back press sets this, and a posted Runnable clears it 2000 ms later. A second
     * press while it is true exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Index of the highlighted tab. Only onFocusMenu writes it, and onSaveInstanceState saves it
     * so the highlight survives recreation.
     */
    private int pageFocus = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageFocus", pageFocus);
    }

    /**
     * The FragmentManager restores the fragments itself, which is why onCreate skips
     * addFragmentFirst when a bundle exists. Here only the saved index is read back, and
     * onFocusMenu reapplies the tab styling for it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            pageFocus = savedInstanceState.getInt("pageFocus");
            onFocusMenu(pageFocus);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering lets Otto deliver ModelBus posts to onBusEvent. onDestroy undoes it.
        BusProvider.getInstance().register(this);
        setContentView(R.layout.activity_main);
        // initView must run before onSetTextToView and every other use of allCommand or keyLang,
        // because initView creates both objects; calling them earlier would throw a
        // NullPointerException.
        initView();
        onSetTextToView();
        allCommand.saveIntShare(MainActivity.this, Utils.SHARE_ONLINE_APP, 1);
        ThreadUpCredit.getInstance().init();

        // Fragments are added only on a fresh start. On recreation the FragmentManager already
        // holds them, and adding again would create a second set under the same tags.
        if (savedInstanceState == null) {
            String qrcode = allCommand.getStringShare(MainActivity.this, Utils.SHARE_QRCODE_LINK_MEM, "").trim();
            // A stored, non-blank QR code link opens the Pay tab: addFragmentFirst(true) leaves
            // Pay attached and onFocusMenu(1) highlights it. Otherwise Home stays attached, and
            // pageFocus, still 0 on a fresh start, highlights Home.
            if (qrcode.length() > 0) {
                addFragmentFirst(true);
                onFocusMenu(iKey_Pay);
            } else {
                addFragmentFirst(false);
                onFocusMenu(pageFocus);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Views are compared by identity with the fields set in initView. Clicks on any other view
        // are ignored.
        if (view == lnTabMenuHome) {
            onManagerFragment(iKey_Home);
        } else if (view == lnTabMenuPay) {
            onManagerFragment(iKey_Pay);
        } else if (view == lnTabMenuSetting) {
            onManagerFragment(iKey_Setting);
        }else if(view == lnCloseLoginOnWeb){
            // The banner's close control asks the server to clear the web login. The banner is
            // hidden only after the reply carries status "1".
            onUpDateLoginOnWeb();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause writes 2, onCreate and onResume write 1, and onDestroy writes 0 under the same
        // key, so the stored value shows which of these callbacks ran last.
        allCommand.saveIntShare(MainActivity.this, Utils.SHARE_ONLINE_APP, 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground restarts the ThreadUpCredit timer, clears the notification
        // badge and resets the count stored under Utils.SHARE_COUNT_BRANT to 0.
        ThreadUpCredit.getInstance().onStartTime();
        allCommand.onClearNotificationBadger();
        allCommand.saveIntShare(MainActivity.this, Utils.SHARE_COUNT_BRANT, 0);
        allCommand.saveIntShare(MainActivity.this, Utils.SHARE_ONLINE_APP, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        allCommand.saveIntShare(MainActivity.this, Utils.SHARE_ONLINE_APP, 0);
        // onClear pairs with init in onCreate. The bus is unregistered last, so no posts reach
        // this destroyed activity.
        ThreadUpCredit.getInstance().onClear();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 ms sets the flag and shows the toast. A second press at 1500 ms
        // clears the stored data and exits, but a press at 2500 ms finds the flag reset and only
        // shows the toast again.
        if (!doubleBackToExitPressedOnce) {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, allCommand.getLangFromJson(keyLang.getExitApp()), Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread, so the Runnable resets the flag on that
            // same thread with no locking.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        } else {
            // Stored payment, bill and login data are emptied before the activity finishes.
            onClearData();
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onBusEvent(ModelBus bus) {
        // Each post is matched by its page code. Codes other than the four tested here are
        // ignored.
        if (bus != null) {
            if (bus.getPage() == Utils.KEY_UP_HIS_BACK_QRCODE) {
                // Tab labels are reloaded through getLangFromJson before the switch to Home.
                onSetTextToView();
                onManagerFragment(iKey_Home);
            } else if (bus.getPage() == Utils.KEY_LOGOUT) {
                // Logout empties the stored phone, country and login JSON, marks registration as
                // not done and sets the lock flag, all before LoginActivity opens.
                allCommand.saveIntShare(MainActivity.this, Utils.SHARE_ONLINE_APP, 0);
                allCommand.saveStringShare(MainActivity.this, Utils.SHARE_PHONE_NUMBER, "");
                allCommand.saveStringShare(MainActivity.this, Utils.SHARE_COUNTRY, "");
                allCommand.saveStringShare(MainActivity.this, Utils.SHARE_JSON_DATA_LOGIN, "");
                allCommand.saveBooleanShare(MainActivity.this, Utils.SHARE_REGISTER_SUCCESS, false);
                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                allCommand.saveBooleanShare(MainActivity.this, Utils.SHARE_IS_LOCK, true);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so going
                // back from the login screen cannot return here. finish() also ends this instance
                // at once.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }else if(bus.getPage() == Utils.KEY_SLIDE_LOGIN_ON_WEB){
                // Refreshes the banner from the stored web-login flag.
                onSetAlertLoginOnWeb();
            }else if(bus.getPage() == Utils.KEY_MAINNCE){
                // Passes the bus data string to onCheckMainece, the same call used for status "9"
                // in the update_device reply.
                allCommand.onCheckMainece(MainActivity.this, bus.getData());
            }
        }
    }

    //======================================================== Function ========================================================

    private void onManagerFragment(int type) {
        // The keyboard is hidden before any switch. When the tag of the fragment in frameMain
        // differs from the target tag, one transaction attaches the target, found by its tag, and
        // detaches the current fragment; otherwise the fragments stay as they are. The tab is
        // restyled either way. Example: on Pay, tapping Home attaches HomeFragment and detaches
        // PayFragment, while tapping Pay again only reapplies the styling.
        allCommand.hideKeyboard(MainActivity.this);
        if (type == iKey_Home) {
            String tag = onFragmentIsShow(R.id.frameMain).trim();
            if (!tag.equals(TAG_HOME)) {
                HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(TAG_HOME);
                getSupportFragmentManager().beginTransaction().attach(fragment).detach(onFragmentIsShow()).commit();
            }
            onFocusMenu(iKey_Home);
        } else if (type == iKey_Pay) {
            String tag = onFragmentIsShow(R.id.frameMain).trim();
            if (!tag.equals(TAG_PAY)) {
                PayFragment fragment = (PayFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAY);
                getSupportFragmentManager().beginTransaction().attach(fragment).detach(onFragmentIsShow()).commit();
            }
            onFocusMenu(iKey_Pay);
        }

        // The Setting branch is a separate if, but type holds one value, so at most one of the
        // three branches runs per call.
        if (type == iKey_Setting) {
            String tag = onFragmentIsShow(R.id.frameMain).trim();
            if (!tag.equals(TAG_SETTING)) {
                SettingFragment fragment = (SettingFragment) getSupportFragmentManager().findFragmentByTag(TAG_SETTING);
                getSupportFragmentManager().beginTransaction().attach(fragment).detach(onFragmentIsShow()).commit();
            }
            onFocusMenu(iKey_Setting);
        }
    }

    /**
     * Returns the tag of the fragment frameMain holds, or "" when it holds none, so an empty
     * container matches none of the three tags.
     */
    private String onFragmentIsShow(int id) {
        String sFragment = "";
        Fragment fragment = getSupportFragmentManager().findFragmentById(id);
        if (fragment != null) {
            sFragment = fragment.getTag();
        }
        return sFragment;
    }

    /**
     * Same lookup as above, but it returns the Fragment itself, or null when frameMain holds none.
     * Its result is the fragment detached during a switch.
     */
    private Fragment onFragmentIsShow() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameMain);
        if (fragment != null) {
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * All three fragments are added to frameMain under their tags so that later switches can find
     * them with findFragmentByTag. Two are detached in the same transaction that adds them,
     * leaving one attached. Example: true leaves Pay attached and Setting and Home detached; false
     * leaves Home attached and Setting and Pay detached. The three commits of each call run in the
     * order they are made.
     */
    private void addFragmentFirst(boolean isFocusWhenSacn) {
        SettingFragment settingFragment = SettingFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.frameMain, settingFragment, TAG_SETTING).detach(settingFragment).commit();
        if (isFocusWhenSacn) {
            HomeFragment homeFragment = HomeFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.frameMain, homeFragment, TAG_HOME).detach(homeFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.frameMain, PayFragment.newInstance(),  TAG_PAY).commit();
        } else {
            PayFragment payFragment = PayFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.frameMain, payFragment, TAG_PAY).detach(payFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.frameMain, HomeFragment.newInstance(),  TAG_HOME).commit();
        }
    }

    /**
     * Every tab is first reset to a transparent background and the unselected colour for icon tint
     * and text. Then only the tab matching type gets the selection background and the selected
     * colour. A type outside 0 to 2 leaves all three tabs unselected, but pageFocus still stores
     * it.
     */
    private void onFocusMenu(int type) {
        pageFocus = type;
        lnTabMenuHome.setBackgroundResource(android.R.color.transparent);
        lnTabMenuPay.setBackgroundResource(android.R.color.transparent);
        lnTabMenuSetting.setBackgroundResource(android.R.color.transparent);
        // ColorStateList.valueOf wraps one colour for every state, so the tint does not change
        // when the tab is pressed.
        ImageViewCompat.setImageTintList(imgTabMenuHome, ColorStateList.valueOf(getResources().getColor(R.color.color_txt_menu_bottom_u)));
        ImageViewCompat.setImageTintList(imgTabMenuPay, ColorStateList.valueOf(getResources().getColor(R.color.color_txt_menu_bottom_u)));
        ImageViewCompat.setImageTintList(imgTabMenuSetting, ColorStateList.valueOf(getResources().getColor(R.color.color_txt_menu_bottom_u)));
        tvTabMenuHome.setTextColor(getResources().getColor(R.color.color_txt_menu_bottom_u));
        tvTabMenuPay.setTextColor(getResources().getColor(R.color.color_txt_menu_bottom_u));
        tvTabMenuSetting.setTextColor(getResources().getColor(R.color.color_txt_menu_bottom_u));
        switch (type) {
            case 0:
                lnTabMenuHome.setBackgroundResource(R.drawable.bg_menu_select);
                ImageViewCompat.setImageTintList(imgTabMenuHome, ColorStateList.valueOf(getResources().getColor(R.color.color_txt_menu_bottom_s)));
                tvTabMenuHome.setTextColor(getResources().getColor(R.color.color_txt_menu_bottom_s));
                break;
            case 1:
                lnTabMenuPay.setBackgroundResource(R.drawable.bg_menu_select);
                ImageViewCompat.setImageTintList(imgTabMenuPay, ColorStateList.valueOf(getResources().getColor(R.color.color_txt_menu_bottom_s)));
                tvTabMenuPay.setTextColor(getResources().getColor(R.color.color_txt_menu_bottom_s));
                break;
            case 2:
                lnTabMenuSetting.setBackgroundResource(R.drawable.bg_menu_select);
                ImageViewCompat.setImageTintList(imgTabMenuSetting, ColorStateList.valueOf(getResources().getColor(R.color.color_txt_menu_bottom_s)));
                tvTabMenuSetting.setTextColor(getResources().getColor(R.color.color_txt_menu_bottom_s));
                break;
        }
    }

    /**
     * Empties the stored member, payment, bill and new-phone values and resets two payment success
     * flags. In this class it is called only on a confirmed back-press exit, not on logout.
     */
    private void onClearData() {
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_JSON_DATA_MEM, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_JSON_DATA_LOGIN, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_JSON_PB, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_QRCODE_SCAN_MEM, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_CURRENCY_PAY, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_MONEY_PAY, "");

        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_QRCODE_FROM_BILL, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_QRCODE_TO_BILL, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_DATE_BILL, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_MONEY_BILL, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_CURRENCY_BILL, "");

        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_MONEY_MAX_PAY, "");
        allCommand.saveBooleanShare(MainActivity.this, Utils.SHARE_SUCCESS_PAY, false);
        allCommand.saveBooleanShare(MainActivity.this, Utils.SHARE_SUCCESS_SCAN_PAY, false);

        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_PHONE_NUMBER_NEW, "");
        allCommand.saveStringShare(MainActivity.this, Utils.SHARE_COUNTRY_NEW, "");
    }

    private void onUpDateLoginOnWeb(){
        // Without a connection nothing happens: no dialog appears and no message is shown.
        if(allCommand.isConnectingToInternet()){
            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
            // AsyncTasks instead of queuing on the default serial executor.
            new AsyncTask<String, Void, String>() {
                // The field initialisers of the anonymous AsyncTask run when it is constructed on
                // the main thread. The stored URL, language, QR code and hashed values are
                // therefore read before any background work begins.
                String urlServer = allCommand.getStringShare(MainActivity.this, Utils.SHARE_SAVE_URL, "");
                String lang = allCommand.getStringShare(MainActivity.this, Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String myQrCode = allCommand.getDataFromJson(MainActivity.this, "m_qrcode");

                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The loading dialog is shown on the main thread before the post, and
                    // onPostExecute dismisses it.
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        RequestBody formBody = new FormEncodingBuilder()
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .add("txt_code", myQrCode)
                                .build();
                        onShowLogCat("Data Url", "mid = " + mid + "\ntoken = " + token + "\ncode = " + code + "\nname = " + qrcode + "\nlang = " + lang + "\ntxt_code = " + myQrCode);
                        // The form goes to the stored server URL with update_device.php appended.
                        // Any exception yields "" instead of a reply.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "update_device.php", formBody);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get update_device From Server " + e.getMessage());
                        // An empty reply makes the JSON parse in onPostExecute fail; its catch
                        // then shows the generic try-again error.
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (isDestroyed()) return;
                    try {
                        mDialog.dismiss();
                        mDialog.cancel();
                        onShowLogCat("data Check update_device", s);
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        String status = jsonObject.getString("status").trim();
                        // Status "1" stores "0" as the web-login flag and empties the stored name,
                        // so the onSetAlertLoginOnWeb call that follows takes its else branch and
                        // hides the banner. Status "2" shows the server text under the "massage"
                        // key, and "9" passes the data field, or "" when it is null, to
                        // onCheckMainece. Any other status only closes the dialog.
                        if (status.equals("1")) {
                            allCommand.saveStringShare(MainActivity.this, Utils.SHARE_M_LOGIN_WEB, "0");
                            allCommand.saveStringShare(MainActivity.this, Utils.SHARE_M_DNAME, "");
                            onSetAlertLoginOnWeb();
                        } else if (status.equals("2")) {
                            allCommand.dialogError(MainActivity.this, jsonObject.getString("massage"));
                        } else if (status.equals("9")) {
                            if (jsonObject.isNull("data")) {
                                allCommand.onCheckMainece(MainActivity.this, "");
                            } else {
                                allCommand.onCheckMainece(MainActivity.this, jsonObject.getString("data").trim());
                            }
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set update_device From Server " + e.getMessage());
                        allCommand.dialogError(MainActivity.this, allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sets the three tab labels from keyLang keys. It runs at creation and again on the QR code
     * history post.
     */
    private void onSetTextToView() {
        tvTabMenuHome.setText(allCommand.getLangFromJson(keyLang.getMenuHome()));
        tvTabMenuPay.setText(allCommand.getLangFromJson(keyLang.getMenuTransfer()));
        tvTabMenuSetting.setText(allCommand.getLangFromJson(keyLang.getMenuSetting()));
    }

    /**
     * Creates allCommand, keyLang and the loading dialog before looking up views, so every later
     * method can use them. The three tabs and the banner's close control all report to onClick.
     */
    private void initView() {
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        mDialog = allCommand.dialogLoading(MainActivity.this);

        lnTabMenuHome = (LinearLayout) findViewById(R.id.lnTabMenuHome);
        lnTabMenuPay = (LinearLayout) findViewById(R.id.lnTabMenuPay);
        lnTabMenuSetting = (LinearLayout) findViewById(R.id.lnTabMenuSetting);
        lnTabMenuHome.setOnClickListener(this);
        lnTabMenuPay.setOnClickListener(this);
        lnTabMenuSetting.setOnClickListener(this);

        imgTabMenuHome = (ImageView) findViewById(R.id.imgTabMenuHome);
        imgTabMenuPay = (ImageView) findViewById(R.id.imgTabMenuPay);
        imgTabMenuSetting = (ImageView) findViewById(R.id.imgTabMenuSetting);

        tvTabMenuHome = (TextView) findViewById(R.id.tvTabMenuHome);
        tvTabMenuPay = (TextView) findViewById(R.id.tvTabMenuPay);
        tvTabMenuSetting = (TextView) findViewById(R.id.tvTabMenuSetting);

        tvLoginOnWeb = (TextView) findViewById(R.id.tvLoginOnWeb);
        lnAreaLoginOnWeb = (CustomVisibilityLinearLayout) findViewById(R.id.lnAreaLoginOnWeb);
        lnCloseLoginOnWeb = (LinearLayout) findViewById(R.id.lnCloseLoginOnWeb);
        lnCloseLoginOnWeb.setOnClickListener(this);
    }

    /**
     * The banner shows only when the stored flag, trimmed, equals "1". Its text is the alert
     * phrase, a space, then the m_login value read by getDataFromJson. The text is set only when
     * it differs, so repeated calls leave matching text unchanged.
     */
    private void onSetAlertLoginOnWeb(){
        String status = allCommand.getStringShare(MainActivity.this,Utils.SHARE_M_LOGIN_WEB,"");
        String sTextAlert = allCommand.getLangFromJson(keyLang.getAlertLoginWeb()) + " " + allCommand.getDataFromJson(MainActivity.this, "m_login");
        onShowLogCat("Check On Web",status + " : " + sTextAlert);
        if(status.trim().equals("1")){
            lnAreaLoginOnWeb.setVisibility(View.VISIBLE);
            if(!tvLoginOnWeb.getText().toString().trim().equals(sTextAlert)){
                tvLoginOnWeb.setText(sTextAlert);
            }

            // Alpha runs from 0.3 to 1.0 over 1000 ms and then back. It reverses until the flag
            // clears, so one full pulse takes 2000 ms. The pulse already running is ended first.
            if (animatorLoginOnWeb != null) {
                animatorLoginOnWeb.cancel();
            }
            // "Alpha" names the view's alpha property, which ObjectAnimator updates through
            // setAlpha.
            ObjectAnimator animator = ObjectAnimator.ofFloat(tvLoginOnWeb,"Alpha",0.3F,1.0F);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(1000);
            animator.start();
            animatorLoginOnWeb = animator;
        }else{
            // Hiding empties the text, sets the banner to GONE and stops the pulse. clearAnimation
            // removes only a view Animation, so the ObjectAnimator is cancelled separately.
            tvLoginOnWeb.setText("");
            lnAreaLoginOnWeb.setVisibility(View.GONE);
            tvLoginOnWeb.clearAnimation();
            if (animatorLoginOnWeb != null) {
                animatorLoginOnWeb.cancel();
            }
        }
    }
    //==================================================== Show Log Cat ========================================================

    // Logging is disabled; kept as a no-op hook.
    public void onShowLogCat(String tag, String message) {
    }

}
