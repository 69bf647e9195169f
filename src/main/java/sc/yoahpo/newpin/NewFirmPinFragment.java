/*
 * Shows a four-dot keypad where the user enters the PIN again, and compares it with the value
 * stored under Utils.SHARE_PIN_NEW, which NewInputPinFragment writes as its user types. Taps on
 * the digit and clear views reach onClick, which turns them into a one-character or empty string
 * for onAddPin. onAddPin edits the checkPin buffer and calls onCheckPin to repaint the dots. When
 * a tap brings the buffer to four digits, a match posts a ModelBus event on the shared bus, and a
 * mismatch clears the buffer and opens an error dialog. The fragment is registered with the bus
 * from onCreate to onDestroy, and its typed digits survive recreation through the saved-state
 * bundle.
 */
package sc.yoahpo.newpin;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ImageViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class NewFirmPinFragment extends Fragment implements View.OnClickListener {


    private AllCommand allCommand;
    /**
     * Supplies the language key for the mismatch alert; onCheckPin passes its getAlertPinNewError
     * value to allCommand.getLangFromJson to get the dialog text.
     */
    private KeyLang keyLang;
    private AdjustableImageView imgPin1, imgPin2, imgPin3, imgPin4;
    private TextView tvNum0, tvNum1, tvNum2, tvNum3, tvNum4, tvNum5, tvNum6, tvNum7, tvNum8, tvNum9, tvC;
    /**
     * Digits entered so far, in tap order; onAddPin keeps it between zero and four characters, and
     * its length decides how many dots onCheckPin fills.
     */
    private String checkPin = "";

    public void onShowLogCat(String tag, String msg) {
    }

    public static NewFirmPinFragment newInstance() {
        NewFirmPinFragment fragment = new NewFirmPinFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same "checkPin" key that onCreate reads back, so a half-typed PIN is
        // restored when the fragment is recreated.
        outState.putString("checkPin", checkPin);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the bus holds this fragment only for the
        // fragment's own lifetime.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();//set  ภาษา
        if (savedInstanceState != null) {
            checkPin = savedInstanceState.getString("checkPin");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views that initView assigned are in place before
        // listeners are attached. The call with false then paints the dots for a restored PIN
        // without running the comparison.
        setOnClickToView();
        onCheckPin(false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }


    @Override
    public void onClick(View v) {
        // Each keypad view maps to its own digit; the clear view passes an empty string, which
        // onAddPin treats as delete-last.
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

    /**
     * Appends the digit only while the result stays at four characters or fewer; an empty digit
     * removes the last character instead. Example: "123" plus "4" becomes "1234". A further "5"
     * would make five, so the PIN stays "1234", but onCheckPin(true) still runs and the comparison
     * repeats. An empty digit passes the first test without changing anything, and on an empty PIN
     * the second test is skipped too, so clear only repaints.
     */
    private void onAddPin(String digit) {
        if ((checkPin + digit).trim().length() <= 4) {
            checkPin = checkPin + digit;
        }
        if (digit.length() == 0 && checkPin.length() > 0) {
            checkPin = checkPin.substring(0, checkPin.length() - 1);
        }
        onCheckPin(true);
    }


    private void onCheckPin(boolean status) {
        // All dots are reset to the unselected color first, so a shorter PIN after a delete leaves
        // no stale filled dots; the switch then fills the first N dots for N digits.
        ImageViewCompat.setImageTintList(imgPin1, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin2, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin3, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));
        ImageViewCompat.setImageTintList(imgPin4, ColorStateList.valueOf(getResources().getColor(R.color.color_pin_u)));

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

                // The comparison runs only after a tap. The calls with false from
                // onActivityCreated and from the mismatch branch below only repaint.
                if (status) {
                    // The stored value is trimmed before an exact string comparison; when nothing
                    // is stored, the empty default can never equal a four-digit PIN.
                    if (allCommand.getStringShare(getActivity(), Utils.SHARE_PIN_NEW, "").trim().equals(checkPin)) {
                        ModelBus bus = new ModelBus();
                        bus.setPage(Utils.KEY_NEXT_PIN_NEW);
                        bus.setMsg(Utils.NAME_NEXT_PIN_NEW);
                        BusProvider.getInstance().post(bus);
                    } else {
                        // Clearing first and then calling onCheckPin(false) takes the length-zero
                        // path. All four dots go back to the unselected color before the dialog
                        // opens, and the comparison does not run again.
                        checkPin = "";
                        onCheckPin(false);
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertPinNewError()));


                    }
                }
                break;
        }

    }


    /**
     * Called from onActivityCreated, after initView has assigned these views.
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


    /**
     * Looks up the four dot images and eleven keypad views in fragment_pin; onClick compares taps
     * against these fields and onCheckPin tints the dots.
     */
    private void initView(View view) {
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


}
