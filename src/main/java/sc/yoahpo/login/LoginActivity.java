/*
 * Runs the app's entry screen. It picks a startup path, then drives a chain of server checks that
 * decides where the user goes next. onCreate does one of three things: it forwards a deep link to
 * an already running MainActivity, shows the login fragment at once when the lock flag is set, or
 * shows the start screen and arms a delayed runnable. onResume posts that runnable and onPause
 * cancels it, carrying the unspent delay across pauses; when it fires, onLoadLang requests
 * language, countries, service status and block status one after another. The last reply opens
 * TimeActivity or swaps in the PIN or login fragment from the tagged fragments that
 * addFragmentFirst placed in frameLogin.
 */
package sc.yoahpo.login;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import sc.yoahpo.R;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.activity.MainnceActivity;
import sc.yoahpo.activity.TimeActivity;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

import static sc.yoahpo.Utils.Utils.*;

public class LoginActivity extends AppCompatActivity {
    private AllCommand allCommand;
    private KeyLang keyLang;
    /**
     * time starts as the 500 ms splash delay. While the runnable is pending it holds the resume
     * timestamp, and after a pause it holds the unspent delay. delay_time keeps the delay last
     * posted so onPause can subtract the elapsed time from it.
     */
    private long delay_time, time = 500;
    /**
     * isLoading is set when a server chain starts and stops the runnable from starting a second
     * one. isCheckOpen marks that the service reported itself closed and the maintenance screen
     * was opened.
     */
    private boolean isLoading = false, isCheckOpen = false;
    /**
     * handler and runnable are created only on the start-screen path of onCreate. On the other
     * paths they stay null, which switches off the timer logic in onResume and onPause.
     */
    private Handler handler;
    private Runnable runnable;

    /*************
     * Instance State
     **********************/
    private String TAG_SCREEN = "SCREEN";
    /**
     * Tags under which addFragmentFirst registers the three fragments; onManagerFragment finds
     * them again by tag and compares them with the shown fragment's tag.
     */
    private String TAG_LOGIN = "LOGIN";
    private String TAG_CHECK_PIN = "CHECK_PIN";

    /**
     * Keys passed to onManagerFragment to pick the fragment to show; the values differ, so at most
     * one of its branches runs per call.
     */
    private int iKey_Screen = 0;
    private int iKey_Login = 1;
    private int iKey_CheckPin = 2;

