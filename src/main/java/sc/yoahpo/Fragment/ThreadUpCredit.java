/*
 * A singleton runs a repeating 60-second countdown on the main looper and posts each tick to the
 * event bus. When the count reaches zero it builds two form POST requests from stored settings and
 * sends them, one after the other, on a background HandlerThread. The two responses return to the
 * main looper, where they are turned into bus events and the countdown is restarted. init must run
 * before the start methods, which do nothing while the timer handler is null. The pp field is
 * shared state that is read each time a batch is built.
 */
package sc.yoahpo.Fragment;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.manager.Contextor;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.model.ModelUpCredit;

/**
 * Lifecycle is getInstance, then init once, then onStartTime or onStartUpdate to drive cycles, and
 * onClear to tear down.
 */
public class ThreadUpCredit {
    /**
     * Created lazily and reset to null by onClear, so the next getInstance returns a fresh object
     * that needs init again.
     */
    private static ThreadUpCredit instance;

    /**
     * Each message carries the seconds left in arg1. It is null before init and after onClear, and
     * every start and stop method checks for that.
     */
    private Handler mTimeHandler;
    // Handler only for creating firm task
    private HandlerThread backgroundHandlerThreadFirm;
    /**
     * Bound to the HandlerThread's looper so the blocking POST calls run off the main thread.
     */
    private Handler backgroundHandlerFirm;
    /**
     * Receives the list of two response strings back on the main looper, so parsing and bus posts
     * happen on the main thread.
     */
    private Handler mainHandlerFirm;
    // Set PP
    private int pp = 0;

    public static ThreadUpCredit getInstance() {
        if(instance == null) {
            instance = new ThreadUpCredit();
        }
        return instance;
    }

