/*
 * Shows the user's own QR code, per-currency balances and a paged, pull-to-refresh payment
 * history, and lets the user give a history entry's code a phonebook name. A background
 * HandlerThread renders the QR bitmap and passes it to a main-thread handler, which caches it as
 * Base64 in sQRCodes for reuse after rotation, sharing and saving to storage. History, member data
 * and phonebook saves are form POSTs run as AsyncTasks; their results are applied on the main
 * thread to the dataSet list that the adapter also holds. onResume, Otto bus events and scroll or
 * pull gestures start reloads, and the flags bIsLoading and bIsLoadMem keep a second request of
 * the same kind from starting while one is running.
 */
package sc.yoahpo.Fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.adapter.CustomAdapterHisPay;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AdsRunPermissionFragmentRes;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.model.ModelHisPay;
import sc.yoahpo.pay.BillManager;
import sc.yoahpo.view.CustomVisibilityLinearLayout;
import sc.yoahpo.view.CustomVisibilityRelativeLayout;

public class HomeFragment extends AdsRunPermissionFragmentRes implements View.OnClickListener {

    /**
     * The background handler runs on backgroundHandlerThreadQRCode and the main handler runs on
     * the UI looper. Both stay null until initThreadQRCode runs in onActivityCreated, so nothing
     * can be sent to them before that.
     */
    private Handler backgroundHandlerQRCode, mainHandlerQRCode;
    /**
     * Started in initThreadQRCode and quit in onDestroyView, so each new view gets a fresh thread.
     */
    private HandlerThread backgroundHandlerThreadQRCode;
    private EditText edNamePhoBook;
    private RecyclerView rcyHisPay;
    private TextView tvEncode, tvYodCoupon, tvYodTHB, tvYodCNY, tvYodUSA, tvSavePhoBook, tvCanPhoBook, tvTimeRefresh;
    private LinearLayout lnShareEncode, lnAreaCoupon, lnAreaTHB, lnAreaCNY, lnAreaUSA, lnAreaHideMoney;
    private CustomVisibilityLinearLayout lnAreaPhoBook;
    private TextView tvClose, tvSaveQRCode, tvHistoryList, tvShare, tvManagerPhoBook, tvManagerPhoBookId;
    private AdjustableImageView imgQRCodes, imgQRCodeFull, imgShowHideMoney, imgTimeRefresh;
    private CustomVisibilityLinearLayout lnAreaLoading;
    private CustomVisibilityLinearLayout lnQRCodeFull;
    private SwipeRefreshLayout swRefreshHisPay;
    private GridLayoutManager gridLayoutManager;
    private TextView tvQRCodeEditPhoBook;
    private AllCommand allCommand;
    /**
     * This is the same list instance the adapter renders, so every add, set or remove here must be
     * followed by a notify call. Rows use three content types: 1 is a payment record, 2 is the
     * single row holding the no-history text, and 3 is the temporary footer added while a
     * load-more is pending.
     */
    private List<ModelHisPay> dataSet;
    private CustomAdapterHisPay customAdapterHisPay;
    private CustomVisibilityRelativeLayout rlAreaTimeRefresh;


    /**
     * bCheckBeginLoad forces a history and member load on the first onResume. bIsPaus is true
     * between onPause and onResume. bIsLoading covers a history request from onPreExecute to
     * onPostExecute, and bIsLoadMem does the same for the member request.
     */
    private boolean bCheckBeginLoad = true,
            bIsPaus = false,
            bIsLoading = false,
            bIsLoadMem = false;

    /**
     * sQRCodes is the JPEG of the rendered QR code in Base64, and an empty value means it has not
     * been rendered yet. sQRCodePhoBook and sIdPhoBook hold the entry tapped for phonebook editing
     * until the user saves.
     */
    private String sQRCodes = "",
            sQRCodePhoBook = "",
            sIdPhoBook = "";

    /**
     * Zero-based page index sent as "pp" to list_payment.php. Load-more increments it, an empty
     * page decrements it, and each full reload resets it to 0. It is also reported to
     * ThreadUpCredit on every timer tick.
     */
    private int pp = 0;
    /**
     * Loading dialog created in initView. It is shown for non-refresh history loads and for
     * phonebook saves.
     */
    private Dialog mDialog;
    private KeyLang keyLang;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * bIsLoading and bIsLoadMem are not saved, so a recreated fragment starts with no request
     * marked as running. The cast below relies on dataSet being an ArrayList, which both
     * assignments in onCreate provide.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bCheckBeginLoad", bCheckBeginLoad);
        // Stored as a Parcelable list, so ModelHisPay must implement Parcelable for this call to
        // compile.
        outState.putParcelableArrayList("dataSet", (ArrayList) dataSet);
        outState.putString("sQRCodes", sQRCodes);
        outState.putString("sQRCodePhoBook", sQRCodePhoBook);
        outState.putString("sIdPhoBook", sIdPhoBook);
        outState.putBoolean("bIsPaus", bIsPaus);
        outState.putInt("pp", pp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allCommand = new AllCommand();
        keyLang = new KeyLang();
        dataSet = new ArrayList<>();

        // Reset to true before the restore, so only a fragment that saved false (it already loaded
        // once) skips the first-resume reload and keeps its restored rows instead.
        bCheckBeginLoad = true;
        if (savedInstanceState != null) {
            dataSet = savedInstanceState.getParcelableArrayList("dataSet");
            bCheckBeginLoad = savedInstanceState.getBoolean("bCheckBeginLoad");
            sQRCodes = savedInstanceState.getString("sQRCodes");
            sQRCodePhoBook = savedInstanceState.getString("sQRCodePhoBook");
            sIdPhoBook = savedInstanceState.getString("sIdPhoBook");
            bIsPaus = savedInstanceState.getBoolean("bIsPaus");
            pp = savedInstanceState.getInt("pp");
        }
    }

