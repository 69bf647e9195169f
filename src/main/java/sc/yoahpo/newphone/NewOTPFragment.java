/*
 * Collects a four-part one-time code for a phone-number change and checks it with the server, or
 * asks the server to send a new code. The confirm button joins the four boxes and posts the result
 * to check_otp.php. The resend button posts the stored phone number and country to re_otp.php.
 * Both requests run on AsyncTask's thread pool, share one loading dialog, and read the server
 * address, phone, country and language from shared settings through AllCommand. On status 1 from
 * check_otp.php a ModelBus event is posted, and NewPhoneFragment uses it to move its pager to the
 * next step.
 */
package sc.yoahpo.newphone;

import android.annotation.SuppressLint;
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

/**
 * Created as page 1 of the three-page pager in NewPhoneFragment, between the number input page and
 * the PIN page.
 */
public class NewOTPFragment extends Fragment {

    /**
     * One box per part of the code; their trimmed texts are joined in order 1 to 4 to form the
     * value sent as txt_otp.
     */
    private EditText edOTP1, edOTP2, edOTP3, edOTP4;
    private TextView tvCheckOTP, tvCheckOTPNew;

    private AllCommand allCommand;
    private KeyLang keyLang;

    /**
     * Built once in initView and shared by both requests: each shows it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    private Dialog mDialog;

    public NewOTPFragment() {
        // Required empty public constructor
    }

    public static NewOTPFragment newInstance() {
        return new NewOTPFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These must exist before onCreateView, because initView calls allCommand.dialogLoading to
        // build the loading dialog.
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_otp, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are bound in onCreateView, which runs before this method, so the labels and
        // listeners below can use them.
        onSetTextToView();

        tvCheckOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strOTP1 = edOTP1.getText().toString().trim();
                String strOTP2 = edOTP2.getText().toString().trim();
                String strOTP3 = edOTP3.getText().toString().trim();
                String strOTP4 = edOTP4.getText().toString().trim();
                // The request is sent only if all four boxes hold something after trimming; with
                // any box empty or holding only spaces, the click does nothing.
                if (strOTP1.length() <= 0 || strOTP2.length() <= 0 || strOTP3.length() <= 0 || strOTP4.length() <= 0) {

                } else {
                    // Parts are joined in box order, so boxes holding 4, 0, 7 and 1 send the code
                    // "4071".
                    loadCheckOTP(strOTP1 + strOTP2 + strOTP3 + strOTP4);
                }
            }
        });

        tvCheckOTPNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values come from shared settings with "" as the default; if either is
                // missing or empty, no resend request is sent.
                String strCountry = allCommand.getStringShare(getActivity(), Utils.SHARE_COUNTRY_NEW, "");
                String strPhoneNew = allCommand.getStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER_NEW, "");
                if (strCountry.length() <= 0 || strPhoneNew.length() <= 0) {

                } else {
                    loadCheckOTPNew(strPhoneNew, strCountry);
                }
            }
        });

        // Each watcher moves focus to the next box once its own box holds at least one character,
        // so the code can be typed without tapping each box. edOTP4 has no watcher, so focus stays
        // there after the last part.
        edOTP1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String strOTP1 = s.toString();
                // This also fires after a deletion that leaves text behind, so focus still moves
                // forward; only a box that has been emptied keeps focus.
                if (strOTP1.length() >= 1) {
                    edOTP2.requestFocus();
                }
            }
        });

        edOTP2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String strOTP2 = s.toString();
                if (strOTP2.length() >= 1) {
                    edOTP3.requestFocus();
                }
            }
        });

        edOTP3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String strOTP3 = s.toString();
                if (strOTP3.length() >= 1) {
                    edOTP4.requestFocus();
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void loadCheckOTP(final String strOTP) {
        // With no connection the method returns without a request, message or dialog.
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                // Field initialisers run when the task object is built on the calling UI thread,
                // before onPreExecute. So getActivity() and the shared settings are read there,
                // and the background thread only uses the strings already captured.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String phone_json = allCommand.getStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER_NEW, "");
                String country_json = allCommand.getStringShare(getActivity(), Utils.SHARE_COUNTRY_NEW, "");
                // If no language is stored, Utils.LANG_DEFAULT is sent.
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid_json = allCommand.getMIDIsMD5();
                String token_json = allCommand.getUserIsMD5();
                String code_json = allCommand.getPassIsMD5();
                String name_json = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Disabling the button stops repeat taps from starting a second check while
                    // this one runs; onPostExecute enables it again.
                    tvCheckOTP.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        // Phone and country come from shared settings and the joined code comes
                        // from the caller, so a code for one number cannot be sent with another
                        // stored number unless the settings change.
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("txt_phone", phone_json)
                                .add("txt_country", country_json)
                                .add("txt_otp", strOTP)
                                .add("mid", mid_json)
                                .add("token", token_json)
                                .add("code", code_json)
                                .add("name", name_json)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_phone = " + phone_json
                                + "\ntxt_country = " + country_json
                                + "\ntxt_otp = " + strOTP
                                + "\nmid = " + mid_json
                                + "\ntoken = " + token_json
                                + "\ncode = " + code_json
                                + "\nname = " + name_json
                                + "\nlang = " + lang
                        );

                        // The stored base URL is used as a plain prefix with no separator added,
                        // so it must already end where the file name can follow.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "check_otp.php", requestBody);

                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get otp new From Server " + e.getMessage());
                        // Any exception while building or sending the request yields "". That
                        // empty result then goes through the same parsing in onPostExecute as a
                        // server reply.
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        // The button and dialog are reset before parsing, so they recover even
                        // when the reply cannot be parsed.
                        tvCheckOTP.setEnabled(true);
                        mDialog.dismiss();
                        mDialog.cancel();
                        onShowLogCat("data Check new otp", result);

                        // The raw reply passes through coverStringFromServerObject before parsing.
                        // A missing "status" key throws JSONException, which ends in the catch
                        // below.
                        JSONObject jsonData = new JSONObject(allCommand.coverStringFromServerObject(result));
                        // Status 1 posts KEY_NEXT_PHONE_NEW, and NewPhoneFragment.onBusEvent
                        // answers it by moving its pager from this page to the PIN page.
                        if (jsonData.getString("status").trim().equals("1")) {
                            ModelBus modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_NEXT_PHONE_NEW);
                            modelBus.setMsg(Utils.NAME_NEXT_PHONE_NEW);
                            BusProvider.getInstance().post(modelBus);

                        } else if (jsonData.getString("status").trim().equals("2")) {//-- show Error ( not Success ) --//
                            // The server's text is read from the key "massage". If that key is
                            // absent, getString throws and the generic error dialog appears
                            // instead.
                            allCommand.dialogError(getActivity(), jsonData.getString("massage"));

                        } else if (jsonData.getString("status").trim().equals("9")) {
                            // Status 9 passes the "data" value to onCheckMainece, or "" when that
                            // value is JSON null. Any status other than 1, 2 and 9 leads to no
                            // action.
                            allCommand.onCheckMainece(getActivity(), jsonData.isNull("data") ? "" : jsonData.getString("data").trim());
                        }

                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set otp new From Server " + e.getMessage());
                        // This is the fallback for every failure above, including a malformed
                        // reply, and shows the localised "please try again" text.
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Follows the same flow as loadCheckOTP, but sends no txt_otp, posts to re_otp.php, and
     * disables the resend button instead of the confirm button.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadCheckOTPNew(final String strPhone, final String strCountry) {
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid_json = allCommand.getMIDIsMD5();
                String token_json = allCommand.getUserIsMD5();
                String code_json = allCommand.getPassIsMD5();
                String name_json = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    tvCheckOTPNew.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("txt_phone", strPhone)
                                .add("txt_country", strCountry)
                                .add("mid", mid_json)
                                .add("token", token_json)
                                .add("code", code_json)
                                .add("name", name_json)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_phone = " + strPhone
                                + "\ntxt_country = " + strCountry
                                + "\nmid = " + mid_json
                                + "\ntoken = " + token_json
                                + "\ncode = " + code_json
                                + "\nname = " + name_json
                                + "\nlang = " + lang
                        );

                        // The same plain-prefix rule applies to the base URL as for check_otp.php.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "re_otp.php", requestBody);

                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get OTP New From Server " + e.getMessage());
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        mDialog.dismiss();
                        mDialog.cancel();
                        tvCheckOTPNew.setEnabled(true);
                        onShowLogCat("data Check OTP New", result);

                        JSONObject jsonData = new JSONObject(allCommand.coverStringFromServerObject(result));
                        if (jsonData.getString("status").trim().equals("1")) {

                        } else if (jsonData.getString("status").trim().equals("2")) {//-- show Error ( not Success ) --//
                            // Error text is read from "massage", as in loadCheckOTP; a missing key
                            // falls through to the generic error dialog.
                            allCommand.dialogError(getActivity(), jsonData.getString("massage"));

                        } else if (jsonData.getString("status").trim().equals("9")) {
                            allCommand.onCheckMainece(getActivity(), jsonData.isNull("data") ? "" : jsonData.getString("data").trim());
                        }

                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The confirm label uses getFirmOTP, the same key NewPhoneFragment uses as its title for this
     * page.
     */
    private void onSetTextToView() {
        tvCheckOTPNew.setText(allCommand.getLangFromJson(keyLang.getOtpNew()));
        tvCheckOTP.setText(allCommand.getLangFromJson(keyLang.getFirmOTP()));
    }

    private void initView(View view) {
        // Built with getActivity() in onCreateView, so it exists before onActivityCreated wires
        // the buttons whose requests show it.
        mDialog = allCommand.dialogLoading(getActivity());

        edOTP1 = (EditText) view.findViewById(R.id.edOTP1);
        edOTP2 = (EditText) view.findViewById(R.id.edOTP2);
        edOTP3 = (EditText) view.findViewById(R.id.edOTP3);
        edOTP4 = (EditText) view.findViewById(R.id.edOTP4);
        tvCheckOTP = (TextView) view.findViewById(R.id.tvCheckOTP);
        tvCheckOTPNew = (TextView) view.findViewById(R.id.tvCheckOTPNew);
    }

    public void onShowLogCat(String strTAG, String strResult) {
    }

}
