/*
 * Hosts the two-page new-email flow in a pager with swiping turned off, so pages change only in
 * code. The input page's bus event moves the pager forward, and the back area moves it back. A tap
 * on the back area while on the first page posts an event to return to the settings menu instead.
 * After every page change, the header text is set from the pager's current index.
 */
package sc.yoahpo.newemail;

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
import sc.yoahpo.view.CustomViewPager;

public class NewEmailFragment extends Fragment implements View.OnClickListener {
    private LinearLayout lnAreaBackNewEmail;
    private CustomViewPager vpNewEmail;
    private TextView tvNewEmail;
    private AllCommand allCommand;

    public static NewEmailFragment newInstance() {
        return new NewEmailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onBusEvent receive ModelBus posts, such as the one NeMailInPutFragment sends after
        // a successful check. The registration is undone in onDestroy.
        BusProvider.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_email, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPageNewEmail();
        setOnClickToView();
    }

    private void setOnClickToView() {
        lnAreaBackNewEmail.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }


    @Subscribe
    public void onBusEvent(ModelBus bus) {
        if (bus != null) {
            // Events with any other page key are ignored. Each matching event moves forward one
            // page, for example from 0 to 1. A repeat at page 1 asks for index 2, which ViewPager
            // clamps to the last page.
            if (bus.getPage() == Utils.KEY_NEXT_EMAIL_NEW) {
                vpNewEmail.setCurrentItem(vpNewEmail.getCurrentItem() + 1);
                onCheckTitlePage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == lnAreaBackNewEmail) {
            allCommand.hideKeyboard(getActivity());
            // From page 1 this steps back to page 0. From page 0, the event below hands navigation
            // back to the settings menu.
            if (vpNewEmail.getCurrentItem() > 0) {
                vpNewEmail.setCurrentItem(vpNewEmail.getCurrentItem() - 1);
                onCheckTitlePage();
            } else {
                ModelBus modelBus = new ModelBus();
                modelBus.setPage(Utils.KEY_BACK_MENU_SETTING);
                modelBus.setMsg(Utils.NAME_BACK_MENU_SETTING);
                BusProvider.getInstance().post(modelBus);
            }
        }
    }

    private void setPageNewEmail() {
        // With swiping off, the PIN page can be reached only through the forward bus event.
        vpNewEmail.setPagingEnabled(false);
        // getItem creates a new page fragment on each call. Index 0 is the email input and index 1
        // the PIN page, and getCount of 2 keeps null from ever being returned for a higher index.
        vpNewEmail.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int num) {
                switch (num) {
                    case 0:
                        return NeMailInPutFragment.newInstance();
                    case 1:
                        return NewEmailPinFragment.newInstance();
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

    private void onCheckTitlePage() {
        // Called only after a page change, so until the first change the header keeps its initial
        // text.
        switch (vpNewEmail.getCurrentItem()) {
            case 0:
                tvNewEmail.setText(getResources().getString(R.string.txt_menu_new_email));
                break;
            case 1:
                tvNewEmail.setText(getResources().getString(R.string.txt_check_pin));
                break;
        }
    }

    private void initView(View v) {
        // Created here so that it exists before onClick can run, because the listener is attached
        // later, in onActivityCreated.
        allCommand = new AllCommand();
        lnAreaBackNewEmail = (LinearLayout) v.findViewById(R.id.lnAreaBackEmail);
        vpNewEmail = (CustomViewPager) v.findViewById(R.id.vpNewEmail);
        tvNewEmail = (TextView) v.findViewById(R.id.tvNewEmail);
    }

    /**
     * The body is empty, so calls to it produce no output.
     */
    private void onShowLogCat(String key, String value) {
    }
}
