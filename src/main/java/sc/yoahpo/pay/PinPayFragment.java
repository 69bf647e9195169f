/*
 * Collects a four-digit PIN from an on-screen keypad and, once the fourth digit is in, posts the
 * payment to the server. Key presses go through onClick to onAddPin, which updates checkPin;
 * onCheckPin repaints the four dots and, at four digits, calls onSendPinPay. That method reads the
 * payer and payee codes, currency, amount and hashed credentials from shared storage, posts them
 * to transfer.php in an AsyncTask and handles the reply on the main thread. A status of 1 stores
 * the bill and posts the step 7 bus event for PayFragment to show the result; other replies clear
 * the PIN or offer a retry.
 */
package sc.yoahpo.pay;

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
import android.widget.LinearLayout;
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
import sc.yoahpo.manager.LocationsServicesAPI;
import sc.yoahpo.model.KeyLang;

public class PinPayFragment extends Fragment implements View.OnClickListener {

    /**
     * Loading dialog built in initView; it is shown while the request runs and closed when the
     * reply arrives.
     */
    private Dialog mDialog;
    private AllCommand allCommand;
    private KeyLang keyLang;
    private TextView tvNum1, tvNum2, tvNum3, tvNum4, tvNum5, tvNum6, tvNum7, tvNum8, tvNum9, tvNum0, tvBackPinPay, tvC,
        tvTitlePinPay;
    private AdjustableImageView imgPin1, imgPin2, imgPin3, imgPin4;
    private LinearLayout lnAreaBackPinPay;
    /**
     * Digits entered so far. onAddPin keeps the length between 0 and 4, and the value is saved
     * across recreation unless it is complete: a complete PIN has been sent already.
     */
    private String checkPin = "";