    /**
     * Only the two flags are saved here; the fragments in frameLogin are restored by the fragment
     * manager itself, which is why onCreate adds them only when savedInstanceState is null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isLoading", isLoading);
        outState.putBoolean("isCheckOpen", isCheckOpen);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs before onResume, so the runnable posted there sees the
        // restored flags. time is not saved, so a recreated activity waits the full 500 ms again.
        // While the start screen still shows, the old activity's chain had not ended and stopped
        // with it, so this one loads again.
        isLoading = savedInstanceState.getBoolean("isLoading") && !onFragmentIsShow(R.id.frameLogin).equals(TAG_SCREEN);
        isCheckOpen = savedInstanceState.getBoolean("isCheckOpen");
    }

    /*************
     * Instance State
     **********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        // Writes the fixed backend base URL on every create, replacing any earlier value; each
        // request in onLoadLang reads it back and appends a script name, e.g. the base plus
        // lang_app.php.
        allCommand.saveStringShare(this, SHARE_SAVE_URL, "https://backend.example/");
        // Save the authority of the opening link as the QR code member link
        Uri uriSuport = getIntent().getData();
        // Only the authority is kept: a link whose host part is abc, with any path or query,
        // stores just abc. Without a link, whatever value was stored before is left in place.
        if (uriSuport != null) {
            String authoritySuport = uriSuport.getAuthority();
            allCommand.saveStringShare(this, SHARE_QRCODE_LINK_MEM, authoritySuport);
        }
        // Check Activity Main Is Running
        if (isActivityRunning(MainActivity.class) && uriSuport != null) {
            // Together with NEW_TASK, clearing the task restarts MainActivity as the root of a
            // fresh task, and finish removes this screen so back does not return to it.
            Intent iLinkSuport = new Intent(this, MainActivity.class);
            iLinkSuport.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(iLinkSuport);
            finish();
        } else if (allCommand.getBooleanShare(this, SHARE_IS_LOCK, false)) {
            // After recreation the fragment manager has already restored the tagged fragments, so
            // adding them again would put duplicates with the same tags into frameLogin.
            if (savedInstanceState == null) {
                addFragmentFirst(true); // check lock when back activity
            }
            // Clearing the flag here makes the next fresh launch take the start-screen path. In
            // this instance no handler is made, so no server chain runs and the login fragment
            // added above stays attached.
            allCommand.saveBooleanShare(this, SHARE_IS_LOCK, false);
        } else {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // A chain that is running or has finished leaves isLoading true, so a runnable
                    // posted again by a later onResume does nothing.
                    if (!isLoading) {
                        onLoadLang();
                    }
                }
            };
            if (savedInstanceState == null) {
                addFragmentFirst(false); // First run activity
            }
        }
    }

    /**
     * Shows one of the tagged fragments by attaching it and detaching whatever the container
     * currently holds, in a single transaction; when the target is already shown nothing happens,
     * so repeated calls change nothing.
     */
    private void onManagerFragment(int iNumberKey) {
        if (iNumberKey == iKey_Screen) {
            if (!onFragmentIsShow(R.id.frameLogin).trim().equals(TAG_SCREEN)) {
                Fragment fragmentDetach, fragmentAttach;
                fragmentAttach = getSupportFragmentManager().findFragmentByTag(TAG_SCREEN);
                fragmentDetach = onFragmentIsShow();
                // commitAllowingStateLoss lets this run from a network callback that arrives after
                // onSaveInstanceState, where commit would throw.
                getSupportFragmentManager().beginTransaction().attach(fragmentAttach).detach(fragmentDetach).commitAllowingStateLoss();
            }
        } else if (iNumberKey == iKey_Login) {
            if (!onFragmentIsShow(R.id.frameLogin).trim().equals(TAG_LOGIN)) {
                Fragment fragmentDetach, fragmentAttach;
                fragmentAttach = getSupportFragmentManager().findFragmentByTag(TAG_LOGIN);
                fragmentDetach = onFragmentIsShow();
                getSupportFragmentManager().beginTransaction().attach(fragmentAttach).detach(fragmentDetach).commitAllowingStateLoss();
            }
        }
        if (iNumberKey == iKey_CheckPin) {
            if (!onFragmentIsShow(R.id.frameLogin).trim().equals(TAG_CHECK_PIN)) {
                Fragment fragmentDetach, fragmentAttach;
                fragmentAttach = getSupportFragmentManager().findFragmentByTag(TAG_CHECK_PIN);
                fragmentDetach = onFragmentIsShow();
                getSupportFragmentManager().beginTransaction().attach(fragmentAttach).detach(fragmentDetach).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Returns the tag of the fragment the manager reports for the given container, or an empty
     * string when it reports none; callers compare the result with the TAG_ fields.
     */
    private String onFragmentIsShow(int idShowFragment) {
        String nameFragment = "";
        if (getSupportFragmentManager().findFragmentById(idShowFragment) != null) {
            nameFragment = getSupportFragmentManager().findFragmentById(idShowFragment).getTag();
        }
        return nameFragment;
    }

    /**
     * Same lookup for frameLogin, but returning the fragment itself so onManagerFragment can
     * detach it.
     */
    private Fragment onFragmentIsShow() {
        if ((getSupportFragmentManager().findFragmentById(R.id.frameLogin)) != null)
            return getSupportFragmentManager().findFragmentById(R.id.frameLogin);
        else return null;
    }

    /**
     * Adds all three fragments to frameLogin with their tags and detaches all but one: with
     * isShowFrame true the login fragment stays attached, otherwise the start screen. Keeping the
     * others added but detached lets onManagerFragment swap them later by tag without creating new
     * instances.
     */
    private void addFragmentFirst(boolean isShowFrame) {
        Fragment fragmentCheckPinAttach = CheckPinFragment.newInstance();
        // The PIN fragment is added detached on both paths; it is shown only when the block check
        // finds the device registered.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLogin, fragmentCheckPinAttach, TAG_CHECK_PIN).detach(fragmentCheckPinAttach).commit();
        if (isShowFrame) {
            Fragment fragmentScreen = ScreenFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLogin, fragmentScreen, TAG_SCREEN)
                    .detach(fragmentScreen).commit();
            Fragment fragmentLogin = LoginFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLogin, fragmentLogin, TAG_LOGIN)
                    .commit();
        } else {
            Fragment fragmentLogin = LoginFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.frameLogin, fragmentLogin, TAG_LOGIN).
                    detach(fragmentLogin).commit();
            // The start screen stays visible while the delayed server chain runs.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLogin, ScreenFragment.newInstance(), TAG_SCREEN).commit();
        }
    }

