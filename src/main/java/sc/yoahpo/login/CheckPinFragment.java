/*
 * Shows a four-digit PIN keypad beside a QR image and, once four digits are entered, posts a login
 * to the server named by the stored base URL, then routes to the main, lock or time screen
 * according to the returned status. Key taps go to onAddPin, which edits checkPin and calls
 * onCheckPin to repaint the four dots; the fourth digit starts onLogin unless isLoading is set. A
 * successful login whose language differs from the stored one chains onLoadLang, which downloads
 * the language and then the country data before opening the main screen. Meanwhile the stored QR
 * text is rendered to a bitmap on a HandlerThread and handed back to the main thread. There it is
 * kept as Base64 in sQRCodes, so it survives recreation and can be written out once storage
 * permission is granted; initThreadQRCode must run before the first render message is sent, and
 * onDestroyView stops that thread.
 */
package sc.yoahpo.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.ImageViewCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.LockActivity;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.activity.TimeActivity;
import sc.yoahpo.manager.AdsRunPermissionFragmentRes;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.manager.LocationsServicesAPI;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.pay.BillManager;
import sc.yoahpo.view.CustomVisibilityLinearLayout;

/**
 * Extends a permission-aware base whose onPermissionsGranted callback receives the storage request
 * made from the save button, and acts as the single click listener for its keypad and QR views.
 */
public class CheckPinFragment extends AdsRunPermissionFragmentRes implements View.OnClickListener{
    private AllCommand allCommand;
    private KeyLang keyLang;
    private Dialog mDialog;
    private TextView tvNum1,tvNum2,tvNum3,tvNum4,tvNum5,tvNum6,tvNum7,tvNum8,tvNum9,tvNum0,tvC,tvInputCheckPin,tvClosePin,tvSaveQRCodePin;
    /**
     * imgPin1 to imgPin4 are the four PIN dots tinted by onCheckPin; the two QR views show the
     * same bitmap at small and full size.
     */
    private AdjustableImageView imgPin1,imgPin2,imgPin3,imgPin4,imgQRCodesPin,imgQRCodeFullPin;
    private CustomVisibilityLinearLayout lnQRCodeFullPin;
    /**
     * Digits typed so far, from zero to four characters; onAddPin keeps it at four or fewer, and
     * it is saved across recreation.
     */
    private String checkPin = "";
    /**
     * Set in onPreExecute of the login task and cleared by the status 2, 3, 4 and 9 branches or by
     * a retry tap, so a fourth digit cannot fire a second request while one is in flight.
     */
    private boolean isLoading = false;

    /**
     * The background handler renders QR text into a bitmap; the main handler receives that bitmap
     * and updates the views and sQRCodes.
     */
    private Handler backgroundHandlerQRCode;
    private HandlerThread backgroundHandlerThreadQRCode;
    private Handler mainHandlerQRCode;
    /**
     * Base64 JPEG of the rendered QR image; empty means nothing has been rendered yet, which
     * onActivityCreated and onPermissionsGranted both test.
     */
    private String sQRCodes = "";

