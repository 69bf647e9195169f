/*
 * Drives the sign-in screen: a country picker, phone and password fields, and links to the
 * forgot-password, register and help screens. The country picker is filled from a country list
 * cached in shared preferences. The country field, its dropdown list and the flag image are kept
 * in step by the text watcher, the focus listener, item clicks and onSetCountry. dataSearch holds
 * the full list and dataSet holds the filtered list the adapter draws. Pressing login sends the
 * form to check_login.php on a background task and branches on the status in the reply. When the
 * account's language differs from the stored one, onLoadLang fetches language text and then the
 * country list before opening the main screen.
 */
package sc.yoahpo.login;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.HelpActivity;
import sc.yoahpo.activity.LockActivity;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.activity.TimeActivity;
import sc.yoahpo.adapter.CustomAdapterCountry;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.forgetpass.ForgetActivity;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.manager.Contextor;
import sc.yoahpo.manager.LocationsServicesAPI;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.model.ModelCountry;
import sc.yoahpo.register.RegisterActivity;

/**
 * One onClick serves all of this screen's own views by comparing the clicked view against each
 * field; those fields are set only once initView has run in onCreateView.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    private EditText edUserName, edPassWord, edCountry;
    private TextView tvForgetPassWord, tvLogin, tvRegister, tvHelp, tvOr, tvAlertLogin;
    private RecyclerView rcyCountry;
    private GridLayoutManager gridLayoutManager;
    private CustomAdapterCountry customAdapterCountry;
    private AllCommand allCommand;
    private KeyLang keyLang;
    /**
     * dataSearch holds every loaded country; dataSet holds the same rows or a filtered subset and
     * is the list the adapter draws, so each change to dataSet has to be followed by
     * notifyDataSetChanged.
     */
    private List<ModelCountry> dataSet, dataSearch;
    private LinearLayout lnShowCountry, lnAreaAlertLogin;
    private AdjustableImageView imgShowHidePassWord, imgLogoCountry, imgShowCountry;
    private ImageView imgLogoLogin;
    /**
     * True while the password is masked; it starts true, so the first tap on the eye icon unmasks
     * the field.
     */
    private boolean isHidePass = true;
    /**
     * True until the country list is first read, then false; it is saved in the state bundle so a
     * recreated fragment neither reloads the list nor resets the chosen country to the default.
     */
    private boolean bCheckBeginLoad = true;
    private Dialog mDialog;
    /**
     * nameCountry is the name the country field snaps to when it loses focus, and is "" when the
     * typed text matched nothing; alertLogin is a one-time message shown above the form.
     */
    private String nameCountry = "", alertLogin = "";
    /**
     * Set only while an alert message is pulsing.
     */
    private ObjectAnimator objectAnimator;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so all of the screen's state comes from preferences or the saved bundle.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flag and both lists lets a rotated or recreated screen keep its loaded
        // countries without reading preferences again.
        outState.putBoolean("bCheckBeginLoad", bCheckBeginLoad);
        // The casts hold because both lists are created as ArrayList in onCreate or come back as
        // one from getParcelableArrayList. dataSet is saved in whatever filtered state it has, so
        // a restore shows the same filtered rows.
        outState.putParcelableArrayList("dataSet", (ArrayList<? extends Parcelable>) dataSet);
        outState.putParcelableArrayList("dataSearch", (ArrayList<? extends Parcelable>) dataSearch);
        outState.putString("nameCountry", nameCountry);
        outState.putString("alertLogin", alertLogin);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment on the app's shared event bus as soon as it is created.
        BusProvider.getInstance().register(this);
        // These objects must exist before onCreateView, because initView builds the loading dialog
        // from allCommand and the adapter over dataSet.
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        dataSet = new ArrayList<>();
        dataSearch = new ArrayList<>();
        bCheckBeginLoad = true;

        // Restored values replace the fresh defaults above; after a first load, bCheckBeginLoad
        // comes back false, so the loaded list is kept rather than read again.
        if (savedInstanceState != null) {
            dataSet = savedInstanceState.getParcelableArrayList("dataSet");
            bCheckBeginLoad = savedInstanceState.getBoolean("bCheckBeginLoad");
            dataSearch = savedInstanceState.getParcelableArrayList("dataSearch");
            nameCountry = savedInstanceState.getString("nameCountry");
            alertLogin = savedInstanceState.getString("alertLogin");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // initView has to run before onActivityCreated, which sets texts and listeners on the
        // views found there.
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each return to the screen, the flag is reloaded for whatever the country field holds;
        // text that matches no name in dataSet yields "", and the flag falls back to the default
        // icon.
        onSetCountry(onCheckLogoCountry());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The alert's endless pulse ends with its view; the next view starts its own.
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-empty alertLogin was restored from the bundle. Otherwise the message is read from
        // preferences and the stored copy is cleared at once, so it shows only on this visit and
        // its recreations.
        if (alertLogin.length() == 0){
            alertLogin = allCommand.getStringShare(getActivity(), Utils.SHARE_M_DNAME, "");
            allCommand.saveStringShare(getActivity(), Utils.SHARE_M_DNAME, "");
        }
        onsetTextToView();
        setOnClickToView();
        // After recreation, the list is bound to a fresh adapter over the restored dataSet; the
        // item-click listener further down attaches to this new adapter, so this step must come
        // first.
        if (savedInstanceState != null) {
            customAdapterCountry = new CustomAdapterCountry(getActivity(), dataSet);
            rcyCountry.setAdapter(customAdapterCountry);
            customAdapterCountry.notifyDataSetChanged();
        }

        // Only the first creation reads the country list; clearing the flag first makes every
        // later pass skip the load.
        if (bCheckBeginLoad) {
            bCheckBeginLoad = false;
            loadCountry();
        }

        // Filters the dropdown as the user types and keeps nameCountry set to the best match; it
        // also runs whenever code calls edCountry.setText, as on item clicks and on focus loss.
        edCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared on every edit, so leaving the field with text that matches nothing
                // empties it.
                nameCountry = "";
                // Typing opens the list only while the user is in the field, so a programmatic
                // setText after focus has left does not pop the list open.
                if (lnShowCountry.getVisibility() == View.GONE && edCountry.isFocused()) {
                    lnShowCountry.setVisibility(View.VISIBLE);
                    onCheckRotationShowCountry();
                }
                // Matching is a case-insensitive substring test of the trimmed text against names
                // of the form name (id), so typing an id also finds its country.
                if (s.toString().trim().length() > 0) {
                    if (dataSet.size() > 0) {
                        dataSet.clear();
                        customAdapterCountry.notifyDataSetChanged();
                    }
                    // The loop walks dataSearch from the end, so dataSet lists matches in reverse
                    // order, and nameCountry, taken from dataSet's first row, is the match nearest
                    // the end. For example, matches at positions 2 and 7 give dataSet [7, 2], and
                    // nameCountry becomes entry 7's name.
                    for (int i = dataSearch.size() - 1; i >= 0; i--) {
                        if (dataSearch.get(i).getName().toLowerCase().contains(s.toString().trim().toLowerCase())) {
                            ModelCountry modelCountry = new ModelCountry();
                            modelCountry.setPic(dataSearch.get(i).getPic());
                            modelCountry.setName(dataSearch.get(i).getName());
                            modelCountry.setId(dataSearch.get(i).getId());
                            dataSet.add(modelCountry);
                            customAdapterCountry.notifyDataSetChanged();
                            nameCountry = dataSet.get(0).getName();
                        }
                    }
                } else {
                    // Empty text shows the whole list again, and nameCountry stays "".
                    if (dataSet.size() > 0) {
                        dataSet.clear();
                        customAdapterCountry.notifyDataSetChanged();
                    }
                    dataSet.addAll(dataSearch);
                    customAdapterCountry.notifyDataSetChanged();
                }
            }
        });

        edCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the list unfiltered, whatever text the field holds.
                if (hasFocus) {
                    lnShowCountry.setVisibility(View.VISIBLE);
                    onCheckRotationShowCountry();
                    if (dataSet.size() > 0) {
                        dataSet.clear();
                        customAdapterCountry.notifyDataSetChanged();
                    }
                    dataSet.addAll(dataSearch);
                    customAdapterCountry.notifyDataSetChanged();
                } else {
                    // Losing focus closes the list and snaps the text to nameCountry, so partial
                    // input becomes the best match or is wiped; the flag is then refreshed from
                    // that text.
                    lnShowCountry.setVisibility(View.GONE);
                    onCheckRotationShowCountry();
                    edCountry.setText(nameCountry);
                    onSetCountry(onCheckLogoCountry());
                }
            }
        });

        // Choosing a row writes its name into the field, moves the cursor to the end, shows that
        // row's flag straight from pic, and closes the list.
        customAdapterCountry.setOnItemClickCountry(new CustomAdapterCountry.onItemClick() {
            @Override
            public void onItemClickCountry(String id, String name, String pic) {
                // The setText below runs the text watcher again, which recomputes nameCountry from
                // the chosen full name; the watcher leaves the list's visibility alone because the
                // list is already open.
                nameCountry = name;
                edCountry.setText(nameCountry);
                edCountry.setSelection(edCountry.getText().length());
                onSetCountry(pic);
                if (lnShowCountry.getVisibility() == View.VISIBLE) {
                    lnShowCountry.setVisibility(View.GONE);
                    onCheckRotationShowCountry();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == imgShowHidePassWord) {
            if (isHidePass) {
                isHidePass = false;
                // A null transformation shows plain text; the mask and the icon flip together with
                // isHidePass.
                edPassWord.setTransformationMethod(null);
                imgShowHidePassWord.setImageResource(R.drawable.ic_hide_pass);
            } else {
                isHidePass = true;
                edPassWord.setTransformationMethod(new PasswordTransformationMethod());
                imgShowHidePassWord.setImageResource(R.drawable.ic_show_pass);
            }
            // Swapping the transformation method can move the cursor, so it is put back at the end
            // of the text.
            edPassWord.setSelection(edPassWord.getText().toString().length());

        } else if (v == tvForgetPassWord) {
            Intent intent = new Intent(getActivity(), ForgetActivity.class);
            startActivity(intent);

        } else if (v == tvLogin) {
            // Both trimmed fields must be non-empty; otherwise the tap is ignored and no message
            // is shown.
            if (edUserName.getText().toString().trim().length() > 0 && edPassWord.getText().toString().trim().length() > 0) {
                onLogin();
            }

        } else if (v == tvRegister) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            startActivity(intent);

        } else if (v == imgShowCountry) {
            // The arrow toggles the list; opening it this way always shows the full country list
            // rather than the last filter.
            if (lnShowCountry.getVisibility() == View.GONE) {
                lnShowCountry.setVisibility(View.VISIBLE);
                onCheckRotationShowCountry();
                if (dataSet.size() > 0) {
                    dataSet.clear();
                    customAdapterCountry.notifyDataSetChanged();
                }
                dataSet.addAll(dataSearch);
                customAdapterCountry.notifyDataSetChanged();
            } else {
                lnShowCountry.setVisibility(View.GONE);
                onCheckRotationShowCountry();
            }

        } else if (v == tvHelp) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Returns the id of the row whose name exactly equals the trimmed field text. It searches only
     * dataSet, the rows currently listed, and returns "" when nothing matches; that "" is then
     * sent as txt_country.
     */
    private String onCheckCountry() {
        for (int i = 0; i < dataSet.size(); i++) {
            if (edCountry.getText().toString().trim().equals(dataSet.get(i).getName())) {
                return dataSet.get(i).getId();
            }
        }
        return "";
    }

    /**
     * Logging hook with an empty body, so every call to it has no effect.
     */
    public void onShowLogCat(String tag, String message) {
    }

    /**
     * Clears both lists, then rebuilds them from the country JSON cached in preferences under
     * SHARE_JSON_DATA_COUNTRY. It runs only when a connection is reported; otherwise the lists
     * stay as they were.
     */
    private void loadCountry() {
        if (allCommand.isConnectingToInternet()) {
            if (dataSet.size() > 0) {
                dataSet.clear();
                customAdapterCountry.notifyDataSetChanged();
            }
            if (dataSearch.size() > 0) {
                dataSearch.clear();
            }

            try {
                String dataCountry = allCommand.getStringShare(getActivity(), Utils.SHARE_JSON_DATA_COUNTRY, "");
                // The cached text goes through coverStringFromServerArray before parsing, the same
                // step onLoadLang applies to the reply it saves under this key.
                JSONArray jsonArray = new JSONArray(allCommand.coverStringFromServerArray(dataCountry));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectChild = jsonArray.getJSONObject(i);
                    ModelCountry modelCountry = new ModelCountry();
                    modelCountry.setId(jsonObjectChild.getString("id"));
                    // Names are shown as the name followed by the id in brackets; for example,
                    // name X with id 66 gives X (66). onCheckCountry and onCheckLogoCountry
                    // compare against this same form.
                    modelCountry.setName(jsonObjectChild.getString("name") + " (" + jsonObjectChild.getString("id") + ")");
                    modelCountry.setPic(jsonObjectChild.getString("pic"));
                    // The same object goes into both lists, so dataSet and dataSearch share
                    // entries until a typed filter fills dataSet with copies instead.
                    dataSet.add(modelCountry);
                    dataSearch.add(modelCountry);
                    customAdapterCountry.notifyDataSetChanged();
                    // The entry with id 66 is preselected: its display name fills the field and
                    // its flag is loaded, which makes it the default country.
                    if (jsonObjectChild.getString("id").trim().equals("66")) {
                        nameCountry = (jsonObjectChild.getString("name") + " (" + jsonObjectChild.getString("id") + ")");
                        edCountry.setText(nameCountry);
                        onSetCountry(jsonObjectChild.getString("pic"));
                    }
                }
            } catch (Exception e) {
                // When the cache is missing or malformed, the lists keep whatever entries were
                // parsed before the failure.
                onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
            }
        }
    }

    /**
     * Uses the same exact-name match as onCheckCountry but returns the flag URL, or "" when the
     * field matches no listed name.
     */
    private String onCheckLogoCountry() {
        for (int i = 0; i < dataSet.size(); i++) {
            if (edCountry.getText().toString().trim().equals(dataSet.get(i).getName())) {
                return dataSet.get(i).getPic();
            }
        }
        return "";
    }

    private void onSetCountry(String pic) {
        // Glide loads the flag through the application context held by Contextor rather than
        // through the fragment, caches it on disk, and shows ic_country when the load fails.
        Glide
                .with(Contextor.getInstance().getContext())
                .load(pic)
                .error(R.drawable.ic_country)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .into(imgLogoCountry);
    }

    /**
     * Sends the login only when connected; otherwise the tap does nothing. The location service is
     * started before its latitude and longitude are read below.
     */
    private void onLogin() {
        if (allCommand.isConnectingToInternet()) {
            LocationsServicesAPI.getInstance().onStartConnect();
            // This task's fields are set when it is constructed on the main thread, so the field
            // text, preferences and location are captured at tap time, before any background work
            // starts.
            new AsyncTask<String, Void, String>() {
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String txt_phone = edUserName.getText().toString().trim();
                String txt_country = onCheckCountry();
                String txt_password = edPassWord.getText().toString().trim();
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();
                String device_name = allCommand.getDeviceName(getActivity());
                String version = getResources().getString(R.string.txt_app_version_num);
                String latitude = LocationsServicesAPI.getInstance().getLatitude();
                String longitude = LocationsServicesAPI.getInstance().getLongitude();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The login button stays disabled while the request runs and is enabled again
                    // in onPostExecute, which blocks a second submission in the meantime.
                    tvLogin.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        // The form carries the typed credentials, the Firebase instance token, the
                        // Android ID and the hashed identifiers from allCommand; txt_os is always
                        // sent as 2.
                        RequestBody formBody = new FormEncodingBuilder()
                                .add("txt_phone", txt_phone)
                                .add("txt_country", txt_country)
                                .add("txt_password", txt_password)
                                .add("txt_os", "2")
                                .add("txt_uid", FirebaseInstanceId.getInstance().getToken())
                                .add("txt_udid", allCommand.getAndroidID(getActivity()))
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .add("txt_dname", device_name)
                                .add("lat", latitude)
                                .add("lon", longitude)
                                .add("version", version)
                                .build();
                        onShowLogCat("Data Url",
                                "txt_phone = " + txt_phone + "\n" +
                                        "txt_country = " + txt_country + "\n" +
                                        "txt_password = " + txt_password + "\n" +
                                        "txt_os = 2\n" +
                                        "txt_uid = " + FirebaseInstanceId.getInstance().getToken() + "\n" +
                                        "txt_udid = " + allCommand.getAndroidID(getActivity()) + "\n" +
                                        "mid = " + mid + "\n" +
                                        "token = " + token + "\n" +
                                        "code = " + code + "\n" +
                                        "name = " + qrcode + "\n" +
                                        "lang = " + lang + "\n" +
                                        "txt_dname = " + device_name + "\n" +
                                        "lat = " + latitude + "\n" +
                                        "lon = " + longitude + "\n" +
                                        "version = " + version);
                        // The script name is appended directly to the URL stored in preferences,
                        // so the stored URL must already end with a path separator.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "check_login.php", formBody);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get Login From Server " + e.getMessage());
                        // Any failure while building or sending the request hands an empty reply
                        // to onPostExecute.
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        tvLogin.setEnabled(true);
                        onShowLogCat("data Check Login", s);
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        // On status 1, the pending alert is cleared, and the phone, country id, an
                        // MD5 of the password and the register-success flag are saved.
                        if (jsonObject.getString("status").trim().equals("1")) {
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_M_DNAME, "");
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PASSWORD_USER, allCommand.getMD5(txt_password));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PHONE_USER, txt_phone);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER, txt_phone);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_COUNTRY, txt_country);
                            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_REGISTER_SUCCESS, true);
                            // The login data and the pb value read from it are stored only when
                            // the reply carries a non-null data field.
                            if (!jsonObject.isNull("data")) {
                                allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LOGIN, jsonObject.getString("data"));
                                String pb = allCommand.getDataFromJson(getActivity(), "pb");
                                allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_PB, pb);
                            }
                            // getString throws when m_login_web is missing, which sends the flow
                            // to the catch block's retry dialog.
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_M_LOGIN_WEB, jsonObject.getString("m_login_web"));
                            String lang = allCommand.getDataFromJson(getActivity(), "m_lang").trim();
                            String langSave = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, "");

                            // When the account's m_lang equals the stored language key, the main
                            // screen opens as a fresh task, so Back does not return here.
                            // Otherwise onLoadLang fetches the new language, and the loading
                            // dialog stays up until that chain ends.
                            if (lang.trim().equals(langSave)) {
                                mDialog.dismiss();
                                mDialog.cancel();
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                getActivity().finish();

                            } else {
                                onLoadLang(urlServer, lang);
                            }

                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            mDialog.dismiss();
                            mDialog.cancel();
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage"));

                        } else if (jsonObject.getString("status").trim().equals("3")) {
                            mDialog.dismiss();
                            mDialog.cancel();
                            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_IS_LOCK, true);
                            Intent intent = new Intent(getActivity(), LockActivity.class);
                            startActivity(intent);
                            getActivity().finish();

                        } else if (jsonObject.getString("status").trim().equals("4")) {
                            mDialog.dismiss();
                            mDialog.cancel();
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_TIME_COUNT_LOCK, jsonObject.getString("timec"));
                            allCommand.saveIntShare(getActivity(), Utils.SHARE_ONLINE_APP, 0);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER, "");
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_COUNTRY, "");
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LOGIN, "");
                            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_REGISTER_SUCCESS, false);
                            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_IS_LOCK, false);
                            Intent intent = new Intent(getActivity(), TimeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();


                        } else if (jsonObject.getString("status").trim().equals("9")) {
                            mDialog.dismiss();
                            mDialog.cancel();
                            String data = jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim();
                            allCommand.onCheckMainece(getActivity(), data);
                        }
                    } catch (Exception e) {
                        mDialog.dismiss();
                        mDialog.cancel();
                        onShowLogCat("***Err***", "set Login From Server " + e.getMessage());
                        allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                if (edUserName.getText().toString().trim().length() > 0 && edPassWord.getText().toString().trim().length() > 0) {
                                    onLogin();
                                }
                            }
                        });
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Second stage after a login whose language differs from the stored one: fetches the language
     * text for lang, then the country list in that language, and only then opens the main screen.
     * Every retry restarts at the language request with the loading dialog shown again.
     */
    private void onLoadLang(String urlServer, String lang) {
        new AsyncTask<String, Void, String>() {
            // m_id is read from the saved login data when the task is built on the main thread.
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
                    // An empty object counts as a failure and goes to the retry dialog below; a
                    // non-empty one is saved as the app's language text before the country request
                    // starts.
                    if (jObject.length() > 0) {
                        allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LANG, allCommand.coverStringFromServerObject(s.trim()));

                        new AsyncTask<String, Void, String>() {
                            // The hashed identifiers are read when this inner task is built, after
                            // the language text has been saved.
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
                                    // The loading dialog closes here, at the end of the chain,
                                    // whichever branch follows.
                                    mDialog.dismiss();
                                    mDialog.cancel();
                                    onShowLogCat("data Country database", s);
                                    JSONArray jsonArray = new JSONArray(allCommand.coverStringFromServerArray(s.trim()));
                                    // A non-empty list replaces the cached list that loadCountry
                                    // reads, and only then is the new language key stored. A
                                    // failure earlier in the chain leaves the old key in place, so
                                    // the next login on this account takes the onLoadLang path
                                    // again.
                                    if (jsonArray.length() > 0) {
                                        allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_COUNTRY, allCommand.coverStringFromServerArray(s));
                                        allCommand.saveStringShare(getActivity(), Utils.SHARE_KEY_LANG, lang);
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                        getActivity().finish();
                                    } else {
                                        // An empty country list offers a retry that shows the
                                        // loading dialog again and restarts from the language
                                        // request.
                                        allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                                mDialog.show();
                                                onLoadLang(urlServer, lang);
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    // A country reply that fails to parse takes the same retry
                                    // path as an empty list.
                                    mDialog.dismiss();
                                    mDialog.cancel();
                                    onShowLogCat("***Err***", "set Country From database " + e.getMessage());
                                    allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismissWithAnimation();
                                            mDialog.show();
                                            onLoadLang(urlServer, lang);
                                        }
                                    });
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        // An empty language object takes the retry path without requesting
                        // countries.
                        mDialog.dismiss();
                        mDialog.cancel();
                        allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                mDialog.show();
                                onLoadLang(urlServer, lang);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A language reply that fails to parse also retries from the language request.
                    mDialog.dismiss();
                    mDialog.cancel();
                    onShowLogCat("***Err***", "set Country From database " + e.getMessage());
                    allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            mDialog.show();
                            onLoadLang(urlServer, lang);
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the dropdown arrow in step with the list, turned 180 degrees while it is open and
     * upright while it is closed; call this after every visibility change.
     */
    private void onCheckRotationShowCountry() {
        if (lnShowCountry.getVisibility() == View.VISIBLE) {
            imgShowCountry.setRotation(180);
        } else {
            imgShowCountry.setRotation(0);
        }
    }

    /**
     * Routes these views' clicks into onClick; it runs after initView, so the views already exist.
     */
    private void setOnClickToView() {
        imgShowHidePassWord.setOnClickListener(this);
        tvForgetPassWord.setOnClickListener(this);
        tvLogin.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        imgShowCountry.setOnClickListener(this);
        tvHelp.setOnClickListener(this);
        // The list container is made clickable, but onClick has no branch for it, so taps on its
        // background are taken with no action.
        lnShowCountry.setOnClickListener(this);
    }

    private void initView(View view) {
        // The loading dialog is built once per view and is shared by onLogin and onLoadLang, which
        // both show and dismiss it.
        mDialog = allCommand.dialogLoading(getActivity());
        edUserName = (EditText) view.findViewById(R.id.edUserName);
        edPassWord = (EditText) view.findViewById(R.id.edPassWord);
        imgShowHidePassWord = (AdjustableImageView) view.findViewById(R.id.imgShowHidePassWord);
        tvForgetPassWord = (TextView) view.findViewById(R.id.tvForgetPassWord);
        tvLogin = (TextView) view.findViewById(R.id.tvLogin);
        tvRegister = (TextView) view.findViewById(R.id.tvRegister);
        rcyCountry = (RecyclerView) view.findViewById(R.id.rcyCountry);
        rcyCountry.setHasFixedSize(true);
        // A span count of 1 lays the countries out as a single column.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcyCountry.setLayoutManager(gridLayoutManager);
        // The adapter is handed dataSet itself, so later changes to that list appear after
        // notifyDataSetChanged.
        customAdapterCountry = new CustomAdapterCountry(getActivity(), dataSet);
        rcyCountry.setAdapter(customAdapterCountry);

        edCountry = (EditText) view.findViewById(R.id.edCountry);
        // The keyboard's next action moves from country to phone to password.
        edCountry.setNextFocusDownId(R.id.edUserName);
        edUserName.setNextFocusDownId(R.id.edPassWord);
        lnShowCountry = (LinearLayout) view.findViewById(R.id.lnShowCountry);
        lnAreaAlertLogin = (LinearLayout) view.findViewById(R.id.lnAreaAlertLogin);
        imgLogoCountry = (AdjustableImageView) view.findViewById(R.id.imgLogoCountry);
        imgLogoLogin = (ImageView) view.findViewById(R.id.imgLogoLogin);
        imgShowCountry = (AdjustableImageView) view.findViewById(R.id.imgShowCountry);
        tvHelp = (TextView) view.findViewById(R.id.tvHelp);
        tvOr = (TextView) view.findViewById(R.id.tvOr);
        tvAlertLogin = (TextView) view.findViewById(R.id.tvAlertLogin);

    }

    private void onsetTextToView() {
        // Every label comes from the stored language JSON through keys from keyLang, so the screen
        // follows whichever language text was saved last.
        edCountry.setHint(allCommand.getLangFromJson(keyLang.getCountry()));
        edUserName.setHint(allCommand.getLangFromJson(keyLang.getHintPhoneNumber()));
        edPassWord.setHint(allCommand.getLangFromJson(keyLang.getHintPassWord()));
        tvForgetPassWord.setText(allCommand.getLangFromJson(keyLang.getForgotPassWord()) + "?");
        tvForgetPassWord.setPaintFlags(tvForgetPassWord.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvLogin.setText(allCommand.getLangFromJson(keyLang.getLogin()));
        tvOr.setText(allCommand.getLangFromJson(keyLang.getOr()));
        tvRegister.setText(allCommand.getLangFromJson(keyLang.getRegister()));
        tvHelp.setText(allCommand.getLangFromJson(keyLang.getHelp()));
        tvHelp.setPaintFlags(tvHelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvAlertLogin.setText(alertLogin);
        // A non-empty alert gets a highlighted background and a fade between 30% and full opacity,
        // one second each way, reversing until onDestroyView cancels it.
        if (alertLogin.length() > 0){
            lnAreaAlertLogin.setBackgroundResource(R.drawable.bg_bnt_alert_login);
            objectAnimator = ObjectAnimator.ofFloat(tvAlertLogin, "Alpha", 0.3f, 1f);
            objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator.setDuration(1000);
            objectAnimator.start();
        }else {
            // With no alert, the area gets a fully transparent background.
            lnAreaAlertLogin.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            tvAlertLogin.clearAnimation();
        }
    }
}
