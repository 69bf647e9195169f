/*
 * Handles the last reset step: it takes the new password twice, lets either field be shown or
 * masked, and sends it to change_pass_new.php. The fragment is the only click listener and
 * dispatches by comparing the clicked view with its fields. Saving goes ahead only when both
 * fields are non-empty and equal after trimming. The trimmed values are also stored with
 * saveStringMemory before the request. On status "1" the saved phone and country are removed,
 * getMD5 of the new password is stored under SHARE_PASSWORD_USER, and a success dialog finishes
 * the host activity when confirmed. Status "2" shows the server's "massage" text, and "9" hands
 * "data" to onCheckMainece.
 */
package sc.yoahpo.forgetpass;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class ForgetPassFragment extends Fragment implements View.OnClickListener {

    private AllCommand allCommand;
    private KeyLang keyLang;
    private Dialog mDialog;

    /**
     * True means the field is masked. Both flags start true, so the first tap on either eye icon
     * reveals that field's text.
     */
    private boolean isHideCreatePass = true, isHideFirmPass = true;
    private TextView tvTxtPassForgetPass, tvSaveForgetPass;
    private EditText edCreatePassWord, edFirmPassWord;
    private AdjustableImageView imgShowHideCreatePassWord, imgShowHideFirmPassWord;

    public static ForgetPassFragment newInstance() {
        return new ForgetPassFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_pass, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onSetTextToView();
        setOnClickToView();
    }

    @Override
    public void onClick(View view) {
        // The comparison is by reference against the stored views, and any other clicked view
        // falls through every branch.
        if (view == imgShowHideCreatePassWord) {
            if (isHideCreatePass) {
                isHideCreatePass = false;
                // A null transformation shows plain text, and a fresh PasswordTransformationMethod
                // masks it again. The icon swaps to match each state.
                edCreatePassWord.setTransformationMethod(null);
                imgShowHideCreatePassWord.setImageResource(R.drawable.ic_hide_pass);
            } else {
                isHideCreatePass = true;
                edCreatePassWord.setTransformationMethod(new PasswordTransformationMethod());
                imgShowHideCreatePassWord.setImageResource(R.drawable.ic_show_pass);
            }
            // Puts the cursor back at the end after the transformation is swapped, so typing
            // continues where it left off.
            edCreatePassWord.setSelection(edCreatePassWord.getText().toString().length());
        } else if (view == imgShowHideFirmPassWord) {
            if (isHideFirmPass) {
                isHideFirmPass = false;
                edFirmPassWord.setTransformationMethod(null);
                imgShowHideFirmPassWord.setImageResource(R.drawable.ic_hide_pass);
            } else {
                isHideFirmPass = true;
                edFirmPassWord.setTransformationMethod(new PasswordTransformationMethod());
                imgShowHideFirmPassWord.setImageResource(R.drawable.ic_show_pass);
            }
            edFirmPassWord.setSelection(edFirmPassWord.getText().toString().length());
        } else if (view == tvSaveForgetPass) {
            allCommand.hideKeyboard(getActivity());
            // The comparison uses trimmed text. For example, "abc " and "abc" count as a match,
            // and "abc" is what gets stored and sent.
            if (edCreatePassWord.getText().toString().trim().length() > 0 &&
                    edFirmPassWord.getText().toString().trim().length() > 0 &&
                    edCreatePassWord.getText().toString().trim().equals(edFirmPassWord.getText().toString().trim())) {
                // Both values are kept in memory before the request is made, even if it later
                // fails or is never sent while offline.
                allCommand.saveStringMemory(Utils.SHARE_FIRM_PASSWORD_S, edFirmPassWord.getText().toString().trim());
                allCommand.saveStringMemory(Utils.SHARE_PASSWORD_S, edCreatePassWord.getText().toString().trim());
                // pass and passFirm are equal at this point, as the check above guarantees.
                loadChangPass(edCreatePassWord.getText().toString().trim(), edFirmPassWord.getText().toString().trim());
            } else {
                // An empty or mismatched pair shows the do-not-match alert and sends nothing.
                allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertPassWordDoNotMatch()));
            }
        }
    }

    private void loadChangPass(String pass, String passFirm) {

        // When offline, nothing happens and no message is shown.
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                // These initializers read the preferences on the main thread when the task is
                // built, while getActivity is still attached. The background work uses only these
                // copies.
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
                    // Disabling Save keeps repeated taps from sending overlapping change requests.
                    tvSaveForgetPass.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... p) {
                    // A failed request becomes an empty string, so onPostExecute always runs with
                    // a non-null result.
                    String result = "";
                    try {
                        RequestBody myRequestBody = new FormEncodingBuilder()
                                .add("txt_phone", phone)
                                .add("txt_country", country)
                                .add("txt_password", pass)
                                .add("txt_con_password", passFirm)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();
                        // onShowLogCat has an empty body, so this call produces no output.
                        onShowLogCat("Data Url",
                                "txt_phone = " + phone
                                        + "\ntxt_country = " + country
                                        + "\ntxt_password = " + pass
                                        + "\n\ntxt_con_password = " + passFirm
                                        + "\nmid = " + mid
                                        + "\ntoken = " + token
                                        + "\ncode = " + code
                                        + "\nname = " + qrcode
                                        + "\nlang = " + lang);
                        // The base URL saved in preferences is joined directly with the script
                        // name.
                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "change_pass_new.php", myRequestBody);

                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get pass From Server " + e.getMessage());
                        result = "";
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        // The button and dialog are reset before parsing, so an unusable reply
                        // still leaves the screen usable.
                        tvSaveForgetPass.setEnabled(true);
                        mDialog.dismiss();
                        mDialog.cancel();
                        onShowLogCat("data Check pass", result);
                        result = allCommand.coverStringFromServerObject(result);
                        JSONObject jObj = new JSONObject(result);
                        String status = jObj.getString("status").trim();
                        if (status.equals("1")) {
                            // Removing the phone and country means a later reset flow starts from
                            // values it saves itself.
                            allCommand.deleteShareData(getActivity(), Utils.SHARE_PHONE_FORGET_PASS);
                            allCommand.deleteShareData(getActivity(), Utils.SHARE_COUNTRY_FORGET_PASS);
                            // Stores the result of getMD5 on the new password, not the password
                            // text itself.
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PASSWORD_USER, allCommand.getMD5(pass));
                            // Confirming the success dialog finishes ForgetActivity and closes the
                            // whole flow.
                            allCommand.dialogSuccess(getActivity(), jObj.getString("massage"), new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    getActivity().finish();
                                }
                            });

                        } else if (status.equals("2")) {
                            // Status "2" shows the server's own text from the "massage" key.
                            allCommand.dialogError(getActivity(), jObj.getString("massage"));
                        } else if (status.equals("9")) {
                            // isNull is true for an absent or JSON-null "data", and either case
                            // passes an empty string.
                            allCommand.onCheckMainece(getActivity(), jObj.isNull("data") ? "" : jObj.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set pass From Server " + e.getMessage());
                        // Covers bad JSON, missing keys and any exception from the branches above,
                        // and shows the localized retry message.
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * One listener serves all three views, and onClick tells them apart by reference.
     */
    private void setOnClickToView() {
        imgShowHideCreatePassWord.setOnClickListener(this);
        imgShowHideFirmPassWord.setOnClickListener(this);
        tvSaveForgetPass.setOnClickListener(this);
    }

    /**
     * Every label and hint comes from the language lookup, so they follow the selected language.
     */
    private void onSetTextToView() {
        tvTxtPassForgetPass.setText(allCommand.getLangFromJson(keyLang.getForgetPassWordSteInputPass()));
        edCreatePassWord.setHint(allCommand.getLangFromJson(keyLang.getHintCreatePassWord()));
        edFirmPassWord.setHint(allCommand.getLangFromJson(keyLang.getHintFirmPassWord()));
        tvSaveForgetPass.setText(allCommand.getLangFromJson(keyLang.getSave()));
    }

    private void initView(View view) {
        // The loading dialog is built from the host activity, which is attached by the time
        // onCreateView calls initView.
        mDialog = allCommand.dialogLoading(getActivity());
        edCreatePassWord = (EditText) view.findViewById(R.id.edCreatePassWord);
        edFirmPassWord = (EditText) view.findViewById(R.id.edFirmPassWord);
        imgShowHideCreatePassWord = (AdjustableImageView) view.findViewById(R.id.imgShowHideCreatePassWord);
        imgShowHideFirmPassWord = (AdjustableImageView) view.findViewById(R.id.imgShowHideFirmPassWord);
        tvSaveForgetPass = (TextView) view.findViewById(R.id.tvSaveForgetPass);
        tvTxtPassForgetPass = (TextView) view.findViewById(R.id.tvTxtPassForgetPass);
    }

    /**
     * Logging hook with an empty body, so the log calls in this class produce no output.
     */
    public void onShowLogCat(String tag, String msg) {
    }
}
