/*
 * Handles the second reset step: it reads one character group from each of four boxes, joins them
 * into one code and checks the code against the server. Text watchers move focus forward as each
 * of the first three boxes fills. On tap, the code is sent with the saved phone, country and
 * language to check_otp_forget.php on an AsyncTask. The JSON "status" decides the outcome. "1"
 * posts the KEY_NEXT_STEP_FORGET_PASS ModelBus that ForgetActivity uses to move to the password
 * page, "2" shows the server's "massage" text, and "9" hands "data" to onCheckMainece. A loading
 * dialog and a disabled button cover the request.
 */
package sc.yoahpo.forgetpass;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class ForgetOTPFragment extends Fragment {

    private AllCommand allCommand;
    private KeyLang keyLang;
    private Dialog mDialog;

    private EditText edOTP1, edOTP2, edOTP3, edOTP4;
    private TextView tvCheckOTP, tvTxtOTPForgetPass;

    /**
     * Takes no arguments, because the phone and country are read from shared preferences when the
     * request is built.
     */
    public static ForgetOTPFragment newInstance() {
        return new ForgetOTPFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are created here so they exist before onCreateView, where initView calls
        // allCommand.dialogLoading.
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_otp, container, false);
        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every view field set by initView is already assigned.
        onSetTextToView();
        tvCheckOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allCommand.hideKeyboard(getActivity());
                String OTP1 = edOTP1.getText().toString().trim();
                String OTP2 = edOTP2.getText().toString().trim();
                String OTP3 = edOTP3.getText().toString().trim();
                String OTP4 = edOTP4.getText().toString().trim();
                // Sends only when every box has at least one non-space character, and a tap with
                // any box empty does nothing. The code is the boxes joined in order, for example
                // "1", "2", "3", "4" becomes "1234".
                if (OTP1.length() > 0 && OTP2.length() > 0 && OTP3.length() > 0 && OTP4.length() > 0) {
                    loadCheckOTP(OTP1 + "" + OTP2 + "" + OTP3 + "" + OTP4);
                }
            }
        });

        // Each watcher moves focus to the next box once its own box holds a character. edOTP4 has
        // no watcher, and deleting text never moves focus back.
        edOTP1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 1) {
                    edOTP2.requestFocus();
                }
            }
        });

        edOTP2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 1) {
                    edOTP3.requestFocus();
                }
            }
        });

        edOTP3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 1) {
                    edOTP4.requestFocus();
                }
            }
        });
    }

    private void loadCheckOTP(String otp) {

        // When offline, nothing happens: no request, no dialog and no message.
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                // These field initializers run when the task is constructed on the main thread
                // while the fragment is attached. doInBackground only reads the copies made here.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String phone = allCommand.getStringShare(getActivity(), Utils.SHARE_PHONE_FORGET_PASS, "");
                String country = allCommand.getStringShare(getActivity(), Utils.SHARE_COUNTRY_FORGET_PASS, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Disabling the button keeps repeated taps from starting overlapping requests
                    // while the dialog is showing.
                    tvCheckOTP.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... p) {
                    // Any exception becomes an empty string instead of escaping, so onPostExecute
                    // always receives a non-null result.
                    String result = "";
                    try {
                        RequestBody myRequestBody = new FormEncodingBuilder()
                                .add("txt_phone", phone)
                                .add("txt_country", country)
                                .add("txt_otp", otp)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();
                        onShowLogCat("Data Url",
                                "txt_phone = " + phone
                                        + "\ntxt_country = " + country
                                        + "\ntxt_otp = " + otp
                                        + "\nmid = " + mid
                                        + "\ntoken = " + token
                                        + "\ncode = " + code
                                        + "\nname = " + qrcode
                                        + "\nlang = " + lang);
                        // The saved base URL is joined directly with the script name, so the
                        // stored value must carry its own trailing separator.
                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "check_otp_forget.php", myRequestBody);

                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get otp From Server " + e.getMessage());
                        result = "";
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        // The button and dialog are reset before any parsing, so they recover even
                        // when the reply is unusable.
                        tvCheckOTP.setEnabled(true);
                        mDialog.dismiss();
                        mDialog.cancel();
                        onShowLogCat("data Check otp", result);
                        // The raw body passes through coverStringFromServerObject before parsing.
                        // A missing "status" key makes getString throw, which leads to the generic
                        // error.
                        result = allCommand.coverStringFromServerObject(result);
                        JSONObject jObj = new JSONObject(result);
                        String status = jObj.getString("status").trim();
                        // Status values other than "1", "2" and "9" leave the screen as it is,
                        // with no message.
                        if (status.equals("1")) {
                            ModelBus modelBus = new ModelBus();
                            // ForgetActivity.onBusEvent matches on this page key and moves its
                            // pager from the OTP page to the password page.
                            modelBus.setPage(Utils.KEY_NEXT_STEP_FORGET_PASS);
                            modelBus.setMsg(Utils.NAME_NEXT_STEP_FORGET_PASS);
                            BusProvider.getInstance().post(modelBus);

                        } else if (status.equals("2")) {
                            allCommand.dialogError(getActivity(), jObj.getString("massage"));
                        } else if (status.equals("9")) {
                            // isNull is true both when "data" is absent and when it is JSON null,
                            // so either case passes an empty string.
                            allCommand.onCheckMainece(getActivity(), jObj.isNull("data") ? "" : jObj.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set otp From Server " + e.getMessage());
                        // Covers bad JSON, missing keys and any exception thrown by the branches
                        // above, and shows the localized retry message.
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void onSetTextToView() {
        tvTxtOTPForgetPass.setText(allCommand.getLangFromJson(keyLang.getForgetPassWordSteOTP()));
        tvCheckOTP.setText(allCommand.getLangFromJson(keyLang.getFirmOTP()));
    }

    /**
     * The loading dialog is built from the host activity, which is attached by the time
     * onCreateView calls this method.
     */
    private void initView(View view) {
        mDialog = allCommand.dialogLoading(getActivity());
        edOTP1 = (EditText) view.findViewById(R.id.edOTP1);
        edOTP2 = (EditText) view.findViewById(R.id.edOTP2);
        edOTP3 = (EditText) view.findViewById(R.id.edOTP3);
        edOTP4 = (EditText) view.findViewById(R.id.edOTP4);
        tvCheckOTP = (TextView) view.findViewById(R.id.tvCheckOTP);
        tvTxtOTPForgetPass = (TextView) view.findViewById(R.id.tvTxtOTPForgetPass);
    }

    /**
     * Logging hook with an empty body, so none of the calls above produce any output.
     */
    public void onShowLogCat(String tag, String msg) {
    }
}