    /**
     * This runs only for the QR-save request code and only after a grant, with the QR code already
     * rendered. The cached Base64 string is decoded back to a bitmap and passed to BillManager
     * together with the user's code. Any exception replaces the success dialog with the localized
     * error dialog. A denial, or an empty sQRCodes, produces no feedback.
     */
    @Override
    public void onPermissionsGranted(int requestCode, int result) {
        if (requestCode == Utils.REQUEST_WRITE_STORE_PHOTO_QRCODE) {
            if (result == STATUS_GRANTED && sQRCodes.length() > 0) {
                try {
                    byte[] decodedString = Base64.decode(sQRCodes, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    BillManager billManager = new BillManager();
                    billManager.onCreateQRCode(getActivity(), allCommand.getDataFromJson(getActivity(), "m_qrcode"), decodedByte);
                    allCommand.dialogSuccess(getActivity(), allCommand.getLangFromJson(keyLang.getSaveSuccess()));
                } catch (Exception e) {
                    onShowLogCat("Error", "create qr code " + e.getMessage());
                    allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs here so that every view field and the adapter exist before
        // onActivityCreated wires listeners to them.
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the sendMessage below, because backgroundHandlerQRCode is created here.
        initThreadQRCode();
        onSetTextToView();
        setOnClickToView();

        // After a restore, the list restored in onCreate is bound to a new adapter instance. The
        // load-more and item-click listeners set further down attach to this instance.
        if (savedInstanceState != null) {
            customAdapterHisPay = new CustomAdapterHisPay(getActivity(), dataSet);
            rcyHisPay.setAdapter(customAdapterHisPay);
            customAdapterHisPay.notifyDataSetChanged();
        }
        allCommand.saveStringShare(getActivity(), Utils.SHARE_QRCODE, allCommand.getDataFromJson(getActivity(), "m_qrcode"));
        // Re-renders when no cached image exists or when the SHARE_NEWPHONE_SUCCESS flag is set.
        // The flag is cleared first, so it causes only one re-render. Otherwise the cached Base64
        // is decoded, which avoids running the barcode generator again after rotation.
        if (sQRCodes.length() <= 0 || allCommand.getBooleanShare(getActivity(), Utils.SHARE_NEWPHONE_SUCCESS, false)) {
            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_NEWPHONE_SUCCESS, false);
            Message mMsg = new Message();
            // The background handler encodes String.valueOf(msg.obj), so the text to render
            // travels in obj.
            mMsg.obj = allCommand.getDataFromJson(getActivity(), "m_qrcode");
            backgroundHandlerQRCode.sendMessage(mMsg);
        } else {
            byte[] decodedString = Base64.decode(sQRCodes, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (imgQRCodes != null) {
                imgQRCodes.setImageBitmap(decodedByte);
                imgQRCodeFull.setImageBitmap(decodedByte);
            }
        }

        swRefreshHisPay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Like the other reload paths, a pull does not start while a history load, such
                // as a load-more, is running: only the spinner is stopped.
                if (allCommand.isConnectingToInternet() && bIsLoading == false) {
                    if (dataSet.size() > 0) {
                        dataSet.clear();
                        customAdapterHisPay.notifyDataSetChanged();
                    }

                    // Posted so the spinner is switched on after the current gesture callback
                    // returns. The page is reset to 0, and loadHisPay runs in refresh mode: the
                    // spinner stands in for the dialog, and the list is cleared again.
                    swRefreshHisPay.post(new Runnable() {
                        @Override
                        public void run() {
                            swRefreshHisPay.setRefreshing(true);
                            pp = 0;
                            loadHisPay(true, true);
                        }
                    });
                } else
                    swRefreshHisPay.setRefreshing(false);
            }
        });
        rcyHisPay.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Pull-to-refresh is enabled only when the first item is fully visible at position
                // 0. It is disabled once scrolled away from the top, so an upward scroll inside
                // the list is not taken as a refresh pull. findFirstCompletelyVisibleItemPosition
                // returns -1 when no item is fully visible, which also lands in the enabling
                // branch.
                if (gridLayoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                    swRefreshHisPay.setEnabled(false);
                } else {
                    swRefreshHisPay.setEnabled(true);
                    // A drag at the top is stopped while a refresh is already running.
                    if (rcyHisPay.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && swRefreshHisPay.isRefreshing())
                        rcyHisPay.stopScroll();
                }
            }
        });
        customAdapterHisPay.setLoadMoreListener(new CustomAdapterHisPay.onLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more only acts once at least 50 rows are listed, and only if a footer (type
                // 3) is not already last. This prevents one scroll from queueing several pages.
                if (dataSet.size() >= 50) {
                    if (dataSet.get(dataSet.size() - 1).getContentType() != 3) {
                        // The footer is added in a post, so the adapter is not changed while it is
                        // still inside the callback that reported the end of the list.
                        rcyHisPay.post(new Runnable() {
                            @Override
                            public void run() {
                                ModelHisPay mData = new ModelHisPay();
                                mData.setContentType(3);
                                dataSet.add(mData);
                                customAdapterHisPay.notifyItemInserted(dataSet.size() - 1);
                            }
                        });

                        // The page request waits 2000 ms. If a history load is still running when
                        // the delay ends, no page is requested and the footer is taken away
                        // instead.
                        rcyHisPay.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bIsLoading == false) {
                                    // Example: after page 0 (pp 0), this requests page 1. If that
                                    // page comes back empty, loadHisPay sets pp back to 0.
                                    pp++;
                                    // Loads in refresh mode without clearing. onPostExecute
                                    // removes the footer and appends the new page after the
                                    // existing rows.
                                    loadHisPay(true, false);
                                } else {
                                    if (dataSet.size() > 0) {
                                        if (dataSet.get(dataSet.size() - 1).getContentType() == 3) {
                                            dataSet.remove(dataSet.size() - 1);
                                            customAdapterHisPay.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }, 2000);
                    }
                }
            }
        });
        // Keeps the tapped entry's code and id for the save in onClick. It then opens the
        // phonebook panel with the code shown in quotes and the current name prefilled, placing
        // the cursor at the end of that name.
        customAdapterHisPay.setOnItemClick(new CustomAdapterHisPay.onItemClick() {
            @Override
            public void onItemClickPhoBook(int position, String name, String id, String qrcode) {
                sQRCodePhoBook = qrcode;
                sIdPhoBook = id;

                lnAreaPhoBook.setVisibility(View.VISIBLE);
                tvQRCodeEditPhoBook.setText("\"" + qrcode + "\"");
                edNamePhoBook.setText(name);
                edNamePhoBook.setSelection(edNamePhoBook.getText().toString().length());
            }
        });
        lnShareEncode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs both a non-blank code on screen and a rendered QR code. The shared
                // text is the localized message, a newline, then Utils.PATH_WEB followed directly
                // by the code. The chooser title is empty.
                if (tvEncode.getText().toString().trim().length() > 0 && sQRCodes.length() > 0) {
                    String txtShareMoney = allCommand.getLangFromJson(keyLang.getTxtShareMoney()) + "\n" + Utils.PATH_WEB + tvEncode.getText().toString().trim();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, txtShareMoney);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, ""));
                }
            }
        });
        imgQRCodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-size QR panel. tvClose hides it again with INVISIBLE.
                lnQRCodeFull.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so bus events posted while the fragment is paused are not
        // delivered to it.
        BusProvider.getInstance().register(this);
        bIsPaus = false;
        onCheckShowHideMoney();

        // Reloads on the first resume, or when another screen has set SHARE_SUCCESS_PAY. Both
        // triggers are consumed here before loading. When a history load is already running, only
        // the member load can start.
        if (allCommand.getBooleanShare(getActivity(), Utils.SHARE_SUCCESS_PAY, false) || bCheckBeginLoad) {
            allCommand.saveBooleanShare(getActivity(), Utils.SHARE_SUCCESS_PAY, false);
            bCheckBeginLoad = false;
            if (bIsLoading == false) {
                pp = 0;
                // Re-enables the adapter's load-more, then reloads page 0 behind the modal dialog
                // with the list cleared first.
                customAdapterHisPay.setMoreDataAvailable(true);
                loadHisPay(false, true);
            }
            if (bIsLoadMem == false)
                loadMem();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bIsPaus = true;
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the QR looper thread together with the view. Messages still queued on it are
        // dropped, and a new thread is created on the next onActivityCreated.
        if (backgroundHandlerThreadQRCode != null)
            backgroundHandlerThreadQRCode.quit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clicks are matched by view identity. Every branch assumes the fields set in initView refer
     * to the views of the current layout.
     */
    @Override
    public void onClick(View v) {
        if (v == tvSavePhoBook) {
            allCommand.hideKeyboard(getActivity());
            lnAreaPhoBook.setVisibility(View.GONE);
            // The code, trimmed name and id are passed as arguments before the fields are cleared
            // below. The request therefore keeps the values the user saved, and the panel starts
            // empty next time.
            loadSetPhoBook(sQRCodePhoBook, edNamePhoBook.getText().toString().trim(), sIdPhoBook);
            edNamePhoBook.setText("");
            sQRCodePhoBook = "";
            sIdPhoBook = "";
        } else if (v == tvCanPhoBook) {
            allCommand.hideKeyboard(getActivity());
            lnAreaPhoBook.setVisibility(View.GONE);
        } else if (v == tvClose) {
            lnQRCodeFull.setVisibility(View.INVISIBLE);
        } else if (v == tvSaveQRCode) {
            // This only asks for storage permission. The saving itself happens in
            // onPermissionsGranted when the grant comes back.
            requestAppPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"
            }, Utils.REQUEST_WRITE_STORE_PHOTO_QRCODE);
        } else if (v == lnAreaHideMoney) {
            // A true SHARE_KEY_SHOW_MONEY makes onSetMoneyToText print "****" and shows
            // ic_show_pass. Each click flips the stored value, then redraws both the balances and
            // every history row with the new value.
            if (allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false)) {
                imgShowHideMoney.setImageResource(R.drawable.ic_hide_pass);
                allCommand.saveBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false);
            } else {
                imgShowHideMoney.setImageResource(R.drawable.ic_show_pass);
                allCommand.saveBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, true);
            }
            onSetMoneyToText();
            onUpdateMoneyToList();
        } else if (v == rlAreaTimeRefresh) {
            // The manual refresh starts only when the countdown text is non-empty and not "00". At
            // "00" the click does nothing.
            if (tvTimeRefresh.length() > 0)
                if (tvTimeRefresh.getText().toString().trim().equals("00")) {
                } else {
                    ThreadUpCredit.getInstance().onStartUpdate();
                }
        }
    }

    /**
     * Otto delivers every ModelBus posted on the shared bus while registered, and getPage selects
     * the action. The KEY_UP_CREATE and KEY_ONLINE_APP branches also check bIsPaus.
     */
    @Subscribe
    public void onBusEvent(ModelBus mModelBus) {
        if (mModelBus != null) {
            if (mModelBus.getPage() == Utils.KEY_UP_CREATE && bIsPaus == false) {
                onSetTextToView();
            } else if (mModelBus.getPage() == Utils.KEY_ONLINE_APP && bIsPaus == false) {
                // The reload needs both the online state stored as 1 and a pending
                // SHARE_SUCCESS_PAY flag. The flag is cleared here, and the reload uses refresh
                // mode, so no modal dialog appears.
                if (allCommand.getIntShare(getActivity(), Utils.SHARE_ONLINE_APP, 0) == 1)
                    if (allCommand.getBooleanShare(getActivity(), Utils.SHARE_SUCCESS_PAY, false)) {
                        allCommand.saveBooleanShare(getActivity(), Utils.SHARE_SUCCESS_PAY, false);
                        if (bIsLoading == false) {
                            pp = 0;
                            customAdapterHisPay.setMoreDataAvailable(true);
                            loadHisPay(true, true);
                        }
                        if (bIsLoadMem == false)
                            loadMem();
                    }
            } else if (mModelBus.getPage() == Utils.KEY_TIMER_UP_HOME) {
                if (tvTimeRefresh != null) {
                    // getData carries the countdown text. The current page index is handed to
                    // ThreadUpCredit on every tick.
                    tvTimeRefresh.setText(mModelBus.getData());
                    ThreadUpCredit.getInstance().onSetPP(pp);
                }
            } else if (mModelBus.getPage() == Utils.KEY_UP_LIST_PAYMENT_MAX) {
                // getData carries a JSON payment list that is merged into the existing rows
                // without a request. It is skipped while a history load is running, so the two do
                // not edit dataSet together.
                if (rcyHisPay != null && bIsLoading == false)
                    loadHisPayMax(mModelBus.getData());
            } else if (mModelBus.getPage() == Utils.KEY_STATUS_LOAD_TIME_UP) {
                if (tvTimeRefresh != null) {
                    // While a timed reload runs, the countdown area is swapped for the loading
                    // indicator. KEY_STATUS_END_LOAD_TIME_UP swaps them back.
                    rlAreaTimeRefresh.setVisibility(View.GONE);
                    lnAreaLoading.setVisibility(View.VISIBLE);
                }
            } else if (mModelBus.getPage() == Utils.KEY_STATUS_END_LOAD_TIME_UP) {
                if (tvTimeRefresh != null) {
                    rlAreaTimeRefresh.setVisibility(View.VISIBLE);
                    lnAreaLoading.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * bRefresh chooses the progress UI: true uses the swipe spinner, false uses the modal dialog.
     * bLoading true clears the list before requesting. With no connection nothing happens, and the
     * flags and indicators are left as they are.
     */
    private void loadHisPay(boolean bRefresh, boolean bLoading) {
        if (allCommand.isConnectingToInternet()) {
            if (bLoading) {
                if (dataSet.size() > 0) {
                    dataSet.clear();
                    customAdapterHisPay.notifyDataSetChanged();
                }
            }

            // The URL, the user's code, the language and the hashed credentials are read from
            // preferences when the task object is built, on the main thread, before doInBackground
            // starts.
            AsyncTask<String, Void, String> mAsync = new AsyncTask<String, Void, String>() {
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);

                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Set here, on the main thread, so guards elsewhere see the load as running
                    // before the request is sent.
                    bIsLoading = true;
                    if (bRefresh == false)
                        mDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    String result = "";
                    try {
                        // pp is read while the body is built on the worker thread, so its value at
                        // that moment decides which page is requested.
                        RequestBody body = new FormEncodingBuilder()
                                .add("txt_code", myQrCode)
                                .add("pp", String.valueOf(pp))
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_code = " + myQrCode +
                                "\npp = " + pp +
                                "\nmid = " + mid +
                                "\ntoken = " + token +
                                "\ncode = " + code +
                                "\nname = " + qrcode +
                                "\nlang = " + lang);

                        // On a network exception result stays "", so onPostExecute receives an empty
                        // string and its JSON parse fails into the catch.
                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "list_payment.php", body);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get HisPay From Server " + e.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        JSONArray jsonArray;
                        JSONObject jsonObject;
                        onShowLogCat("data HisPay from home", s);

                        // The load-more footer is removed first, so new rows are appended after
                        // the last real record rather than after the footer.
                        if (dataSet.size() > 0) {
                            if (dataSet.get(dataSet.size() - 1).getContentType() == 3) {
                                dataSet.remove(dataSet.size() - 1);
                                customAdapterHisPay.notifyDataSetChanged();
                            }
                        }

                        // Stops the indicator matching the mode chosen in onPreExecute, before
                        // parsing, so it also stops when parsing fails.
                        if (bRefresh == false) {
                            mDialog.dismiss();
                            mDialog.cancel();
                        } else
                            swRefreshHisPay.setRefreshing(false);

                        // The raw response is passed through coverStringFromServerArray before
                        // being parsed as a JSON array.
                        jsonArray = new JSONArray(allCommand.coverStringFromServerArray(s));
                        // An empty page undoes the increment from load-more. Example: pp 3 with an
                        // empty result becomes 2, so the next load-more asks for page 3 again. At
                        // pp 0 it is left unchanged.
                        if (jsonArray.length() <= 0) {
                            if (pp > 0)
                                pp--;
                        }

                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);

                            ModelHisPay mHisPay = new ModelHisPay();
                            mHisPay.setContentType(1);
                            mHisPay.setDate(jsonObject.getString("p_date"));
                            mHisPay.setTime(jsonObject.getString("p_time"));
                            mHisPay.setTxtToFrom(jsonObject.getString("p_type"));
                            mHisPay.setCoin(jsonObject.getString("p_currency"));
                            // non-negative total = 1, negative total = 2
                            mHisPay.setStatus(Double.parseDouble(allCommand.replaceFormatData(jsonObject.getString("p_total"))) >= 0 ? 1 : 2);
                            mHisPay.setYod(allCommand.getFormatNum(jsonObject.getString("p_total")));
                            // Each new row takes the current masking preference, so it matches the
                            // balances at the top.
                            mHisPay.setHideMoney(allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false));
                            mHisPay.setPhone(jsonObject.getString("p_text"));
                            mHisPay.setName(jsonObject.getString("p_fb_name"));
                            mHisPay.setId(jsonObject.getString("p_fb_id"));

                            dataSet.add(mHisPay);
                            customAdapterHisPay.notifyDataSetChanged();
                        }

                        // Example: an empty first load leaves one type-2 row. A later load with 3
                        // records appends them, making 4 rows, and the type-2 row is then removed,
                        // leaving 3.
                        if (dataSet.size() <= 0) {
                            ModelHisPay mHisPay = new ModelHisPay();
                            mHisPay.setContentType(2);
                            mHisPay.setName(allCommand.getLangFromJson(keyLang.getNoHistory()));
                            dataSet.add(mHisPay);
                            customAdapterHisPay.notifyDataSetChanged();
                        } else {
                            for (int i = 0; i < dataSet.size(); i++) {
                                if (dataSet.get(i).getContentType() == 2) {
                                    dataSet.remove(i);
                                    customAdapterHisPay.notifyDataSetChanged();
                                }
                            }
                        }

                        customAdapterHisPay.notifyDataChanged();
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set HisPay From Server " + e.getMessage());
                    }
                    // Reached after the try block, so a parse failure also clears the flag and the
                    // next load can start.
                    bIsLoading = false;
                }
            };
            // The thread-pool executor lets this run alongside the member and phonebook tasks
            // instead of waiting in the default serial queue.
            mAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Runs synchronously on the calling thread and changes neither pp nor bIsLoading. Record i
     * overwrites row i, or is appended once past the end. Example: with 60 rows and 5 records,
     * rows 0–4 are replaced and 5–59 are kept. With 2 rows and 5 records, rows 0–1 are replaced
     * and 3 rows are appended.
     */
    private void loadHisPayMax(String s) {
        JSONArray jsonArray;
        JSONObject jsonObject;

        try {
            onShowLogCat("data HisPay Max from home", s);

            if (dataSet.size() > 0) {
                if (dataSet.get(dataSet.size() - 1).getContentType() == 3) {
                    dataSet.remove(dataSet.size() - 1);
                    customAdapterHisPay.notifyDataSetChanged();
                }
            }

            jsonArray = new JSONArray(allCommand.coverStringFromServerArray(s));
            // A list holding only the no-history row has that row removed, so the merge starts
            // from an empty list.
            if (dataSet.size() == 1)
                if (dataSet.get(dataSet.size() - 1).getContentType() == 2) {
                    dataSet.remove(dataSet.size() - 1);
                    customAdapterHisPay.notifyDataSetChanged();
                }

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                ModelHisPay mHisPay = new ModelHisPay();
                mHisPay.setContentType(1);
                mHisPay.setDate(jsonObject.getString("p_date"));
                mHisPay.setTime(jsonObject.getString("p_time"));
                mHisPay.setTxtToFrom(jsonObject.getString("p_type"));
                mHisPay.setCoin(jsonObject.getString("p_currency"));
                // non-negative total = 1, negative total = 2
                mHisPay.setStatus(Double.parseDouble(allCommand.replaceFormatData(jsonObject.getString("p_total"))) >= 0 ? 1 : 2);
                mHisPay.setYod(allCommand.getFormatNum(jsonObject.getString("p_total")));
                mHisPay.setHideMoney(allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false));
                mHisPay.setPhone(jsonObject.getString("p_text"));
                mHisPay.setName(jsonObject.getString("p_fb_name"));
                mHisPay.setId(jsonObject.getString("p_fb_id"));

                if (dataSet.size() > i)
                    dataSet.set(i, mHisPay);
                else
                    dataSet.add(mHisPay);

                customAdapterHisPay.notifyDataSetChanged();
            }
        } catch (Exception e) {
            onShowLogCat("***Err***", "set HisPay Max From Server " + e.getMessage());
        }
    }

    /**
     * Refreshes the stored member data from get_mem.php. Status "1" stores "data" and
     * "m_login_web" in preferences and then redraws texts and balances. Status "9" is passed to
     * onCheckMainece, with an empty string when "data" is null. Any other status is ignored.
     */
    private void loadMem() {
        if (allCommand.isConnectingToInternet()) {
            AsyncTask<String, Void, String> mAsync = new AsyncTask<String, Void, String>() {
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);

                String mid = allCommand.getMIDIsMD5();
                String token = allCommand.getUserIsMD5();
                String code = allCommand.getPassIsMD5();
                String qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Paired with the reset at the end of onPostExecute, so onResume and the
                    // online event do not start a second member request meanwhile.
                    bIsLoadMem = true;
                }

                @Override
                protected String doInBackground(String... params) {
                    String result = "";
                    try {
                        RequestBody body = new FormEncodingBuilder()
                                .add("txt_code", myQrCode)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_code = " + myQrCode + "\nmid = " + mid +
                                "\ntoken = " + token +
                                "\ncode = " + code +
                                "\nname = " + qrcode +
                                "\nlang = " + lang);

                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "get_mem.php", body);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get mem From Server " + e.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        onShowLogCat("data mem from home", s);

                        // Parsed as an object after passing through coverStringFromServerObject. A
                        // missing "status" key throws and lands in the catch.
                        JSONObject jObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        if (jObject.getString("status").trim().equals("1")) {
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_LOGIN, jObject.getString("data"));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_M_LOGIN_WEB, jObject.getString("m_login_web"));
                            onSetTextToView();
                        } else if (jObject.getString("status").trim().equals("9")) {
                            allCommand.onCheckMainece(getActivity(), jObject.isNull("data") ? "" : jObject.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set mem From Server " + e.getMessage());
                    }
                    bIsLoadMem = false;
                }
            };
            mAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Saves a phonebook name for the code in phone, under id. On success, every history row whose
     * phone equals it is rebuilt with the new name, and the returned "pb" list is stored in
     * SHARE_JSON_PB. The dialog shown in onPreExecute is dismissed before the response is parsed.
     */
    private void loadSetPhoBook(String phone, String name, String id) {
        if (allCommand.isConnectingToInternet()) {
            AsyncTask<String, Void, String> mAsync = new AsyncTask<String, Void, String>() {
                // These fields are read when the task is built. phone, name and id are the
                // method's arguments, captured by the anonymous class.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String myQrCode = allCommand.getDataFromJson(getActivity(), "m_qrcode");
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
                    String result = "";
                    try {
                        RequestBody body = new FormEncodingBuilder()
                                .add("txt_code", myQrCode)
                                .add("txt_code_set", phone)
                                .add("txt_name", name)
                                .add("txt_id", id)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_code = " + myQrCode +
                                "\ntxt_code_set = " + phone +
                                "\ntxt_name = " + name +
                                "\ntxt_id = " + id +
                                "\nmid = " + mid +
                                "\ntoken = " + token +
                                "\ncode = " + code +
                                "\nname = " + qrcode +
                                "\nlang = " + lang);

                        result = allCommand.POST_OK_HTTP_SendData(urlServer + "save_phonebook.php", body);
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "get phone book From Server " + e.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String s) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    JSONObject jObject;

                    try {
                        onShowLogCat("data phone book", s);
                        mDialog.dismiss();
                        mDialog.cancel();

                        jObject = new JSONObject(allCommand.coverStringFromServerObject(s));
                        // Status "1" renames the matching rows locally instead of reloading the
                        // list. Status "2" shows the server's "massage" text in an error dialog.
                        // Status "9" goes to onCheckMainece.
                        if (jObject.getString("status").trim().equals("1")) {

                            for (int i = 0; i < dataSet.size(); i++) {
                                // Every row whose trimmed phone equals the saved code is replaced
                                // with a copy that carries the new name. The copy passes its
                                // amount through getFormatNum again and keeps all other fields.
                                if (dataSet.get(i).getPhone().trim().equals(phone)) {
                                    ModelHisPay mHisPay = new ModelHisPay();
                                    mHisPay.setContentType(dataSet.get(i).getContentType());
                                    mHisPay.setDate(dataSet.get(i).getDate());
                                    mHisPay.setTime(dataSet.get(i).getTime());
                                    mHisPay.setTxtToFrom(dataSet.get(i).getTxtToFrom());
                                    mHisPay.setCoin(dataSet.get(i).getCoin());
                                    mHisPay.setStatus(dataSet.get(i).getStatus());
                                    mHisPay.setYod(allCommand.getFormatNum(dataSet.get(i).getYod()));
                                    mHisPay.setHideMoney(dataSet.get(i).isHideMoney());
                                    mHisPay.setPhone(dataSet.get(i).getPhone());
                                    mHisPay.setName(name);
                                    mHisPay.setId(dataSet.get(i).getId());

                                    dataSet.set(i, mHisPay);
                                    customAdapterHisPay.notifyDataSetChanged();
                                }
                            }

                            // The "data" field is itself a JSON string, so it is parsed a second
                            // time to extract "pb".
                            String jObjectStr = jObject.getString("data");
                            JSONObject jTemp = new JSONObject(allCommand.coverStringFromServerObject(jObjectStr));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_PB, jTemp.getString("pb"));
                        } else if (jObject.getString("status").trim().equals("2")) {
                            allCommand.dialogError(getActivity(), jObject.getString("massage"));
                        } else if (jObject.getString("status").trim().equals("9")) {
                            allCommand.onCheckMainece(getActivity(), jObject.isNull("data") ? "" : jObject.getString("data").trim());
                        }
                    } catch (Exception e) {
                        onShowLogCat("***Err***", "set phone book From Server " + e.getMessage());
                    }
                }
            };
            mAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    private void initThreadQRCode() {
        onShowLogCat("Add Thread", "Add Thread QRCode");
        backgroundHandlerThreadQRCode = new HandlerThread("BackgroundHandlerThreadQRCode");
        backgroundHandlerThreadQRCode.start();

        backgroundHandlerQRCode = new Handler(backgroundHandlerThreadQRCode.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A new Message is needed because msg belongs to this looper until handleMessage
                // returns and cannot be sent again from inside it.
                Message mMsg = new Message();

                // The barcode is rendered here, off the main thread, from the text placed in obj.
                Bitmap mBitmap = allCommand.onCreateBarcode(String.valueOf(msg.obj));
                mMsg.obj = mBitmap;

                mainHandlerQRCode.sendMessage(mMsg);
            }
        };
        // Stores the bitmap as JPEG at quality 100 in Base64 before displaying it. That cached
        // string is what onActivityCreated, share and save use later. A null or failed bitmap
        // makes the cast or compress throw, which is only logged, and sQRCodes then keeps its
        // previous value.
        mainHandlerQRCode = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    ((Bitmap) msg.obj).compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    sQRCodes = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    if (imgQRCodes != null) {
                        imgQRCodes.setImageBitmap((Bitmap) msg.obj);
                        imgQRCodeFull.setImageBitmap((Bitmap) msg.obj);

                    }
                } catch (Exception e) {
                    onShowLogCat("Error", "set QRCode To ImageView " + e.getMessage());
                }
            }
        };
    }

    private void initView(View v) {
        // The dialog is created before any load can show it.
        mDialog = allCommand.dialogLoading(getActivity());
        imgQRCodes = (AdjustableImageView) v.findViewById(R.id.imgQRCodes);

        swRefreshHisPay = (SwipeRefreshLayout) v.findViewById(R.id.swRefreshHisPay);
        swRefreshHisPay.setProgressBackgroundColorSchemeResource(R.color.color_bg_loading);
        swRefreshHisPay.setColorSchemeResources(R.color.color_arrow_loading);

        rcyHisPay = (RecyclerView) v.findViewById(R.id.rcyHisPay);
        rcyHisPay.setHasFixedSize(true);
        // A one-span grid lays the history out in a single column. The scroll listener queries
        // this manager for the first fully visible row.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcyHisPay.setLayoutManager(gridLayoutManager);
        // Built over the dataSet from onCreate, which after a restore already holds the saved
        // rows.
        customAdapterHisPay = new CustomAdapterHisPay(getActivity(), dataSet);
        rcyHisPay.setAdapter(customAdapterHisPay);

        tvEncode = (TextView) v.findViewById(R.id.tvEncode);


        tvYodCoupon = (TextView) v.findViewById(R.id.tvYodCoupon);
        tvYodTHB = (TextView) v.findViewById(R.id.tvYodTHB);
        tvYodCNY = (TextView) v.findViewById(R.id.tvYodCNY);
        tvYodUSA = (TextView) v.findViewById(R.id.tvYodUSA);

        lnShareEncode = (LinearLayout) v.findViewById(R.id.lnShareEncode);

        lnAreaCoupon = (LinearLayout) v.findViewById(R.id.lnAreaCoupon);
        lnAreaTHB = (LinearLayout) v.findViewById(R.id.lnAreaTHB);
        lnAreaCNY = (LinearLayout) v.findViewById(R.id.lnAreaCNY);
        lnAreaUSA = (LinearLayout) v.findViewById(R.id.lnAreaUSA);


        lnQRCodeFull = (CustomVisibilityLinearLayout) v.findViewById(R.id.lnFullQRCode);
        imgQRCodeFull = (AdjustableImageView) v.findViewById(R.id.imgFullQRCode);
        // Drawing cache is enabled on the full-size image.
        imgQRCodeFull.setDrawingCacheEnabled(true);

        edNamePhoBook = (EditText) v.findViewById(R.id.edNamePhoBook);
        tvCanPhoBook = (TextView) v.findViewById(R.id.tvCanPhoBook);
        tvSavePhoBook = (TextView) v.findViewById(R.id.tvSavePhoBook);
        lnAreaPhoBook = (CustomVisibilityLinearLayout) v.findViewById(R.id.lnAreaPhoBook);
        tvQRCodeEditPhoBook = (TextView) v.findViewById(R.id.tvQRCodeEditPhoBook);
        tvClose = (TextView) v.findViewById(R.id.tvClose);


        tvSaveQRCode = (TextView) v.findViewById(R.id.tvSaveQRCode);
        tvHistoryList = (TextView) v.findViewById(R.id.tvHistoryList);
        tvShare = (TextView) v.findViewById(R.id.tvShare);
        tvManagerPhoBook = (TextView) v.findViewById(R.id.tvManagerPhoBook);
        tvManagerPhoBookId = (TextView) v.findViewById(R.id.tvManagerPhoBookId);

        lnAreaHideMoney = (LinearLayout) v.findViewById(R.id.lnAreaHideMoney);
        imgShowHideMoney = (AdjustableImageView) v.findViewById(R.id.imgShowHideMoney);
        tvTimeRefresh = (TextView) v.findViewById(R.id.tvTimeRefresh);
        rlAreaTimeRefresh = (CustomVisibilityRelativeLayout) v.findViewById(R.id.rlAreaTimeRefresh);
        lnAreaLoading = (CustomVisibilityLinearLayout) v.findViewById(R.id.lnAreaLoading);
        imgTimeRefresh = (AdjustableImageView) v.findViewById(R.id.imgTimeRefresh);
    }

    /**
     * Fills every label from the localized string table, shows the user's code, and posts
     * KEY_SLIDE_LOGIN_ON_WEB on the bus before redrawing the balances. An exception at any step is
     * logged and the remaining steps are skipped.
     */
    private void onSetTextToView() {
        try {
            tvShare.setText(allCommand.getLangFromJson(keyLang.getShare()));
            tvHistoryList.setText(allCommand.getLangFromJson(keyLang.getHistoryListPay()));

            tvManagerPhoBook.setText(allCommand.getLangFromJson(keyLang.getManagerPhoneBook()));
            tvManagerPhoBookId.setText(allCommand.getLangFromJson(keyLang.getManagerPhoneBookId()));

            edNamePhoBook.setHint(allCommand.getLangFromJson(keyLang.getHintName()));
            tvSavePhoBook.setText(allCommand.getLangFromJson(keyLang.getSave()));
            tvCanPhoBook.setText(allCommand.getLangFromJson(keyLang.getCancel()));
            tvClose.setText(allCommand.getLangFromJson(keyLang.getClose()));

            tvSaveQRCode.setText(allCommand.getLangFromJson(keyLang.getSave()));

            tvEncode.setText(allCommand.getDataFromJson(getActivity(), "m_qrcode"));

            ModelBus model = new ModelBus();
            model.setPage(Utils.KEY_SLIDE_LOGIN_ON_WEB);
            model.setMsg(Utils.NAME_SLIDE_LOGIN_ON_WEB);
            BusProvider.getInstance().post(model);

            onSetMoneyToText();
        } catch (Exception e) {
            onShowLogCat("Error", "get data from json login " + e.getMessage());
        }
    }

    /**
     * lnAreaPhoBook and lnQRCodeFull have no branch in onClick, so a tap on them runs nothing
     * there.
     */
    private void setOnClickToView() {
        tvSavePhoBook.setOnClickListener(this);
        tvCanPhoBook.setOnClickListener(this);
        lnAreaPhoBook.setOnClickListener(this);
        tvClose.setOnClickListener(this);
        tvSaveQRCode.setOnClickListener(this);
        lnQRCodeFull.setOnClickListener(this);
        lnAreaHideMoney.setOnClickListener(this);
        rlAreaTimeRefresh.setOnClickListener(this);
    }

    /**
     * Matches the icon to the stored masking value, because the value may have changed while the
     * fragment was paused.
     */
    private void onCheckShowHideMoney() {
        if (allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false)) {
            imgShowHideMoney.setImageResource(R.drawable.ic_show_pass);
        } else {
            imgShowHideMoney.setImageResource(R.drawable.ic_hide_pass);
        }
    }

    private void onSetMoneyToText() {
//      1 =>> Coupon
//      2 =>> Thai Baht
//      3 =>> Yuan Chinese
//      4 =>> US Dollar
        List<Boolean> mOpen = allCommand.onCheckOpenYod(allCommand.getDataFromJson(getActivity(), "m_open"));
        for (int i = 0; i < mOpen.size(); i++) {
            if(mOpen.get(i)) {
                switch (i) {
                    case 1:
                        // This method only makes areas visible. An area already shown stays shown
                        // even when its flag is false.
                        lnAreaCoupon.setVisibility(View.VISIBLE);
                        if(!allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false)) {
                            tvYodCoupon.setText(allCommand.getFormatNum(allCommand.getDataFromJson(getActivity(), "m_count_cop")));
                        } else {
                            tvYodCoupon.setText("****");
                        }
                        break;
                    case 2:
                        lnAreaTHB.setVisibility(View.VISIBLE);
                        if(!allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false)) {
                            tvYodTHB.setText(allCommand.getFormatNum(allCommand.getDataFromJson(getActivity(), "m_count_thb")));
                        } else {
                            tvYodTHB.setText("****");
                        }
                        break;
                    case 3:
                        lnAreaCNY.setVisibility(View.VISIBLE);
                        if(!allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false)) {
                            tvYodCNY.setText(allCommand.getFormatNum(allCommand.getDataFromJson(getActivity(), "m_count_cny")));
                        } else {
                            tvYodCNY.setText("****");
                        }
                        break;
                    case 4:
                        lnAreaUSA.setVisibility(View.VISIBLE);
                        if(!allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false)) {
                            tvYodUSA.setText(allCommand.getFormatNum(allCommand.getDataFromJson(getActivity(), "m_count_usd")));
                        } else {
                            tvYodUSA.setText("****");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds every payment row (type 1) with the current masking value, copying the amount
     * unchanged. The no-history row and the footer are left as they are.
     */
    private void onUpdateMoneyToList() {
        for (int i = 0; i < dataSet.size(); i++) {
            if (dataSet.get(i).getContentType() == 1) {
                ModelHisPay mHisPay = new ModelHisPay();
                mHisPay.setContentType(dataSet.get(i).getContentType());
                mHisPay.setDate(dataSet.get(i).getDate());
                mHisPay.setTime(dataSet.get(i).getTime());
                mHisPay.setTxtToFrom(dataSet.get(i).getTxtToFrom());
                mHisPay.setCoin(dataSet.get(i).getCoin());
                mHisPay.setStatus(dataSet.get(i).getStatus());
                mHisPay.setYod(dataSet.get(i).getYod());
                mHisPay.setHideMoney(allCommand.getBooleanShare(getActivity(), Utils.SHARE_KEY_SHOW_MONEY, false));
                mHisPay.setPhone(dataSet.get(i).getPhone());
                mHisPay.setName(dataSet.get(i).getName());
                mHisPay.setId(dataSet.get(i).getId());

                dataSet.set(i, mHisPay);
                customAdapterHisPay.notifyDataSetChanged();
            }
        }
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    private void onShowLogCat(String Title, String msg) {
    }

}
