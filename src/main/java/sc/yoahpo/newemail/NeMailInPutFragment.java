/*
 * Collects an email address on the first page of the new-email flow and asks the server whether it
 * can be used. A tap on tvCheckEmail hides the keyboard and trims the input. If the input is
 * non-empty and the device is online, a background task POSTs it to check_email.php, together with
 * the saved language and the values from the getMIDIsMD5, getUserIsMD5, getPassIsMD5 and
 * getQRCodeIsMD5 calls. On status "1" the address is saved to shared preferences and a ModelBus
 * event is posted, which NewEmailFragment uses to move its pager forward. Status "2" shows the
 * server's message, and "9" is passed to onCheckMainece.
 */
package sc.yoahpo.newemail;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

public class NeMailInPutFragment extends Fragment implements View.OnClickListener {
    private AllCommand allCommand;
    private KeyLang keyLang;
    private EditText edEmail;
    private TextView tvCheckEmail;
    private Dialog mDialog;

    public static NeMailInPutFragment newInstance() {
        return new NeMailInPutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so the bus drops this fragment when it is
        // destroyed.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        // Built once per fragment and reused for every request: it is shown in onPreExecute and
        // dismissed in onPostExecute.
        mDialog = allCommand.dialogLoading(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nemail_input, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has filled in the view fields, so
        // tvCheckEmail is set by this point.
        setOnClickToView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Only tvCheckEmail is wired to this listener. An entry of only spaces, such as "  ",
        // trims to length 0 and sends nothing.
        if (v == tvCheckEmail) {
            allCommand.hideKeyboard(getActivity());
            String email = edEmail.getText().toString().trim();
            if (email.length() > 0) {
                loadCheckEmail(email);
            }
        }
    }

    private void loadCheckEmail(final String email) {
        // When offline, nothing runs, no message is shown and the button stays enabled.
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                // These fields are read on the UI thread when the task object is built, before
                // executeOnExecutor, so doInBackground never calls getActivity().
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, ""),
                        lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT),
                        mid = allCommand.getMIDIsMD5(),
                        token = allCommand.getUserIsMD5(),
                        code = allCommand.getPassIsMD5(),
                        qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Stays disabled until onPostExecute, so a second tap cannot start a parallel
                    // request while one is in progress.
                    tvCheckEmail.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    String result = "";
                    try {
                        // These form field names are what the request carries. Note that the
                        // qrcode value is sent under "name", not under its own name.
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("txt_email", email)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_email = " + email + "\n"
                                + "mid = " + mid + "\n"
                                + "token = " + token + "\n"
                                + "code = " + code + "\n"
                                + "name = " + qrcode + "\n"
                                + "lang = " + lang);
                        // If the request throws, result stays "". onPostExecute still runs, and a
                        // parse failure there ends in the generic error dialog.
                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "check_email.php", requestBody);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get check email new From Server " + e.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        // The dialog is closed and the button re-enabled before any parsing. A
                        // malformed reply therefore still leaves the screen usable when the catch
                        // below shows its dialog.
                        mDialog.dismiss();
                        mDialog.cancel();
                        tvCheckEmail.setEnabled(true);
                        onShowLogCat("data Check email", result);
                        JSONObject object = new JSONObject(allCommand.coverStringFromServerObject(result));
                        // The status is trimmed before comparison, so " 1" counts as success. A
                        // status other than 1, 2 or 9 matches no branch, and the user stays on
                        // this page with no message.
                        if (object.getString("status").trim().equals("1")) {
                            // The address is saved before the event is posted, so it is already
                            // stored when the pager moves on.
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_EMAIL_NEW, email);
                            ModelBus modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_NEXT_EMAIL_NEW);
                            modelBus.setMsg(Utils.NAME_NEXT_EMAIL_NEW);
                            BusProvider.getInstance().post(modelBus);
                        } else if (object.getString("status").trim().equals("2")) {
                            // The server's text is read from the "massage" key. If the reply lacks
                            // that key, getString throws and the generic error dialog below is
                            // shown instead.
                            allCommand.dialogError(getActivity(), object.getString("massage"));
                        } else if (object.getString("status").trim().equals("9")) {
                            // isNull is true for both a missing "data" and a JSON null, so
                            // onCheckMainece then receives an empty string rather than the text
                            // "null".
                            allCommand.onCheckMainece(getActivity(), object.isNull("data") ? "" : object.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set check email new From Server " + e.getMessage());
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setOnClickToView() {
        tvCheckEmail.setOnClickListener(this);
    }

    private void initView(View v) {
        edEmail = (EditText) v.findViewById(R.id.edEmail);
        tvCheckEmail = (TextView) v.findViewById(R.id.tvCheckEmail);
    }

    /**
     * The body is empty, so every log call in this class, including the one with the request
     * fields, produces no output.
     */
    public void onShowLogCat(String key, String value) {
    }
}
