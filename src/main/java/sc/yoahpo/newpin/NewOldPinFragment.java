/*
 * Collects a four-digit PIN from an on-screen keypad and, once the fourth digit is typed, posts it
 * with the value stored under SHARE_PIN_NEW and several hashed identifiers to the server's
 * change_pin.php, then acts on the reply's status. Key taps go through onClick to onAddPin, which
 * edits the shared checkPin string. onCheckPin then redraws the four dot images from its length
 * and starts onSendPinNew only when a tap completed the fourth digit. The request runs in an
 * AsyncTask that shows the loading dialog built in initView, so initView must run before any send.
 * checkPin survives recreation through the saved-instance bundle and is cleared after status 1, 2
 * or 9.
 */
package sc.yoahpo.newpin;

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

/**
 * Acts as the click listener for its own keypad views and stays registered on the event bus from
 * onCreate to onDestroy.
 */
public class NewOldPinFragment extends Fragment implements View.OnClickListener {
    private AdjustableImageView imgPin1, imgPin2, imgPin3, imgPin4;
    private TextView tvNum1, tvNum2, tvNum3, tvNum4, tvNum5, tvNum6, tvNum7, tvNum8, tvNum9, tvNum0, tvC;

    private AllCommand allCommand;
    private Dialog mDialog;
    /**
     * Digits typed so far, from zero to four characters; its length alone decides how many dots
     * are tinted and whether a request goes out.
     */
    private String checkPin = "";
    private KeyLang keyLang;

    public static NewOldPinFragment newInstance() {
        NewOldPinFragment fragment = new NewOldPinFragment();

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keeps the typed digits across recreation; onCreate reads them back and onActivityCreated
        // redraws the dots from them.
        state.putString("checkPin", checkPin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        // Passing false redraws the dots for a restored PIN, even a full one, without sending it
        // again.
        onCheckPin(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Maps each keypad view to its digit; tvC maps to the empty string, which onAddPin treats
        // as delete.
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
            onAddPin("");
        }
    }

    // An empty value removes the last digit
    private void onAddPin(String digit) {
        // Appends only when the result stays within four characters.
        if ((checkPin + digit).trim().length() <= 4) {
            checkPin = checkPin + digit;
        } else {
            // A fifth digit changes nothing, so the PIN already held is not sent again.
            return;
        }

        // Runs only for the clear key: with checkPin "1234", the check above still passes because
        // the length stays 4, and this trims it to "123"; on an empty PIN nothing is removed.
        if (digit.length() == 0 && checkPin.length() > 0) {
            checkPin = checkPin.substring(0, checkPin.length() - 1);
        }

        // Sends only when this tap made the fourth digit, e.g. "123" plus "4"; a deletion leaves
        // at most three digits, so it never sends.
        onCheckPin(true);
    }

    private void onCheckPin(boolean isSend) {
        // All four dots are reset to the unfilled tint first, so after a deletion the dot that was
        // filled goes back to empty.
        ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin4, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));

        // Tints the first N dots with the filled color, where N is the PIN length.
        switch (checkPin.length()) {
            case 0:
                break;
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

                // isSend is true only when called from onAddPin, so redraws after a restore or a
                // server reply never send.
                if (isSend) {
                    onSendPinNew();
                }
                break;
        }
    }

    private void onSendPinNew() {
        // With no connection nothing is sent and no message is shown; the four dots stay filled.
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                // These fields are filled on the calling thread as the task object is built, so
                // the stored values are the ones present at send time.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
                String pinNew = allCommand.getStringShare(getActivity(), Utils.SHARE_PIN_NEW, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    // Stays empty if building or posting the request throws, and that empty string
                    // is what onPostExecute receives.
                    String result = "";

                    try {
                        // checkPin is read here on the background thread, at the moment the form
                        // is built.
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("txt_code", myQrCode)
                                .add("txt_pin_new", pinNew)
                                .add("txt_pin", checkPin)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_code = " + myQrCode
                                + "\ntxt_pin_new = " + pinNew
                                + "\ntxt_pin = " + checkPin
                                + "\nmid = " + mid
                                + "\ntoken = " + token
                                + "\ncode = " + code
                                + "\nname = " + qrcode
                                + "\nlang = " + lang);

                        // The stored server address is joined directly to change_pin.php, so it
                        // must already end with a path separator.
                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "change_pin.php", requestBody);

                    } catch (Exception e) {

                        onShowLogCat("***Err***", "get Pin new Old Server " + e.getMessage());
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        onShowLogCat("data Check Pin New old", s);
                        // The loading dialog is closed before parsing, so it does not stay open
                        // when the reply cannot be parsed.
                        mDialog.dismiss();
                        mDialog.cancel();
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));

                        // getString throws if status is missing, which leads to the catch block
                        // below; a status other than 1, 2 or 9 matches no branch and leaves the
                        // PIN and its dots as they are.
                        if (jsonObject.getString("status").trim().equals("1")) {
                            checkPin = "";
                            onCheckPin(false);
                            // On success the saved new PIN is removed, and the stored login data
                            // is replaced by the reply's data field.
                            allCommand.deleteShareData(getActivity(), Utils.SHARE_PIN_NEW);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LOGIN, jsonObject.getString("data"));

                            allCommand.dialogSuccess(getActivity(), jsonObject.getString("massage"), new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();

                                    // The event carries KEY_BACK_MENU_SETTING, the same one
                                    // NewPinFragment posts from its back area on the first page.
                                    ModelBus m = new ModelBus();
                                    m.setPage(Utils.KEY_BACK_MENU_SETTING);
                                    m.setMsg(Utils.NAME_BACK_MENU_SETTING);
                                    BusProvider.getInstance().post(m);
                                }
                            });
                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage"));

                            checkPin = "";
                            onCheckPin(false);

                        } else if (jsonObject.getString("status").trim().equals("9")) {
                            checkPin = "";
                            onCheckPin(false);

                            // data may be null in the reply, so it is checked with isNull and an
                            // empty string is passed instead.
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                        }

                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set Pin New Old From Server " + e.getMessage());

                        // Any exception in the handling above, including a malformed reply, shows
                        // this warning; its button calls onSendPinNew again with the same
                        // checkPin, because the PIN is not cleared on this path.
                        allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                onSendPinNew();
                            }
                        });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Called from onActivityCreated, after initView has found every key view.
     */
    private void setOnClickToView() {
        tvNum1.setOnClickListener(NewOldPinFragment.this);
        tvNum2.setOnClickListener(NewOldPinFragment.this);
        tvNum3.setOnClickListener(NewOldPinFragment.this);
        tvNum4.setOnClickListener(NewOldPinFragment.this);
        tvNum5.setOnClickListener(NewOldPinFragment.this);
        tvNum6.setOnClickListener(NewOldPinFragment.this);
        tvNum7.setOnClickListener(NewOldPinFragment.this);
        tvNum8.setOnClickListener(NewOldPinFragment.this);
        tvNum9.setOnClickListener(NewOldPinFragment.this);
        tvNum0.setOnClickListener(NewOldPinFragment.this);
        tvC.setOnClickListener(NewOldPinFragment.this);
    }

    private void initView(View view) {
        // The loading dialog is created once per view here and reused for each send.
        mDialog = allCommand.dialogLoading(getActivity());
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
     * Has an empty body, so every log call in this class produces no output.
     */
    public void onShowLogCat(String TAG, String s) {
    }
}
