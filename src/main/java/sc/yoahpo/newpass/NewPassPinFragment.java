/*
 * Collects a four-digit PIN on an on-screen keypad and, once the fourth digit is entered, posts it
 * to the server's change_pass.php endpoint together with the old password, new password and
 * confirmation held in memory. onClick maps each key to onAddPin, which edits the shared checkPin
 * string and calls onCheckPin to tint four dots. Only a keypress that brings the PIN to four
 * digits calls onSendPinPass. The reply's status decides whether the PIN is cleared, the stored
 * passwords are dropped and a bus event returns the user to the settings menu.
 */
package sc.yoahpo.newpass;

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
 * Acts as its own click listener for all eleven keypad views, so a single onClick dispatches every
 * key press.
 */
public class NewPassPinFragment extends Fragment implements View.OnClickListener{

    private Dialog mDialog;
    private AllCommand allCommand;
    private KeyLang keyLang;

    /**
     * Holds the digits entered so far, from zero to four characters; it is saved and restored
     * across recreation so a rotation keeps partial input.
     */
    private String checkPin = "";

    public static NewPassPinFragment newInstance(){
        return new NewPassPinFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is always written here, so the restore in onCreate finds a value whenever
        // savedInstanceState is non-null.
        outState.putString("checkPin", checkPin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration on the event bus is paired with the unregister in onDestroy; both hooks
        // belong to the same create/destroy pair.
        BusProvider.getInstance().register(this);
        // allCommand must be created here, before onCreateView, because initView uses it to build
        // the loading dialog.
        allCommand = new AllCommand();
        keyLang = new KeyLang();

        if (savedInstanceState != null) {
            checkPin = savedInstanceState.getString("checkPin");
        }

    }

    /* Pin View */
    private TextView tvNum1, tvNum2, tvNum3, tvNum4, tvNum5, tvNum6, tvNum7, tvNum8, tvNum9, tvNum0, tvC;
    /**
     * The four dot images that show how many digits have been entered.
     */
    private AdjustableImageView imgPin1, imgPin2, imgPin3, imgPin4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin, container, false);

        // initView also creates mDialog, so it must run before any send can call show or dismiss.
        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached only after initView has found the views in onCreateView.
        setOnClickToView();

