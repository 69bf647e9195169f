/*
 * Collects the current password and a new password typed twice, checks the current one against the
 * server, and on success stores all three values and asks the hosting screen, through the event
 * bus, to move to the next step. Setup follows the fragment lifecycle: onCreate registers on the
 * bus and creates the helpers, onCreateView finds the views and builds the loading dialog, and
 * onActivityCreated fills the hints and attaches the click listener. A tap on the save text starts
 * the check, while each of the three eye icons flips the masking of one field. The server call
 * runs in an AsyncTask, and its status field decides between moving on, showing the server's
 * message, or a maintenance check.
 */
package sc.yoahpo.newpass;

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

public class NePassInPutFragment extends Fragment implements View.OnClickListener {
    private EditText edPassOld, edCreatePassNew, edFirmPassNew;
    private TextView tvCheckPassNew;
    private AdjustableImageView imgShowHideCreatePassOld, imgShowHideCreatePass1, imgShowHideFirmPass2;
    /**
     * Each flag is true while its field is masked and picks which branch the next tap on its icon
     * takes; they start true, so the first tap on each icon reveals the text.
     */
    private boolean isHidePassOld = true, isHidePass1 = true, isHidePassFirm = true;

    private AllCommand allCommand;
    /**
     * Built in initView, shown while a server check runs, and dismissed in onPostExecute.
     */
    private Dialog mDialog;
    private KeyLang keyLang;

