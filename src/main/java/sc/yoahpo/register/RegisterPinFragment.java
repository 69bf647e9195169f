/*
 * Turns taps on a ten-key pad and a clear key into a string of up to four digits. It mirrors that
 * string in four tinted dots and in shared storage, and on the fourth digit posts the
 * registration. onAddPin edits checkPin, onCheckPin repaints and decides whether to send, and
 * onSendRegister runs the request, then resets or keeps checkPin according to the reply's status.
 * checkPin survives recreation through the saved state, and onActivityCreated repaints from it
 * without sending.
 */
package sc.yoahpo.register;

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
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

/**
 * Last registration step: a four-digit PIN. The fourth digit sends register.php with the phone,
 * country and passwords stored by the earlier pages. On success the stored passwords and PIN are
 * cleared and the activity closes, so the new member logs in on the login form.
 */
public class RegisterPinFragment extends Fragment implements View.OnClickListener {

    private AllCommand allCommand;
    private KeyLang keyLang;
    /**
     * Loading dialog built in initView and shown while register.php runs.
     */
    private Dialog mDialog;
    private AdjustableImageView imgPin1, imgPin2, imgPin3, imgPin4;
    /**
     * tvC is the clear key. tvTxtPinRegister is the step title, not a key.
     */
    private TextView tvNum0, tvNum1, tvNum2, tvNum3, tvNum4, tvNum5, tvNum6, tvNum7, tvNum8, tvNum9, tvC, tvTxtPinRegister;
    /**
     * Digits typed so far, never more than four. Kept in the saved state so a recreated page shows
     * the same dots.
     */
    private String checkPin = "";

    public static RegisterPinFragment newInstance() {
        return new RegisterPinFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("checkPin", checkPin);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        if (savedInstanceState != null) {
            // Restored digits are only repainted in onActivityCreated, never sent from here.
            checkPin = savedInstanceState.getString("checkPin");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_pin, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();
        setOnClickToView();
        // Repaints the dots without sending, so a restored four-digit entry waits for a key press.
        onCheckPin(false);
    }

    @Override
    public void onClick(View v) {
        if (v == tvNum0) {
            onAddPin("0");
        } else if (v == tvNum1) {
            onAddPin("1");
        } else if (v == tvNum2) {
            onAddPin("2");
        } else if (v == tvNum3) {
            onAddPin("3");
        } else if (v == tvNum4) {
            onAddPin("4");
        } else if (v == tvNum5) {
            onAddPin("5");
        } else if (v == tvNum6) {
            onAddPin("6");
        } else if (v == tvNum7) {
            onAddPin("7");
        } else if (v == tvNum8) {
            onAddPin("8");
        } else if (v == tvNum9) {
            onAddPin("9");
        } else if (v == tvC) {
            // The clear key passes an empty digit, which onAddPin treats as delete-last.
            onAddPin("");
        }
    }

    /**
     * Keeps checkPin at four characters at most. An empty digit removes the last character.
     */
    private void onAddPin(String digit) {
        // Worked cases: "123" plus "4" gives "1234" and sends. "1234" plus "5" would be five long,
        // so it returns. For the clear key the digit is "", the test passes since checkPin is
        // never longer than four, checkPin is unchanged here, and the next step drops the last
        // digit.
        if ((checkPin + digit).trim().length() <= 4) {
            checkPin = checkPin + digit;
        } else {
            // A fifth digit changes nothing, so the PIN already held is not sent again.
            return;
        }
        // On an empty checkPin the clear key removes nothing, but the dots are still repainted.
        if (digit.length() == 0 && checkPin.length() > 0) {
            checkPin = checkPin.substring(0, checkPin.length() - 1);
        }
        // Clearing from four digits to three also passes true, but only length 4 sends, so nothing
        // is posted.
        onCheckPin(true);
    }

    /**
     * Stores the entry as SHARE_PIN (RegisterActivity clears it on leaving), draws one filled dot
     * per digit and sends when there are four digits and isSend is true.
     */
    private void onCheckPin(boolean isSend) {
        // Written on every change, including the empty string after a clear or after a finished
        // registration.
        allCommand.saveStringShare(getActivity(), Utils.SHARE_PIN, checkPin);
        // All four dots are reset to the unfilled colour first, so a shorter entry leaves no stale
        // filled dots.
        ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin4, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));

