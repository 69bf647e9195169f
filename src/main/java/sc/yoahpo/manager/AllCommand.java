package sc.yoahpo.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;
import me.leolin.shortcutbadger.ShortcutBadger;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainnceActivity;
import sc.yoahpo.model.KeyLang;

/**
 * Shared helpers for every screen: preferences, server requests, stored JSON, request hashes,
 * number format, dialogs and device values. No String method returns null.
 */
public class AllCommand {
    /**
     * The one preferences file behind every save and get method, including the methods that take
     * no Context and reach it through Contextor.
     */
    private static final String NAME_SHARE = "pay_share_data";
    private static final OkHttpClient okHttpClient = new OkHttpClient();

    private KeyLang keyLang = new KeyLang();

    private Context getContext() {
        return Contextor.getInstance().getContext();
    }

    private SharedPreferences getShare(Context context) {
        return context.getSharedPreferences(NAME_SHARE, Context.MODE_PRIVATE);
    }

    // Preferences. commit() writes at once, so the values survive the process being killed.

    public void saveStringShare(Context context, String key, String value) {
        getShare(context).edit().putString(key, value).commit();
    }

    public String getStringShare(Context context, String key, String def) {
        return getShare(context).getString(key, def);
    }

    public void saveBooleanShare(Context context, String key, boolean value) {
        getShare(context).edit().putBoolean(key, value).commit();
    }

    public boolean getBooleanShare(Context context, String key, boolean def) {
        return getShare(context).getBoolean(key, def);
    }

    public void saveIntShare(Context context, String key, int value) {
        getShare(context).edit().putInt(key, value).commit();
    }

    public int getIntShare(Context context, String key, int def) {
        return getShare(context).getInt(key, def);
    }

    public void deleteShareData(Context context, String key) {
        getShare(context).edit().remove(key).commit();
    }

    /**
     * Passwords that one page of a flow hands to the next. They are kept in memory only, so they
     * never reach the preferences file.
     */
    private static final Map<String, String> memory = new HashMap<String, String>();

    public void saveStringMemory(String key, String value) {
        memory.put(key, value);
    }

    public String getStringMemory(String key, String def) {
        return memory.containsKey(key) ? memory.get(key) : def;
    }

    public void deleteMemoryData(String key) {
        memory.remove(key);
    }

    // Server requests. Both run synchronously, so callers keep them off the main thread.

