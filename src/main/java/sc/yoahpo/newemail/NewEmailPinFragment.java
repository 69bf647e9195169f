/*
 * Collects a four-digit PIN from an on-screen keypad and submits it, with a stored new email
 * address and hashed account values, to the server's change_email.php endpoint. Key presses go
 * through onClick to onAddPin, which edits the shared checkPin string, then to onCheckPin, which
 * tints one dot per digit and starts the request once four are entered. The request runs on an
 * AsyncTask, and its reply decides among three outcomes: the stored login data is replaced and a
 * back-to-settings message is posted on the event bus, an error is shown, or the PIN is cleared.
 * Views and helpers are bound in onCreateView, so every other method depends on that having run
 * first.
 */
package sc.yoahpo.newemail;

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

public class NewEmailPinFragment extends Fragment implements View.OnClickListener {
    /**
     * Loading dialog built in initView, shown in onPreExecute and closed once the reply arrives
     * while the fragment is still added.
     */
    private Dialog mDialog;
    private AllCommand allCommand;
    private TextView tvNum1;
    private TextView tvNum2;
    private TextView tvNum3;
    private TextView tvNum4;
    private TextView tvNum5;
    private TextView tvNum6;
    private TextView tvNum7;
    private TextView tvNum8;
    private TextView tvNum9;
    private TextView tvNum0;
    private TextView tvC;
    /**
     * Digits entered so far, from zero to four characters, since onAddPin refuses a fifth. It
     * lives only in this instance and is not written to the saved bundle, so a recreated fragment
     * starts empty.
     */
    private String checkPin = "";
    /**
     * The four dots. onCheckPin tints the first n with color_pin_s, where n is checkPin's length,
     * and the rest with color_pin_u.
     */
    private AdjustableImageView imgPin1;
    private AdjustableImageView imgPin2;
    private AdjustableImageView imgPin3;
    private AdjustableImageView imgPin4;

    public static NewEmailPinFragment newInstance() {
        return new NewEmailPinFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the fragment's whole lifetime, matched by the unregister in onDestroy
        // rather than by the view's lifetime.
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_pin, container, false);
        // Must run here, before onActivityCreated, because setOnClickToView and onCheckPin use the
        // views and helpers it assigns.
        initView(layoutView);
        return layoutView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setOnClickToView();
        // Paints the dots for the current PIN. Although isSend is true, a request starts only if
        // checkPin already holds four digits, so a fresh fragment with an empty PIN sends nothing.
        onCheckPin(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // The clicked view is matched by identity against the bound keys. tvC passes an empty
        // string, which onAddPin treats as delete, and clicks from any other view are ignored.
        if (view == tvNum0) {
            onAddPin("0");
        } else if (view == tvNum1) {
            onAddPin("1");
        } else if (view == tvNum2) {
            onAddPin("2");
        } else if (view == tvNum3) {
            onAddPin("3");
        } else if (view == tvNum4) {
            onAddPin("4");
        } else if (view == tvNum5) {
            onAddPin("5");
        } else if (view == tvNum6) {
            onAddPin("6");
        } else if (view == tvNum7) {
            onAddPin("7");
        } else if (view == tvNum8) {
            onAddPin("8");
        } else if (view == tvNum9) {
            onAddPin("9");
        } else if (view == tvC) {
            onAddPin("");
        }
    }

    private void onAddPin(String txt) {
        // The check uses the length after appending, so a delete ("") passes even at four digits.
        // Example: "123" plus "4" gives length 4 and is kept, while "1234" plus "5" gives 5 and is
        // refused.
        if ((checkPin + txt).trim().length() <= 4) {
            checkPin = checkPin + txt;
        } else {
            // A fifth digit changes nothing, so the PIN already held is not sent again.
            return;
        }
        // Delete removes the last digit, so "1234" becomes "123". On an empty PIN nothing changes,
        // and onCheckPin then sends nothing because the length is 0.
        if (txt.length() == 0 && checkPin.length() > 0) {
            checkPin = checkPin.substring(0, checkPin.length() - 1);
        }
        // Every key press that changes the PIN comes here with isSend true.
        onCheckPin(true);
    }

