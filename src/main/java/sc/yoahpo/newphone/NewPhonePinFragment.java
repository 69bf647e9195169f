/*
 * Lets the user key in a four-digit PIN on an on-screen keypad and, once four digits are held,
 * posts it with the pending new phone number and country to the server's change_phone.php
 * endpoint. Key presses go through onClick to onAddPin, which edits the shared checkPin string.
 * onCheckPin redraws the four dots from its length and starts onSendPinPhone when it reaches four.
 * The send runs in an AsyncTask that shows the loading dialog, posts the form, then acts on the
 * JSON status; on success it stores the new phone as the user's and posts a bus event carrying the
 * back-to-settings page key. The partial PIN survives recreation through the saved instance state.
 */
package sc.yoahpo.newphone;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ImageViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class NewPhonePinFragment extends Fragment implements View.OnClickListener {
    private Dialog mDialog; // create Dialog
    private AdjustableImageView imgPin1, imgPin2, imgPin3, imgPin4;
    /**
     * Digits entered so far, 0 to 4 characters; its length alone decides how many dots are filled
     * and when the PIN is sent.
     */
    private String checkPin = "";
    private AllCommand allCommand;
    private KeyLang keyLang;
    private TextView tvNum0, tvNum1, tvNum2, tvNum3, tvNum4, tvNum5, tvNum6, tvNum7, tvNum8, tvNum9, tvC;

    public static NewPhonePinFragment newInstance() {
        return new NewPhonePinFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the digits typed so far across recreation such as rotation; onCreate reads them
        // back.
        outState.putString("checkPin", checkPin);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy; the two calls must stay paired, since the
        // unregister in onDestroy is what releases this fragment from the bus.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        if (savedInstanceState != null) {
            checkPin = savedInstanceState.getString("checkPin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setOnClickToView();
        // Runs after onCreateView has filled the view fields. Passing false redraws the dots for a
        // restored PIN without sending it, even when four digits were restored.
        onCheckPin(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the fields set in initView; the C key passes an
        // empty digit, which onAddPin treats as delete.
        if (v == tvNum0)
            onAddPin("0");
        else if (v == tvNum1)
            onAddPin("1");
        else if (v == tvNum2)
            onAddPin("2");
        else if (v == tvNum3)
            onAddPin("3");
        else if (v == tvNum4)
            onAddPin("4");
        else if (v == tvNum5)
            onAddPin("5");
        else if (v == tvNum6)
            onAddPin("6");
        else if (v == tvNum7)
            onAddPin("7");
        else if (v == tvNum8)
            onAddPin("8");
        else if (v == tvNum9)
            onAddPin("9");
        else if (v == tvC)
            onAddPin("");
    }

    // add pin code to view; an empty digit removes the last one
    private void onAddPin(String getPin) {
        // Example: with checkPin "12", pressing 3 gives "123" (length 3, kept). Pressing C appends
        // nothing, so "12" passes this check unchanged and the step below trims it to "1".
        if ((checkPin + getPin).trim().length() <= 4) {
            checkPin = checkPin + getPin;
        } else {
            // A fifth digit changes nothing, so the PIN already held is not sent again.
            return;
        }

        // Only a delete gives an empty digit; on an empty PIN nothing is removed, so substring is
        // never called with an end index of -1.
        if (getPin.length() == 0 && checkPin.length() > 0) {
            checkPin = checkPin.substring(0, checkPin.length() - 1);
        }

        // Every key press that changes the PIN redraws the dots and may send it once four digits
        // are held.
        onCheckPin(true);

    }

    // check Pin when add new pin
    private void onCheckPin(boolean goSend) {

        // All four dots are reset to the unfilled colour first, so after a delete the dot for the
        // removed digit does not stay filled.
        ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin4, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));

        // Length 0 matches no case and leaves all dots unfilled; length 4 fills all four and, when
        // goSend is true, starts the request.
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
                // Only key presses pass true; the restore and post-response redraws pass false, so
                // each time a key press brings the PIN to four digits, one request starts.
                if (goSend)
                    onSendPinPhone();

                break;
        }
    }

    // send pin to server
    private void onSendPinPhone() {
        // Without a connection no task starts and nothing is shown; the four digits stay held, so
        // further digits are refused until C removes one.
        if (allCommand.isConnectingToInternet())
            new AsyncTask<String, Void, String>() {
                // These initializers run on the calling UI thread when the task object is built,
                // so getActivity() is read while attached. The phoneNumber and country captured
                // here are also the values saved on success.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
                String phoneNumber = allCommand.getStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER_NEW, "");
                String country = allCommand.getStringShare(getActivity(), Utils.SHARE_COUNTRY_NEW, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5(),
                        token = allCommand.getUserIsMD5(),
                        code = allCommand.getPassIsMD5(),
                        qrcode = allCommand.getQRCodeIsMD5();

                // onPreExecute show Dialog
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog was built in initView and stays up until onPostExecute dismisses
                    // it.
                    mDialog.show();
                }

                // doInBackground send data
                @Override
                protected String doInBackground(String... params) {
                    try {
                        RequestBody formBody = new FormEncodingBuilder()
                                .add("txt_code", myQrCode)
                                .add("txt_phone", phoneNumber)
                                .add("txt_country", country)
                                .add("txt_pin", checkPin)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();
                        onShowLogCat("Data Url", "txt_code = " + myQrCode + "\ntxt_phone = " + phoneNumber + "\ntxt_country = " + country + "\ntxt_pin = " + checkPin + "\nmid = " + mid + "\ntoken = " + token + "\ncode = " + code + "\nname = " + qrcode + "\nlang = " + lang);

                        // The URL is the stored server base with change_phone.php appended
                        // directly, so the stored base must end with its own separator.
                        return allCommand.POST_OK_HTTP_SendData(
                                urlServer + "change_phone.php", formBody);
                    } catch (Exception e) {
                        onShowLogCat("***Err***",
                                "get Pin new rom Server " + e.getMessage());
                        // An empty result is handed to onPostExecute like any response; one that
                        // does not parse as JSON with a status ends in the retry warning there.
                        return "";
                    }
                }

                // onPostExecute, show data from server
                @Override
                protected void onPostExecute(String result) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {

                        onShowLogCat("data Check Pin New ", result);

                        // The loading dialog is closed before parsing, so it is gone whichever
                        // branch, or the catch, follows.
                        mDialog.dismiss();
                        mDialog.cancel();

                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(result));
                        // Status 1 is success: the PIN and dots are cleared, the new number and
                        // country become the current ones, the login JSON from data is stored, and
                        // the pending new values are blanked.
                        if (jsonObject.getString("status").trim().equals("1")) {
                            checkPin = "";
                            onCheckPin(false);

                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PHONE_USER, phoneNumber);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER, phoneNumber);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_COUNTRY, country);
                            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_NEWPHONE_SUCCESS, true);
                            // save json login
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LOGIN, jsonObject.getString("data"));
                            // Reset new phone
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER_NEW, "");
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_COUNTRY_NEW, "");

                            // The bus event is posted only when the user confirms the success
                            // dialog, not when it appears.
                            allCommand.dialogSuccess(getActivity(), jsonObject.getString("massage"), new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();

                                    ModelBus modelBus = new ModelBus();
                                    modelBus.setPage(Utils.KEY_BACK_MENU_SETTING);
                                    modelBus.setMsg(Utils.NAME_BACK_MENU_SETTING);
                                    BusProvider.getInstance().post(modelBus);
                                }
                            });
                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            // Status 2 shows the server message as an error and clears the PIN so
                            // the user can type it again.
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage"));
                            checkPin = "";
                            onCheckPin(false);
                        } else if (jsonObject.getString("status").trim().equals("9")) {
                            checkPin = "";
                            onCheckPin(false);

                            // Status 9 passes the data text, or an empty string when data is null,
                            // to onCheckMainece. Any other status only closes the dialog and
                            // leaves the entered digits as they are.
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                        }

                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set Pin New From Server " + e.getMessage());
                        // A parse failure or missing key shows a warning whose confirm button
                        // calls onSendPinPhone again, which re-reads the stored values and sends
                        // whatever checkPin holds at that moment.
                        allCommand.dialogWarning404(getActivity(), allCommand
                                .getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                onSendPinPhone();
                            }
                        });
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setOnClickToView() {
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
    }

    private void initView(View view) {
        // The loading dialog is created here, before any send can start, because onPreExecute
        // shows it without a null check.
        mDialog = allCommand.dialogLoading(getActivity()); // Create alert dialog
        // loading
        imgPin1 = (AdjustableImageView) view.findViewById(R.id.imgPin1);
        imgPin2 = (AdjustableImageView) view.findViewById(R.id.imgPin2);
        imgPin3 = (AdjustableImageView) view.findViewById(R.id.imgPin3);
        imgPin4 = (AdjustableImageView) view.findViewById(R.id.imgPin4);

        tvNum1 = (TextView) view.findViewById(R.id.tvNum1);
        tvNum2 = (TextView) view.findViewById(R.id.tvNum2);
        tvNum3 = (TextView) view.findViewById(R.id.tvNum3);
        tvNum4 = (TextView) view.findViewById(R.id.tvNum4);
        tvNum5 = (TextView) view.findViewById(R.id.tvNum5);
        tvNum6 = (TextView) view.findViewById(R.id.tvNum6);
        tvNum7 = (TextView) view.findViewById(R.id.tvNum7);
        tvNum8 = (TextView) view.findViewById(R.id.tvNum8);
        tvNum9 = (TextView) view.findViewById(R.id.tvNum9);
        tvNum0 = (TextView) view.findViewById(R.id.tvNum0);
        tvC = (TextView) view.findViewById(R.id.tvC);
    }

    public void onShowLogCat(String key, String msg) {}
}