        // Redraws the dots for a restored PIN without sending it, so even a restored four-digit
        // PIN is not submitted again on recreation.
        onCheckPin(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {

        // Views are matched by identity against the fields set in initView. The clear key passes
        // an empty string, which onAddPin treats as delete-last.
        if(v == tvNum0){
            onAddPin("0");
        } else if(v == tvNum1){
            onAddPin("1");
        } else if(v == tvNum2){
            onAddPin("2");
        } else if(v == tvNum3){
            onAddPin("3");
        } else if(v == tvNum4){
            onAddPin("4");
        } else if(v == tvNum5){
            onAddPin("5");
        } else if(v == tvNum6){
            onAddPin("6");
        } else if(v == tvNum7){
            onAddPin("7");
        } else if(v == tvNum8){
            onAddPin("8");
        } else if(v == tvNum9){
            onAddPin("9");
        } else if(v == tvC){
            onAddPin("");
        }

    }

    private void onAddPin(String _pin) {

        // The length check also lets an empty string through when four digits are held, because
        // appending "" keeps the length at 4. For example, "1234" plus "" gives length 4, so the
        // clear key still works on a full PIN.
        if((checkPin + _pin).trim().length() <= 4) {
            checkPin += _pin;
        } else {
            // A fifth digit changes nothing, so the PIN already held is not sent again.
            return;
        }

        // Runs only for the clear key. For example, "123" becomes "12", while an empty PIN stays
        // empty and just triggers a redraw.
        if(_pin.length() == 0 && checkPin.length() > 0){
            checkPin = checkPin.substring(0, checkPin.length() - 1);
        }

        // isServer is true here, so a send happens only on the keypress that makes the length
        // exactly 4. A delete from 4 digits leaves 3, which does not send.
        onCheckPin(true);
    }

    private void onCheckPin(boolean isServer) {

        // All four dots are first reset to the unselected colour, so a shorter PIN after a delete
        // leaves no stale selected dots.
        ImageViewCompat.setImageTintList(imgPin1,
                ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin2,
                ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin3,
                ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin4,
                ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        // Tints the first n dots with the selected colour for n digits. Length 0 falls to default
        // and leaves every dot unselected.
        switch (checkPin.length()){
            case 1:
                ImageViewCompat.setImageTintList(imgPin1,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                break;
            case 2:
                ImageViewCompat.setImageTintList(imgPin1,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin2,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                break;
            case 3:
                ImageViewCompat.setImageTintList(imgPin1,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin2,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin3,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                break;
            case 4:
                ImageViewCompat.setImageTintList(imgPin1,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin2,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin3,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                ImageViewCompat.setImageTintList(imgPin4,
                        ColorStateList.valueOf(getResources().getColor(R.color.color_pin_s)));
                /* Send Pin To Server */
                if(isServer) {
                    onSendPinPass();
                }
                break;
            default:
                break;
        }
    }

    private void onSendPinPass() {
        // With no connection nothing is sent and no message is shown. The four digits stay in
        // place, and since further digits are rejected, only the clear key lets the user retry.
        if (allCommand.isConnectingToInternet()) {
            // The field initialisers below run when the task is constructed on the calling thread,
            // so every value is read before the background work starts.
            new AsyncTask<String, Void, String>() {
                /* URL */
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                /* QR Code */
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
                /* Old and New Passwords */
                String oldPass = allCommand.getStringMemory(Utils.SHARE_PASS_OLD, "");
                // These values are read from memory rather than shared storage and are deleted
                // after a successful change.
                String newPass = allCommand.getStringMemory(Utils.SHARE_PASSWORD_S, "");
                String firmNewPass = allCommand.getStringMemory(Utils.SHARE_FIRM_PASSWORD_S, "");
                /* Language */
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                /* To Header */
                String mid = allCommand.getMIDIsMD5();
                // The header values are each obtained already MD5-hashed from allCommand.
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String name = allCommand.getQRCodeIsMD5();


                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    /* Show Dialog Loading */
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    // If building or sending the request throws, the empty string is returned and
                    // is handled by onPostExecute's parsing path.
                    String respose = "";

                    try {
                        /* Request Data */
                        RequestBody formBody = new FormEncodingBuilder()
                                .add("txt_code", myQrCode)
                                .add("txt_pass", oldPass)
                                .add("txt_pass_new", newPass)
                                .add("txt_pass_cnew", firmNewPass)
                                .add("txt_pin", checkPin)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", name)
                                .add("lang", lang)
                                .build();

                        // The request body is built from checkPin at the time the background work
                        // runs, not when the task was constructed.
                        onShowLogCat("Data Url",
                                "txt_code = " + myQrCode
                                        + "\ntxt_pass = " + oldPass
                                        + "\ntxt_pass_new = " + newPass
                                        + "\ntxt_pass_cnew = " + firmNewPass
                                        + "\ntxt_pin = " + checkPin
                                        + "\nmid = " + mid
                                        + "\ntoken = " + token
                                        + "\ncode = " + code
                                        + "\nname = " + name
                                        + "\nlang = " + lang
                        );
                        /* Send Data To Server */
                        respose = allCommand.POST_OK_HTTP_SendData(urlServer + "change_pass.php", formBody);
                    } catch (Exception o) {
                        onShowLogCat("***Err***", "get Pin new pass Server " + o.getMessage());
                    }

                    // Whatever the server returned, or an empty string, is passed to onPostExecute
                    // on the main thread.
                    return respose;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        onShowLogCat("data Check Pin New pass", s);
                        /* Dismiss Dialog */
                        mDialog.dismiss();
                        mDialog.cancel();

                        JSONObject fromJson = new JSONObject(allCommand.coverStringFromServerObject(s));

                        // Status "1" means success. Status "2" shows the server's message as an
                        // error. Status "9" hands the optional data field to the maintenance
                        // check. Any other status only closes the dialog and keeps the four
                        // digits.
                        if (fromJson.getString("status").trim().equals("1")) {
                            /* Clear Pin */
                            checkPin = "";
                            // Passing false redraws empty dots without calling onSendPinPass
                            // again.
                            onCheckPin(false);
                            /* Remove Share Pass */
                            allCommand.deleteMemoryData(Utils.SHARE_PASS_OLD);
                            allCommand.deleteMemoryData(Utils.SHARE_PASSWORD_S);
                            allCommand.deleteMemoryData(Utils.SHARE_FIRM_PASSWORD_S);
                            // newPass was captured when the task was built, so it is still
                            // available after the memory entries above are deleted. Its MD5
                            // becomes the stored user password.
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PASSWORD_USER, allCommand.getMD5(newPass));
                            // The data field of the reply replaces the saved login JSON.
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LOGIN, fromJson.getString("data"));
                            /* Back To Main Setting */
                            allCommand.dialogSuccess(
                                    getActivity(),
                                    fromJson.getString("massage"),
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();

                                            // The bus event with the settings page key and name is
                                            // posted only after the user confirms the success
                                            // dialog.
                                            ModelBus modelBus = new ModelBus();
                                            modelBus.setPage(Utils.KEY_BACK_MENU_SETTING);
                                            modelBus.setMsg(Utils.NAME_BACK_MENU_SETTING);

                                            BusProvider.getInstance().post(modelBus);
                                        }
                                    });
                        } else if (fromJson.getString("status").trim().equals("2")) {
                            allCommand.dialogError(getActivity(), fromJson.getString("massage"));
                            //Clear Pin
                            checkPin = "";
                            onCheckPin(false);
                        } else if (fromJson.getString("status").trim().equals("9")) {
                            //Clear Pin
                            checkPin = "";
                            onCheckPin(false);
                            /* Check Maintenance Update */
                            String data_key = fromJson.isNull("data") ? "" : fromJson.getString("data").trim();
                            allCommand.onCheckMainece(getActivity(), data_key);
                        }
                    } catch (Exception e) {
                        // Any failure in this method, including a reply that cannot be parsed as
                        // JSON or lacks status, lands here. checkPin is not cleared in this path.
                        onShowLogCat("***Err***", "set Pin New Email From Server " + e.getMessage());
                        allCommand.dialogWarning404(
                                getActivity(),
                                allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()),
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                        // The retry resends the same four-digit checkPin and
                                        // re-reads the stored values through a new task.
                                        onSendPinPass();
                                    }
                                });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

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
        // The loading dialog is built once per view creation from the hosting activity, and
        // onSendPinPass shows and dismisses this same instance.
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

    public void onShowLogCat(String key, String s) {}

}