    /**
     * Every dot is first reset to the unset color so that a deletion lightens the dot it removed.
     * Reply handlers pass false after clearing the PIN, so repainting there never starts another
     * request.
     */
    private void onCheckPin(boolean isSend) {
        ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin4, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        // Example: with checkPin "12", case 2 tints dots 1 and 2, and dots 3 and 4 keep the unset
        // color applied above.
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

                //send server
                if (isSend)
                    onSendPinEmail();
                break;
            default:
                break;
        }
    }

    private void onSendPinEmail() {
        // When offline, nothing is sent and no message is shown. The four dots stay set, and
        // further digits are refused until C is pressed.
        if(allCommand.isConnectingToInternet()){
            new AsyncTask<String, Void, String>() {
                // These initializers run on the UI thread when the task object is built, before
                // onPreExecute. They read the stored URL, email and language, with the URL and
                // email defaulting to an empty string and the language to LANG_DEFAULT.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
                String email = allCommand.getStringShare(getActivity(), Utils.SHARE_EMAIL_NEW, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);

                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrCode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        // checkPin is read here on the background thread when the task runs, not
                        // captured when the task was built.
                        RequestBody body = new FormEncodingBuilder()
                                .add("txt_code", myQrCode).add("txt_email", email).add("txt_pin", checkPin).add("mid", mid)
                                .add("token", token).add("code", code).add("name", qrCode)
                                    .add("lang", lang).build();
                        onShowLogCat("Data Url", "txt_code = " + myQrCode + "\ntxt_email = " + email + "\ntxt_pin = " + checkPin + "\nmid = " + mid
                                + "\ntoken = " + token + "\ncode = " + code + "\nname = " + qrCode
                                + "\nlang = " +lang);
                        // Any exception while building or posting is caught below and turned into
                        // an empty reply for onPostExecute.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "change_email.php", body);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get Pin new rom Server " + e.getMessage());
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        onShowLogCat("data Check Pin New Email", s);
                        // The dialog is closed before parsing, so it goes away whatever the reply
                        // contains.
                        mDialog.dismiss();
                        mDialog.cancel();
                        // Status is compared as trimmed text against "1", "2" and "9". Any other
                        // value changes nothing, leaving checkPin at four digits, so further
                        // digits are refused until C is pressed.
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        if (jsonObject.getString("status").trim().equals("1")) {
                            // The PIN is cleared and repainted without sending. The stored login
                            // JSON is then replaced with the reply's data and the stored new email
                            // is emptied before the bus message is posted.
                            checkPin = "";
                            onCheckPin(false);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LOGIN, jsonObject.getString("data"));
                            //reset
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_EMAIL_NEW, "");

                            //back to menu setting
                            ModelBus modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_BACK_MENU_SETTING);
                            modelBus.setMsg(Utils.NAME_BACK_MENU_SETTING);
                            BusProvider.getInstance().post(modelBus);
                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            // Shows the server's text from the massage key, then clears the PIN.
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage"));
                            checkPin = "";
                            onCheckPin(false);
                        } else if (jsonObject.getString("status").trim().equals("9")) {
                            checkPin = "";
                            onCheckPin(false);
                            // isNull is true for both an absent and a null data field, so either
                            // gives an empty string instead of throwing.
                            String erroTxt = jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim();
                            allCommand.onCheckMainece(getActivity(), erroTxt);
                        }
                    } catch (Exception e) {
                        // Any exception in the branches above lands here, including a reply that
                        // does not parse or lacks status. The retry button calls onSendPinEmail
                        // again with whatever checkPin holds at that moment.
                        onShowLogCat("***Err***", "set Pin New Email From Server " + e.getMessage());
                        allCommand.dialogWarning404(getActivity(), getString(R.string.txt_err_please_try_again), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                //redo
                                onSendPinEmail();
                            }
                        });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called from onActivityCreated, after initView has bound the keys in onCreateView.
     */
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
        // A new AllCommand and loading dialog are made each time the view is created, replacing
        // any earlier ones held in these fields.
        allCommand = new AllCommand();
        mDialog = allCommand.dialogLoading(getActivity());

        imgPin1 = view.findViewById(R.id.imgPin1);
        imgPin2 = view.findViewById(R.id.imgPin2);
        imgPin3 = view.findViewById(R.id.imgPin3);
        imgPin4 = view.findViewById(R.id.imgPin4);
        tvNum1 = view.findViewById(R.id.tvNum1);
        tvNum2 = view.findViewById(R.id.tvNum2);
        tvNum3 = view.findViewById(R.id.tvNum3);
        tvNum4 = view.findViewById(R.id.tvNum4);
        tvNum5 = view.findViewById(R.id.tvNum5);
        tvNum6 = view.findViewById(R.id.tvNum6);
        tvNum7 = view.findViewById(R.id.tvNum7);
        tvNum8 = view.findViewById(R.id.tvNum8);
        tvNum9 = view.findViewById(R.id.tvNum9);
        tvNum0 = view.findViewById(R.id.tvNum0);
        tvC = view.findViewById(R.id.tvC);
    }
    /**
     * The body is empty, so every log call in this class produces no output.
     */
    public void onShowLogCat(String tag, String msg) {
    }
}
