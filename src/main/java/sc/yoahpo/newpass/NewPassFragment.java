/*
 * Hosts the two-step new-password flow in a pager that cannot be swiped: page 0 is
 * NePassInPutFragment and page 1 is NewPassPinFragment. Moving forward happens only through a bus
 * event that the input page posts after a successful check. Moving back uses the back area, which
 * steps to the previous page or, on page 0, posts an event to return to the settings menu. After
 * every page change onCheckTitlePage sets the title for the page now shown.
 */
package sc.yoahpo.newpass;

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

public class NewPassFragment extends Fragment implements View.OnClickListener {
    private LinearLayout lnAreaBackNewPass;
    private CustomViewPager vpNewPass;
    private TextView tvNewPass, tvBackNewPass;

    private AllCommand allCommand;
    private KeyLang keyLang;

    public static NewPassFragment newInstance() {
        NewPassFragment fragment = new NewPassFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onBusEvent to receive the event the input page posts; undone in onDestroy.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_pass, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextView();
        setPageNewPass();
        setOnClickToView();
        onCheckTitlePage();
    }

    private void setOnClickToView() {
        lnAreaBackNewPass.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onBusEvent(ModelBus modelBus) {
        // Events with other page keys, including the back-to-settings event this class posts
        // itself, are ignored.
        if (modelBus != null && modelBus.getPage() == Utils.KEY_NEXT_PASS_NEW) {
            vpNewPass.setCurrentItem(vpNewPass.getCurrentItem() + 1);
            onCheckTitlePage();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == lnAreaBackNewPass) {
            allCommand.hideKeyboard(getActivity());
            // Example: on page 1 a tap returns to page 0 and resets the title; on page 0 the tap
            // posts KEY_BACK_MENU_SETTING for another subscriber to handle.
            if (vpNewPass.getCurrentItem() > 0) {
                vpNewPass.setCurrentItem(vpNewPass.getCurrentItem() - 1);
                onCheckTitlePage();
            } else {
                ModelBus modelBus = new ModelBus();
                modelBus.setPage(Utils.KEY_BACK_MENU_SETTING);
                modelBus.setMsg(Utils.NAME_BACK_MENU_SETTING);
                BusProvider.getInstance().post(modelBus);
            }
        }
    }

    private void setPageNewPass() {
        // Swiping is turned off so pages change only from code, keeping the PIN page behind a
        // successful password check.
        vpNewPass.setPagingEnabled(false);
        // The child fragment manager ties the pages to this fragment; FragmentStatePagerAdapter
        // may destroy pages and later call getItem again, creating fresh instances.
        vpNewPass.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return NePassInPutFragment.newInstance();
                    case 1:
                        return NewPassPinFragment.newInstance();
                    // Not reached while getCount returns 2.
                    default:
                        return null;
                }
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    /**
     * Any other position leaves the title unchanged.
     */
    private void onCheckTitlePage() {
        switch (vpNewPass.getCurrentItem()) {
            case 0:
                tvNewPass.setText(allCommand.getLangFromJson(keyLang.getMenuNewPassWord()));
                break;
            case 1:
                tvNewPass.setText(allCommand.getLangFromJson(keyLang.getInputPin()));
                break;

            default:
                break;
        }
    }

    private void onSetTextView() {
        tvBackNewPass.setText(allCommand.getLangFromJson(keyLang.getBack()));
    }

    private void initView(View v) {
        lnAreaBackNewPass = (LinearLayout) v.findViewById(R.id.lnAreaBackNewPass);
        vpNewPass = (CustomViewPager) v.findViewById(R.id.vpNewPass);

        tvNewPass = (TextView) v.findViewById(R.id.tvNewPass);
        tvBackNewPass = (TextView) v.findViewById(R.id.tvBackNewPass);
    }

    private void onShowLogCat(String mKey, String mValue) {
    }
}
