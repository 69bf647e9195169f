/*
 * Drives the phone step of a password reset. The user picks a country from a searchable list,
 * built from a JSON array kept in shared preferences, and enters a phone number; the pair is then
 * posted to the server's check_phone_forget.php. dataSearch holds every country and dataSet holds
 * the rows the adapter shows. The text watcher, the focus listener, the arrow and item clicks each
 * rebuild dataSet from dataSearch and toggle lnShowCountry. nameCountry carries the chosen display
 * name, which is written back into edCountry when it loses focus. On success, phone and country
 * are saved and a bus event moves to the next step.
 */
package sc.yoahpo.forgetpass;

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

public class ForgetPhoneFragment extends Fragment implements View.OnClickListener{

    /**
     * dataSet is the list object handed to CustomAdapterCountry, so filtering must clear and
     * refill it in place. dataSearch is the unfiltered source that every rebuild copies from.
     * loadCountry puts the same ModelCountry instances into both lists.
     */
    private List<ModelCountry> dataSet, dataSearch;

    private CustomAdapterCountry customAdapterCountry;
    private RecyclerView rcyCountry;
    private GridLayoutManager gridLayoutManager;

    private Dialog mDialog;

    private AllCommand allCommand;

    private EditText edCountry, edPhone;

    private LinearLayout lnShowCountry;

    private TextView tvCheckPhoneNumber, tvTxtPhoneForgetPass;

    private AdjustableImageView imgLogoCountry, imgShowCountry;

    /**
     * Stays true until the first loadCountry call. It is saved already flipped to false, so a
     * recreated fragment keeps the bundled lists and does not load again.
     */
    private boolean bCheckBeginLoad = true;

    private KeyLang keyLang;

    /**
     * Display name of the selected or best-matching country, or "" when the typed text matches
     * nothing; the focus-loss handler writes it back into edCountry.
     */
    private String nameCountry = "";