    /**
     * Loads language, country list, service status and block status in strict order. Each request
     * starts from the previous onPostExecute, and its result is saved to shared preferences before
     * the next. A failed request or unreadable reply at any step shows a dialog whose button
     * restarts from the language request.
     */
    private void onLoadLang() {
        // Without a connection no request is made and isLoading is left unchanged, so the runnable
        // can start the chain again after a later pause and resume.
        if (allCommand.isConnectingToInternet()) {
            // Set before any request so that a runnable fired while the chain is running does not
            // start a second one.
            isLoading = true;
            new AsyncTask<String, Void, String>() {
                // These fields are read on the main thread when the task is built; mid stays empty
                // for the language request.
                String urlServer = allCommand.getStringShare(LoginActivity.this, SHARE_SAVE_URL, ""),
                        lang = allCommand.getStringShare(LoginActivity.this, SHARE_KEY_LANG, LANG_DEFAULT),
                        mid = "";

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        return allCommand.GET_OK_HTTP_SendData(urlServer + "lang_app.php?lang=" + lang + "&mid=" + mid);
                    } catch (Exception ex) {
                        onShowLogCat("***Err***", "get Lang From Server " + ex.getMessage());
                    }
                    // Any failure is logged and replaced by an empty reply, so errors reach the
                    // user only through the parsing in onPostExecute.
                    return "";
                }

                @Override
                protected void onPostExecute(final String s) {
                    // The activity was rotated or closed while the request ran: a new one runs its own chain.
                    if (isDestroyed()) return;
                    try {
                        onShowLogCat("data Lang", s);
                        JSONObject joData = new JSONObject(allCommand.coverStringFromServerObject(s.trim()));
                        // Only a non-empty object is stored and moves the chain on to the country
                        // request.
                        if (joData.length() > 0) {
                            allCommand.saveStringShare(LoginActivity.this, SHARE_JSON_DATA_LANG, allCommand.coverStringFromServerObject(s.trim()));
                            new AsyncTask<String, Void, String>() {
                                // The next three requests share these values. They are computed
                                // once here on the main thread, and the nested tasks read the same
                                // fields along with lang from the enclosing task.
                                String urlServer = allCommand.getStringShare(LoginActivity.this, SHARE_SAVE_URL, ""),
                                        mid = allCommand.getMIDIsMD5(),
                                        token = allCommand.getUserIsMD5(),
                                        code = allCommand.getPassIsMD5(),
                                        qrcode = allCommand.getQRCodeIsMD5();

                                @Override
                                protected String doInBackground(String... strings) {
                                    try {
                                        return allCommand.GET_OK_HTTP_SendData(urlServer + "country.php?mid=" + mid + "&token=" + token + "&code=" + code + "&name=" + qrcode + "&lang=" + lang);
                                    } catch (Exception ex) {
                                        onShowLogCat("***Err***", "get Country From Server " + ex.getMessage());
                                    }
                                    return "";
                                }

                                @Override
                                protected void onPostExecute(String dataCountry) {
                                    // The activity was rotated or closed while the request ran: a new one runs its own chain.
                                    if (isDestroyed()) return;
                                    try {
                                        onShowLogCat("data Country", dataCountry);
                                        // An empty array is handled like a failure and offers the
                                        // retry dialog; a non-empty one is stored and leads to the
                                        // service check.
                                        JSONArray dataCountryArray = new JSONArray(allCommand.coverStringFromServerArray(dataCountry.trim()));
                                        if (dataCountryArray.length() > 0) {
                                            allCommand.saveStringShare(LoginActivity.this, SHARE_JSON_DATA_COUNTRY, allCommand.coverStringFromServerArray(dataCountry));
                                            new AsyncTask<String, Void, String>() {
                                                @Override
                                                protected String doInBackground(String... strings) {
                                                    try {
                                                        return allCommand.GET_OK_HTTP_SendData(urlServer + "checkOpen.php?mid=" + mid + "&token=" + token + "&code=" + code + "&name=" + qrcode + "&lang=" + lang);
                                                    } catch (Exception ex) {
                                                        onShowLogCat("***Err***", "get checkOpen From Server " + ex.getMessage());
                                                    }
                                                    return "";
                                                }

                                                @Override
                                                protected void onPostExecute(final String dataCheckOpen) {
                                                    // The activity was rotated or closed while the request ran: a new one runs its own chain.
                                                    if (isDestroyed()) return;
                                                    try {
                                                        onShowLogCat("data Check checkOpen", dataCheckOpen);
                                                        JSONObject jsonCheckOpen = new JSONObject(allCommand.coverStringFromServerObject(dataCheckOpen));
                                                        // A missing or null con_service counts as 0, so only
                                                        // an explicit 1 lets the chain continue to the block
                                                        // check; any other value, e.g. 0 or 2, opens the
                                                        // maintenance screen.
                                                        int conService = jsonCheckOpen.isNull("con_service") ? 0 : jsonCheckOpen.getInt("con_service");
                                                        if (conService == 1) {
                                                            // Clearing isCheckOpen means a later resume keeps
                                                            // the leftover delay instead of resetting it to 500
                                                            // ms, and the maintenance note saved by the closed
                                                            // branch is removed.
                                                            isCheckOpen = false;
                                                            allCommand.deleteShareData(LoginActivity.this, SHARE_CON_NOTE);
                                                            new AsyncTask<String, Void, String>() {
                                                                @Override
                                                                protected String doInBackground(String... strings) {
                                                                    try {
                                                                        // Unlike the GET requests before it, the block check
                                                                        // is a form POST carrying the device's Android ID as
                                                                        // txt_udid.
                                                                        RequestBody formBodyCheckLogin = new FormEncodingBuilder()
                                                                                .add("txt_udid", allCommand.getAndroidID(LoginActivity.this))
                                                                                .build();
                                                                        onShowLogCat("Data Url", "txt_udid = " + allCommand.getAndroidID(LoginActivity.this));

                                                                        return allCommand.POST_OK_HTTP_SendData(urlServer + "checkBlock.php", formBodyCheckLogin);
                                                                    } catch (Exception ex) {
                                                                        onShowLogCat("***Err***", "get checkBlock From Server " + ex.getMessage());
                                                                    }
                                                                    return "";
                                                                }

                                                                @Override
                                                                protected void onPostExecute(final String dataBlock) {
                                                                    // The activity was rotated or closed while the request ran: a new one runs its own chain.
                                                                    if (isDestroyed()) return;
                                                                    try {
                                                                        onShowLogCat("data Check checkBlock", dataBlock);
                                                                        JSONObject jsonCheckLock = new JSONObject(allCommand.coverStringFromServerObject(dataBlock));
                                                                        // timec is saved as text before it is checked. A
                                                                        // missing key makes getString throw and takes the
                                                                        // retry path, while a JSON null is stored as text
                                                                        // and counts as 0 below.
                                                                        allCommand.saveStringShare(LoginActivity.this, SHARE_TIME_COUNT_LOCK, jsonCheckLock.getString("timec"));
                                                                        int timeCount = jsonCheckLock.isNull("timec") ? 0 : jsonCheckLock.getInt("timec");
                                                                        // A positive count, e.g. 30, replaces the whole task
                                                                        // with TimeActivity and closes this screen; 0 or
                                                                        // less keeps the user here and picks a fragment.
                                                                        if (timeCount > 0) {
                                                                            Intent intent = new Intent(LoginActivity.this, TimeActivity.class);
                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                            startActivity(intent); //call Activity
                                                                            finish();
                                                                        } else {
                                                                            // A registered device gets the PIN fragment,
                                                                            // otherwise the login fragment; isLoading stays
                                                                            // true, so the chain does not run again in this
                                                                            // instance.
                                                                            if (allCommand.getBooleanShare(LoginActivity.this, SHARE_REGISTER_SUCCESS, false)) {
                                                                                onManagerFragment(iKey_CheckPin);
                                                                            } else {
                                                                                onManagerFragment(iKey_Login);
                                                                            }
                                                                        }
                                                                    } catch (Exception ex) {
                                                                        onShowLogCat("***Err***", "set Login From Server " + ex.getMessage());
                                                                        allCommand.dialogWarning404(LoginActivity.this, allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()),
                                                                                new SweetAlertDialog.OnSweetClickListener() {
                                                                                    @Override
                                                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                                        sweetAlertDialog.dismissWithAnimation();
                                                                                        // The retry calls onLoadLang directly and so
                                                                                        // bypasses the runnable's isLoading check, which is
                                                                                        // why it still starts a new chain while isLoading is
                                                                                        // true.
                                                                                        onLoadLang();
                                                                                    }
                                                                                });
                                                                    }
                                                                }
                                                            }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
                                                        } else {
                                                            // isLoading is cleared and isCheckOpen set so that,
                                                            // on coming back here, onResume resets the delay to
                                                            // 500 ms and the runnable runs the whole chain
                                                            // again.
                                                            isLoading = false;
                                                            isCheckOpen = true;
                                                            // getString throws when con_note is missing; that
                                                            // lands in the catch below and shows the retry
                                                            // dialog instead of the maintenance screen.
                                                            allCommand.saveStringShare(LoginActivity.this, SHARE_CON_NOTE, jsonCheckOpen.getString("con_note"));
                                                            Intent intent = new Intent(LoginActivity.this, MainnceActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(intent); //call Activity
                                                        }
                                                    } catch (Exception ex) {
                                                        onShowLogCat("***Err***", "set Login From Server " + ex.getMessage());
                                                        allCommand.dialogWarning404(LoginActivity.this, allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()),
                                                                new SweetAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                        sweetAlertDialog.dismissWithAnimation();
                                                                        onLoadLang();
                                                                    }
                                                                });
                                                    }
                                                }
                                            }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
                                        } else {
                                            allCommand.dialogWarning404(LoginActivity.this, allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()),
                                                    new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                            sweetAlertDialog.dismissWithAnimation();
                                                            onLoadLang();
                                                        }
                                                    });
                                        }
                                    } catch (Exception e) {
                                        onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
                                        allCommand.dialogWarning404(LoginActivity.this, allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()),
                                                new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        sweetAlertDialog.dismissWithAnimation();
                                                        onLoadLang();
                                                    }
                                                });
                                    }
                                }
                            }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
                        allCommand.dialogWarning404(LoginActivity.this, allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()),
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        onLoadLang();
                                    }
                                });
                    }
                }
            }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            allCommand.dialogError(LoginActivity.this, allCommand.getLangFromJson(keyLang.getConNectInternet()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning after the maintenance screen restarts the delay at the full 500 ms instead of
        // a leftover value.
        if (isCheckOpen)
            time = 500;
        if (runnable != null && handler != null) {
            if (!allCommand.getBooleanShare(LoginActivity.this, SHARE_IS_LOCK, false)) {
                // delay_time remembers the posted delay and time is reused as the start timestamp,
                // so onPause can work out how much of the delay is left.
                delay_time = time;
                handler.postDelayed(runnable, delay_time);
                time = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (runnable != null && handler != null) {
            if (!allCommand.getBooleanShare(LoginActivity.this, SHARE_IS_LOCK, false)) {
                handler.removeCallbacks(runnable);
                // Remaining delay is the posted delay minus the time spent resumed: posting 500 ms
                // and pausing after 200 ms leaves 300 ms for the next resume. If the runnable
                // already ran, the result is negative, e.g. 500 - 2000 = -1500, and the next
                // postDelayed runs it at once.
                time = delay_time - (System.currentTimeMillis() - time);
            }
        }
    }

    /**
     * Reports whether any task returned by the activity manager has the given class as its base
     * activity. It compares canonical class names without regard to case and returns true on the
     * first match.
     */
    private Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every task the system will report, with no count limit.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;
        }

        return false;
    }

    // Logging is switched off
    public void onShowLogCat(String tag, String message) {}
}
