/*
 * Collects the new password twice and lets each field be shown or masked by its own eye icon. On
 * Next it checks both entries, saves them in memory and posts a next-step event on the bus.
 * Helpers are built in onCreate, views are looked up in onCreateView, and texts and listeners are
 * set in onActivityCreated, so onClick can rely on every view being found. The two fields work the
 * same way, each with its own hidden flag and icon.
 */
package sc.yoahpo.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

/**
 * Registration step for the password and its repeat. Nothing is sent here: both values are kept
 * in memory under SHARE_PASSWORD_S and SHARE_FIRM_PASSWORD_S for the last page, which creates the
 * member.
 */
public class RegisterPassFragment extends Fragment implements View.OnClickListener {

    /**
     * Both helpers are created in onCreate, before any view exists.
     */
    private AllCommand allCommand;
    private KeyLang keyLang;

    /**
     * true means the matching field currently masks its text, so the first tap on its eye icon
     * reveals it.
     */
    private boolean isHideCreatePass = true, isHideFirmPass = true;
    private TextView tvTxtPassRegister, tvNextPassRegister;
    private EditText edCreatePassWord, edFirmPassWord;
    private AdjustableImageView imgShowHideCreatePassWord, imgShowHideFirmPassWord;

    public static RegisterPassFragment newInstance() {
        return new RegisterPassFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_pass, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();
        setOnClickToView();
    }

    @Override
    public void onClick(View view) {
        // Each eye icon flips only its own field. A null transformation shows plain text, and a
        // new PasswordTransformationMethod masks it again.
        if (view == imgShowHideCreatePassWord) {
            if (isHideCreatePass) {
                isHideCreatePass = false;
                edCreatePassWord.setTransformationMethod(null);
                imgShowHideCreatePassWord.setImageResource(R.drawable.ic_hide_pass);
            } else {
                isHideCreatePass = true;
                edCreatePassWord.setTransformationMethod(new PasswordTransformationMethod());
                imgShowHideCreatePassWord.setImageResource(R.drawable.ic_show_pass);
            }
            // Changing the transformation can move the cursor, so it is put back at the end of the
            // typed text.
            edCreatePassWord.setSelection(edCreatePassWord.getText().toString().length());
        } else if (view == imgShowHideFirmPassWord) {
            if (isHideFirmPass) {
                isHideFirmPass = false;
                edFirmPassWord.setTransformationMethod(null);
                imgShowHideFirmPassWord.setImageResource(R.drawable.ic_hide_pass);
            } else {
                isHideFirmPass = true;
                edFirmPassWord.setTransformationMethod(new PasswordTransformationMethod());
                imgShowHideFirmPassWord.setImageResource(R.drawable.ic_show_pass);
            }
            edFirmPassWord.setSelection(edFirmPassWord.getText().toString().length());
        } else if (view == tvNextPassRegister) {
            allCommand.hideKeyboard(getActivity());
            // Both fields must be non-empty and equal after trimming, otherwise nothing is saved.
            if (edCreatePassWord.getText().toString().trim().length() > 0 &&
                    edFirmPassWord.getText().toString().trim().length() > 0 &&
                    edCreatePassWord.getText().toString().trim().equals(edFirmPassWord.getText().toString().trim())) {
                // Trimmed values are stored, so " abc " and "abc" pass the equality check and
                // "abc" is what register.php later receives.
                allCommand.saveStringMemory(Utils.SHARE_FIRM_PASSWORD_S, edFirmPassWord.getText().toString().trim());
                allCommand.saveStringMemory(Utils.SHARE_PASSWORD_S, edCreatePassWord.getText().toString().trim());
                // Page and message use the shared next-step constants, the same pair the phone
                // page posts on success.
                ModelBus modelBus = new ModelBus();
                modelBus.setPage(Utils.KEY_NEXT_STEP);
                modelBus.setMsg(Utils.NAME_NEXT_STEP);
                // RegisterActivity.onBusEvent moves to the PIN page.
                BusProvider.getInstance().post(modelBus);
            } else {
                // Empty fields and differing passwords both show this same mismatch message.
                allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertPassWordDoNotMatch()));
            }
        }
    }

    private void setOnClickToView() {
        // All three clickable views route to onClick, which tells them apart by reference.
        imgShowHideCreatePassWord.setOnClickListener(this);
        imgShowHideFirmPassWord.setOnClickListener(this);
        tvNextPassRegister.setOnClickListener(this);
    }

    private void onSetTextToView() {
        // Labels and hints come from the language JSON through KeyLang keys.
        tvTxtPassRegister.setText(allCommand.getLangFromJson(keyLang.getRegisterStepPass()));
        edCreatePassWord.setHint(allCommand.getLangFromJson(keyLang.getHintCreatePassWord()));
        edFirmPassWord.setHint(allCommand.getLangFromJson(keyLang.getHintFirmPassWord()));
        tvNextPassRegister.setText(allCommand.getLangFromJson(keyLang.getNext()));
    }

    private void initView(View view) {
        // Views are found here in onCreateView. onActivityCreated then fills texts and listeners,
        // which needs these fields already set.
        edCreatePassWord = (EditText) view.findViewById(R.id.edCreatePassWord);
        edFirmPassWord = (EditText) view.findViewById(R.id.edFirmPassWord);
        imgShowHideCreatePassWord = (AdjustableImageView) view.findViewById(R.id.imgShowHideCreatePassWord);
        imgShowHideFirmPassWord = (AdjustableImageView) view.findViewById(R.id.imgShowHideFirmPassWord);
        tvNextPassRegister = (TextView) view.findViewById(R.id.tvNextPassRegister);
        tvTxtPassRegister = (TextView) view.findViewById(R.id.tvTxtPassRegister);
    }
}