        // Length 0 matches no case, so every dot stays unfilled.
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
                // Only this case sends. The restore path and the status handlers pass false, so a
                // held four-digit PIN is not posted again.
                if (isSend) {
                    onSendRegister();
                }
                break;
        }
    }

    /**
     * The field initializers run when the task is built on the UI thread, so the earlier pages'
     * values are read at the moment the fourth digit is typed.
     */
    private void onSendRegister() {
        // Offline, nothing is sent and checkPin keeps its four digits. A further digit is ignored,
        // so the user must clear one and retype it to try again.
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String phone = allCommand.getStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER, "");
                String country = allCommand.getStringShare(getActivity(), Utils.SHARE_COUNTRY, "");
                String pass = allCommand.getStringMemory(Utils.SHARE_PASSWORD_S, "");
                String passFirm = allCommand.getStringMemory(Utils.SHARE_FIRM_PASSWORD_S, "");
                // A snapshot of the PIN when the task is built; later resets of checkPin do not
                // change what this request sends.
                String pin = checkPin;
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog comes from initView and is dismissed first thing in
                    // onPostExecute.
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    String result = "";
                    try {
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("txt_phone", phone)
                                .add("txt_country", country)
                                .add("txt_password", pass)
                                .add("txt_con_password", passFirm)
                                .add("txt_pin", pin)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();
                        onShowLogCat("Data Url", "txt_phone = " + phone + "\ntxt_country = " + country
                                + "\ntxt_password = " + pass + "\ntxt_con_password = " + passFirm + "\ntxt_pin = " + pin
                                + "\nmid = " + mid + "\ntoken = " + token + "\ncode = " + code + "\nname = " + qrcode + "\nlang = " + lang);
                        // The result stays "" when building or posting the form throws.
                        // onPostExecute then fails to parse it and offers a retry.
                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "register.php", requestBody);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get register From Server " + e.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        onShowLogCat("data Register", s);
                        mDialog.dismiss();
                        mDialog.cancel();
                        // The reply passes through coverStringFromServerObject before parsing. A
                        // missing "status" key throws into the retry path.
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        if (jsonObject.getString("status").trim().equals("1")) {
                            // The member exists now; the temporary values are no longer needed.
                            checkPin = "";
                            onCheckPin(false);
                            // Clears the PIN in shared storage and both passwords in memory. Phone
                            // and country stay stored.
                            allCommand.deleteShareData(getActivity(), Utils.SHARE_PIN);
                            allCommand.deleteMemoryData(Utils.SHARE_PASSWORD_S);
                            allCommand.deleteMemoryData(Utils.SHARE_FIRM_PASSWORD_S);
                            // The success text is the reply's "massage" field.
                            allCommand.dialogSuccess(getActivity(), jsonObject.getString("massage"), new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    // Back to LoginActivity, which still shows the login form.
                                    getActivity().finish();
                                }
                            });
                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            // The server's message is shown and the PIN is wiped so it can be
                            // typed again. The passwords in memory are kept.
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage"));
                            checkPin = "";
                            onCheckPin(false);
                        } else if (jsonObject.getString("status").trim().equals("9")) {
                            checkPin = "";
                            onCheckPin(false);
                            // Status 9 passes the optional "data" text, or "" when it is null, to
                            // onCheckMainece. Any other status only closes the dialog and keeps
                            // the four digits.
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set register From Server " + e.getMessage());
                        // checkPin is kept on this path, so the retry resends the same four digits.
                        allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                // The retry builds a fresh task, so the stored phone, country and
                                // passwords are read again and connectivity is checked again.
                                onSendRegister();
                            }
                        });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setOnClickToView() {
        // Eleven keys route to onClick; the dots themselves take no taps.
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

    private void onSetTextToView() {
        tvTxtPinRegister.setText(allCommand.getLangFromJson(keyLang.getRegisterStepPin()));
    }

    private void initView(View view) {
        // The dialog is created before the view lookups.
        mDialog = allCommand.dialogLoading(getActivity());
        tvTxtPinRegister = (TextView) view.findViewById(R.id.tvTxtPinRegister);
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

    /**
     * Every log call in this class ends in this empty body, so nothing is printed, including the
     * form fields logged before sending.
     */
    public void onShowLogCat(String tag, String msg) {
    }
}
