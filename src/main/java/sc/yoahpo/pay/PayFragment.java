/*
 * Hosts the payment flow in one container, framePay, and swaps a child screen into it for each
 * step: scan, currency choice, amount entry, PIN entry and result. The first step is placed on a
 * first load or when the shared flag SHARE_SUCCESS_SCAN_PAY is set. Later steps arrive as ModelBus
 * events posted on the Otto bus, and onBusEvent maps each one to the child fragment to show. The
 * fragment registers with the bus in onCreate and unregisters in onDestroy, so it gets events for
 * its whole life, not only while visible.
 */
package sc.yoahpo.pay;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;

public class PayFragment extends Fragment {

    private AllCommand allCommand;
    /**
     * True until the scan screen has been placed once. It is saved with the instance state, so
     * after recreation it stays false and the screen restored by the child manager is kept instead
     * of being replaced by a new scan screen.
     */
    private boolean bCheckBeginLoad = true;
    private String TAG_SCAN = "SCAN_QRCODE", TAG_SLE_CURRENENCY = "SLE_CURRENENCY", TAG_INPUT_YOD = "INPUT_YOD",
        TAG_PIN_PAY = "PIN_PAY", TAG_SUCCESS_PAY = "SUCCESS_PAY";

    public static PayFragment newInstance() { return new PayFragment(); }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bCheckBeginLoad", bCheckBeginLoad);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        // Set to true for a fresh start; a saved state then overrides it with the stored value.
        bCheckBeginLoad = true;
        if(savedInstanceState != null) {
            bCheckBeginLoad = savedInstanceState.getBoolean("bCheckBeginLoad");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Either condition restarts at the scan screen: the shared flag set elsewhere, or a first
        // load. Example: on rotation mid-flow the flag is false and bCheckBeginLoad was saved as
        // false, so the current step survives.
        if(allCommand.getBooleanShare(getActivity(), Utils.SHARE_SUCCESS_SCAN_PAY, false) || bCheckBeginLoad) {
            // The flag is cleared before the switch, so it triggers only one restart.
            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_SUCCESS_SCAN_PAY, false);
            bCheckBeginLoad = false;
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.framePay, ScanQRCodeFragment.newInstance(), TAG_SCAN);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate; a destroyed fragment left registered would still
        // receive step events.
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onBusEvent(ModelBus bus) {
        // Every handled step replaces whatever child is in framePay. Page values not listed here
        // are ignored, and the keyboard is hidden before each switch. Steps 4, 6 and 7 follow
        // server replies, and step 5 follows step 4 when only one currency is open. These may come
        // after the app went to the background, so they commit even once the state is saved.
        if(bus!= null) {
            if (bus.getPage() == Utils.KEY_PAY_STEP_2) {
                onShowLogCat("EvenBus", "Step Pay : " + bus.getMsg());
                allCommand.hideKeyboard(getActivity());
                // Going back to scanning discards the chosen currency and amount kept in shared
                // storage, which PinPayFragment would otherwise read when sending.
                allCommand.saveStringShare(getActivity(), Utils.SHARE_CURRENCY_PAY, "");
                allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_PAY, "");
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.framePay, ScanQRCodeFragment.newInstance(), TAG_SCAN);
                fragmentTransaction.commit();
            } else if (bus.getPage() == Utils.KEY_PAY_STEP_4) {
                onShowLogCat("EvenBus", "Step Pay : " + bus.getMsg());
                allCommand.hideKeyboard(getActivity());
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.framePay, SleCurrencyFragment.newInstance(), TAG_SLE_CURRENENCY);
                fragmentTransaction.commitAllowingStateLoss();
            } else if (bus.getPage() == Utils.KEY_PAY_STEP_5) {
                onShowLogCat("EvenBus", "Step Pay : " + bus.getMsg());
                allCommand.hideKeyboard(getActivity());
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.framePay, EnterYodFragment.newInstance(), TAG_INPUT_YOD);
                fragmentTransaction.commitAllowingStateLoss();
            } else if (bus.getPage() == Utils.KEY_PAY_STEP_6) {
                onShowLogCat("EvenBus", "Step Pay : " + bus.getMsg());
                allCommand.hideKeyboard(getActivity());
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.framePay, PinPayFragment.newInstance(), TAG_PIN_PAY);
                fragmentTransaction.commitAllowingStateLoss();
            } else if (bus.getPage() == Utils.KEY_PAY_STEP_7) {
                onShowLogCat("EvenBus", "Step Pay : " + bus.getMsg());
                allCommand.hideKeyboard(getActivity());
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.framePay, StatusPayFragment.newInstance(), TAG_SUCCESS_PAY);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    private void initView(View view) {

    }

    /**
     * Takes a title and message for logging; the body is empty, so every call here has no effect.
     */
    public void onShowLogCat(String title, String message) {

    }
}