    public static CheckPinFragment newInstance(){
        // Takes no arguments; the fragment's state comes from AllCommand's stored values and from
        // the saved bundle.
        return new CheckPinFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the typed digits and the encoded QR image are kept; isLoading is not, so a
        // recreated fragment starts with it false.
        outState.putString("checkPin",checkPin);
        outState.putString("sQRCodes",sQRCodes);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        // Restoring here, before onActivityCreated runs, lets that method repaint the dots and
        // reuse the saved image instead of rendering the QR again.
        if (savedInstanceState != null){
            checkPin = savedInstanceState.getString("checkPin");
            sQRCodes = savedInstanceState.getString("sQRCodes");
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, int status) {
        if (requestCode == Utils.REQUEST_WRITE_STORE_PHOTO_QRCODE_PIN){
            if (status == STATUS_GRANTED){
                // An empty string means no QR image exists yet, so a granted permission then saves
                // nothing and shows no dialog.
                if (sQRCodes.length() > 0){
                    try {
                        //create Bitmap
                        byte[] bb = Base64.decode(sQRCodes, Base64.DEFAULT);
                        // The bitmap is rebuilt from the Base64 copy rather than taken from the
                        // image view.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length);

                        //save to phone
                        BillManager billManager = new BillManager();
                        // The stored QR text is passed alongside the bitmap to BillManager, which
                        // does the writing.
                        billManager.onCreateQRCode(getActivity(), allCommand.getStringShare(getActivity(), Utils.SHARE_QRCODE, ""), bitmap);

                        //show dialog
                        allCommand.dialogSuccess(getActivity(),allCommand.getLangFromJson(keyLang.getSaveSuccess()));
                    }catch (Exception e){
                        onShowLogCat("Error","create qr code " + e.getMessage());
                        // Anything thrown while decoding or saving lands here and shows the
                        // translated retry message instead of the success dialog.
                        allCommand.dialogError(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_check_pin, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();
        setOnClickToView();
        // Listeners are attached before this repaint; a four-digit PIN restored from the bundle
        // makes onCheckPin start a login at once, since isLoading starts false on a new instance.
        onCheckPin();
        // Must come before the sendMessage below, which needs backgroundHandlerQRCode to exist.
        initThreadQRCode();

        // With no saved image, the stored QR text is queued for rendering on the background
        // thread; otherwise the saved Base64 is decoded directly, so a rotation does not render
        // the code a second time.
        if (sQRCodes.length() <= 0){
            // Clears the stored new-phone flag each time rendering is queued, which happens on
            // first creation and whenever no image had been saved.
            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_NEWPHONE_SUCCESS,false);
            Message message = new Message();
            message.obj = allCommand.getStringShare(getActivity(),Utils.SHARE_QRCODE,"");
            backgroundHandlerQRCode.sendMessage(message);
        }else{
            byte[] bb = Base64.decode(sQRCodes, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length);
            // The full-size view is set along with the small one, so the overlay opened from
            // imgQRCodesPin shows the same image.
            if (imgQRCodesPin != null){
                imgQRCodesPin.setImageBitmap(bitmap);
                imgQRCodeFullPin.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every tap, including the QR and save controls, first asks the location service to
        // connect, ahead of onLogin reading latitude and longitude.
        LocationsServicesAPI.getInstance().onStartConnect();
        if (view == tvNum0){
            onAddPin("0");
        }else if (view == tvNum1){
            onAddPin("1");
        }else if (view == tvNum2){
            onAddPin("2");
        }else if (view == tvNum3){
            onAddPin("3");
        }else if (view == tvNum4){
            onAddPin("4");
        }else if (view == tvNum5){
            onAddPin("5");
        }else if (view == tvNum6){
            onAddPin("6");
        }else if (view == tvNum7){
            onAddPin("7");
        }else if (view == tvNum8){
            onAddPin("8");
        }else if (view == tvNum9){
            onAddPin("9");
        }else if (view == tvC){
            // The clear key passes an empty digit, which onAddPin treats as removing the last
            // digit.
            onAddPin("");
        }else if (view == imgQRCodesPin){
            lnQRCodeFullPin.setVisibility(View.VISIBLE);
        }else if (view == tvClosePin){
            // INVISIBLE hides the overlay while keeping it in the layout.
            lnQRCodeFullPin.setVisibility(View.INVISIBLE);
        }else if (view == tvSaveQRCodePin){
            // The result arrives later in onPermissionsGranted under this request code, where the
            // save actually happens.
            requestAppPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Utils.REQUEST_WRITE_STORE_PHOTO_QRCODE_PIN);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Quitting the looper discards render messages still queued; onActivityCreated builds a
        // fresh thread the next time the view is made.
        if (backgroundHandlerThreadQRCode != null){
            backgroundHandlerThreadQRCode.quit();
        }
    }

    //start create code PIN
    private void onAddPin(String digit){
        // An empty digit leaves the length unchanged, so the clear key passes this test and appends
        // nothing. Example: "123" + "4" gives "1234", which is accepted; "1234" + "5" is 5 long
        // and is rejected.
        if ((checkPin + digit).trim().length()<= 4){
            checkPin += digit;
        } else {
            // A fifth digit changes nothing, so the PIN already held is not sent again.
            return;
        }
        //Delete digit
        if (digit.length() == 0){
            // Only reached for the clear key: the empty digit was appended above without effect,
            // so the last real digit is removed here. Example: "123" becomes "12"; an empty PIN
            // stays empty.
            if (checkPin.length() > 0){
                checkPin = checkPin.substring(0,checkPin.length() - 1);
            }
        }
        // Repainting after every change keeps the dots equal to checkPin's length and lets the
        // fourth digit trigger the login.
        onCheckPin();
    }

    //Check PIN
    private void onCheckPin() {
        // All four dots are first reset to color_pin_u, so that after a deletion no stale filled
        // dot remains; the switch then fills the first N. Example: "12" fills imgPin1 and imgPin2
        // only, and length 0 matches no case, leaving all four reset.
        ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin4, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        switch (checkPin.length()) {
            case 1:
                ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                break;
            case 2:
                ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                break;
            case 3:
                ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                break;
            case 4:
                ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin4, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                // isLoading blocks a second request while one is running or awaiting a retry tap;
                // it is set in the task's onPreExecute, not here.
                if (!isLoading) {
                    onLogin();
                }
                break;
        }
    }
    //Login with PIN
    private void onLogin(){
        // Without a connection no request is made and nothing is shown; the four dots stay filled
        // and isLoading stays false, so clearing a digit and entering it again retries.
        if (allCommand.isConnectingToInternet()){
            LocationsServicesAPI.getInstance().onStartConnect();
            new AsyncTask<String,Void,String>(){
                // These fields are filled when the task object is built on the main thread, so
                // stored values and getActivity are read before the work leaves it; checkPin, by
                // contrast, is read later inside doInBackground.
                String urlServer = allCommand.getStringShare(getActivity(),Utils.SHARE_SAVE_URL,"");
                String phone = allCommand.getStringShare(getActivity(),Utils.SHARE_PHONE_NUMBER,"");
                String country = allCommand.getStringShare(getActivity(),Utils.SHARE_COUNTRY,"");
                String lang = allCommand.getStringShare(getActivity(),Utils.SHARE_KEY_LANG,Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();
                String device_name = allCommand.getDeviceName(getActivity());
                String version = getResources().getString(R.string.txt_app_version_num);
                String latitude = LocationsServicesAPI.getInstance().getLatitude();
                String longitude = LocationsServicesAPI.getInstance().getLongitude();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the main thread during executeOnExecutor, so isLoading
                    // is already true when onLogin returns.
                    isLoading = true;
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... strings) {
                    try{
                        // Sends the phone and country saved earlier, the four typed digits, a
                        // fixed txt_os of "2", the Firebase instance token, the Android ID, the
                        // MD5 values from AllCommand, the device name, the coordinates and the app
                        // version.
                        RequestBody mBody = new FormEncodingBuilder()
                                .add("txt_phone",phone)
                                .add("txt_country",country)
                                .add("txt_pin",checkPin)
                                .add("txt_os","2")
                                .add("txt_uid", FirebaseInstanceId.getInstance().getToken())
                                .add("txt_udid",allCommand.getAndroidID(getActivity()))
                                .add("mid",mid).add("token",token).add("code",code)
                                .add("name",qrcode)
                                .add("lang",lang)
                                .add("txt_dname",device_name)
                                .add("lat",latitude)
                                .add("lon",longitude)
                                .add("version",version).build();
                        onShowLogCat("Data Url","txt_phone = " + phone
                                + "\ntxt_country = " + country + "\ntxt_pin = " + checkPin
                                + "\ntxt_os = 2"
                                + "\ntxt_uid = " + FirebaseInstanceId.getInstance().getToken()
                                + "\ntxt_udid = " + allCommand.getAndroidID(getActivity())
                                + "\nmid = " + mid + "\ntoken = " + token + "\ncode = " + code
                                + "\nname = " + qrcode
                                + "\nlang = " + lang
                                + "\ntxt_dname = " + device_name
                                + "\nlat = " + latitude
                                + "\nlon = " + longitude
                                + "\nversion = " + version);
                        // The endpoint name is appended directly to the stored base URL, so that
                        // URL has to end with a path separator.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "check_login_pin.php",mBody);
                    }catch (Exception e){
                        onShowLogCat("***Err***","get Login From Server " + e.getMessage());
                        // The empty reply is handed to onPostExecute like any other; if it cannot
                        // be parsed, the catch block there offers a retry.
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try{
                        onShowLogCat("data Check Login Pin ",s);
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        // Status "1" is success: the registration flag is saved, and the login
                        // data and its "pb" value are stored when the reply carries data.
                        if (jsonObject.getString("status").trim().equals("1")){
                            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_REGISTER_SUCCESS,true);
                            if (!jsonObject.isNull("data")){
                                allCommand.saveStringShare(getActivity(),Utils.SHARE_JSON_DATA_LOGIN,jsonObject.getString("data"));
                                allCommand.saveStringShare(getActivity(),Utils.SHARE_JSON_PB,allCommand.getDataFromJson(getActivity(),"pb"));
                            }
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_M_LOGIN_WEB,jsonObject.getString("m_login_web"));
                            // The account language named in the stored login data is compared with
                            // the device's current key; on a match the main screen opens at once,
                            // otherwise the loading dialog stays up and isLoading stays true while
                            // onLoadLang fetches the new language.
                            String m_lang = allCommand.getDataFromJson(getActivity(),"m_lang").trim();
                            if (m_lang.trim().equals(allCommand.getStringShare(getActivity(),Utils.SHARE_KEY_LANG,""))){
                                mDialog.dismiss();
                                mDialog.cancel();
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the back stack, so going back
                                // from the main screen cannot return to the PIN screen.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                // Called right after startActivity so that the fade replaces the
                                // default transition for this switch.
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                getActivity().finish();
                            }else{
                                onLoadLang(urlServer, m_lang);
                            }
                        }else if (jsonObject.getString("status").trim().equals("2")){
                            mDialog.dismiss();
                            mDialog.cancel();
                            isLoading = false;
                            // isLoading is cleared before the PIN is emptied, so the next four
                            // digits can start a new login.
                            checkPin = "";
                            onCheckPin();
                            allCommand.dialogError(getActivity(),jsonObject.getString("massage"));
                        }else if (jsonObject.getString("status").trim().equals("3")){
                            mDialog.dismiss();
                            mDialog.cancel();
                            isLoading = false;
                            checkPin = "";
                            onCheckPin();
                            allCommand.saveIntShare(getActivity(),Utils.SHARE_ONLINE_APP,0);
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_PHONE_NUMBER,"");
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_COUNTRY,"");
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_JSON_DATA_LOGIN,"");
                            allCommand.saveBooleanShare(getActivity(),Utils.SHARE_REGISTER_SUCCESS,false);
                            allCommand.saveBooleanShare(getActivity(),Utils.SHARE_IS_LOCK,true);
                            Intent intent = new Intent(getActivity(),LockActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }else if (jsonObject.getString("status").trim().equals("4")){
                            mDialog.dismiss();
                            mDialog.cancel();
                            isLoading = false;
                            checkPin = "";
                            onCheckPin();
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_TIME_COUNT_LOCK,jsonObject.getString("timec"));
                            allCommand.saveIntShare(getActivity(),Utils.SHARE_ONLINE_APP,0);
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_PHONE_NUMBER,"");
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_COUNTRY,"");
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_JSON_DATA_LOGIN,"");
                            allCommand.saveBooleanShare(getActivity(),Utils.SHARE_REGISTER_SUCCESS,false);
                            allCommand.saveBooleanShare(getActivity(),Utils.SHARE_IS_LOCK,false);
                            Intent intent = new Intent(getActivity(),TimeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }else if (jsonObject.getString("status").trim().equals("9")){
                            mDialog.dismiss();
                            mDialog.cancel();
                            isLoading = false;
                            checkPin = "";
                            onCheckPin();
                            allCommand.onCheckMainece(getActivity(),jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                        }
                    }catch (Exception e){
                        // Parse errors, missing keys and unparseable replies land here; isLoading
                        // stays true until the retry button is tapped, and the retry reuses the
                        // four digits still held in checkPin.
                        mDialog.dismiss();
                        mDialog.cancel();
                        onShowLogCat("***Err***","set Login Pin From Server " + e.getMessage());
                        allCommand.dialogWarning404(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(final SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                isLoading = false;
                                onLogin();
                            }
                        });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    //Load Lang
    private void onLoadLang(final String urlServer,final String m_lang){
        // Two chained requests, language strings first and then the country list for the same
        // m_lang; SHARE_KEY_LANG is switched only after both succeed, so a failure leaves the
        // device on its old language key.
        new AsyncTask<String,Void,String>(){
            // Read on the main thread while the task is built, from the login data stored just
            // before this call.
            String m_id = allCommand.getDataFromJson(getActivity(),"m_id");
            @Override
            protected String doInBackground(String... strings) {
                try{
                    return allCommand.GET_OK_HTTP_SendData(urlServer + "lang_app.php?lang=" + m_lang + "&mid=" + m_id);
                }catch (Exception e){
                    onShowLogCat("***Err***","get Lang From Server " + e.getMessage());
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                // The screen was rotated or closed while the request ran: its views and dialog are gone.
                if (!isAdded()) return;
                try{
                    onShowLogCat("data Lang database",s);
                    JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s.trim()));
                    // An empty object counts as failure and takes the retry branch at the else
                    // below.
                    if (jsonObject.length() > 0){
                        // Stored before the country request, so a later country failure leaves the
                        // new strings saved while SHARE_KEY_LANG still names the old language.
                        allCommand.saveStringShare(getActivity(),Utils.SHARE_JSON_DATA_LANG,allCommand.coverStringFromServerObject(s.trim()));
                        //Load country
                        new AsyncTask<String,Void,String>(){
                            // The MD5 values are taken on the main thread when the nested task is
                            // built, as in onLogin.
                            String mid = allCommand.getMIDIsMD5();
                            String token = allCommand.getUserIsMD5();
                            String code = allCommand.getPassIsMD5();
                            String qrcode = allCommand.getQRCodeIsMD5();
                            @Override
                            protected String doInBackground(String... strings) {
                                try{
                                    return allCommand.GET_OK_HTTP_SendData(urlServer + "country.php?mid=" + mid + "&token=" + token + "&code=" + code + "&name=" + qrcode + "&lang=" + m_lang);
                                }catch (Exception e){
                                    onShowLogCat("***Err***","get Country From database " + e.getMessage());
                                    return "";
                                }
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                // The screen was rotated or closed while the request ran: its views and dialog are gone.
                                if (!isAdded()) return;
                                try{
                                    // The dialog closes before parsing; every retry path below
                                    // shows it again before restarting.
                                    mDialog.dismiss();
                                    mDialog.cancel();
                                    onShowLogCat("data Country database",s);
                                    JSONArray jsonArray = new JSONArray(allCommand.coverStringFromServerArray(s.trim()));
                                    // An empty array counts as failure, like an empty language
                                    // object.
                                    if (jsonArray.length() > 0){
                                        allCommand.saveStringShare(getActivity(),Utils.SHARE_JSON_DATA_COUNTRY,allCommand.coverStringFromServerArray(s));
                                        // Only now does the device switch its language key, after
                                        // both downloads have been stored.
                                        allCommand.saveStringShare(getActivity(),Utils.SHARE_KEY_LANG,m_lang);
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        getActivity().finish();
                                    }else{
                                        allCommand.dialogWarning404(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                                // Retrying shows the loading dialog again and
                                                // restarts from the language request, not only the
                                                // country one.
                                                mDialog.show();
                                                onLoadLang(urlServer, m_lang);
                                            }
                                        });
                                    }
                                }catch (Exception e){
                                    mDialog.dismiss();
                                    mDialog.cancel();
                                    onShowLogCat("***Err***","set Country From database " + e.getMessage());
                                    allCommand.dialogWarning404(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            mDialog.show();
                                            onLoadLang(urlServer, m_lang);
                                        }
                                    });
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else{
                        // An empty language object takes the same retry path as a parse error.
                        mDialog.dismiss();
                        mDialog.cancel();
                        allCommand.dialogWarning404(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                mDialog.show();
                                onLoadLang(urlServer, m_lang);
                            }
                        });
                    }
                }catch (Exception e){
                    // Parse errors on the language reply land here and restart the same two-step
                    // chain on retry.
                    mDialog.dismiss();
                    mDialog.cancel();
                    onShowLogCat("***Err***","set Country From database " + e.getMessage());
                    allCommand.dialogWarning404(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            mDialog.show();
                            onLoadLang(urlServer, m_lang);
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Set setOnClick to View
    private void setOnClickToView(){
        // All keypad keys and QR controls share this fragment's onClick, which compares the view
        // reference to choose an action.
        tvNum1.setOnClickListener(this);
        tvNum2.setOnClickListener(this);
        tvNum3.setOnClickListener(this);
        tvNum4.setOnClickListener(this);
        tvNum5.setOnClickListener(this);
        tvNum6.setOnClickListener(this);
        tvNum7.setOnClickListener(this);
        tvNum8.setOnClickListener(this);
        tvNum9.setOnClickListener(this);
        tvNum0.setOnClickListener(this);
        tvC.setOnClickListener(this);

        imgQRCodesPin.setOnClickListener(this);
        // The overlay has no branch in onClick, so a tap on it only triggers the location connect;
        // being clickable, it also stops taps from passing to views behind it.
        lnQRCodeFullPin.setOnClickListener(this);
        tvClosePin.setOnClickListener(this);
        tvSaveQRCodePin.setOnClickListener(this);
    }
    //Set Text to View
    private void onSetTextToView(){
        // Labels come from the stored language JSON through KeyLang, so they follow whichever
        // language is currently saved.
        tvInputCheckPin.setText(allCommand.getLangFromJson(keyLang.getInputPin()));
        tvClosePin.setText(allCommand.getLangFromJson(keyLang.getClose()));
        tvSaveQRCodePin.setText(allCommand.getLangFromJson(keyLang.getSave()));
    }

    //Init Thread QRCode
    private void initThreadQRCode(){
        onShowLogCat("Add Thread","Add Thread QRCode");
        // A dedicated looper thread keeps QR rendering off the main thread; it is started before a
        // Handler is attached to its looper.
        backgroundHandlerThreadQRCode = new HandlerThread("BackgroundHandlerThreadQRCodePin");
        backgroundHandlerThreadQRCode.start();
        // Runs on the background looper: it renders the message text with onCreateBarcode and
        // posts the result to the main-thread handler, since views may only be touched there.
        backgroundHandlerQRCode = new Handler(backgroundHandlerThreadQRCode.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Message message = new Message();
                message.obj = allCommand.onCreateBarcode(String.valueOf(msg.obj));
                mainHandlerQRCode.sendMessage(message);
            }
        };
        // Runs on the main thread: the bitmap is compressed as JPEG at quality 100 and
        // Base64-encoded into sQRCodes, which onSaveInstanceState keeps and onPermissionsGranted
        // decodes for saving.
        mainHandlerQRCode = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try{
                    Bitmap bitmap = (Bitmap)msg.obj;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] byteArray = baos.toByteArray();
                    //get string To save
                    sQRCodes = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    // The null check guards the image views before they are set.
                    if (imgQRCodesPin != null){
                        imgQRCodesPin.setImageBitmap(bitmap);
                        imgQRCodeFullPin.setImageBitmap(bitmap);
                    }
                }catch (Exception e){
                    onShowLogCat("Error","set QRCode To ImageView " + e.getMessage());
                }
            }
        };
    }

    //Init View
    private void initView(View v){
        // The loading dialog is built from the hosting activity before any login can run, since
        // onLogin and onLoadLang show and dismiss it without checking for null.
        mDialog = allCommand.dialogLoading(getActivity());
        imgPin1 = (AdjustableImageView)v.findViewById(R.id.imgPin1);
        imgPin2 = (AdjustableImageView)v.findViewById(R.id.imgPin2);
        imgPin3 = (AdjustableImageView)v.findViewById(R.id.imgPin3);
        imgPin4 = (AdjustableImageView)v.findViewById(R.id.imgPin4);

        tvNum1 = (TextView)v.findViewById(R.id.tvNum1);
        tvNum2 = (TextView)v.findViewById(R.id.tvNum2);
        tvNum3 = (TextView)v.findViewById(R.id.tvNum3);
        tvNum4 = (TextView)v.findViewById(R.id.tvNum4);
        tvNum5 = (TextView)v.findViewById(R.id.tvNum5);
        tvNum6 = (TextView)v.findViewById(R.id.tvNum6);
        tvNum7 = (TextView)v.findViewById(R.id.tvNum7);
        tvNum8 = (TextView)v.findViewById(R.id.tvNum8);
        tvNum9 = (TextView)v.findViewById(R.id.tvNum9);
        tvNum0 = (TextView)v.findViewById(R.id.tvNum0);
        tvC = (TextView)v.findViewById(R.id.tvC);
        tvInputCheckPin = (TextView)v.findViewById(R.id.tvInputCheckPin);

        imgQRCodesPin = (AdjustableImageView)v.findViewById(R.id.imgQRCodesPin);
        lnQRCodeFullPin = (CustomVisibilityLinearLayout)v.findViewById(R.id.lnFullQRCodePin);
        imgQRCodeFullPin = (AdjustableImageView)v.findViewById(R.id.imgFullQRCodePin);
        tvClosePin = (TextView)v.findViewById(R.id.tvClosePin);
        tvSaveQRCodePin = (TextView)v.findViewById(R.id.tvSaveQRCodePin);

        imgQRCodeFullPin.setDrawingCacheEnabled(true);

    }

    //Show Log Cat
    public void onShowLogCat(String tag,String message){
    }
}