    public static NePassInPutFragment newInstance() {
        NePassInPutFragment fragment = new NePassInPutFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the fragment stays on the bus for its whole
        // lifetime, not only while its view exists.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nepass_input, container, false);
        // Must run before onActivityCreated, which uses the views found here and the helpers made
        // in onCreate.
        initView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextView();
        setOnClickToView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // When the old password is empty after trimming, nothing happens and no message is shown.
        // With a non-empty old password, a new/confirm pair that is empty or differs, e.g. "abc"
        // and "abd", shows the mismatch alert instead of calling the server.
        if (v == tvCheckPassNew) {
            allCommand.hideKeyboard(getActivity());
            String mOld = edPassOld.getText().toString().trim();
            if (mOld.length() > 0) {
                String mNew = edCreatePassNew.getText().toString().trim();
                String mFirm = edFirmPassNew.getText().toString().trim();
                if (mNew.length() > 0 && mFirm.length() > 0 && mNew.equals(mFirm)) {
                    loadCheckPass(mOld, mNew, mFirm);
                } else {
                    allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertPassWordDoNotMatch()));
                }
            }
        } else if (v == imgShowHideCreatePassOld) {
            // Passing null removes masking and shows plain text; the icon then switches to
            // ic_hide_pass to offer hiding again, while the other branch restores a
            // PasswordTransformationMethod and ic_show_pass.
            if (isHidePassOld) {
                isHidePassOld = false;
                edPassOld.setTransformationMethod(null);
                imgShowHideCreatePassOld.setImageResource(R.drawable.ic_hide_pass);
            } else {
                isHidePassOld = true;
                edPassOld.setTransformationMethod(new PasswordTransformationMethod());
                imgShowHideCreatePassOld.setImageResource(R.drawable.ic_show_pass);
            }
            // Puts the cursor back at the end of the text after the masking changes, so typing
            // continues after the last character.
            edPassOld.setSelection(edPassOld.getText().toString().length());
        } else if (v == imgShowHideCreatePass1) {
            if (isHidePass1) {
                isHidePass1 = false;
                edCreatePassNew.setTransformationMethod(null);
                imgShowHideCreatePass1.setImageResource(R.drawable.ic_hide_pass);
            } else {
                isHidePass1 = true;
                edCreatePassNew.setTransformationMethod(new PasswordTransformationMethod());
                imgShowHideCreatePass1.setImageResource(R.drawable.ic_show_pass);
            }
            edCreatePassNew.setSelection(edCreatePassNew.getText().toString().length());
        } else if (v == imgShowHideFirmPass2) {
            if (isHidePassFirm) {
                isHidePassFirm = false;
                edFirmPassNew.setTransformationMethod(null);
                imgShowHideFirmPass2.setImageResource(R.drawable.ic_hide_pass);
            } else {
                isHidePassFirm = true;
                edFirmPassNew.setTransformationMethod(new PasswordTransformationMethod());
                imgShowHideFirmPass2.setImageResource(R.drawable.ic_show_pass);
            }
            edFirmPassNew.setSelection(edFirmPassNew.getText().toString().length());
        }
    }

    /**
     * Does nothing at all when there is no connection: no dialog and no message. The passwords
     * arrive trimmed from onClick, and mPassNew equals mPassFirm by then.
     */
    private void loadCheckPass(final String mPassOld, final String mPassNew, final String mPassFirm) {
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                // These fields are initialised when the anonymous task is constructed, on the
                // calling UI thread, so preferences and the hashed identifiers are read before
                // doInBackground starts.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();


                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The save text stays disabled until onPostExecute, so a second tap cannot
                    // start a parallel request while one is running.
                    tvCheckPassNew.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    String response = "";
                    try {
                        // Only the old password goes to check_pass.php; the new password is not
                        // sent at this step and is only kept locally on success.
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("txt_pass", mPassOld)
                                .add("txt_code", myQrCode)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();
                        onShowLogCat("Data Url", "txt_pass = " + mPassOld + "\ntxt_code = " + myQrCode
                                + "\nmid = " + mid + "\ntoken = " + token + "\ncode = " + code
                                + "\nname = " + qrcode + "\nlang = " + lang);

                        // Any exception is caught and leaves response as an empty string, which
                        // onPostExecute still tries to parse.
                        response = allCommand.POST_OK_HTTP_SendData(urlServer + "check_pass.php", requestBody);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get check pass new From Server " + e.getMessage());
                    }
                    return response;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        mDialog.dismiss();
                        mDialog.cancel();
                        tvCheckPassNew.setEnabled(true);
                        onShowLogCat("data Check pass", s);
                        // A response that cannot be parsed, or that lacks "status", throws inside
                        // this try and ends in the generic try-again dialog.
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        // Status "1" stores the old, new and confirm values and posts
                        // KEY_NEXT_PASS_NEW, which NewPassFragment handles by advancing its pager
                        // to the PIN page. Any status other than 1, 2 or 9 only closes the dialog
                        // and re-enables the button.
                        if (jsonObject.getString("status").trim().equals("1")) {
                            allCommand.saveStringMemory(Utils.SHARE_PASS_OLD, mPassOld);
                            allCommand.saveStringMemory(Utils.SHARE_PASSWORD_S, mPassNew);
                            allCommand.saveStringMemory(Utils.SHARE_FIRM_PASSWORD_S, mPassFirm);

                            ModelBus modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_NEXT_PASS_NEW);
                            modelBus.setMsg(Utils.NAME_NEXT_PASS_NEW);
                            BusProvider.getInstance().post(modelBus);
                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            // The server's text is read from the key spelled "massage".
                            allCommand.dialogError(getActivity(),
                                    jsonObject.getString("massage"));
                        } else if (jsonObject.getString("status").trim().equals("9")) {
                            // A data field that is absent or JSON null is passed on as an empty
                            // string.
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set check pass new From Server " + e.getMessage());
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    private void setOnClickToView() {
        tvCheckPassNew.setOnClickListener(this);
        imgShowHideCreatePassOld.setOnClickListener(this);
        imgShowHideCreatePass1.setOnClickListener(this);
        imgShowHideFirmPass2.setOnClickListener(this);
    }

    private void onSetTextView() {
        edPassOld.setHint(allCommand.getLangFromJson(keyLang.getHintPassOld()));
        edCreatePassNew.setHint(allCommand.getLangFromJson(keyLang.getHintCreatePassWordNew()));
        edFirmPassNew.setHint(allCommand.getLangFromJson(keyLang.getHintFirmPassWordNew()));
        tvCheckPassNew.setText(allCommand.getLangFromJson(keyLang.getSave()));

    }

    private void initView(View v) {
        // Uses getActivity(), which is already attached when onCreateView calls this.
        mDialog = allCommand.dialogLoading(getActivity());

        edPassOld = (EditText) v.findViewById(R.id.edPassOld);
        tvCheckPassNew = (TextView) v.findViewById(R.id.tvCheckPassNew);
        edCreatePassNew = (EditText) v.findViewById(R.id.edCreatePassNew);
        edFirmPassNew = (EditText) v.findViewById(R.id.edFirmPassNew);

        imgShowHideCreatePassOld = (AdjustableImageView) v.findViewById(R.id.imgShowHideCreatePassOld);
        imgShowHideCreatePass1 = (AdjustableImageView) v.findViewById(R.id.imgShowHideCreatePass1);
        imgShowHideFirmPass2 = (AdjustableImageView) v.findViewById(R.id.imgShowHideFirmPass2);

    }

    /**
     * Its body is empty, so every logging call in this class has no effect.
     */
    public void onShowLogCat(String mKey, String mValue) {
    }
}
