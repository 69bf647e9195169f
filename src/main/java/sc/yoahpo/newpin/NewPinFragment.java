/*
 * Hosts a three-page PIN-change flow in a pager with swiping disabled, so pages change only in
 * code. A bus event with KEY_NEXT_PIN_NEW moves forward one page. The back area moves back one
 * page or, on the first page, posts KEY_BACK_MENU_SETTING. After each move, onCheckTitlePage sets
 * the header text for the current page from language keys. The last page is NewOldPinFragment,
 * which sends the change request.
 */
package sc.yoahpo.newpin;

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

public class NewPinFragment extends Fragment implements View.OnClickListener {
    private TextView tvNewPin, tvBackNewPin;
    private CustomViewPager vpNewPin;
    private LinearLayout lnAreaBackNewPin;

    private AllCommand allCommand;
    private KeyLang keyLang;

    public static NewPinFragment newInstance() {
        NewPinFragment fragment = new NewPinFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onBusEvent receives events for the
        // whole life of the fragment.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_pin, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set first, so that onCheckTitlePage reads page 0 of a filled pager.
        setPageNewPin();
        setOnClickToView();
        onSetTextToView();
        onCheckTitlePage();
    }

    private void setOnClickToView() {
        lnAreaBackNewPin.setOnClickListener(NewPinFragment.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onBusEvent(ModelBus m) {
        if (m != null) {
            if (m.getPage() == Utils.KEY_NEXT_PIN_NEW) {
                // Pages move forward only through this event, since swiping is turned off in
                // setPageNewPin.
                vpNewPin.setCurrentItem(vpNewPin.getCurrentItem() + 1);
                // The title is set after the page change so it matches the page now shown.
                onCheckTitlePage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == lnAreaBackNewPin) {
            // The keyboard is hidden before either branch runs, whether a page changes or the flow
            // is left.
            allCommand.hideKeyboard(getActivity());

            // From page 2 this goes to page 1 and from page 1 to page 0; on page 0 the whole flow
            // is left instead.
            if (vpNewPin.getCurrentItem() > 0) {
                vpNewPin.setCurrentItem(vpNewPin.getCurrentItem() - 1);
                onCheckTitlePage();
            } else {
                ModelBus m = new ModelBus();
                m.setPage(Utils.KEY_BACK_MENU_SETTING);
                m.setMsg(Utils.NAME_BACK_MENU_SETTING);
                BusProvider.getInstance().post(m);
            }
        }
    }

    private void setPageNewPin() {
        vpNewPin.setPagingEnabled(false);
        // Pages are child fragments held by this fragment's own fragment manager, and a new
        // instance is built each time the adapter asks for a page.
        vpNewPin.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return NewInputPinFragment.newInstance();
                    case 1:
                        return NewFirmPinFragment.newInstance();
                    case 2:
                        return NewOldPinFragment.newInstance();
                    default:
                        // Not reached, as getCount limits positions to 0 through 2.
                        return null;
                }
            }
        });
    }

    /**
     * Any other page index leaves the title unchanged.
     */
    private void onCheckTitlePage() {
        switch (vpNewPin.getCurrentItem()) {
            case 0:
                tvNewPin.setText(allCommand.getLangFromJson(keyLang.getInputPinNew()));
                break;
            case 1:
                tvNewPin.setText(allCommand.getLangFromJson(keyLang.getInputFirmPinNew()));
                break;
            case 2:
                tvNewPin.setText(allCommand.getLangFromJson(keyLang.getInputPinOld()));
                break;
        }
    }

    private void onSetTextToView() {
        tvBackNewPin.setText(allCommand.getLangFromJson(keyLang.getBack()));
    }

    private void initView(View view) {
        lnAreaBackNewPin = (LinearLayout) view.findViewById(R.id.lnAreaBackNewPin);
        vpNewPin = (CustomViewPager) view.findViewById(R.id.vpNewPin);
        tvNewPin = (TextView) view.findViewById(R.id.tvNewPin);
        tvBackNewPin = (TextView) view.findViewById(R.id.tvBackNewPin);
    }

    private void onShowLogCat(String TAG, String msg) {
    }
}
