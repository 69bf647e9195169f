/*
 * Collects a one-time code typed across four separate fields and sends it to the server's
 * check_otp.php, together with the stored phone, country and device hashes. On success it posts a
 * next-step ModelBus so the hosting pager advances. A second button asks re_otp.php to send a new
 * code for the stored phone and country. Each request runs in an AsyncTask on the thread pool.
 * Request values are gathered on the UI thread when the task object is built, the POST runs in the
 * background, and the JSON status is handled back on the UI thread. Both requests share one
 * loading dialog.
 */
package sc.yoahpo.register;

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

public class RegisterOTPFragment extends Fragment {

    private AllCommand allCommand;
    private KeyLang keyLang;
    /**
     * Shown by either request in onPreExecute and dismissed in onPostExecute. A single instance
     * serves both requests, so whichever request finishes first closes it.
     */
    private Dialog mDialog;

    private EditText edOTP1, edOTP2, edOTP3, edOTP4;
    private TextView tvCheckOTP, tvCheckOTPNew, tvTxtOTPRegister;

    public static RegisterOTPFragment newInstance() {
        return new RegisterOTPFragment();
    }

    /**
     * The helpers are created here rather than in onCreateView, because initView already needs
     * allCommand to build the dialog.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_otp, container, false);
        initView(view);
        return view;
    }

    /**
     * Listeners are attached here, after onCreateView has run initView and bound every field they
     * use.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();

        tvCheckOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                allCommand.hideKeyboard(getActivity());

                String txtOTP1 = edOTP1.getText().toString().trim();
                String txtOTP2 = edOTP2.getText().toString().trim();
                String txtOTP3 = edOTP3.getText().toString().trim();
                String txtOTP4 = edOTP4.getText().toString().trim();

                // Each field is trimmed first. If any field is blank, nothing is sent and no
                // message is shown. Otherwise the parts are joined in field order; for example, 7,
                // 0, 3 and 9 give "7039".
                if(txtOTP1.length() > 0 && txtOTP2.length() > 0 && txtOTP3.length() > 0 && txtOTP4.length() > 0){
                    String otp = txtOTP1 + txtOTP2 + txtOTP3 + txtOTP4;
                    loadCheckOTP(otp);
                }
            }
        });

        tvCheckOTPNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                allCommand.hideKeyboard(getActivity());

                // Phone and country come from shared storage, not from this screen. If either is
                // empty, the resend button does nothing.
                String txtCountry = allCommand.getStringShare(getActivity(), Utils.SHARE_COUNTRY, "");
                String txtNumber = allCommand.getStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER, "");
                if(txtCountry.length() > 0 && txtNumber.length() > 0){
                    loadCheckOTPNew(txtNumber, txtCountry);
                }
            }
        });

        // Move focus to the next digit field once a digit is entered
        edOTP1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().length() >= 1){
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
                if(editable.toString().length() >= 1){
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
                // edOTP4 has no watcher, so focus stays on it after the last digit. Deleting a
                // digit never moves focus back to an earlier field.
                if(editable.toString().length() >= 1){
                    edOTP4.requestFocus();
                }
            }
        });
    }

    /**
     * Does nothing, and shows no message, when isConnectingToInternet reports no connection.
     */
    private void loadCheckOTP(final String txtOTP){
        if(allCommand.isConnectingToInternet()){
            new AsyncTask<String,Void,String>(){
                // These fields are initialised when the task object is built inside loadCheckOTP
                // on the UI thread, while getActivity() still returns the host. doInBackground
                // only reads them.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL,"");
                String txtNumber = allCommand.getStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER,"");
                String txtCountry = allCommand.getStringShare(getActivity(), Utils.SHARE_COUNTRY,"");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String txtMID = allCommand.getMIDIsMD5();
                String txtToken = allCommand.getUserIsMD5();
                String txtCode = allCommand.getPassIsMD5();
                String txtQRCode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The button stays disabled until onPostExecute, which blocks a second submit
                    // while a request is pending.
                    tvCheckOTP.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {

                    String result = "";
                    try{

                        // Sent as URL-encoded form pairs: the phone, the country, the joined code,
                        // the four MD5 values from AllCommand under mid, token, code and name, and
                        // the language. The language falls back to Utils.LANG_DEFAULT when none is
                        // stored.
                        RequestBody rb = new FormEncodingBuilder()
                                .add("txt_phone",txtNumber)
                                .add("txt_country",txtCountry)
                                .add("txt_otp",txtOTP)
                                .add("mid",txtMID)
                                .add("token",txtToken)
                                .add("code",txtCode)
                                .add("name",txtQRCode)
                                .add("lang",lang)
                                .build();
                        onShowLogCat("Data Url", "txt_phone = " + txtNumber + "\ntxt_country = " + txtCountry + "\ntxt_otp = " + txtOTP
                                + "\nmid = " + txtMID + "\ntoken = " + txtToken + "\ncode = " + txtCode + "\nname = " + txtQRCode + "\nlang = " + lang);

                        // Any exception here is swallowed and result stays "", so onPostExecute
                        // always runs and receives either the reply or the empty string.
                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "check_otp.php",rb);
                    }catch (Exception e){
                        onShowLogCat("***Err***", "get otp From Server " + e.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try{
                        tvCheckOTP.setEnabled(true);
                        mDialog.dismiss();
                        mDialog.cancel();

                        onShowLogCat("data Check otp", s);

                        // The reply passes through coverStringFromServerObject before parsing. An
                        // empty or non-JSON result, or a missing status key, throws into the catch
                        // below, which shows the generic retry error.
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));

                        // Status 1 posts KEY_NEXT_STEP, and RegisterActivity, subscribed on the
                        // same bus, moves its pager forward one page. Status 2 shows the server
                        // text stored under the massage key. Status 9 passes data, or an empty
                        // string when data is null, to onCheckMainece. Any other status changes
                        // nothing beyond re-enabling the button.
                        if(jsonObject.getString("status").trim().equals("1")) {

                            ModelBus modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_NEXT_STEP);
                            modelBus.setMsg(Utils.NAME_NEXT_STEP);
                            BusProvider.getInstance().post(modelBus);

                        } else if(jsonObject.getString("status").trim().equals("2")) {

                            allCommand.dialogError(getActivity(),jsonObject.getString("massage"));

                        } else if (jsonObject.getString("status").trim().equals("9")) {

                            String str_massage = jsonObject.isNull("data")?"":jsonObject.getString("data").trim();
                            allCommand.onCheckMainece(getActivity(),str_massage);

                        }
                    }catch (Exception e){
                        onShowLogCat("***Err***", "set otp From Server " + e.getMessage());
                        allCommand.dialogError(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Follows the same flow as loadCheckOTP without the code field and posts to re_otp.php.
     * Without a connection it again does nothing.
     */
    private void loadCheckOTPNew(final String txtNumber, final String txtCountry){
        if(allCommand.isConnectingToInternet()){
            new AsyncTask<String,Void,String>(){
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL,"");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String txtMID = allCommand.getMIDIsMD5();
                String txtToken = allCommand.getUserIsMD5();
                String txtCode = allCommand.getPassIsMD5();
                String txtQRCode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Disables only the resend button, so a code check can still start while the
                    // resend request is pending.
                    tvCheckOTPNew.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {

                    String result = "";
                    try{

                        RequestBody rb = new FormEncodingBuilder()
                                .add("txt_phone",txtNumber)
                                .add("txt_country",txtCountry)
                                .add("mid",txtMID)
                                .add("token",txtToken)
                                .add("code",txtCode)
                                .add("name",txtQRCode)
                                .add("lang",lang)
                                .build();
                        onShowLogCat("Data Url", "txt_phone = " + txtNumber + "\ntxt_country = " + txtCountry + "\nmid = "
                                + txtMID + "\ntoken = " + txtToken + "\ncode = " + txtCode + "\nname = " + txtQRCode + "\nlang = " + lang);

                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "re_otp.php",rb);
                    }catch (Exception e){
                        onShowLogCat("***Err***", "get OTP New From Server " + e.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try{

                        mDialog.dismiss();
                        mDialog.cancel();
                        tvCheckOTPNew.setEnabled(true);

                        onShowLogCat("data Check OTP New", s);

                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));

                        // Status 1 leaves the screen unchanged apart from the re-enabled button.
                        // Statuses 2 and 9 are handled as in loadCheckOTP.
                        if(jsonObject.getString("status").trim().equals("1")) {

                        } else if(jsonObject.getString("status").trim().equals("2")) {

                            allCommand.dialogError(getActivity(),jsonObject.getString("massage"));

                        } else if (jsonObject.getString("status").trim().equals("9")) {

                            String str_massage = jsonObject.isNull("data")?"":jsonObject.getString("data").trim();
                            allCommand.onCheckMainece(getActivity(),str_massage);

                        }

                    }catch (Exception e){
                        onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
                        allCommand.dialogError(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Each label text is looked up by its KeyLang key through getLangFromJson.
     */
    private void onSetTextToView(){
        tvTxtOTPRegister.setText(allCommand.getLangFromJson(keyLang.getRegisterStepOTP()));
        tvCheckOTP.setText(allCommand.getLangFromJson(keyLang.getFirmOTP()));
        tvCheckOTPNew.setText(allCommand.getLangFromJson(keyLang.getOtpNew()));
    }

    private void initView(View view){
        // Built with getActivity(), which is already attached when onCreateView calls initView.
        mDialog = allCommand.dialogLoading(getActivity());
        edOTP1 = (EditText) view.findViewById(R.id.edOTP1);
        edOTP2 = (EditText) view.findViewById(R.id.edOTP2);
        edOTP3 = (EditText) view.findViewById(R.id.edOTP3);
        edOTP4 = (EditText) view.findViewById(R.id.edOTP4);

        tvCheckOTP = (TextView) view.findViewById(R.id.tvCheckOTP);
        tvCheckOTPNew = (TextView) view.findViewById(R.id.tvCheckOTPNew);
        tvTxtOTPRegister = (TextView) view.findViewById(R.id.tvTxtOTPRegister);
    }

    /**
     * The body is empty, so the request details and error text passed in by the tasks have no
     * effect.
     */
    public void onShowLogCat(String title, String msg) {
    }
}
