/*
 * Lets the user pick one payment currency from up to four rows (coupon, THB, CNY, USA), then moves
 * the pay flow on by posting a page change on the bus. Which rows appear comes from the boolean
 * list built from the "m_open" data. Index i of that list matches selection code i in
 * onSetBgSelCurrency and the switch in onSetTextToView. The field sleCurrency holds the selection
 * code and sSelecteCur the matching currency constant; both survive state saving, and loadCurrency
 * writes the currency to shared storage.
 */
package sc.yoahpo.pay;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class SleCurrencyFragment extends Fragment implements View.OnClickListener {
    private LinearLayout lnCurCNY, lnCurUSA, lnCurTHB, lnCurCoupon, lnAreaBackCur;
    private TextView tvCurCNY, tvCurUSA, tvCurTHB, tvCurCoupon, tvYodCurCNY, tvYodCurUSA, tvYodCurTHB, tvYodCurCoupon;
    private TextView tvNextCur, tvBackSelCurrency, tvTitleCurrency;
    /**
     * Selection code as set by onSetBgSelCurrency: 0 means none, 1 coupon, 2 THB, 3 CNY, 4 USA. It
     * starts at 1 but is replaced in onActivityCreated before the user sees the screen.
     */
    private int sleCurrency = 1;
    /**
     * Currency constant matching sleCurrency, or empty when nothing is selected; loadCurrency
     * stores it under SHARE_CURRENCY_PAY.
     */
    private String sSelecteCur = "";
    private AllCommand allCommand;
    private KeyLang keyLang;

    public static SleCurrencyFragment newInstance() {
        SleCurrencyFragment sleCurrencyFragment = new SleCurrencyFragment();
        return sleCurrencyFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // These keys must match the ones read back in onCreate, or a recreated fragment loses its
        // selection.
        saveState.putInt("sleCurrency", sleCurrency);
        saveState.putString("sSelecteCur", sSelecteCur);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the bus registration spans exactly the
        // fragment's created lifetime.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        // Restores the selection after recreation; on first creation the field defaults stay.
        if (savedInstanceState != null) {
            sleCurrency = savedInstanceState.getInt("sleCurrency");
            sSelecteCur = savedInstanceState.getString("sSelecteCur");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sle_currency, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here rather than in onCreate because the view fields are only
        // bound by initView during onCreateView.
        setOnClickListener();
        int tmpOpen[] = onCheckOpenOne();
        // Exactly one open entry: its index is selected and loadCurrency runs at once, so the flow
        // moves to step 5 without the user choosing. Example: an open list [false, false, true]
        // gives {1, 2}, which selects THB and saves CUR_THB.
        if (tmpOpen[0] == 1) {
            int iLocal = tmpOpen[1];
            onSetBgSelCurrency(iLocal);
            loadCurrency();
        } else {
            // With zero or several open entries, the rows are shown and the first open one is
            // preselected (none, with Next disabled, when no entry is open). This overwrites any
            // selection restored in onCreate.
            onSetTextToView();
            onCheckCurrency();
            // indexOf returns -1 when no entry is true, and Math.max turns that into 0, the
            // clear-selection code. Example: [false, true, true] gives 1, the coupon row.
            onSetBgSelCurrency(Math.max(0, allCommand.onCheckOpenYod(allCommand.getDataFromJson(getActivity(), "m_open")).indexOf(true)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Back clears the selection and both stored pay values, so a later visit starts with
        // nothing chosen, then posts the step 2 page.
        if (v == lnAreaBackCur) {
            sleCurrency = 0;
            sSelecteCur = "";
            allCommand.saveStringShare(getActivity(), Utils.SHARE_CURRENCY_PAY, "");
            allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_MAX_PAY, "");
            ModelBus modelBus = new ModelBus();
            modelBus.setPage(Utils.KEY_PAY_STEP_2);
            modelBus.setMsg(Utils.NAME_PAY_STEP_2);
            BusProvider.getInstance().post(modelBus);
        } else if (v == tvNextCur) {
            // Next saves the current selection and moves on; it is only clickable while a code
            // from 1 to 4 is applied, since code 0 disables it.
            loadCurrency();
        } else if (v == lnCurCoupon) {
            // Row codes 1 to 4 here match the cases of onSetBgSelCurrency and the list indices
            // handled in onSetTextToView.
            onSetBgSelCurrency(1);
        } else if (v == lnCurTHB) {
            onSetBgSelCurrency(2);
        } else if (v == lnCurCNY) {
            onSetBgSelCurrency(3);
        } else if (v == lnCurUSA) {
            onSetBgSelCurrency(4);
        }
    }

    private void onCheckCurrency() {
        String cur = Utils.CUR_COUPON;
        if (cur.trim().equals(Utils.CUR_COUPON)) {
            sleCurrency = 1;
        } else if (cur.trim().equals(Utils.CUR_THB)) {
            sleCurrency = 2;
        } else if (cur.trim().equals(Utils.CUR_CNY)) {
            sleCurrency = 3;
        } else if (cur.trim().equals(Utils.CUR_USA)) {
            sleCurrency = 4;
        }
    }

    /**
     * Counts the true entries and remembers the last true index, returning {count, index}.
     * Examples: [false, true, false, true] gives {2, 3}; an empty or all-false list gives {0, -1}.
     */
    private int[] onCheckOpenOne() {
        List<Boolean> lsOpen = allCommand.onCheckOpenYod(allCommand.getDataFromJson(getActivity(), "m_open"));
        int tmpOpen[] = {0, 0};
        int iOpen = 0;
        int iLocal = -1;
        for (int i = 0; i < lsOpen.size(); i++) {
            boolean b = lsOpen.get(i);
            if (b) {
                ++iOpen;
                iLocal = i;
            }
        }
        tmpOpen[0] = iOpen;
        tmpOpen[1] = iLocal;
        return tmpOpen;
    }

    /**
     * Fills the labels from the language data, then makes visible each row whose list index is
     * true and shows its formatted count. Index 0 and indices above 4 have no row, and rows for
     * false entries keep the visibility the layout gave them. Any exception stops the remaining
     * updates and is passed to onShowLogCat.
     */
    private void onSetTextToView() {
        try {
            tvBackSelCurrency.setText(allCommand.getLangFromJson(keyLang.getBack()));
            tvTitleCurrency.setText(allCommand.getLangFromJson(keyLang.getSelectCurrency()));
            tvCurCoupon.setText(allCommand.getLangFromJson(keyLang.getCurrency_cup()));
            tvCurTHB.setText(allCommand.getLangFromJson(keyLang.getCurrency_thb()));
            tvCurCNY.setText(allCommand.getLangFromJson(keyLang.getCurrency_cny()));
            tvCurUSA.setText(allCommand.getLangFromJson(keyLang.getCurrency_usa()));
            tvNextCur.setText(allCommand.getLangFromJson(keyLang.getNext()));

            List<Boolean> lsOpen = allCommand.onCheckOpenYod(allCommand.getDataFromJson(getActivity(), "m_open"));
            for (int i = 0; i < lsOpen.size(); i++) {
                boolean b = lsOpen.get(i);
                if (b) {
                    switch (i) {
                        case 1:
                            lnCurCoupon.setVisibility(View.VISIBLE);
                            tvYodCurCoupon.setText(allCommand.getFormatNum(allCommand.getDataFromJson(getActivity(), "m_count_cop")));
                            break;
                        case 2:
                            lnCurTHB.setVisibility(View.VISIBLE);
                            tvYodCurTHB.setText(allCommand.getFormatNum(allCommand.getDataFromJson(getActivity(), "m_count_thb")));
                            break;
                        case 3:
                            lnCurCNY.setVisibility(View.VISIBLE);
                            tvYodCurCNY.setText(allCommand.getFormatNum(allCommand.getDataFromJson(getActivity(), "m_count_cny")));
                            break;
                        case 4:
                            lnCurUSA.setVisibility(View.VISIBLE);
                            tvYodCurUSA.setText(allCommand.getFormatNum(allCommand.getDataFromJson(getActivity(), "m_count_usd")));
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            onShowLogCat("Error", "get data from json login " + ex.getMessage());
        }
    }

    /**
     * Applies selection code iSle: the chosen row gets the _s background and white texts, the
     * others get _u and black, Next is enabled, and that currency's count is stored under
     * SHARE_MONEY_MAX_PAY. Code 0 resets every row, disables Next and empties the stored maximum.
     * Codes outside 0 to 4 change only sleCurrency. Needs an attached fragment, since it calls
     * getResources and getActivity.
     */
    private void onSetBgSelCurrency(int iSle) {
        sleCurrency = iSle;
        switch (iSle) {
            case 0:
                sSelecteCur = "";
                lnCurCoupon.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurTHB.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurCNY.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurUSA.setBackgroundResource(R.drawable.bg_item_currency_u);

                tvCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurTHB.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurCNY.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurUSA.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurTHB.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurCNY.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurUSA.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvNextCur.setEnabled(false);
                // Emptied so no maximum from an earlier selection remains while nothing is
                // selected.
                allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_MAX_PAY, "");
                break;
            case 1:
                sSelecteCur = Utils.CUR_COUPON;
                lnCurCoupon.setBackgroundResource(R.drawable.bg_item_currency_s);
                lnCurTHB.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurCNY.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurUSA.setBackgroundResource(R.drawable.bg_item_currency_u);

                tvCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtWhite));
                tvCurTHB.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurCNY.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurUSA.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtWhite));
                tvYodCurTHB.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurCNY.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurUSA.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvNextCur.setEnabled(true);
                // The stored maximum is the raw m_count_cop data, not the formatted text shown in
                // the row.
                allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_MAX_PAY, allCommand.getDataFromJson(getActivity(), "m_count_cop"));
                break;
            case 2:
                sSelecteCur = Utils.CUR_THB; // Thai Currency
                lnCurCoupon.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurTHB.setBackgroundResource(R.drawable.bg_item_currency_s);
                lnCurCNY.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurUSA.setBackgroundResource(R.drawable.bg_item_currency_u);

                tvCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurTHB.setTextColor(getResources().getColor(R.color.colorTxtWhite));
                tvCurCNY.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurUSA.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurTHB.setTextColor(getResources().getColor(R.color.colorTxtWhite));
                tvYodCurCNY.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurUSA.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvNextCur.setEnabled(true);
                allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_MAX_PAY, allCommand.getDataFromJson(getActivity(), "m_count_thb"));
                break;
            case 3:
                sSelecteCur = Utils.CUR_CNY; // CNY Currency
                lnCurCoupon.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurTHB.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurCNY.setBackgroundResource(R.drawable.bg_item_currency_s);
                lnCurUSA.setBackgroundResource(R.drawable.bg_item_currency_u);

                tvCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurTHB.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurCNY.setTextColor(getResources().getColor(R.color.colorTxtWhite));
                tvCurUSA.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurTHB.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurCNY.setTextColor(getResources().getColor(R.color.colorTxtWhite));
                tvYodCurUSA.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvNextCur.setEnabled(true);
                allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_MAX_PAY, allCommand.getDataFromJson(getActivity(), "m_count_cny"));
                break;
            case 4:
                sSelecteCur = Utils.CUR_USA; // USA Currency
                lnCurCoupon.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurTHB.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurCNY.setBackgroundResource(R.drawable.bg_item_currency_u);
                lnCurUSA.setBackgroundResource(R.drawable.bg_item_currency_s);

                tvCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurTHB.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurCNY.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvCurUSA.setTextColor(getResources().getColor(R.color.colorTxtWhite));
                tvYodCurCoupon.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurTHB.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurCNY.setTextColor(getResources().getColor(R.color.colorTxtBlack));
                tvYodCurUSA.setTextColor(getResources().getColor(R.color.colorTxtWhite));
                tvNextCur.setEnabled(true);
                allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_MAX_PAY, allCommand.getDataFromJson(getActivity(), "m_count_usd"));
                break;
        }
    }

    /**
     * Must run after initView; before that these fields are null.
     */
    private void setOnClickListener() {
        tvNextCur.setOnClickListener(this);
        lnCurCoupon.setOnClickListener(this);
        lnCurTHB.setOnClickListener(this);
        lnCurCNY.setOnClickListener(this);
        lnCurUSA.setOnClickListener(this);
        lnAreaBackCur.setOnClickListener(this);
    }

    /**
     * Saves sSelecteCur before resetting it; swapping these steps would store an empty currency.
     * The reset means a state saved after this point carries no selection.
     */
    private void loadCurrency() {
        allCommand.saveStringShare(getActivity(), Utils.SHARE_CURRENCY_PAY, sSelecteCur);
        sleCurrency = 0;
        sSelecteCur = "";

        // Posting the step 5 page is how this fragment hands control on; it does not replace
        // itself.
        ModelBus modelBus = new ModelBus();
        modelBus.setPage(Utils.KEY_PAY_STEP_5);
        modelBus.setMsg(Utils.NAME_PAY_STEP_5);
        BusProvider.getInstance().post(modelBus);
    }

    /**
     * Has an empty body, so messages passed here, including exception text from onSetTextToView,
     * are dropped.
     */
    public void onShowLogCat(String sMsg, String sData) {
    }

    /**
     * Each cast must match the widget type in fragment_sle_currency; called from onCreateView
     * before any other method touches these fields.
     */
    private void initView(View vv) {
        tvNextCur = (TextView) vv.findViewById(R.id.tvNextCur);
        lnCurCoupon = (LinearLayout) vv.findViewById(R.id.lnCurCoupon);
        lnCurTHB = (LinearLayout) vv.findViewById(R.id.lnCurTHB);
        lnCurCNY = (LinearLayout) vv.findViewById(R.id.lnCurCNY);
        lnCurUSA = (LinearLayout) vv.findViewById(R.id.lnCurUSA);
        tvCurCoupon = (TextView) vv.findViewById(R.id.tvCurCoupon);
        tvCurTHB = (TextView) vv.findViewById(R.id.tvCurTHB);
        tvCurCNY = (TextView) vv.findViewById(R.id.tvCurCNY);
        tvCurUSA = (TextView) vv.findViewById(R.id.tvCurUSA);
        tvYodCurCoupon = (TextView) vv.findViewById(R.id.tvYodCurCoupon);
        tvYodCurTHB = (TextView) vv.findViewById(R.id.tvYodCurTHB);
        tvYodCurCNY = (TextView) vv.findViewById(R.id.tvYodCurCNY);
        tvYodCurUSA = (TextView) vv.findViewById(R.id.tvYodCurUSA);
        lnAreaBackCur = (LinearLayout) vv.findViewById(R.id.lnAreaBackCur);
        tvBackSelCurrency = (TextView) vv.findViewById(R.id.tvBackSelCurrency);
        tvTitleCurrency = (TextView) vv.findViewById(R.id.tvTitleCurrency);
    }
}