    /**
     * The three handlers refer to each other only inside handleMessage, so building
     * backgroundHandlerFirm and mainHandlerFirm after mTimeHandler is fine: no message is sent
     * until a start method runs.
     */
    public void init() {
        mTimeHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Show on Status Bar
                ModelBus modelBus = new ModelBus();
                modelBus.setPage(Utils.KEY_TIMER_UP_HOME);
                modelBus.setMsg(Utils.NAME_TIMER_UP_HOME);
                // Seconds are shown as two digits, for example arg1 7 gives "07" and 60 gives
                // "60".
                modelBus.setData(String.format("%02d", msg.arg1));
                BusProvider.getInstance().post(modelBus);
                // This fires when arg1 is a multiple of 3 (60, 57, … 3, 0), which is 21 times in a
                // cycle started at 60.
                if(msg.arg1 % 3 == 0) {
                    ModelBus modelBusOnline = new ModelBus();
                    modelBusOnline.setPage(Utils.KEY_ONLINE_APP);
                    modelBusOnline.setMsg(Utils.NAME_ONLINE_APP);
                    BusProvider.getInstance().post(modelBusOnline);
                }
                // check value of timer
                if(msg.arg1 > 0) {
                    // Each tick schedules the next with arg1 minus one after 1000 ms. Once zero is
                    // reached nothing is rescheduled, so ticking pauses until the responses
                    // arrive.
                    Message m = new Message();
                    m.arg1 = msg.arg1 - 1;
                    mTimeHandler.sendMessageDelayed(m, 1000);
                }else{
                    // Cut off time
                    ModelBus modelBusLoading = new ModelBus();
                    modelBusLoading.setPage(Utils.KEY_STATUS_LOAD_TIME_UP);
                    modelBusLoading.setMsg(Utils.NAME_STATUS_LOAD_TIME_UP);
                    BusProvider.getInstance().post(modelBusLoading);

                    // Create Task
                    List<ModelUpCredit> list = new ArrayList<ModelUpCredit>();
                    // The base URL, code, language and the four credential values are read from
                    // shared storage through AllCommand.
                    AllCommand allCommand = new AllCommand();
                    // 1) get_mem
                    String url = allCommand.getStringShare(Contextor.getInstance().getContext(), Utils.SHARE_SAVE_URL, "");
                    String txt_code = allCommand.getDataFromJson(Contextor.getInstance().getContext(), "m_qrcode");
                    String lang = allCommand.getStringShare(Contextor.getInstance().getContext(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                    String mid = allCommand.getMIDIsMD5();
                    String token = allCommand.getUserIsMD5();
                    String code = allCommand.getPassIsMD5();
                    String name = allCommand.getQRCodeIsMD5();
                    // Both request bodies carry the same six fields, and the second one adds pp.
                    RequestBody mBody = new FormEncodingBuilder()
                            .add("txt_code", txt_code)
                            .add("mid", mid)
                            .add("token", token)
                            .add("code", code)
                            .add("name", name)
                            .add("lang", lang)
                            .build();
                    // onShowLogCat is a no-op, so this builds a string that is then discarded.
                    onShowLogCat("Data Url",  "txt_code = " + txt_code +
                            "\nmid = " + mid +
                            "\ntoken = " + token +
                            "\ncode = " + code +
                            "\nname = " + name +
                            "\nlang = " + lang
                    );
                    ModelUpCredit modelUpCredit = new ModelUpCredit();
                    // The stored base is concatenated as is, so a base ending in "/" yields
                    // base/get_mem.php.
                    modelUpCredit.setUrl(url+"get_mem.php");
                    modelUpCredit.setBody(mBody);
                    // Order matters: index 0 must be get_mem and index 1 list_payment_max, because
                    // both later handlers read by position.
                    list.add(modelUpCredit);
                    // 2) list_payment_max
                    RequestBody mBodyPaymentMax = new FormEncodingBuilder()
                            .add("txt_code", txt_code)
                            .add("pp", String.valueOf(pp))
                            .add("mid", mid)
                            .add("token", token)
                            .add("code", code)
                            .add("name", name)
                            .add("lang", lang)
                            .build();
                    onShowLogCat("Data Url",  "txt_code = " + txt_code +
                            "\npp = " + pp +
                            "\nmid = " + mid +
                            "\ntoken = " + token +
                            "\ncode = " + code +
                            "\nname = " + name +
                            "\nlang = " + lang
                    );
                    ModelUpCredit modelUpCreditPaymentMax = new ModelUpCredit();
                    modelUpCreditPaymentMax.setUrl(url+"list_payment_max.php");
                    modelUpCreditPaymentMax.setBody(mBodyPaymentMax);
                    list.add(modelUpCreditPaymentMax);
                    // Send
                    Message m = new Message();
                    m.obj = list;
                    // The batch is handed to the background thread after a 1000 ms delay. No tick
                    // is pending at this point, so the countdown stays idle during the requests.
                    backgroundHandlerFirm.sendMessageDelayed(m, 1000);

                }
            }
        };
        // Handler only for creating firm task
        backgroundHandlerThreadFirm = new HandlerThread("BackgroundHandlerThreadUpCredit");
        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that is not alive.
        backgroundHandlerThreadFirm.start();
        backgroundHandlerFirm = new Handler(backgroundHandlerThreadFirm.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                AllCommand allCommand = new AllCommand();
                List<String> list = new ArrayList<String>();
                // This unchecked cast relies on the two-element list built in the zero branch of
                // mTimeHandler.
                List<ModelUpCredit> both = (List<ModelUpCredit>) msg.obj;
                // 1) get_mem
                String mResponse = allCommand.POST_OK_HTTP_SendData(both.get(0).getUrl(), both.get(0).getBody());
                list.add(mResponse);
                // 2) list_payment_max
                String mResponsePaymentMax = allCommand.POST_OK_HTTP_SendData(both.get(1).getUrl(), both.get(1).getBody());
                list.add(mResponsePaymentMax);
                // Send MainThread
                Message mg = new Message();
                mg.obj = list;
                mainHandlerFirm.sendMessage(mg);
            }
        };

