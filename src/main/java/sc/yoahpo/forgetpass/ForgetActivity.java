/*
 * Runs a three-step password reset inside a pager the user does not swipe: phone entry at index 0,
 * OTP check at index 1 and the new password at index 2. The pager moves forward only when a
 * ModelBus carrying KEY_NEXT_STEP_FORGET_PASS arrives on the shared Otto bus. ForgetOTPFragment
 * posts one after the server accepts a code. The activity listens on the bus from onCreate until
 * onDestroy.
 */
package sc.yoahpo.forgetpass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

public class ForgetActivity extends AppCompatActivity {

    private AllCommand allCommand;
    private KeyLang keyLang;
    private CustomViewPager vpForgetPass;
    private LinearLayout lnAreaBackForgetPass;
    private TextView tvBackForgetPassWord, tvTitleForgetPassWord;

    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration pairs with the unregister in onDestroy. While registered, every
        // ModelBus posted on the shared bus reaches onBusEvent.
        BusProvider.getInstance().register(this);
        setContentView(R.layout.activity_forget);

        // initView must run first, because the three calls after it all use the fields it assigns.
        initView();
        onSetTextToView();
        setPageRegister();
        setOnClickToView();

    }

    private void setOnClickToView() {
        lnAreaBackForgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before finishing, so one opened by a phone, OTP or
                // password field does not stay up over the next screen.
                allCommand.hideKeyboard(ForgetActivity.this);
                finish();
            }
        });
    }

    /**
     * Moves exactly one page per matching event and ignores null events and other page keys. For
     * example, an event received on the OTP page (index 1) moves the pager to index 2, the
     * password page.
     */
    @Subscribe
    public void onBusEvent(final ModelBus modelBus) {
        if (modelBus != null) {
            if (modelBus.getPage() == Utils.KEY_NEXT_STEP_FORGET_PASS) {
                vpForgetPass.setCurrentItem(vpForgetPass.getCurrentItem() + 1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Paging is switched off here, so page changes come from setCurrentItem in onBusEvent.
     */
    private void setPageRegister() {
        vpForgetPass.setPagingEnabled(false);
        // FragmentStatePagerAdapter builds each step through getItem and may drop and rebuild
        // pages that go off screen. The fragments take no arguments and read the shared
        // preferences instead.
        vpForgetPass.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return ForgetPhoneFragment.newInstance();
                    case 1:
                        return ForgetOTPFragment.newInstance();
                    case 2:
                        return ForgetPassFragment.newInstance();
                }
                // Positions outside 0 to 2 get null, and getCount keeps the pager from asking for
                // them.
                return null;
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    /**
     * Left empty, so the system back key does nothing here. The header back area is the way out of
     * the flow before it succeeds.
     */
    @Override
    public void onBackPressed() {

    }

    private void onClearData() {
        allCommand.saveStringShare(ForgetActivity.this, Utils.SHARE_URI_IMAGE, "");
        allCommand.saveStringShare(ForgetActivity.this, Utils.SHARE_PIN, "");
        allCommand.deleteMemoryData(Utils.SHARE_FIRM_PASSWORD_S);
        allCommand.deleteMemoryData(Utils.SHARE_PASSWORD_S);
        allCommand.deleteShareData(ForgetActivity.this, Utils.SHARE_EMAIL);
        allCommand.deleteShareData(ForgetActivity.this, Utils.SHARE_URI_IMAGE);
    }

    /**
     * Both labels come from the language lookup by KeyLang key, so they follow the selected
     * language.
     */
    private void onSetTextToView() {
        tvTitleForgetPassWord.setText(allCommand.getLangFromJson(keyLang.getForgotPassWord()));
        tvBackForgetPassWord.setText(allCommand.getLangFromJson(keyLang.getBack()));
    }

    private void initView() {
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        vpForgetPass = (CustomViewPager) findViewById(R.id.vpForgetPass);
        lnAreaBackForgetPass = (LinearLayout) findViewById(R.id.lnAreaBackForgetPass);
        tvTitleForgetPassWord = (TextView) findViewById(R.id.tvTitleForgetPassWord);
        tvBackForgetPassWord = (TextView) findViewById(R.id.tvBackForgetPassWord);
    }

}
