/*
 * Lets the user pick a country from a searchable dropdown list and enter a phone number, then
 * checks that number with the server and announces the result on the event bus. loadCountry fills
 * two lists from a stored JSON string: dataSearch keeps the full set, and dataSet holds whatever
 * the RecyclerView adapter currently shows. Both lists are saved across recreation. Typing, focus
 * changes, the arrow image and list clicks rebuild dataSet from dataSearch and open or close the
 * panel, while nameCountry tracks the chosen country label. The check button looks up the country
 * id by exact label and runs loadCheckPhone, an AsyncTask that posts a form and branches on the
 * returned status code.
 */
package sc.yoahpo.newphone;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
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
 * Registered with the bus from onCreate until onDestroy. One onClick serves both the check button
 * and the arrow image.
 */
public class NePhoInPutFragment extends Fragment implements View.OnClickListener {
    private RecyclerView rcyCountry;
    private GridLayoutManager gridLayoutManager;
    private CustomAdapterCountry customAdapterCountry;
    /**
     * Stays true until the first loadCountry call. It is saved with the instance state, so a
     * fragment rebuilt after that first call does not load again.
     */
    private boolean bCheckBeginLoad = true;
    /**
     * The adapter holds this same list instance. It must be changed in place with clear and add,
     * followed by notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old one.
     */
    private List<ModelCountry> dataSet;
    /**
     * Master copy of every loaded country. Each filter, focus gain or panel opening rebuilds
     * dataSet from it.
     */
    private List<ModelCountry> dataSearch;
    private AllCommand allCommand;
    private EditText edCountry,edPhone;
    private AdjustableImageView imgLogoCountry,imgShowCountry;
    private LinearLayout lnShowCountry;
    private TextView tvCheckPhoneNumber;
    private Dialog mDialog;
    private KeyLang keyLang;
    /**
     * Label of the chosen or best-matching country, in the form "name (id)"; an empty string means
     * none. edCountry is reset to this value when it loses focus.
     */
    private String nameCountry = "";

