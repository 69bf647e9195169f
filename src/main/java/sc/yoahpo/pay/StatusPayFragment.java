/*
 * Shows the finished payment's bill and offers a way back to the QR code history page.
 * setStatusPay picks a random logo, reads the bill fields from shared storage, draws the bill with
 * BillManager, then requests permission to write external storage. When that request is granted,
 * onPermissionsGranted rebuilds the bill from the same shared fields and logo field and saves it.
 * Bus registration spans onCreate to onDestroy.
 */
package sc.yoahpo.pay;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;

import java.util.Random;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AdsRunPermissionFragmentRes;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class StatusPayFragment extends AdsRunPermissionFragmentRes implements View.OnClickListener {
    /**
     * Drawable id of the bill's logo; both the displayed bill and the saved copy read this field,
     * so they carry the same logo.
     */
    private int iLogoBill;
    private AdjustableImageView imgBill;
    private TextView tvBlackHome;
    private AllCommand allCommand;
    private KeyLang keyLang;

    public static StatusPayFragment newInstance() {
        StatusPayFragment statusPayFragment = new StatusPayFragment();
        return statusPayFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // The key must match the one read in onCreate.
        saveState.putInt("iLogoBill", iLogoBill);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        if (savedInstanceState != null) {
            // Restored here, but setStatusPay, called from onActivityCreated, draws a new random
            // logo and replaces this value.
            iLogoBill = savedInstanceState.getInt("iLogoBill");
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, int permissionStatus) {
        // Acts only on the write-storage request code used in setStatusPay, and only when it is
        // granted; other codes or statuses do nothing.
        if (requestCode == Utils.REQUEST_WRITE_STORE){
            if (permissionStatus == STATUS_GRANTED){
                String qr_from = allCommand.getStringShare(getActivity(), Utils.SHARE_QRCODE_FROM_BILL, "");
                String qr_to = allCommand.getStringShare(getActivity(), Utils.SHARE_QRCODE_TO_BILL, "");
                String date = allCommand.getStringShare(getActivity(), Utils.SHARE_DATE_BILL, "");
                String currency = allCommand.getStringShare(getActivity(), Utils.SHARE_CURRENCY_BILL, "");
                String money = allCommand.getStringShare(getActivity(), Utils.SHARE_MONEY_BILL, "");
                String success = allCommand.getLangFromJson(keyLang.getSuccessPay());
                String bill = allCommand.getLangFromJson(keyLang.getBillYod()) + " :";
                BillManager billManager = new BillManager();
                // Built from the same inputs and iLogoBill as the displayed bill. A null bitmap
                // skips saving.
                Bitmap bm = billManager.getBill(getActivity(), qr_from, qr_to, money, currency, date, success, bill, iLogoBill);
                if (bm != null) {
                    billManager.saveBill(getActivity(), qr_from, qr_to, bm);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_status_pay, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the bound views exist. setStatusPay draws the bill and then
        // triggers the permission request.
        onSetTextToView();
        setOnClickListener();
        setStatusPay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v == tvBlackHome) {
            // The flag is stored before the page change is posted, so a listener that reads it
            // already sees true.
            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_SUCCESS_SCAN_PAY, true);
            ModelBus modelBus = new ModelBus();
            modelBus.setPage(Utils.KEY_UP_HIS_BACK_QRCODE);
            modelBus.setMsg(Utils.NAME_UP_HIS_BACK_QRCODE);
            BusProvider.getInstance().post(modelBus);
        }
    }

    private void setStatusPay() {
        // A new logo is drawn on every call, replacing any restored value.
        iLogoBill = onRandomLogoBill();
        String qr_from = allCommand.getStringShare(getActivity(), Utils.SHARE_QRCODE_FROM_BILL, "");
        String qr_to = allCommand.getStringShare(getActivity(), Utils.SHARE_QRCODE_TO_BILL, "");
        String date = allCommand.getStringShare(getActivity(), Utils.SHARE_DATE_BILL, "");
        String currency = allCommand.getStringShare(getActivity(), Utils.SHARE_CURRENCY_BILL, "");
        String money = allCommand.getStringShare(getActivity(), Utils.SHARE_MONEY_BILL, "");
        String success = allCommand.getLangFromJson(keyLang.getSuccessPay());
        String bill = allCommand.getLangFromJson(keyLang.getBillYod()) + " :";
        BillManager billManager = new BillManager();
        Bitmap bm = billManager.getBill(getActivity(), qr_from, qr_to, money, currency, date, success, bill, iLogoBill);
        // A null bitmap leaves the image view as the layout set it; the permission request below
        // is made either way.
        if (bm != null) {
            imgBill.setImageBitmap(bm);
        }
        requestAppPermissions(getActivity(), new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                Utils.REQUEST_WRITE_STORE
        );
    }

    private int onRandomLogoBill() {
        Random random = new Random();
        // nextInt(13) returns 0 to 12, so intRandom is 1 to 13 and every case below is reachable
        // while default is not. Example: 0 becomes 1, logo_big_snake; 12 becomes 13, logo_tiger.
        int intRandom = random.nextInt(13) + 1;
        int iLogo;
        switch (intRandom) {
            case 1:
                iLogo = R.drawable.logo_big_snake;
                break;
            case 2:
                iLogo = R.drawable.logo_chicken;
                break;
            case 3:
                iLogo = R.drawable.logo_cow;
                break;
            case 4:
                iLogo = R.drawable.logo_dog_ii;
                break;
            case 5:
                iLogo = R.drawable.logo_dragon;
                break;
            case 6:
                iLogo = R.drawable.logo_goat;
                break;
            case 7:
                iLogo = R.drawable.logo_house;
                break;
            case 8:
                iLogo = R.drawable.logo_monkey;
                break;
            case 9:
                iLogo = R.drawable.logo_pig;
                break;
            case 10:
                iLogo = R.drawable.logo_rabbit;
                break;
            case 11:
                iLogo = R.drawable.logo_rat;
                break;
            case 12:
                iLogo = R.drawable.logo_snake;
                break;
            case 13:
                iLogo = R.drawable.logo_tiger;
                break;
            default:
                iLogo = R.drawable.logo_big_snake;
                break;
        }
        return iLogo;
    }

    private void setOnClickListener() {
        tvBlackHome.setOnClickListener(this);
    }

    private void onSetTextToView() {
        tvBlackHome.setText(allCommand.getLangFromJson(keyLang.getBlackHome()));
    }

    /**
     * Has an empty body, so any message passed here is dropped.
     */
    public void onShowLogCat(String sMsg, String sData) {
    }

    /**
     * Each cast must match the widget type in fragment_status_pay; called from onCreateView before
     * the other methods use these fields.
     */
    private void initView(View vv) {
        imgBill = (AdjustableImageView) vv.findViewById(R.id.imgBill);
        tvBlackHome = (TextView) vv.findViewById(R.id.tvBlackHome);

    }
}