    /**
     * Returns the reply body, or "" when the request fails or the server answers with an error
     * code. It never throws.
     */
    public String GET_OK_HTTP_SendData(String url) {
        try {
            return onSendRequest(new Request.Builder().url(url).get().build());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * POSTs the form body and returns the reply body, or "" when the request fails. It never
     * throws.
     */
    public String POST_OK_HTTP_SendData(String url, RequestBody body) {
        try {
            return onSendRequest(new Request.Builder().url(url).post(body).build());
        } catch (Exception e) {
            return "";
        }
    }

    private String onSendRequest(Request request) throws Exception {
        Response response = okHttpClient.newCall(request).execute();
        try {
            return response.isSuccessful() ? response.body().string() : "";
        } finally {
            response.body().close();
        }
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Replies and stored JSON.

    /**
     * The JSON object text inside a reply: from the first "{" to the last "}", so noise around it
     * (a BOM, PHP notices) is dropped. Its own output comes back unchanged. A reply without an
     * object gives "", which JSONObject rejects.
     */
    public String coverStringFromServerObject(String data) {
        return onCutJson(data, '{', '}');
    }

    /**
     * The same as coverStringFromServerObject for a JSON array, from the first "[" to the last "]".
     */
    public String coverStringFromServerArray(String data) {
        return onCutJson(data, '[', ']');
    }

    private String onCutJson(String data, char open, char close) {
        if (data == null) {
            return "";
        }
        int start = data.indexOf(open);
        int end = data.lastIndexOf(close);
        return start >= 0 && end > start ? data.substring(start, end + 1) : "";
    }

    /**
     * Translated text for a KeyLang key from the stored language JSON. A nested object comes back
     * as its JSON text. Before a language is loaded, or for a key it lacks, the key itself is
     * returned.
     */
    public String getLangFromJson(String key) {
        String value = getFromJson(getContext(), Utils.SHARE_JSON_DATA_LANG, key);
        return value == null ? key : value;
    }

    /**
     * A field of the logged-in member's JSON as text (an array such as "pb" as its JSON text), or
     * "" when there is no such field.
     */
    public String getDataFromJson(Context context, String key) {
        String value = getFromJson(context, Utils.SHARE_JSON_DATA_LOGIN, key);
        return value == null ? "" : value;
    }

    /**
     * The same as getDataFromJson for the payee's JSON saved by the pay screen's member lookup.
     */
    public String getDataFromJsonMem(Context context, String key) {
        String value = getFromJson(context, Utils.SHARE_JSON_DATA_MEM, key);
        return value == null ? "" : value;
    }

    /**
     * Null when the stored JSON or the key is missing or null.
     */
    private String getFromJson(Context context, String shareKey, String key) {
        try {
            JSONObject jsonObject = new JSONObject(getStringShare(context, shareKey, ""));
            return jsonObject.isNull(key) ? null : jsonObject.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the member's m_open, one '0' or '1' per currency in the order coupon, THB, CNY, USD
     * ("1101"). Index 0 of the list is always false, 1 to 4 follow that order, and a missing
     * character counts as closed.
     */
    public List<Boolean> onCheckOpenYod(String mOpen) {
        List<Boolean> lsOpen = new ArrayList<Boolean>();
        lsOpen.add(false);
        for (int i = 0; i < 4; i++) {
            lsOpen.add(mOpen != null && mOpen.length() > i && mOpen.charAt(i) == '1');
        }
        return lsOpen;
    }

    // Request hashes: lower-case hex MD5, and an empty input is hashed as "".

    /** md5 of the member id m_id, sent as "mid". */
    public String getMIDIsMD5() {
        return getMD5(getDataFromJson(getContext(), "m_id"));
    }

    /** md5 of the login phone, sent as "token". */
    public String getUserIsMD5() {
        return getMD5(getStringShare(getContext(), Utils.SHARE_PHONE_USER, ""));
    }

    /** md5 of the login password, sent as "code": only this hash is saved, never the password. */
    public String getPassIsMD5() {
        return getStringShare(getContext(), Utils.SHARE_PASSWORD_USER, getMD5(""));
    }

    /** md5 of the member's own code m_qrcode, sent as "name". */
    public String getQRCodeIsMD5() {
        return getMD5(getDataFromJson(getContext(), "m_qrcode"));
    }

    /** md5 of the device push token, sent as "txt_token" with a transfer. */
    public String getTokenPayMD5() {
        String token = FirebaseInstanceId.getInstance().getToken();
        return getMD5(token == null ? "" : token);
    }

    public String getMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Numbers.

    /**
     * An amount for display, grouped with two decimals ("-1234.5" gives "-1,234.50"). Grouped
     * input is accepted, so formatting twice changes nothing. Text that is not a number comes back
     * as it is.
     */
    public String getFormatNum(String number) {
        try {
            DecimalFormat df = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));
            return df.format(new BigDecimal(replaceFormatData(number).trim()));
        } catch (Exception e) {
            return number;
        }
    }

    /**
     * Drops the grouping commas, so Double.parseDouble accepts the result.
     */
    public String replaceFormatData(String number) {
        return number.replace(",", "");
    }

    // Dialogs.

    /**
     * A modal progress dialog that the user cannot cancel. It is returned without being shown, so
     * a screen can show and dismiss it again and again.
     */
    public Dialog dialogLoading(Context context) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        dialog.setTitleText("");
        dialog.setCancelable(false);
        return dialog;
    }

    /** Error alert whose OK button closes it. */
    public void dialogError(Context context, String msg) {
        dialogError(context, msg, null);
    }

    /** Error alert whose OK button runs onConfirm, which closes it itself (null: OK closes it). */
    public void dialogError(Context context, String msg, SweetAlertDialog.OnSweetClickListener onConfirm) {
        onShowAlert(context, SweetAlertDialog.ERROR_TYPE, msg, onConfirm);
    }

    /** Success alert whose OK button closes it. */
    public void dialogSuccess(Context context, String msg) {
        dialogSuccess(context, msg, null);
    }

    /** Success alert whose OK button runs onConfirm (null: OK closes it). */
    public void dialogSuccess(Context context, String msg, SweetAlertDialog.OnSweetClickListener onConfirm) {
        onShowAlert(context, SweetAlertDialog.SUCCESS_TYPE, msg, onConfirm);
    }

    private void onShowAlert(Context context, int type, String msg, SweetAlertDialog.OnSweetClickListener onConfirm) {
        new SweetAlertDialog(context, type)
                .setTitleText(msg)
                .setConfirmText(getLangFromJson(keyLang.getOk()))
                .setConfirmClickListener(onConfirm)
                .show();
    }

    /**
     * Warning with a "try again" button that runs onRetry and a "no thanks" button that only
     * closes it.
     */
    public void dialogWarning404(Context context, String msg, SweetAlertDialog.OnSweetClickListener onRetry) {
        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(msg)
                .setConfirmText(getLangFromJson(keyLang.getReload()))
                .setCancelText(getLangFromJson(keyLang.getNoReload()))
                .setConfirmClickListener(onRetry)
                .show();
    }

    // Device and screen.

    /** Hides the soft keyboard, also when no view has the focus. */
    public void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The device's Android ID, sent as txt_udid. */
    public String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Maker and model, sent as txt_dname. */
    public String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * A 512 x 512 QR code of the text, black on white, or null when it cannot be made (empty
     * text).
     */
    public Bitmap onCreateBarcode(String text) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Server status 9: keeps data as the maintenance note and opens MainnceActivity, unless it is
     * already the top activity of the app's task, so the screen never stacks.
     */
    public void onCheckMainece(Activity activity, String data) {
        saveStringShare(activity, Utils.SHARE_CON_NOTE, data);
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
            if (task.topActivity != null && MainnceActivity.class.getCanonicalName().equalsIgnoreCase(task.topActivity.getClassName()))
                return;
        }
        Intent intent = new Intent(activity, MainnceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /** Clears the launcher badge count. */
    public void onClearNotificationBadger() {
        ShortcutBadger.removeCount(getContext());
    }
}
