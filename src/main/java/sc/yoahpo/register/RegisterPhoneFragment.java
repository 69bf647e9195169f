/*
 * Loads the cached country list into two lists and keeps a filterable picker in step with the
 * country field. On the check button it sends the phone number and the chosen country id to the
 * server. The text watcher, the focus listener and the item click all feed one value, nameCountry,
 * the last matched country name. Losing focus writes nameCountry back into the field, and an exact
 * match against dataSet then yields the id and the logo. Lists, choice and the first-load flag
 * survive recreation through the saved state.
 */
package sc.yoahpo.register;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.adapter.CustomAdapterCountry;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.manager.Contextor;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.model.ModelCountry;

/**
 * First registration step. The user picks a country from a filterable list and enters a phone
 * number. check_phone.php refuses a number that is already registered, otherwise it sends the SMS
 * code that the next page (RegisterOTPFragment) asks for.
 */
public class RegisterPhoneFragment extends Fragment implements View.OnClickListener {

    /**
     * dataSearch holds every loaded country and dataSet is what the list shows. Filtering clears
     * and refills dataSet in place, because the adapter keeps its reference.
     */
    private List<ModelCountry> dataSet, dataSearch;

    /**
     * Built in initView over dataSet, and built again over the same list in onActivityCreated
     * after a restore. The item-click listener is attached after that, so it lands on whichever
     * adapter stays set on the RecyclerView.
     */
    private CustomAdapterCountry customAdapterCountry;
    private RecyclerView rcyCountry;
    private GridLayoutManager gridLayoutManager;

    /**
     * Loading dialog made once in initView. It is shown in onPreExecute of the phone check and
     * closed in its onPostExecute.
     */
    private Dialog mDialog;

    private AllCommand allCommand;
    private KeyLang keyLang;

    private EditText edCountry, edPhone;
    private LinearLayout lnShowCountry;
    private TextView tvCheckPhoneNumber, tvTxtPhoneRegister;
    private AdjustableImageView imgLogoCountry, imgShowCountry;

    /**
     * Set to false as soon as the first load starts and saved with the state, so loadCountry runs
     * once per fresh page.
     */
    private boolean bCheckBeginLoad = true;
    /**
     * The last matched full country name in "name (id)" form, or empty while the field text
     * matches nothing. Losing focus writes it back into the field.
     */
    private String nameCountry = "";

