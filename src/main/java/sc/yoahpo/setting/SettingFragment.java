package sc.yoahpo.setting;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sc.yoahpo.Fragment.ForgetPinFragment;
import sc.yoahpo.Fragment.LockFragment;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.adapter.CustomAdapterLeag;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.model.ModelLang;
import sc.yoahpo.newemail.NewEmailFragment;
import sc.yoahpo.newpass.NewPassFragment;
import sc.yoahpo.newphone.NewPhoneFragment;
import sc.yoahpo.newpin.NewPinFragment;

/**
 * Third tab of MainActivity. It shows the settings menu and opens each flow in its own container
 * R.id.frameSetting through the child fragment manager, because MainActivity's frameMain only
 * holds its three tabs. Every flow returns with KEY_BACK_MENU_SETTING. The language list is a view
 * of this layout; picking another language reloads the texts and recreates MainActivity.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    private AllCommand allCommand;
    private KeyLang keyLang;
    private Dialog mDialog;

    private ScrollView svMenuSetting;
    private FrameLayout frameSetting;
    private LinearLayout lnAreaLang, lnAreaBackLang;
    private TextView tvMenuNewPhone, tvMenuNewEmail, tvMenuNewPass, tvMenuNewPin, tvMenuForgetPin, tvMenuContact,
            tvMenuSelectLang, tvMenuLogout, tvAppVersion, tvBackLang, tvTitleLang;

    private RecyclerView rcyLang;
    private CustomAdapterLeag customAdapterLeag;
    private List<ModelLang> dataLang;

    private String TAG_NEW_PHONE = "NEW_PHONE", TAG_NEW_EMAIL = "NEW_EMAIL", TAG_NEW_PASS = "NEW_PASS",
            TAG_NEW_PIN = "NEW_PIN", TAG_FORGET_PIN = "FORGET_PIN", TAG_CONTACT = "CONTACT";

    /**
     * What the tab shows: the menu, a flow in frameSetting, or the language list. It is kept in
     * the saved state, so the language list is still open after the recreate that follows a
     * language change.
     */
    private int iPage_Menu = 0, iPage_Child = 1, iPage_Lang = 2;
    private int pageShow = 0;

    public SettingFragment() {
        // Required empty public constructor
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pageShow", pageShow);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy: MainActivity keeps this fragment
        // detached (without a view) while another tab is shown, and the flows may post meanwhile.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        dataLang = new ArrayList<>();
        if (savedInstanceState != null) {
            pageShow = savedInstanceState.getInt("pageShow");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();
        setOnClickToView();
        onCheckPageShow();
        // The list is not kept in the state; it is asked for again whenever it is shown.
        if (pageShow == iPage_Lang) {
            loadLang();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Otto finds @Subscribe only in the registered class itself, so it stays here.
     */
    @Subscribe
    public void onBusEvent(ModelBus bus) {
        if (bus != null) {
            if (bus.getPage() == Utils.KEY_BACK_MENU_SETTING) {
                onBackMenu();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvMenuNewPhone) {
            onShowChild(NewPhoneFragment.newInstance(), TAG_NEW_PHONE);
        } else if (v == tvMenuNewEmail) {
            onShowChild(NewEmailFragment.newInstance(), TAG_NEW_EMAIL);
        } else if (v == tvMenuNewPass) {
            onShowChild(NewPassFragment.newInstance(), TAG_NEW_PASS);
        } else if (v == tvMenuNewPin) {
            onShowChild(NewPinFragment.newInstance(), TAG_NEW_PIN);
        } else if (v == tvMenuForgetPin) {
            onShowChild(ForgetPinFragment.newInstance(), TAG_FORGET_PIN);
        } else if (v == tvMenuContact) {
            onShowChild(LockFragment.newInstance(), TAG_CONTACT);
        } else if (v == tvMenuSelectLang) {
            pageShow = iPage_Lang;
            onCheckPageShow();
            loadLang();
        } else if (v == lnAreaBackLang) {
            onBackMenu();
        } else if (v == tvMenuLogout) {
            // MainActivity clears the session and opens the login form.
            ModelBus modelBus = new ModelBus();
            modelBus.setPage(Utils.KEY_LOGOUT);
            modelBus.setMsg(Utils.NAME_LOGOUT);
            BusProvider.getInstance().post(modelBus);
        }
    }

    /**
     * Puts a flow into frameSetting and hides the menu.
     */
    private void onShowChild(Fragment fragment, String tag) {
        getChildFragmentManager().beginTransaction().replace(R.id.frameSetting, fragment, tag).commit();
        pageShow = iPage_Child;
        onCheckPageShow();
    }

    /**
     * Removes the flow (not only hides it), so it unregisters from the bus and the next visit
     * starts fresh, then shows the menu again.
     */
    private void onBackMenu() {
        allCommand.hideKeyboard(getActivity());
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.frameSetting);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        pageShow = iPage_Menu;
        onCheckPageShow();
    }

    /**
     * Shows the part named by pageShow. Does nothing before the first view exists.
     */
    private void onCheckPageShow() {
        if (svMenuSetting != null) {
            svMenuSetting.setVisibility(pageShow == iPage_Menu ? View.VISIBLE : View.GONE);
            frameSetting.setVisibility(pageShow == iPage_Child ? View.VISIBLE : View.GONE);
            lnAreaLang.setVisibility(pageShow == iPage_Lang ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills the language list from list_lang.php. The current language (SHARE_KEY_LANG) is the
     * checked row.
     */
    private void loadLang() {
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        return allCommand.GET_OK_HTTP_SendData(urlServer + "list_lang.php?mid=" + mid + "&token=" + token + "&code=" + code + "&name=" + qrcode + "&lang=" + lang);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get list lang From Server " + e.getMessage());
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        mDialog.dismiss();
                        mDialog.cancel();
                        onShowLogCat("data list lang", s);
                        JSONArray jsonArray = new JSONArray(allCommand.coverStringFromServerArray(s.trim()));
                        // The adapter keeps the dataLang reference, so it is cleared and refilled.
                        dataLang.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ModelLang modelLang = new ModelLang();
                            modelLang.setKeys(jsonObject.getString("key"));
                            modelLang.setTitle(jsonObject.getString("title"));
                            modelLang.setUrl(jsonObject.getString("pic"));
                            modelLang.setFiles(jsonObject.getString("files"));
                            modelLang.setCheck(jsonObject.getString("key").trim().equals(lang));
                            dataLang.add(modelLang);
                        }
                        customAdapterLeag.notifyDataSetChanged();
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set list lang From Server " + e.getMessage());
                        allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                loadLang();
                            }
                        });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same chain as LoginFragment.onLoadLang: lang_app.php with the raw m_id (the server keeps the
     * language as the member's m_lang), then country.php. Both replies are stored, then the
     * activity is recreated so every screen reads its texts again. recreate() rather than a new
     * MainActivity: the old instance's onDestroy would otherwise clear ThreadUpCredit after the
     * new one had started it.
     */
    private void onLoadLang(final String urlServer, final String lang) {
        new AsyncTask<String, Void, String>() {
            String m_id = allCommand.getDataFromJson(getActivity(), "m_id");

            @Override
            protected String doInBackground(String... params) {
                try {
                    return allCommand.GET_OK_HTTP_SendData(urlServer + "lang_app.php?lang=" + lang + "&mid=" + m_id);
                } catch (Exception e) {
                    onShowLogCat("***Err***", "get Lang From Server " + e.getMessage());
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                // The screen was rotated or closed while the request ran: its views and dialog are gone.
                if (!isAdded()) return;
                try {
                    onShowLogCat("data Lang database", s);
                    JSONObject jObject = new JSONObject(allCommand.coverStringFromServerObject(s.trim()));
                    if (jObject.length() > 0) {
                        allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LANG, allCommand.coverStringFromServerObject(s.trim()));

                        new AsyncTask<String, Void, String>() {
                            String mid = allCommand.getMIDIsMD5();
                            String token = allCommand.getUserIsMD5();
                            String code = allCommand.getPassIsMD5();
                            String qrcode = allCommand.getQRCodeIsMD5();

                            @Override
                            protected String doInBackground(String... params) {
                                try {
                                    return allCommand.GET_OK_HTTP_SendData(urlServer + "country.php?mid=" + mid + "&token=" + token + "&code=" + code + "&name=" + qrcode + "&lang=" + lang);
                                } catch (Exception e) {
                                    onShowLogCat("***Err***", "get Country From database " + e.getMessage());
                                    return "";
                                }
                            }

                            @Override
                            protected void onPostExecute(String s) {
                                // The screen was rotated or closed while the request ran: its views and dialog are gone.
                                if (!isAdded()) return;
                                try {
                                    mDialog.dismiss();
                                    mDialog.cancel();
                                    onShowLogCat("data Country database", s);
                                    JSONArray jsonArray = new JSONArray(allCommand.coverStringFromServerArray(s.trim()));
                                    if (jsonArray.length() > 0) {
                                        allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_COUNTRY, allCommand.coverStringFromServerArray(s));
                                        allCommand.saveStringShare(getActivity(), Utils.SHARE_KEY_LANG, lang);
                                        // pageShow is still iPage_Lang, so the list comes back with
                                        // the new language checked.
                                        getActivity().recreate();
                                    } else {
                                        onWarningLoadLang(urlServer, lang);
                                    }
                                } catch (Exception e) {
                                    onShowLogCat("***Err***", "set Country From database " + e.getMessage());
                                    onWarningLoadLang(urlServer, lang);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        mDialog.dismiss();
                        mDialog.cancel();
                        onWarningLoadLang(urlServer, lang);
                    }
                } catch (Exception e) {
                    mDialog.dismiss();
                    mDialog.cancel();
                    onShowLogCat("***Err***", "set Lang From database " + e.getMessage());
                    onWarningLoadLang(urlServer, lang);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The retry dialog of the language chain; it starts again from lang_app.php.
     */
    private void onWarningLoadLang(final String urlServer, final String lang) {
        allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                mDialog.show();
                onLoadLang(urlServer, lang);
            }
        });
    }

    private void setOnClickToView() {
        tvMenuNewPhone.setOnClickListener(this);
        tvMenuNewEmail.setOnClickListener(this);
        tvMenuNewPass.setOnClickListener(this);
        tvMenuNewPin.setOnClickListener(this);
        tvMenuForgetPin.setOnClickListener(this);
        tvMenuContact.setOnClickListener(this);
        tvMenuSelectLang.setOnClickListener(this);
        tvMenuLogout.setOnClickListener(this);
        lnAreaBackLang.setOnClickListener(this);
    }

    private void onSetTextToView() {
        tvMenuNewPhone.setText(allCommand.getLangFromJson(keyLang.getMenuNewPhoneNumber()));
        // No language key exists for this row.
        tvMenuNewEmail.setText(getResources().getString(R.string.txt_menu_new_email));
        tvMenuNewPass.setText(allCommand.getLangFromJson(keyLang.getMenuNewPassWord()));
        tvMenuNewPin.setText(allCommand.getLangFromJson(keyLang.getMenuNewPin()));
        tvMenuForgetPin.setText(allCommand.getLangFromJson(keyLang.getMenuForgetPin()));
        tvMenuContact.setText(allCommand.getLangFromJson(keyLang.getMenuContact()));
        tvMenuSelectLang.setText(allCommand.getLangFromJson(keyLang.getMenuSelectLang()));
        tvMenuLogout.setText(allCommand.getLangFromJson(keyLang.getMenuLogout()));
        tvAppVersion.setText(allCommand.getLangFromJson(keyLang.getAppVersion()) + " " + getResources().getString(R.string.txt_app_version_num));
        tvBackLang.setText(allCommand.getLangFromJson(keyLang.getBack()));
        tvTitleLang.setText(allCommand.getLangFromJson(keyLang.getMenuSelectLang()));
    }

    private void initView(View view) {
        mDialog = allCommand.dialogLoading(getActivity());
        svMenuSetting = (ScrollView) view.findViewById(R.id.svMenuSetting);
        frameSetting = (FrameLayout) view.findViewById(R.id.frameSetting);
        lnAreaLang = (LinearLayout) view.findViewById(R.id.lnAreaLang);
        lnAreaBackLang = (LinearLayout) view.findViewById(R.id.lnAreaBackLang);
        tvMenuNewPhone = (TextView) view.findViewById(R.id.tvMenuNewPhone);
        tvMenuNewEmail = (TextView) view.findViewById(R.id.tvMenuNewEmail);
        tvMenuNewPass = (TextView) view.findViewById(R.id.tvMenuNewPass);
        tvMenuNewPin = (TextView) view.findViewById(R.id.tvMenuNewPin);
        tvMenuForgetPin = (TextView) view.findViewById(R.id.tvMenuForgetPin);
        tvMenuContact = (TextView) view.findViewById(R.id.tvMenuContact);
        tvMenuSelectLang = (TextView) view.findViewById(R.id.tvMenuSelectLang);
        tvMenuLogout = (TextView) view.findViewById(R.id.tvMenuLogout);
        tvAppVersion = (TextView) view.findViewById(R.id.tvAppVersion);
        tvBackLang = (TextView) view.findViewById(R.id.tvBackLang);
        tvTitleLang = (TextView) view.findViewById(R.id.tvTitleLang);

        rcyLang = (RecyclerView) view.findViewById(R.id.rcyLang);
        rcyLang.setHasFixedSize(true);
        rcyLang.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        customAdapterLeag = new CustomAdapterLeag(getActivity(), dataLang);
        // Set before the list is filled: the adapter calls this listener without a null check.
        customAdapterLeag.setOnItemClickLang(new CustomAdapterLeag.onItemClick() {
            @Override
            public void onItemClickLang(String key, String lang, String url, String files) {
                // Picking the current language changes nothing.
                if (!key.trim().equals(allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT))) {
                    allCommand.saveStringShare(getActivity(), Utils.SHARE_FILES_LANG, files);
                    mDialog.show();
                    onLoadLang(allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, ""), key.trim());
                }
            }
        });
        rcyLang.setAdapter(customAdapterLeag);
    }

    public void onShowLogCat(String tag, String msg) {
    }
}