    public static ForgetPhoneFragment newInstance(){
        return new ForgetPhoneFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("bCheckBeginLoad", bCheckBeginLoad);

        // The casts hold because both fields are only ever assigned ArrayList instances, either in
        // onCreate or from getParcelableArrayList.
        outState.putParcelableArrayList("dataSet", (ArrayList<ModelCountry>) dataSet);

        outState.putParcelableArrayList("dataSearch", (ArrayList<ModelCountry>) dataSearch);

        outState.putString("nameCountry", nameCountry);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the fragment stays on the bus for its
        // whole life, not just while its view exists.
        BusProvider.getInstance().register(this);

        allCommand = new AllCommand();

        keyLang = new KeyLang();

        // Lấy mảng dữ liệu countryCode
        dataSet = new ArrayList<>();
        dataSearch = new ArrayList<>();

        bCheckBeginLoad = true;

        // Restored lists replace the empty ones before onCreateView runs, so initView builds the
        // adapter over the restored dataSet.
        if(savedInstanceState != null){

            dataSet = savedInstanceState.getParcelableArrayList("dataSet");

            dataSearch = savedInstanceState.getParcelableArrayList("dataSearch");

            bCheckBeginLoad = savedInstanceState.getBoolean("bCheckBeginLoad");

            nameCountry = savedInstanceState.getString("nameCountry");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forget_phone, container, false);

        initView(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onSetTextToView();

        setOnClickToView();

        if(savedInstanceState != null){

            // Binds an adapter to the restored dataSet before the item-click listener below is
            // attached, so that listener lands on this adapter.
            customAdapterCountry = new CustomAdapterCountry(getActivity(), dataSet);
            rcyCountry.setAdapter(customAdapterCountry);
            customAdapterCountry.notifyDataSetChanged();

        }

        if(bCheckBeginLoad){

            // The flag is cleared before loading, so a state save taken afterwards records that
            // the load already ran.
            bCheckBeginLoad = false;

            loadCountry();

        }

        edCountry.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Reset on every edit; it is set again only if at least one country matches the
                // new text.
                nameCountry = "";

                // Typing reopens a hidden list, but only while the field has focus. Programmatic
                // setText calls from loadCountry or from the focus-loss handler therefore leave
                // the list closed.
                if(lnShowCountry.getVisibility() == View.GONE && edCountry.isFocused()){

                    lnShowCountry.setVisibility(View.VISIBLE);

                    onCheckRotationShowCountry();
                }

                // Filtering walks dataSearch from the end and copies each entry whose lower-cased
                // name contains the trimmed, lower-cased text. Example: with dataSearch [Alpha
                // (1), Beta (2)] and text "a", the loop adds Beta first, so dataSet is [Beta (2),
                // Alpha (1)] and nameCountry becomes "Beta (2)". Partial text therefore still
                // resolves to the last matching country in dataSearch.
                if(s.toString().trim().length() > 0){

                    // Clear the list
                    if(dataSet.size() > 0) {
                        dataSet.clear();

                        customAdapterCountry.notifyDataSetChanged();
                    }

                    for(int i = dataSearch.size() - 1; i >= 0; i--){
                        if(dataSearch.get(i).getName().toLowerCase().contains(s.toString().trim().toLowerCase())){
                            ModelCountry modelCountry = new ModelCountry();

                            modelCountry.setPic(dataSearch.get(i).getPic());
                            modelCountry.setName(dataSearch.get(i).getName());
                            modelCountry.setId(dataSearch.get(i).getId());

                            dataSet.add(modelCountry);

                            customAdapterCountry.notifyDataSetChanged();

                            nameCountry = dataSet.get(0).getName();
                        }
                    }
                }else{
                    // Clear the list
                    if(dataSet.size() > 0) {
                        dataSet.clear();

                        customAdapterCountry.notifyDataSetChanged();
                    }

                    // Empty or blank text shows the whole unfiltered list again.
                    dataSet.addAll(dataSearch);

                    customAdapterCountry.notifyDataSetChanged();
                }
            }
        });

        edCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Gaining focus opens the list with every country, whatever text the field
                // currently holds.
                if(hasFocus){
                    lnShowCountry.setVisibility(View.VISIBLE);

                    onCheckRotationShowCountry();

                    // Clear the list
                    if(dataSet.size() > 0) {
                        dataSet.clear();

                        customAdapterCountry.notifyDataSetChanged();
                    }

                    dataSet.addAll(dataSearch);

                    customAdapterCountry.notifyDataSetChanged();
                }else{

                    // On losing focus the list closes and the field is overwritten with
                    // nameCountry. That setText fires the text watcher, which re-filters dataSet
                    // by the full name. onCheckLogoCountry then looks for an exact name match in
                    // that filtered list to pick the logo.
                    lnShowCountry.setVisibility(View.GONE);

                    onCheckRotationShowCountry();

                    edCountry.setText(nameCountry);

                    onSetCountry(onCheckLogoCountry());
                }
            }
        });

        customAdapterCountry.setOnItemClickCountry(new CustomAdapterCountry.onItemClick() {
            @Override
            public void onItemClickCountry(String id, String value, String logo) {
                // Setting the text fires the watcher, which narrows dataSet to names containing
                // the picked value. The cursor is then moved to the end, and the list is closed if
                // it is open.
                nameCountry = value;

                edCountry.setText(value);

                edCountry.setSelection(edCountry.getText().length());

                onSetCountry(logo);

                if(lnShowCountry.getVisibility() == View.VISIBLE){
                    lnShowCountry.setVisibility(View.GONE);

                    onCheckRotationShowCountry();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BusProvider.getInstance().unregister(this);
    }

    // Handle view clicks
    @Override
    public void onClick(View v) {

        if(v == tvCheckPhoneNumber){

            allCommand.hideKeyboard(getActivity());

            // Resolves to a country id only when the field text exactly equals a name in the
            // current dataSet; otherwise it is "" and no request is sent.
            String country = onCheckCountry();

            String phone = edPhone.getText().toString().trim();

            // Blank phone or unresolved country silently does nothing; there is no error message.
            if(country.length() > 0 && phone.length() > 0){

                loadCheckPhone(phone, country);
            }

        }else if(v == imgShowCountry){
            // The arrow toggles the list; opening it always restores the full, unfiltered list.
            if(lnShowCountry.getVisibility() == View.GONE){
                lnShowCountry.setVisibility(View.VISIBLE);

                onCheckRotationShowCountry();

                // Clear the list
                if(dataSet.size() > 0) {
                    dataSet.clear();

                    customAdapterCountry.notifyDataSetChanged();
                }

                dataSet.addAll(dataSearch);

                customAdapterCountry.notifyDataSetChanged();
            }else{

                lnShowCountry.setVisibility(View.GONE);

                onCheckRotationShowCountry();
            }
        }
    }


    private void setOnClickToView(){

        // Clicks on lnShowCountry reach onClick but match neither branch there.
        lnShowCountry.setOnClickListener(this);
        imgShowCountry.setOnClickListener(this);
        tvCheckPhoneNumber.setOnClickListener(this);
    }

    /**
     * Must follow every visibility change of lnShowCountry: the arrow is turned 180 degrees while
     * the list is open and 0 while it is closed.
     */
    private void onCheckRotationShowCountry(){
        if(lnShowCountry.getVisibility() == View.VISIBLE){
            imgShowCountry.setRotation(180);

        }else {
            imgShowCountry.setRotation(0);
        }
    }

    /**
     * Exact match of the trimmed field text against names in dataSet (the filtered list, not
     * dataSearch); returns "" when nothing matches.
     */
    private String onCheckLogoCountry(){
        for(int i = 0; i < dataSet.size(); i++){
            if(edCountry.getText().toString().trim().equals(dataSet.get(i).getName())){
                return dataSet.get(i).getPic();
            }
        }
        return "";
    }

    /**
     * Same exact-name lookup as onCheckLogoCountry but yields the id. Example: text "Alpha (1)"
     * returns "1".
     */
    private String onCheckCountry(){
        for(int i = 0; i < dataSet.size(); i++){
            if(edCountry.getText().toString().trim().equals(dataSet.get(i).getName())){
                return dataSet.get(i).getId();
            }
        }
        return "";
    }

    // Load countries from SharedPreferences
    private void loadCountry(){

        // The list is built only when a connection is available; otherwise both lists keep their
        // previous contents.
        if(allCommand.isConnectingToInternet()){
            // Clear the lists
            if(dataSet.size() > 0) {
                dataSet.clear();

                customAdapterCountry.notifyDataSetChanged();
            }

            if(dataSearch.size() > 0){
                dataSearch.clear();
            }
            try {

                // The stored string is passed through coverStringFromServerArray before parsing.
                // An empty preference or bad JSON lands in the catch, and any entries already
                // added stay in the lists.
                final String jsonCountries = allCommand.getStringShare(getActivity(), Utils.SHARE_JSON_DATA_COUNTRY, "");

                final JSONArray jsonArray = new JSONArray(allCommand.coverStringFromServerArray(jsonCountries)); // convert sang mang json

                for (int i = 0; i < jsonArray.length(); i++){

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    ModelCountry modelCountry = new ModelCountry();

                    modelCountry.setId(jsonObject.getString("id")); // set id
                    // Display names get the id appended, so name "Alpha" with id "1" becomes
                    // "Alpha (1)"; every name comparison elsewhere uses this form.
                    modelCountry.setName(jsonObject.getString("name") + " (" + jsonObject.getString("id") + ")"); // set name
                    modelCountry.setPic(jsonObject.getString("pic")); // set pic

                    dataSet.add(modelCountry);

                    dataSearch.add(modelCountry);

                    customAdapterCountry.notifyDataSetChanged();

                    // The entry whose trimmed id equals "66" becomes the preselected country: its
                    // name fills nameCountry and the field, and its pic is loaded as the logo.
                    if(jsonObject.getString("id").trim().equals("66")){
                        nameCountry = jsonObject.getString("name") + " (" + jsonObject.getString("id") + ")";

                        edCountry.setText(nameCountry);

                        onSetCountry(jsonObject.getString("pic"));
                    }
                }
            } catch (Exception e) {
                onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
            }

        }
    }

    private void onSetCountry(String logo){
        // Uses the context from Contextor rather than the activity. With disk caching off, each
        // call fetches the logo again; ic_country is shown while loading and when loading fails.
        Glide.with(Contextor.getInstance().getContext())
                .load(logo)
                .placeholder(R.drawable.ic_country)
                .error(R.drawable.ic_country)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .priority(Priority.NORMAL)
                .into(imgLogoCountry);
    }

    private void loadCheckPhone(final String phoneNumber, final String countryCode){

        // With no connection the request is skipped and the user gets no feedback.
        if(allCommand.isConnectingToInternet()){

            new AsyncTask<String,Void,String>(){

                // These field initialisers run while the task object is constructed, on the
                // calling main thread, so the getActivity and preference reads happen before any
                // background work.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");

                // This falls back to Utils.LANG_DEFAULT when no language has been saved.
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The button stays disabled and the loading dialog stays up until
                    // onPostExecute, which blocks duplicate submissions.
                    tvCheckPhoneNumber.setEnabled(false);
                    mDialog.show();
                }

                // do not execute ui
                @Override
                protected String doInBackground(String... params) {

                    try{

                        // Form fields sent to the endpoint: the phone, the country id, and the
                        // hashed values from AllCommand, with the QR code hash sent under "name".
                        RequestBody formBody = new FormEncodingBuilder()
                                .add("txt_phone", phoneNumber)
                                .add("txt_country", countryCode)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_phone = " + phoneNumber + "\n" +
                                "txt_country = " + countryCode + "\n" +
                                "mid = " + mid + "\n" +
                                "token = " + token + "\n" +
                                "code = " + code + "\n" +
                                "name = " + qrcode + "\n" +
                                "lang = " + lang);

                        // The stored base URL is joined by plain concatenation, so any path
                        // separator must already end that stored value.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "check_phone_forget.php", formBody);
                    }catch (Exception e){

                        onShowLogCat("***Err***", "get Country From Server " + e.getMessage());
                        // A failed request returns "", which then fails JSON parsing in
                        // onPostExecute and produces the generic retry dialog.
                        return "";

                    }
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try{

                        // The dialog is closed and the button re-enabled before parsing, so both
                        // happen even when the response is malformed.
                        mDialog.dismiss();
                        mDialog.cancel();

                        tvCheckPhoneNumber.setEnabled(true);

                        onShowLogCat("data Check phone", s);

                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(s));


                        // Status "1" means success: phone and country id are saved for the later
                        // reset steps, then a ModelBus event carrying the next-step key and name
                        // is posted.
                        if(jsonObject.getString("status").trim().equals("1")){

                            allCommand.saveStringShare(getActivity(), Utils.SHARE_PHONE_FORGET_PASS, phoneNumber);

                            allCommand.saveStringShare(getActivity(), Utils.SHARE_COUNTRY_FORGET_PASS, countryCode);

                            ModelBus modelBus = new ModelBus();

                            modelBus.setPage(Utils.KEY_NEXT_STEP_FORGET_PASS);

                            modelBus.setMsg(Utils.NAME_NEXT_STEP_FORGET_PASS);

                            BusProvider.getInstance().post(modelBus);

                        }else if(jsonObject.getString("status").trim().equals("2")) {

                            // Status "2" shows the server's own message, read from the key
                            // "massage" as written.
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage"));

                        }else if(jsonObject.getString("status").trim().equals("9")) {

                            // Status "9" hands the trimmed "data" field, or "" when it is JSON
                            // null, to onCheckMainece. Any other status does nothing beyond
                            // closing the dialog.
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());

                        }

                    }catch (Exception e){
                        onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
                        // A missing "status" or unparsable body ends here with the localized retry
                        // message.
                        allCommand.dialogError(getActivity(),
                                allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void onSetTextToView(){

        // All visible texts come from the language JSON through KeyLang keys, not from string
        // resources.
        tvTxtPhoneForgetPass.setText(allCommand.getLangFromJson(keyLang.getForgetPassWordStePhone()));

        // Hint for the country input
        edCountry.setHint(allCommand.getLangFromJson(keyLang.getCountry()));
        // Hint for the phone number input
        edPhone.setHint(allCommand.getLangFromJson(keyLang.getHintPhoneNumber()));
        // Text of the check button
        tvCheckPhoneNumber.setText(allCommand.getLangFromJson(keyLang.getCheckMember()));
    }


    private void initView(View view){

        // Loading dialog
        mDialog = allCommand.dialogLoading(getActivity());
        // Country list
        rcyCountry = (RecyclerView)view.findViewById(R.id.rcyCountry);
        rcyCountry.setHasFixedSize(true);
        // Single-column grid
        gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcyCountry.setLayoutManager(gridLayoutManager);
        // Adapter
        customAdapterCountry = new CustomAdapterCountry(getActivity(), dataSet);
        rcyCountry.setAdapter(customAdapterCountry);


        edCountry = (EditText) view.findViewById(R.id.edCountry);
        edPhone = (EditText) view.findViewById(R.id.edPhone);

        // Moving focus down from the country field goes to the phone field, which triggers the
        // focus-loss handling that snaps the country text to nameCountry.
        edCountry.setNextFocusDownId(R.id.edPhone);
        lnShowCountry = (LinearLayout) view.findViewById(R.id.lnShowCountry);
        tvCheckPhoneNumber = (TextView) view.findViewById(R.id.tvCheckPhoneNumber);
        imgLogoCountry = (AdjustableImageView) view.findViewById(R.id.imgLogoCountry);
        imgShowCountry = (AdjustableImageView) view.findViewById(R.id.imgShowCountry);
        tvTxtPhoneForgetPass = (TextView)view.findViewById(R.id.tvTxtPhoneForgetPass);
    }

    public void onShowLogCat(String key, String msg){
    }
}
