/*
 * Hosts a three-step phone-number change: a pager holding the number input, code check and PIN
 * pages, with a title and a back area above it. The fragment listens on the shared event bus from
 * onCreate to onDestroy. An event with page KEY_NEXT_PHONE_NEW moves the pager one step forward.
 * The back area moves one step back, or on the first page posts KEY_BACK_MENU_SETTING. After each
 * page change the title is set again from the current position.
 */
package sc.yoahpo.newphone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.view.CustomViewPager;

public class NewPhoneFragment extends Fragment implements View.OnClickListener {

    private LinearLayout lnAreaBackNewPhone;
    private TextView tvBackNewPhone, tvNewPhone;

    private CustomViewPager vpNewPhone;

    private AllCommand allCommand;
    private KeyLang keyLang;

    public NewPhoneFragment() {
        // Required empty public constructor
    }

    public static NewPhoneFragment newInstance() {
        return new NewPhoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so events are received for the fragment's whole
        // lifetime.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_phone, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();
        setPageNewPhone();
        setOnClickToView();
        // Run after the adapter is set; a new pager starts at position 0, so the first title is
        // the number-input one.
        onCheckTitlePage();

    }

    private void setOnClickToView() {
        lnAreaBackNewPhone.setOnClickListener(NewPhoneFragment.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onBusEvent(ModelBus busEvent) {
        if (busEvent != null) {
            // Each matching event moves exactly one page forward, for example from position 1
            // (code) to 2 (PIN); events with other page keys are ignored.
            if (busEvent.getPage() == Utils.KEY_NEXT_PHONE_NEW) {
                vpNewPhone.setCurrentItem(vpNewPhone.getCurrentItem() + 1);
                onCheckTitlePage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == lnAreaBackNewPhone) {
            allCommand.hideKeyboard(getActivity());
            // From position 2 the back area returns to 1, and from 1 to 0; only at 0 does it leave
            // the flow by posting the bus event.
            if (vpNewPhone.getCurrentItem() > 0) {
                vpNewPhone.setCurrentItem(vpNewPhone.getCurrentItem() - 1);
                onCheckTitlePage();
            } else {
                ModelBus modelBus = new ModelBus();
                modelBus.setPage(Utils.KEY_BACK_MENU_SETTING);
                modelBus.setMsg(Utils.NAME_BACK_MENU_SETTING);
                BusProvider.getInstance().post(modelBus);
            }
        }
    }

    private void setPageNewPhone() {
        // In the shown code, pages change only through setCurrentItem in onBusEvent and onClick.
        vpNewPhone.setPagingEnabled(false);
        // Page fragments are children of this fragment, so the pager uses the child fragment
        // manager; getItem builds a new instance each time a page is requested.
        vpNewPhone.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return NePhoInPutFragment.newInstance();
                    case 1:
                        return NewOTPFragment.newInstance();
                    case 2:
                        return NewPhonePinFragment.newInstance();
                }
                // Because getCount returns 3, the pager only requests positions 0 to 2.
                return null;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    private void onCheckTitlePage() {
        // Titles follow the position: 0 is number input, 1 is code confirmation and 2 is PIN
        // entry; any other position leaves the title unchanged.
        switch (vpNewPhone.getCurrentItem()) {
            case 0:
                tvNewPhone.setText(allCommand.getLangFromJson(keyLang.getMenuNewPhoneNumber()));
                break;
            case 1:
                tvNewPhone.setText(allCommand.getLangFromJson(keyLang.getFirmOTP()));
                break;
            case 2:
                tvNewPhone.setText(allCommand.getLangFromJson(keyLang.getInputPin()));
                break;
        }
    }

    private void onSetTextToView() {
        tvBackNewPhone.setText(allCommand.getLangFromJson(keyLang.getBack()));
    }

    private void initView(View view) {
        // The back area is bound to the id lnAreaBackPhone.
        lnAreaBackNewPhone = (LinearLayout) view.findViewById(R.id.lnAreaBackPhone);

        vpNewPhone = (CustomViewPager) view.findViewById(R.id.vpNewPhone);

        tvBackNewPhone = (TextView) view.findViewById(R.id.tvBackNewPhone);
        tvNewPhone = (TextView) view.findViewById(R.id.tvNewPhone);

    }

    private void onShowLogCat(String strTAG, String strMSG) {
    }
}