    public static RegisterPhoneFragment newInstance() {
        return new RegisterPhoneFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones read in onCreate. Both lists are always ArrayList.
        outState.putBoolean("bCheckBeginLoad", bCheckBeginLoad);
        outState.putParcelableArrayList("dataSet", (ArrayList<ModelCountry>) dataSet);
        outState.putParcelableArrayList("dataSearch", (ArrayList<ModelCountry>) dataSearch);
        outState.putString("nameCountry", nameCountry);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        dataSet = new ArrayList<>();
        dataSearch = new ArrayList<>();
        // True only on a fresh start, so a restored page keeps its lists and its choice.
        bCheckBeginLoad = true;
        if (savedInstanceState != null) {
            // These replace the empty lists made above. Since onCreate runs before onCreateView,
            // the adapter built in initView already wraps the restored dataSet.
            dataSet = savedInstanceState.getParcelableArrayList("dataSet");
            dataSearch = savedInstanceState.getParcelableArrayList("dataSearch");
            bCheckBeginLoad = savedInstanceState.getBoolean("bCheckBeginLoad");
            nameCountry = savedInstanceState.getString("nameCountry");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_phone, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();
        setOnClickToView();
        if (savedInstanceState != null) {
            // Replaces the adapter from initView. The item-click listener further down is set
            // after this, on the adapter that stays attached.
            customAdapterCountry = new CustomAdapterCountry(getActivity(), dataSet);
            rcyCountry.setAdapter(customAdapterCountry);
            customAdapterCountry.notifyDataSetChanged();
        }
        // The flag is cleared before the load, so a failed load is not retried on rotation.
        if (bCheckBeginLoad) {
            bCheckBeginLoad = false;
            // Runs before the text watcher and focus listener are attached below. The
            // preselection's setText in loadCountry therefore only fills the field and does not
            // filter the list or clear nameCountry.
            loadCountry();
        }

        edCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit drops the confirmed choice; a match below sets it again.
                nameCountry = "";
                // Typing into the field while the list is hidden opens it. A setText from code
                // while the field has no focus leaves the list closed.
                if (lnShowCountry.getVisibility() == View.GONE && edCountry.isFocused()) {
                    lnShowCountry.setVisibility(View.VISIBLE);
                    onCheckRotationShowCountry();
                }
                if (s.toString().trim().length() > 0) {
                    // dataSet is emptied in place and refilled from dataSearch, never replaced,
                    // because the adapter reads this same list object.
                    if (dataSet.size() > 0) {
                        dataSet.clear();
                        customAdapterCountry.notifyDataSetChanged();
                    }
                    // Same backward walk as the other country pickers: matches are added in
                    // reverse order and nameCountry is the first one in dataSet.
                    for (int i = dataSearch.size() - 1; i >= 0; i--) {
                        // Case-insensitive substring test against the whole "name (id)" text, so
                        // typing an id also matches. Example: dataSearch is [Alpha (1), Beta (2)]
                        // and the text is "a". The loop at i=1 adds Beta first, then Alpha, so
                        // dataSet becomes [Beta (2), Alpha (1)] and nameCountry ends as "Beta
                        // (2)".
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
                    // A blank query shows every country again. nameCountry stays empty, so the
                    // field no longer resolves to a country until a match or a pick sets it.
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
                if (hasFocus) {
                    // Focusing the field always shows the full list.
                    lnShowCountry.setVisibility(View.VISIBLE);
                    onCheckRotationShowCountry();
                    if (dataSet.size() > 0) {
                        dataSet.clear();
                        customAdapterCountry.notifyDataSetChanged();
                    }
                    dataSet.addAll(dataSearch);
                    customAdapterCountry.notifyDataSetChanged();
                } else {
                    // Losing focus snaps the text to the last matched name, then the logo is
                    // looked up by exact name.
                    lnShowCountry.setVisibility(View.GONE);
                    onCheckRotationShowCountry();
                    // setText runs the watcher again. With a stored name, dataSet is refiltered to
                    // the entries containing it and nameCountry is set back to the first of them.
                    // With an empty nameCountry, the field clears and the full list returns.
                    edCountry.setText(nameCountry);
                    // Looks up the exact text in the refiltered dataSet. When nothing matches, an
                    // empty string is passed to onSetCountry.
                    onSetCountry(onCheckLogoCountry());
                }
            }
        });

        customAdapterCountry.setOnItemClickCountry(new CustomAdapterCountry.onItemClick() {
            @Override
            public void onItemClickCountry(String id, String name, String pic) {
                // setText runs the watcher, which sets nameCountry again from this exact name.
                nameCountry = name;
                edCountry.setText(nameCountry);
                // Puts the cursor at the end of the chosen name.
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
        if (v == tvCheckPhoneNumber) {
            allCommand.hideKeyboard(getActivity());
            // With no resolved country or an empty phone, the click does nothing.
            String country = onCheckCountry();
            String phone = edPhone.getText().toString().trim();
            if (country.length() > 0 && phone.length() > 0) {
                loadCheckPhone(phone, country);
            }
        } else if (v == imgShowCountry) {
            // The arrow icon toggles the list, and opening it always restores the full, unfiltered
            // list.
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
        }
    }

    private void setOnClickToView() {
        // onClick has no branch for lnShowCountry; its listener only takes the taps.
        lnShowCountry.setOnClickListener(this);
        imgShowCountry.setOnClickListener(this);
        tvCheckPhoneNumber.setOnClickListener(this);
    }

    /**
     * Turns the arrow icon to 180 degrees while the list is visible and to 0 when it is hidden. It
     * is called after every visibility change.
     */
    private void onCheckRotationShowCountry() {
        if (lnShowCountry.getVisibility() == View.VISIBLE) {
            imgShowCountry.setRotation(180);
        } else {
            imgShowCountry.setRotation(0);
        }
    }

    /**
     * Compares the trimmed field text, exactly and case-sensitively, with the entries in dataSet
     * only. It returns the first matching entry's pic, or "" when none matches.
     */
    private String onCheckLogoCountry() {
        for (int i = 0; i < dataSet.size(); i++) {
            if (edCountry.getText().toString().trim().equals(dataSet.get(i).getName())) {
                return dataSet.get(i).getPic();
            }
        }
        return "";
    }

    /**
     * Returns the id only when the field exactly equals a shown name, otherwise "".
     */
    private String onCheckCountry() {
        // Searches only dataSet, so after filtering, the name must be among the visible matches.
        // After focus is lost, the list holds the matched entry itself.
        for (int i = 0; i < dataSet.size(); i++) {
            if (edCountry.getText().toString().trim().equals(dataSet.get(i).getName())) {
                return dataSet.get(i).getId();
            }
        }
        return "";
    }

    /**
     * Reads the country JSON that LoginActivity cached. Offline both lists stay empty, as in the
     * other country pickers.
     */
    private void loadCountry() {
        // Offline nothing is loaded and bCheckBeginLoad is already false, so the list stays empty
        // until the page is created fresh.
        if (allCommand.isConnectingToInternet()) {
            if (dataSet.size() > 0) {
                dataSet.clear();
                customAdapterCountry.notifyDataSetChanged();
            }
            if (dataSearch.size() > 0) {
                dataSearch.clear();
            }
            try {
                String jsonCountries = allCommand.getStringShare(getActivity(), Utils.SHARE_JSON_DATA_COUNTRY, "");
                JSONArray jsonArray = new JSONArray(allCommand.coverStringFromServerArray(jsonCountries));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ModelCountry modelCountry = new ModelCountry();
                    modelCountry.setId(jsonObject.getString("id"));
                    // Shown as "name (id)"; exact-name lookups use this form.
                    modelCountry.setName(jsonObject.getString("name") + " (" + jsonObject.getString("id") + ")");
                    modelCountry.setPic(jsonObject.getString("pic"));
                    dataSet.add(modelCountry);
                    dataSearch.add(modelCountry);
                    // The adapter is notified after each entry is added, so the shown list grows
                    // as parsing goes on.
                    customAdapterCountry.notifyDataSetChanged();
                    // The entry with id "66" is preselected, with its logo.
                    if (jsonObject.getString("id").trim().equals("66")) {
                        nameCountry = jsonObject.getString("name") + " (" + jsonObject.getString("id") + ")";
                        // If more than one entry has this id, the last one read is the one left in
                        // the field and in nameCountry.
                        edCountry.setText(nameCountry);
                        onSetCountry(jsonObject.getString("pic"));
                    }
                }
            } catch (Exception e) {
                // A parse error stops the loop and is only logged. Entries added before it stay in
                // both lists.
                onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
            }
        }
    }

    private void onSetCountry(String logo) {
        // Uses the application-wide context from Contextor rather than the fragment. The same
        // ic_country drawable serves as placeholder and as error image, so a failed load shows the
        // default icon.
        Glide.with(Contextor.getInstance().getContext())
                .load(logo)
                .placeholder(R.drawable.ic_country)
                .error(R.drawable.ic_country)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .into(imgLogoCountry);
    }

    /**
     * Asks check_phone.php to send the SMS code. Status "1" stores the phone and the country id
     * under the keys RegisterOTPFragment reads, then moves the pager on.
     */
    private void loadCheckPhone(final String phoneNumber, final String countryCode) {
        // Offline, the tap does nothing and no message is shown.
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                // These initializers run when the task object is built on the UI thread, before
                // execution starts, so getActivity() is read while the fragment is still attached.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Disabled until onPostExecute so a second tap cannot send a duplicate check.
                    tvCheckPhoneNumber.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        RequestBody formBody = new FormEncodingBuilder()
                                .add("txt_phone", phoneNumber)
                                .add("txt_country", countryCode)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();
                        onShowLogCat("Data Url", "txt_phone = " + phoneNumber + "\ntxt_country = " + countryCode
                                + "\nmid = " + mid + "\ntoken = " + token + "\ncode = " + code + "\nname = " + qrcode + "\nlang = " + lang);
                        // Posts the form to check_phone.php under the stored server base URL. The
                        // reply string goes to onPostExecute.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "check_phone.php", formBody);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get check phone register From Server " + e.getMessage());
                        // "" fails to parse in onPostExecute, which shows the generic error.
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        // The dialog and the button are reset before parsing, so they recover
                        // even when the reply cannot be parsed.
                        mDialog.dismiss();
                        mDialog.cancel();
                        tvCheckPhoneNumber.setEnabled(true);
                        onShowLogCat("data Check phone", s);
                        // The raw reply passes through coverStringFromServerObject before parsing.
                        // A missing "status" key throws and lands in the catch below.
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        if (jsonObject.getString("status").trim().equals("1")) {
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PHONE_NUMBER, phoneNumber);
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_COUNTRY, countryCode);
                            ModelBus modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_NEXT_STEP);
                            modelBus.setMsg(Utils.NAME_NEXT_STEP);
                            // RegisterActivity.onBusEvent moves to the OTP page.
                            BusProvider.getInstance().post(modelBus);
                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            // The error text is the reply's "massage" field, under that key name.
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage"));
                        } else if (jsonObject.getString("status").trim().equals("9")) {
                            // Status 9 hands the optional "data" text, or "" when it is null, to
                            // onCheckMainece. Any other status does nothing beyond the reset of
                            // dialog and button above.
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set check phone register From Server " + e.getMessage());
                        // Shown for an empty reply, unparsable JSON or a missing key.
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void onSetTextToView() {
        // Every label and hint is looked up through a KeyLang key in the language JSON.
        tvTxtPhoneRegister.setText(allCommand.getLangFromJson(keyLang.getRegisterStepPhone()));
        edCountry.setHint(allCommand.getLangFromJson(keyLang.getCountry()));
        edPhone.setHint(allCommand.getLangFromJson(keyLang.getHintPhoneNumber()));
        tvCheckPhoneNumber.setText(allCommand.getLangFromJson(keyLang.getNext()));
    }

    private void initView(View view) {
        // The loading dialog is created here, before the view lookups, and belongs to this view.
        mDialog = allCommand.dialogLoading(getActivity());
        rcyCountry = (RecyclerView) view.findViewById(R.id.rcyCountry);
        rcyCountry.setHasFixedSize(true);
        // A span count of 1 makes the grid a single-column list.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcyCountry.setLayoutManager(gridLayoutManager);
        customAdapterCountry = new CustomAdapterCountry(getActivity(), dataSet);
        rcyCountry.setAdapter(customAdapterCountry);

        edCountry = (EditText) view.findViewById(R.id.edCountry);
        edPhone = (EditText) view.findViewById(R.id.edPhone);
        // The keyboard's next action moves from the country field to the phone field.
        edCountry.setNextFocusDownId(R.id.edPhone);
        lnShowCountry = (LinearLayout) view.findViewById(R.id.lnShowCountry);
        tvCheckPhoneNumber = (TextView) view.findViewById(R.id.tvCheckPhoneNumber);
        imgLogoCountry = (AdjustableImageView) view.findViewById(R.id.imgLogoCountry);
        imgShowCountry = (AdjustableImageView) view.findViewById(R.id.imgShowCountry);
        tvTxtPhoneRegister = (TextView) view.findViewById(R.id.tvTxtPhoneRegister);
    }

    /**
     * Every log call in this class routes here, and the body is empty, so none of them prints
     * anything.
     */
    public void onShowLogCat(String key, String msg) {
    }
}