    public static PinPayFragment newInstance() {
        return new PinPayFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("checkPin", checkPin.length() < 4 ? checkPin : "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        if(savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so a restored value is empty or holds 1
            // to 3 digits.
            checkPin = savedInstanceState.getString("checkPin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_pay, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();
        setOnClickToView();
        // Paints the dots from the restored PIN. Four digits are never restored, so this does not
        // send the payment again.
        onCheckPin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // Each digit key appends its digit; C passes an empty string, which onAddPin treats as
        // delete-last.
        if(view == tvNum0) {
            onAddPin("0");
        } else if(view == tvNum1) {
            onAddPin("1");
        } else if(view == tvNum2) {
            onAddPin("2");
        } else if(view == tvNum3) {
            onAddPin("3");
        } else if(view == tvNum4) {
            onAddPin("4");
        } else if(view == tvNum5) {
            onAddPin("5");
        } else if(view == tvNum6) {
            onAddPin("6");
        } else if(view == tvNum7) {
            onAddPin("7");
        } else if(view == tvNum8) {
            onAddPin("8");
        } else if(view == tvNum9) {
            onAddPin("9");
        } else if(view == tvC) {
            onAddPin("");
        } else if(view == lnAreaBackPinPay) {
            // Back returns the flow to scanning: PayFragment handles step 2 by clearing the saved
            // currency and amount and showing the scan screen.
            ModelBus modelBus = new ModelBus();
            modelBus.setPage(Utils.KEY_PAY_STEP_2);
            modelBus.setMsg(Utils.NAME_PAY_STEP_2);
            BusProvider.getInstance().post(modelBus);
        }
    }

    /******* Set Event View *******/
    private void onAddPin(String value) {
        // Testing the length of the joined string caps the PIN at four. Example: "123" plus "4"
        // gives length 4 and is kept; "1234" plus "5" gives 5 and is refused. An empty value
        // always passes, since it adds no length.
        if((checkPin + value).trim().length() <= 4) {
            checkPin = checkPin + value;
        } else {
            // A refused digit changes nothing, so the payment is not sent again.
            return;
        }
        // Delete runs after the append, which added nothing. Example: "1234" with C becomes "123";
        // C on an empty PIN leaves it empty.
        if(value.length() == 0 && checkPin.length() > 0) {
            checkPin = checkPin.substring(0, (checkPin.length() - 1));
        }
        // Repaints the dots; the digit that brings the length to four also starts the send from
        // here.
        onCheckPin();
    }

    /**
     * All four dots are reset to the unselected tint first, then the first n are tinted as
     * selected. Any call made while the length is 4 sends the payment.
     */
    private void onCheckPin() {
        // Resetting first matters when the PIN shrinks: after C takes it from 3 to 2 digits, the
        // third dot would otherwise keep its selected tint.
        ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin4, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        // The length picks how many dots, counting from the first, get the selected tint; onAddPin
        // and the saved state keep it at 4 or less, so no other case is needed.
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
                onSendPinPay();
                break;
        }
    }

    /**
     * Nothing is sent when isConnectingToInternet is false; checkPin stays at four digits, so
     * further digits are refused and only C or back changes the screen.
     */
    private void onSendPinPay() {
        if(allCommand.isConnectingToInternet()) {
            // Called before the task is built, and the task's fields then read latitude and
            // longitude from the same instance.
            LocationsServicesAPI.getInstance().onStartConnect();
            // The task's field initializers run when it is constructed, on the calling main
            // thread, so shared storage, hashes, resources and location are all read here, before
            // doInBackground starts; only the form building and the HTTP post run in the
            // background.
            new AsyncTask<String, Void, String>() {
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
                // Two payee codes are sent: the scanned code saved under SHARE_QRCODE_SCAN_MEM,
                // and the m_qrcode field read through getDataFromJsonMem.
                String qrCodeTo1 = allCommand.getStringShare(getActivity(), Utils.SHARE_QRCODE_SCAN_MEM, "");
                String qrCodeTo2 = allCommand.getDataFromJsonMem(getActivity(), "m_qrcode");
                String currency = allCommand.getStringShare(getActivity(), Utils.SHARE_CURRENCY_PAY, "");
                String money = allCommand.getStringShare(getActivity(), Utils.SHARE_MONEY_PAY, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);

                // Each credential comes from its own AllCommand method; the device field is the
                // fixed string "2" and the version comes from a string resource.
                String mid = allCommand.getMIDIsMD5(), token = allCommand.getUserIsMD5(), code = allCommand.getPassIsMD5(),
                    qrcode = allCommand.getQRCodeIsMD5(), txt_token = allCommand.getTokenPayMD5(), txt_device = "2",
                    txt_version = getResources().getString(R.string.txt_app_version_num);
                String latitude = LocationsServicesAPI.getInstance().getLatitude();
                String longitude = LocationsServicesAPI.getInstance().getLongitude();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The dialog already exists, because initView ran in onCreateView before any
                    // PIN could reach four digits.
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... param) {
                    String result;
                    try {
                        // checkPin is read here, on the background thread, when the form is built;
                        // the PIN goes in txt_pin alongside the hashed credentials.
                        RequestBody formBody = new FormEncodingBuilder()
                            .add("txt_code_from", myQrCode)
                            .add("txt_code_to1", qrCodeTo1)
                            .add("txt_code_to2", qrCodeTo2)
                            .add("txt_money", money)
                            .add("txt_currency", currency)
                            .add("txt_pin", checkPin)
                            .add("lat", latitude)
                            .add("lon", longitude)
                            .add("mid", mid)
                            .add("token", token)
                            .add("code", code)
                            .add("name", qrcode)
                            .add("lang", lang)
                            .add("txt_token", txt_token)
                            .add("txt_device", txt_device)
                            .add("txt_version", txt_version).build();
                        onShowLogCat("Data Url", "txt_code_from = " + myQrCode + "\ntxt_code_to1 = " + qrCodeTo1
                                + "\ntxt_code_to2 = " + qrCodeTo2 + "\ntxt_money = " + money + "\ntxt_currency = " + currency
                                + "\ntxt_pin = " + checkPin + "\nlat = " + latitude + "\nlon = " + longitude + "\nmid = " + mid
                                + "\ntoken = " + token + "\ncode = " + code + "\nname = " + qrcode + "\nlang = " + lang
                                + "\ntxt_token = " + txt_token + "\ntxt_device = " + txt_device + "\ntxt_version = " + txt_version);
                        // The endpoint is the saved base URL with transfer.php appended directly,
                        // with no separator added.
                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "transfer.php", formBody);
                    } catch (Exception ex) {
                        // Any exception becomes an empty result, which onPostExecute still parses
                        // like a reply.
                        result = "";
                        onShowLogCat("***Err***", "get Pin Pay From Server " + ex.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        onShowLogCat("data Check Pin Pay ", result);
                        // The loading dialog is closed before parsing, so it is gone whichever
                        // branch follows, including the catch.
                        mDialog.dismiss();
                        mDialog.cancel();
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(result));
                        // Status values are compared as trimmed strings; a status other than 1, 2
                        // or 9 only closes the dialog and leaves the four-digit PIN as it is.
                        if(jsonObject.getString("status").trim().equals("1")) {
                            // On success SHARE_SUCCESS_PAY is set, the scanned code, currency and
                            // amount are cleared so a later payment starts empty, the bill fields
                            // from the reply are stored under the bill keys, and the saved login
                            // data is replaced by the reply's data field before step 7 is posted.
                            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_SUCCESS_PAY, true);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_QRCODE_SCAN_MEM, "");
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_CURRENCY_PAY, "");
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_PAY, "");
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_QRCODE_FROM_BILL, jsonObject.getString("code_from"));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_DATE_BILL, jsonObject.getString("tdate"));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_QRCODE_TO_BILL, jsonObject.getString("code_to"));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_BILL, jsonObject.getString("money"));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_CURRENCY_BILL, jsonObject.getString("currency"));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LOGIN, jsonObject.getString("data"));
                            ModelBus modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_PAY_STEP_7);
                            modelBus.setMsg(Utils.NAME_PAY_STEP_7);
                            BusProvider.getInstance().post(modelBus);
                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            // Status 2 shows the reply's massage text and clears the PIN so it can
                            // be entered again.
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage"));
                            checkPin = "";
                            onCheckPin();
                        } else if(jsonObject.getString("status").trim().equals("9")) {
                            checkPin = "";
                            onCheckPin();
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data")
                                    ? "" : jsonObject.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set Pin Pay From Server " + e.getMessage());
                        allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()),
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    onSendPinPay();
                                }
                            });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /******* Set Event View *******/
    private void setOnClickToView() {
        // Every key and the back area share this fragment as listener, and onClick tells them
        // apart by identity.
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
        lnAreaBackPinPay.setOnClickListener(this);
    }

    /**
     * The labels come from getLangFromJson with KeyLang keys, not from string resources.
     */
    private void onSetTextToView() {
        tvBackPinPay.setText(allCommand.getLangFromJson(keyLang.getBack()));
        tvTitlePinPay.setText(allCommand.getLangFromJson(keyLang.getInputPin()));
    }

    private void initView(View view) {
        // The dialog is created from the activity here, once per view, before onActivityCreated
        // can trigger a send.
        mDialog = allCommand.dialogLoading(getActivity());
        lnAreaBackPinPay = (LinearLayout) view.findViewById(R.id.lnAreaBackPinPay);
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
        tvBackPinPay = (TextView) view.findViewById(R.id.tvBackPinPay);
        tvTitlePinPay = (TextView) view.findViewById(R.id.tvTitlePinPay);
    }

    /**
     * The body is empty, so the form and reply passed to it in onSendPinPay go nowhere.
     */
    public void onShowLogCat(String title, String message) {

    }
}