    public static NePhoInPutFragment newInstance() {
        NePhoInPutFragment f = new NePhoInPutFragment();
        return f;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bCheckBeginLoad",bCheckBeginLoad);
        // Both casts hold because dataSet and dataSearch are only ever assigned ArrayList
        // instances, created in onCreate or read back with getParcelableArrayList.
        outState.putParcelableArrayList("dataSet", (ArrayList<? extends Parcelable>) dataSet);
        outState.putParcelableArrayList("dataSearch", (ArrayList<? extends Parcelable>) dataSearch);
        outState.putString("nameCountry",nameCountry);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
        dataSet = new ArrayList<>();
        dataSearch = new ArrayList<>();
        bCheckBeginLoad = true;
        // The restored lists replace the empty ones before onCreateView builds the adapter over
        // dataSet.
        if(savedInstanceState != null) {
            dataSet = savedInstanceState.getParcelableArrayList("dataSet");
            dataSearch = savedInstanceState.getParcelableArrayList("dataSearch");
            bCheckBeginLoad = savedInstanceState.getBoolean("bCheckBeginLoad");
            nameCountry = savedInstanceState.getString("nameCountry");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nepho_input,container,false);
        // initView creates the adapter over dataSet, so onCreate must already have set that field.
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onSetTextToView();
        setOnClickToView();
        // Binds a fresh adapter to the restored dataSet, so the list reappears after recreation
        // without a reload.
        if(savedInstanceState != null){
            customAdapterCountry = new CustomAdapterCountry(getActivity(), dataSet);
            rcyCountry.setAdapter(customAdapterCountry);
            customAdapterCountry.notifyDataSetChanged();
        }
        // The flag is cleared before loading, so the load runs at most once per saved state, even
        // when it finds no connection.
        if(bCheckBeginLoad){
            bCheckBeginLoad = false;
            loadCountry();
        }

        edCountry.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Every edit forgets the chosen country. A label counts as chosen again only if
                // the filter below or an item click sets it.
                nameCountry = "";
                // The panel opens only while the user is editing. Calls to setText while the field
                // lacks focus, as in loadCountry or on focus loss, leave it closed.
                if(lnShowCountry.getVisibility() == View.GONE && edCountry.isFocused()) {
                    lnShowCountry.setVisibility(View.VISIBLE);
                    onCheckRotationShowCountry();
                }
                if (s.toString().trim().length() > 0) {
                    if (dataSet.size() > 0) {
                        dataSet.clear();
                        customAdapterCountry.notifyDataSetChanged();
                    }

                    // Case-insensitive substring match on the full label, so typing digits of an
                    // id also matches. The loop walks backwards and nameCountry is read from
                    // dataSet.get(0), so it stays on the highest-indexed match. Example: for
                    // dataSearch [A, B, C] with A and C matching, dataSet becomes [C, A] and
                    // nameCountry is C.
                    for (int i = dataSearch.size() - 1; i >= 0; i--) {
                        if (dataSearch.get(i).getName().toLowerCase().contains(s.toString().trim().toLowerCase())) {
                            // Each match is added as a new ModelCountry holding the same pic, name
                            // and id.
                            ModelCountry item = new ModelCountry();
                            item.setPic(dataSearch.get(i).getPic());
                            item.setName(dataSearch.get(i).getName());
                            item.setId(dataSearch.get(i).getId());
                            dataSet.add(item);
                            customAdapterCountry.notifyDataSetChanged();
                            nameCountry = dataSet.get(0).getName();
                        }
                    }
                }else{
                    // An empty or whitespace-only query shows the full list, and nameCountry stays
                    // empty.
                    if (dataSet.size() > 0) {
                        dataSet.clear();
                        customAdapterCountry.notifyDataSetChanged();
                    }
                    dataSet.addAll(dataSearch);
                    customAdapterCountry.notifyDataSetChanged();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        edCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus opens the panel with the full, unfiltered list.
                if(hasFocus == true){
                    lnShowCountry.setVisibility(View.VISIBLE);
                    onCheckRotationShowCountry();
                    if(dataSet.size()>0) {
                        dataSet.clear();
                        customAdapterCountry.notifyDataSetChanged();
                    }
                    dataSet.addAll(dataSearch);
                    customAdapterCountry.notifyDataSetChanged();
                }else{
                    // Calling setText re-enters the TextWatcher, which filters dataSet by that
                    // label and sets nameCountry again, so onCheckLogoCountry finds the matching
                    // pic. Partial text is replaced by the first match, or cleared if nothing
                    // matched; in that case the logo URL is empty.
                    lnShowCountry.setVisibility(View.GONE);
                    onCheckRotationShowCountry();
                    edCountry.setText(nameCountry);
                    onSetCountry(onCheckLogoCountry());
                }
            }
        });

        customAdapterCountry.setOnItemClickCountry(new CustomAdapterCountry.onItemClick() {
            @Override
            public void onItemClickCountry(String id, String name, String pic) {
                // setText below re-enters the TextWatcher, which clears nameCountry and then sets
                // it again from the filter on this full label. setSelection runs afterwards to put
                // the cursor at the end of the new text.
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
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first. The request goes out only when the field text exactly
        // matches a shown label and the phone field is not blank; otherwise the click does
        // nothing.
        if(v == tvCheckPhoneNumber){
            allCommand.hideKeyboard(getActivity());
            String cID = onCheckCountry();
            String pNumber = edPhone.getText().toString().trim();
            if(cID.length()>0 && pNumber.length()>0){
                loadCheckPhone(pNumber,cID);
            }
        }else if(v == imgShowCountry){
            // The arrow toggles the panel. Opening it resets the list to the full set, as gaining
            // focus does.
            if(lnShowCountry.getVisibility() == View.GONE) {
                lnShowCountry.setVisibility(View.VISIBLE);
                onCheckRotationShowCountry();
                if(dataSet.size()>0) {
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
    /**
     * Keeps the arrow in step with the panel: 180 degrees while open, 0 while closed. It must run
     * after every visibility change.
     */
    private void onCheckRotationShowCountry(){
        if(lnShowCountry.getVisibility() == View.VISIBLE){
            imgShowCountry.setRotation(180);
        }else{
            imgShowCountry.setRotation(0);
        }
    }
    //get Logo Country
    private String onCheckLogoCountry() {
        // Compares the trimmed field text for exact equality with labels in dataSet only, so it
        // finds only entries currently shown. Returns an empty string when nothing matches.
        for (int i = 0; i < dataSet.size(); i++) {
            if (edCountry.getText().toString().trim().equals(dataSet.get(i).getName())) {
                return dataSet.get(i).getPic();
            }
        }
        return "";
    }
    //get ID Country
    private String onCheckCountry() {
        // Same exact-label lookup as onCheckLogoCountry, but returns the id. An empty result stops
        // onClick from sending the request.
        for (int i = 0; i < dataSet.size(); i++) {
            if (edCountry.getText().toString().trim().equals(dataSet.get(i).getName())) {
                return dataSet.get(i).getId();
            }
        }
        return "";
    }
    //get Country
    private void loadCountry() {
        // Without a connection nothing happens, and both lists keep their contents.
        if (allCommand.isConnectingToInternet()) {
            if (dataSet.size() > 0) {
                dataSet.clear();
                customAdapterCountry.notifyDataSetChanged();
            }
            if(dataSearch.size() > 0){
                dataSearch.clear();
            }
            try {
                // The country list comes from shared preferences, not the network. It is decoded
                // with coverStringFromServerArray and parsed as an array of objects with "id",
                // "name" and "pic".
                String getData = allCommand.getStringShare(getActivity(), Utils.SHARE_JSON_DATA_COUNTRY, "");
                String decodeData = allCommand.coverStringFromServerArray(getData);
                JSONArray jsonArray = new JSONArray(decodeData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    ModelCountry item = new ModelCountry();
                    item.setId(object.getString("id"));
                    // Builds the label that search, onCheckCountry and onCheckLogoCountry compare
                    // against. Example: name "X" with id "1" becomes "X (1)".
                    item.setName(object.getString("name") + " (" + object.getString("id") + ")");
                    item.setPic(object.getString("pic"));
                    // The same ModelCountry instance goes into both lists.
                    dataSet.add(item);
                    dataSearch.add(item);
                    customAdapterCountry.notifyDataSetChanged();
                    // The entry whose id is "66" becomes the preselected country: its label fills
                    // the field and its logo is loaded.
                    if (object.getString("id").trim().equals("66")) {
                        nameCountry = object.getString("name") + " (" + object.getString("id") + ")";
                        edCountry.setText(nameCountry);
                        onSetCountry(object.getString("pic"));
                    }
                }
            } catch (Exception e) {
                // Any parse error ends the loop; the lists keep the items added before the
                // failure.
                onShowLogCat("***Err***", "set Country From Server " + e.getMessage());
            }
        }
    }
    //set Logo Country
    private void onSetCountry(String url){
        // If the URL fails to load, the ic_country drawable is shown. DiskCacheStrategy.ALL caches
        // both the source image and the resized result.
        Glide.with(Contextor.getInstance().getContext())
                .load(url)
                .error(R.drawable.ic_country)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .into(imgLogoCountry);
    }

    //load check Phone Number
    private void loadCheckPhone(final String phone,final String country) {
        // Without a connection no dialog appears and no request is sent.
        if (allCommand.isConnectingToInternet()) {
            AsyncTask<String,Void,String> task = new AsyncTask<String, Void, String>() {
                // These field initialisers run on the main thread when the task object is created,
                // before it executes. Hashed credentials come from AllCommand.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The button stays disabled until onPostExecute, which prevents overlapping
                    // requests from repeated taps.
                    tvCheckPhoneNumber.setEnabled(false);
                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        RequestBody formBody = new FormEncodingBuilder()
                                .add("txt_phone", phone)
                                .add("txt_country", country)
                                .add("mid", mid)
                                .add("token",token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();
                        onShowLogCat("Data Url","txt_phone = "+phone+"\n"+"txt_country = "+country+"\n"+"mid = "+mid+"\n"+"token = "+token+"\n"+"code = "+code+"\n"+"name = "+qrcode+"\n"+"lang = "+lang);
                        // Posts the form to urlServer plus "check_phone.php"; the QR code hash is
                        // sent under the field "name". Any exception returns an empty string,
                        // which then fails JSON parsing in onPostExecute and shows the try-again
                        // dialog.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "check_phone.php",formBody);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get check phone new From Server " + e.getMessage());
                        return "";
                    }
                }

                @Override
                protected void onPostExecute(String c) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        mDialog.dismiss();
                        mDialog.cancel();
                        tvCheckPhoneNumber.setEnabled(true);
                        onShowLogCat("data Check phone",c);
                        // The reply is decoded with coverStringFromServerObject before it is parsed
                        // as JSON.
                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(c));
                        // Status "1" saves the phone number and country before posting the
                        // next-page bus message.
                        if(jsonObject.getString("status").trim().equals("1")){
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_PHONE_NUMBER_NEW,phone);
                            allCommand.saveStringShare(getActivity(),Utils.SHARE_COUNTRY_NEW,country);
                            ModelBus msgBus = new ModelBus();
                            msgBus.setPage(Utils.KEY_NEXT_PHONE_NEW);
                            msgBus.setMsg(Utils.NAME_NEXT_PHONE_NEW);
                            BusProvider.getInstance().post(msgBus);
                        }else if(jsonObject.getString("status").trim().equals("2")){
                            // Status "2" shows the server's text from the "massage" key in an
                            // error dialog.
                            allCommand.dialogError(getActivity(),jsonObject.getString("massage"));
                        }else if(jsonObject.getString("status").trim().equals("3")){
                            // Status "3" posts the same next-page message as status "1" but saves
                            // nothing.
                            ModelBus msgBus = new ModelBus();
                            msgBus.setPage(Utils.KEY_NEXT_PHONE_NEW);
                            msgBus.setMsg(Utils.NAME_NEXT_PHONE_NEW);
                            BusProvider.getInstance().post(msgBus);
                        }else if(jsonObject.getString("status").trim().equals("9")){
                            // Status "9" hands the "data" value, or an empty string when it is
                            // null, to onCheckMainece. Any other status only dismisses the dialog
                            // and enables the button again.
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                        }
                    }catch (Exception e){
                        onShowLogCat("***Err***", "set check phone new From Server " + e.getMessage());
                        // Covers both JSON errors and a missing "status" key with a generic
                        // localised try-again message.
                        allCommand.dialogError(getActivity(),allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                    }
                }
            };

            // The thread pool lets this task run alongside other AsyncTasks instead of queueing on
            // the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    //set Click
    private void setOnClickToView(){
        tvCheckPhoneNumber.setOnClickListener(this);
        imgShowCountry.setOnClickListener(this);
        // Clicks on the panel reach onClick but match neither branch there.
        lnShowCountry.setOnClickListener(this);
    }
    //set Text
    private void onSetTextToView(){
        // Hints and the button text come from the language JSON through keys in KeyLang.
        edCountry.setHint(allCommand.getLangFromJson(keyLang.getCountry()));
        edPhone.setHint(allCommand.getLangFromJson(keyLang.getHintPhoneNumber()));
        tvCheckPhoneNumber.setText(allCommand.getLangFromJson(keyLang.getCheck()));
    }

    private void initView(View v){
        // The loading dialog is created once here; loadCheckPhone shows it and dismisses it.
        mDialog = allCommand.dialogLoading(getActivity());
        rcyCountry = (RecyclerView)v.findViewById(R.id.rcyCountry);
        rcyCountry.setHasFixedSize(true);
        // A span count of 1 gives a single-column list.
        gridLayoutManager = new GridLayoutManager(getActivity(),1);
        rcyCountry.setLayoutManager(gridLayoutManager);
        customAdapterCountry = new CustomAdapterCountry(getActivity(), dataSet);
        rcyCountry.setAdapter(customAdapterCountry);
        edCountry = (EditText)v.findViewById(R.id.edCountry);
        edPhone = (EditText)v.findViewById(R.id.edPhone);
        // Moving focus down from the country field goes to the phone field, which triggers the
        // focus-loss handling above.
        edCountry.setNextFocusDownId(R.id.edPhone);
        lnShowCountry = (LinearLayout)v.findViewById(R.id.lnShowCountry);
        tvCheckPhoneNumber = (TextView)v.findViewById(R.id.tvCheckPhoneNumber);
        imgLogoCountry = (AdjustableImageView)v.findViewById(R.id.imgLogoCountry);
        imgShowCountry = (AdjustableImageView)v.findViewById(R.id.imgShowCountry);
    }

    // Logging is disabled.
    public void onShowLogCat(String TAG,String msg){
    }
}