        // Control the HandlerThread
        mainHandlerFirm = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Index 0 holds the get_mem response and index 1 the list_payment_max response.
                List<String> list = (List<String>) msg.obj;
                onShowLogCat("get_mem", String.valueOf(list.get(0)));
                onShowLogCat("list_payment_max", String.valueOf(list.get(1)));
                ModelBus modelBus;
                // 1) get_mem
                if(list.get(0).trim().length() > 0) {
                    try {
                        AllCommand allCommand = new AllCommand();
                        KeyLang keyLang = new KeyLang();
                        // The response goes through coverStringFromServerObject before parsing. A
                        // missing key makes getString throw, and the catch below handles it.
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(list.get(0).trim()));
                        if(jsonObject.getString("status").trim().equals("1")) {
                            // Check User
                            if(!jsonObject.getString("m_uid").trim().equals(FirebaseInstanceId.getInstance().getToken())) {
                                allCommand.saveStringShare(Contextor.getInstance().getContext(), Utils.SHARE_M_LOGIN_WEB, "0");
                                allCommand.saveStringShare(Contextor.getInstance().getContext(), Utils.SHARE_M_DNAME, "**"+allCommand.getLangFromJson(keyLang.getAlertLogin())+" "+jsonObject.getString("m_dname")+"**");
                                // New Login Back to Logout
                                modelBus = new ModelBus();
                                modelBus.setPage(Utils.KEY_LOGOUT);
                                modelBus.setMsg(Utils.NAME_LOGOUT);
                                BusProvider.getInstance().post(modelBus);
                            }else{
                                // Data
                                allCommand.saveStringShare(Contextor.getInstance().getContext(), Utils.SHARE_JSON_DATA_LOGIN, jsonObject.getString("data"));
                                // M_Login
                                allCommand.saveStringShare(Contextor.getInstance().getContext(), Utils.SHARE_M_LOGIN_WEB, jsonObject.getString("m_login_web"));
                                // Upload to Main Page
                                modelBus = new ModelBus();
                                modelBus.setPage(Utils.KEY_UP_CREATE);
                                modelBus.setMsg(Utils.NAME_UP_CREATE);
                                BusProvider.getInstance().post(modelBus);
                            }
                        }else if(jsonObject.getString("status").trim().equals("3")) {
                            allCommand.saveStringShare(Contextor.getInstance().getContext(), Utils.SHARE_M_LOGIN_WEB, "0");
                            allCommand.saveStringShare(Contextor.getInstance().getContext(), Utils.SHARE_M_DNAME, "");
                            // New Login Back to Logout
                            modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_LOGOUT);
                            modelBus.setMsg(Utils.NAME_LOGOUT);
                            BusProvider.getInstance().post(modelBus);
                        }else if(jsonObject.getString("status").trim().equals("9")) {
                            modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_MAINNCE);
                            modelBus.setMsg(Utils.NAME_MAINNCE);
                            // isNull is true for a missing key or a JSON null, and either case
                            // sends an empty string.
                            modelBus.setData(jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                            BusProvider.getInstance().post(modelBus);
                        }
                    } catch (Exception e) {
                        // Error
                        onShowLogCat("***Err***", "set up credit " + e.getMessage());
                    }
                }
                // 2) list_payment_max
                if(list.get(1).trim().length() > 0) {
                    try {
                        modelBus = new ModelBus();
                        modelBus.setPage(Utils.KEY_UP_LIST_PAYMENT_MAX);
                        modelBus.setMsg(Utils.NAME_UP_LIST_PAYMENT_MAX);
                        modelBus.setData(list.get(1).trim());
                        BusProvider.getInstance().post(modelBus);
                    } catch (Exception e) {
                        // Error
                        onShowLogCat("***Err***", "set up list payment max " + e.getMessage());
                    }
                }
                // The countdown restarts whatever the outcome, so one cycle lasts about 60 s plus
                // the 1 s hand-off delay plus request time.
                onStartTime();
                // Show on Status Bar
                modelBus = new ModelBus();
                modelBus.setPage(Utils.KEY_STATUS_END_LOAD_TIME_UP);
                modelBus.setMsg(Utils.NAME_STATUS_END_LOAD_TIME_UP);
                BusProvider.getInstance().post(modelBus);
            }
        };
    }

    /**
     * Only mTimeHandler's queue is cleared. A batch already handed to the background thread still
     * completes and its result calls onStartTime.
     */
    public void onStopTime() {
        if(mTimeHandler != null) {
            mTimeHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onStartTime() {
        // Stopping first keeps a single countdown chain running. Without it, two chains would each
        // post a tick every second.
        onStopTime();
        if(mTimeHandler != null) {
            Message m = new Message();
            // The message is sent immediately, so the first tick shows "60".
            m.arg1 = 60;
            mTimeHandler.sendMessage(m);
        }
    }

    // Trigger an update right away
    public void onStartUpdate() {
        onStopTime();
        if(mTimeHandler != null) {
            Message m = new Message();
            // Zero goes straight to the request branch, so the batch is sent about one second
            // later.
            m.arg1 = 0;
            mTimeHandler.sendMessage(m);
        }
    }

    // Set PP
    public void onSetPP(int i) {
        // There is no validation. The value takes effect the next time the countdown reaches zero.
        pp = i;
    }

    // GetSet
    public Handler getmTimeHandler() {
        // Returns null before init and after onClear.
        return mTimeHandler;
    }

    // Clear
    public void onClear() {
        if(mTimeHandler != null) {
            mTimeHandler.removeCallbacksAndMessages(null);
            // After this, onStartTime and onStartUpdate on this object do nothing, including the
            // restart triggered by a late response.
            mTimeHandler = null;
        }
        // The request thread goes with this object; a batch still queued on it is dropped.
        if(backgroundHandlerThreadFirm != null) {
            backgroundHandlerThreadFirm.quit();
        }
        // Later getInstance calls build a new object, while handlers already created keep
        // referring to this one.
        instance = null;
    }

    // Logging hook, intentionally does nothing
    private void onShowLogCat(String key, String value){
    }
}
