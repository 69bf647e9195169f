/*
 * Runs a four-page registration wizard in a ViewPager and keeps a row of step labels enabled up to
 * the current page. The pages move forward or back only when a ModelBus event arrives on the
 * shared bus. onCreate registers for bus events, binds the views, sets the translated texts,
 * installs the adapter and wires the back area, in that order, because every later step uses the
 * fields that initView sets. The back area clears the stored registration data, hides the keyboard
 * and finishes. The system back key is ignored. The activity unregisters from the bus in
 * onDestroy.
 */
package sc.yoahpo.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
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

public class RegisterActivity extends AppCompatActivity {

    private ViewPager vpRegister;
    private TextView tvStep1, tvStep2, tvStep3, tvStep4, tvStep5, tvTitleRegister, tvBackRegister;
    private LinearLayout lnAreaBackRegister;

    /**
     * Created in initView. It must exist before onSetTextToView and the click handlers run, since
     * both call it.
     */
    private AllCommand allCommand;
    private KeyLang keyLang;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);
        setContentView(R.layout.activity_register);
        initView();
        onSetTextToView();
        setPageRegister();
        setOnClickToView();
    }

    /**
     * Data is cleared before finish(), so the stored registration inputs are gone by the time the
     * screen closes.
     */
    private void setOnClickToView(){
        lnAreaBackRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClearData();
                allCommand.hideKeyboard(RegisterActivity.this);
                finish();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        onCheckEnableStep();
    }

    @Subscribe
    public void onBusEvent(ModelBus modelBus) {
        if (modelBus != null) {
            if(modelBus.getPage() == Utils.KEY_NEXT_STEP){
                vpRegister.setCurrentItem(vpRegister.getCurrentItem() + 1);
            }else if (modelBus.getPage() == Utils.KEY_BACK_STEP){
                vpRegister.setCurrentItem(vpRegister.getCurrentItem() - 1);
            }
            onCheckEnableStep();
        }
    }

    /**
     * Enables labels 1 through current+1 and disables the rest; for example, page 2 enables
     * tvStep1 to tvStep3. getCount() is fixed at 4, so the current item stays within 0..3 and
     * tvStep5 stays disabled on every page.
     */
    private void onCheckEnableStep() {
        switch (vpRegister.getCurrentItem()) {
            case 0:
                tvStep1.setEnabled(true);
                tvStep2.setEnabled(false);
                tvStep3.setEnabled(false);
                tvStep4.setEnabled(false);
                tvStep5.setEnabled(false);
                break;
            case 1:
                tvStep1.setEnabled(true);
                tvStep2.setEnabled(true);
                tvStep3.setEnabled(false);
                tvStep4.setEnabled(false);
                tvStep5.setEnabled(false);
                break;
            case 2:
                tvStep1.setEnabled(true);
                tvStep2.setEnabled(true);
                tvStep3.setEnabled(true);
                tvStep4.setEnabled(false);
                tvStep5.setEnabled(false);
                break;
            case 3:
                tvStep1.setEnabled(true);
                tvStep2.setEnabled(true);
                tvStep3.setEnabled(true);
                tvStep4.setEnabled(true);
                tvStep5.setEnabled(false);
                break;
            case 4:
                tvStep1.setEnabled(true);
                tvStep2.setEnabled(true);
                tvStep3.setEnabled(true);
                tvStep4.setEnabled(true);
                tvStep5.setEnabled(true);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    private void setPageRegister() {
        // Swiping is disabled; pages change only through bus events
        vpRegister.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Selecting a page refreshes the step labels, and that includes a selection made by
        // setCurrentItem from the bus handler.
        vpRegister.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onCheckEnableStep();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Each getItem call builds a fresh fragment. FragmentStatePagerAdapter may destroy
        // off-screen pages and later restore them from their saved state.
        vpRegister.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return RegisterPhoneFragment.newInstance();
                    case 1:
                        return RegisterOTPFragment.newInstance();
                    case 2:
                        return RegisterPassFragment.newInstance();
                    case 3:
                        return RegisterPinFragment.newInstance();
                }
                // Reached only for positions at or above getCount(), which the pager does not
                // request.
                return null;
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
    }

    /**
     * The empty body means the system back key neither steps the pager back nor closes the screen.
     * The only way out is lnAreaBackRegister.
     */
    @Override
    public void onBackPressed() {
    }
    /**
     * Removes registration inputs held through AllCommand. The image URI and PIN are first
     * overwritten with empty strings in shared storage. Then both password entries are dropped
     * from memory, and the email and image URI keys are deleted from shared storage.
     */
    private void onClearData() {
        allCommand.saveStringShare(RegisterActivity.this, Utils.SHARE_URI_IMAGE, "");
        allCommand.saveStringShare(RegisterActivity.this, Utils.SHARE_PIN,"");
        allCommand.deleteMemoryData(Utils.SHARE_FIRM_PASSWORD_S);
        allCommand.deleteMemoryData(Utils.SHARE_PASSWORD_S);
        allCommand.deleteShareData(RegisterActivity.this, Utils.SHARE_EMAIL);
        allCommand.deleteShareData(RegisterActivity.this, Utils.SHARE_URI_IMAGE);
    }

    /**
     * Resolves each KeyLang key through getLangFromJson and sets the result as the title and back
     * label text.
     */
    private void onSetTextToView(){
        tvTitleRegister.setText(allCommand.getLangFromJson(keyLang.getRegister()));
        tvBackRegister.setText(allCommand.getLangFromJson(keyLang.getBack()));
    }

    private void initView(){
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        vpRegister = (ViewPager) findViewById(R.id.vpRegister);
        tvStep1 = (TextView) findViewById(R.id.tvStep1);
        tvStep2 = (TextView) findViewById(R.id.tvStep2);
        tvStep3 = (TextView) findViewById(R.id.tvStep3);
        tvStep4 = (TextView) findViewById(R.id.tvStep4);
        tvStep5 = (TextView) findViewById(R.id.tvStep5);
        lnAreaBackRegister = (LinearLayout) findViewById(R.id.lnAreaBackRegister);
        tvTitleRegister = (TextView) findViewById(R.id.tvTitleRegister);
        tvBackRegister = (TextView) findViewById(R.id.tvBackRegister);
    }
}
