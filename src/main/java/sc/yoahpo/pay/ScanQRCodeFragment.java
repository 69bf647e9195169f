/*
 * Finds a payee code from one of three sources and sends it to the server through loadPhone. The
 * sources are a live camera QR scan, a QR code in a picked gallery image, or text typed or chosen
 * from a phone-book list kept in shared storage. Each path first compares the code with the user's
 * own "m_qrcode" value and shows an alert instead of sending when they match. A reply with status
 * "1" stores the returned data and the code in shared storage and posts a ModelBus for pay step 4.
 * The live scan is gated by bIsScanQRCode and restarted only through a camera permission request
 * answered in onPermissionsGranted. initView must run in onCreateView before setEventToView uses
 * the adapter it creates.
 */
package sc.yoahpo.pay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.adapter.CustomAdapterPhBo;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AdsRunPermissionFragmentRes;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;
import sc.yoahpo.model.ModelPhoBook;
import sc.yoahpo.view.CustomVisibilityLinearLayout;
import sc.yoahpo.view.CustomVisibilityTextView;

/**
 * Permission requests made here are answered in onPermissionsGranted, keyed by the request code
 * passed in, which both starts the camera and opens the image picker.
 */
public class ScanQRCodeFragment extends AdsRunPermissionFragmentRes implements View.OnClickListener {

    private KeyLang keyLang;
    private AllCommand allCommand;
    private EditText edEnterAcc;
    private TextView tvNextEnterAcc, tvOr, tvSelectNamePhoneBook, tvTitleScanQRCode;
    private CustomVisibilityTextView tvSettingCamera;
    private LinearLayout lnShowPhoBook, lnOpenImageQRCode;
    private CustomVisibilityLinearLayout lnShowAreaPhoneBook;
    private RecyclerView rcyPhoBook;
    /**
     * Loading dialog created in initView, shown in loadPhone's onPreExecute and closed in its
     * onPostExecute.
     */
    private Dialog mDialog;

    private CustomAdapterPhBo customAdapterPhoBook;
    /**
     * The same list object is handed to the adapter, and loadPhoBook clears and refills it in
     * place so the adapter sees each change; it is saved as a parcelable list across recreation.
     */
    private List<ModelPhoBook> dataSet;
    private GridLayoutManager gridLayoutManager;
    private AdjustableImageView imgClosePhoBook;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView cameraPreview;

    /**
     * bCheckBeginLoad is carried across recreation through the saved state. A detection is acted
     * on only while bIsScanQRCode is true; it is cleared by the first handled detection and by
     * surface destruction, and set again just before the camera starts.
     */
    private boolean bCheckBeginLoad = true, bIsScanQRCode = true;

    public static ScanQRCodeFragment newInstance() {
        return new ScanQRCodeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, the whole fragment lifetime rather than
        // just the view's.
        BusProvider.getInstance().register(this);

        allCommand = new AllCommand();
        keyLang = new KeyLang();
        dataSet = new ArrayList<>();

        bCheckBeginLoad = true;

        // onCreate runs before onCreateView, so the restored list is already in place when
        // initView builds the adapter over it.
        if (savedInstanceState != null) {
            dataSet = savedInstanceState.getParcelableArrayList("dataSet");
            bCheckBeginLoad = savedInstanceState.getBoolean("bCheckBeginLoad");
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onPermissionsGranted(int requestCode, int result) {
        // On a camera grant the settings link is hidden and scanning re-armed before starting; on
        // refusal the link stays visible, and tapping it asks again through onClick. A start
        // exception is swallowed, leaving the preview blank.
        if (requestCode == Utils.REQUEST_OPEN_CAMERA) {
            if (result == STATUS_GRANTED) {
                tvSettingCamera.setVisibility(View.GONE);
                try {
                    bIsScanQRCode = true;
                    cameraSource.start(cameraPreview.getHolder());
                } catch (Exception e) {

                }
            } else {
                tvSettingCamera.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == Utils.REQUEST_READ_STORE_IMAGE) {
            // A storage grant opens the system image picker, whose result comes back in
            // onActivityResult under Utils.RESULT_LOAD_IMAGE; a refusal does nothing.
            if (result == STATUS_GRANTED) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                startActivityForResult(pickIntent, Utils.RESULT_LOAD_IMAGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bCheckBeginLoad", bCheckBeginLoad);
        // The cast holds because dataSet is always an ArrayList, either created in onCreate or
        // restored from the bundle.
        outState.putParcelableArrayList("dataSet", (ArrayList<? extends Parcelable>) dataSet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scan_qrcode, container, false);
        // Views and the adapter must exist before onActivityCreated, where setTextToView and
        // setEventToView use them.
        initView(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTextToView();
        setEventToView();

        if (savedInstanceState != null) {
            // On recreation a fresh adapter is bound over the restored dataSet.
            customAdapterPhoBook = new CustomAdapterPhBo(getActivity(), dataSet);
            rcyPhoBook.setAdapter(customAdapterPhoBook);
            customAdapterPhoBook.notifyDataSetChanged();
        }

        // A code left in SHARE_QRCODE_LINK_MEM is handled once: it is deleted before use so a
        // later recreation does not send it again. An empty or whitespace-only value is ignored.
        String txtCode = allCommand.getStringShare(getActivity(), Utils.SHARE_QRCODE_LINK_MEM, "").trim();
        if (txtCode.length() > 0) {
            allCommand.deleteShareData(getActivity(), Utils.SHARE_QRCODE_LINK_MEM);

            // Matching the user's own code shows an alert whose dismissal asks for the camera, so
            // live scanning can start again.
            if (!allCommand.getDataFromJson(getActivity(), "m_qrcode").trim().equals(txtCode)) {
                loadPhone(txtCode);
            } else {
                allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertPayMe()), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();

                        requestAppPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Utils.REQUEST_OPEN_CAMERA);
                    }
                });
            }

        }

        /*
            Create the BarcodeDetector
         */
        barcodeDetector =
                new BarcodeDetector.Builder(getActivity())
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        // Only requested values: the preview of 1024 by 920 at 15 fps may be adjusted to what the
        // camera supports.
        cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                .setRequestedPreviewSize(1024, 920)
                .setAutoFocusEnabled(true)
                .setRequestedFps(15.0f)
                .build();

        // The surface lifecycle drives the camera: creation asks for permission, and the actual
        // start happens in onPermissionsGranted.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                requestAppPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Utils.REQUEST_OPEN_CAMERA);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The flag is cleared before stopping, so a detection still in flight is ignored.
                bIsScanQRCode = false;
                cameraSource.stop();
            }
        });

        // receiveDetections is called off the UI thread, so all view, dialog and camera work is
        // posted with runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                // The flag is tested and cleared here, before posting, so later frames that still
                // show the code do not queue more lookups; only the first barcode in the array is
                // used.
                if (qrcodes.size() != 0 && bIsScanQRCode) {
                    bIsScanQRCode = false;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The preview stays frozen until a new camera permission request
                            // restarts it: surface recreation, an alert dismissal or a tap on the
                            // settings link.
                            cameraSource.stop();

                            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(500);
                            onShowLogCat("Scanner", "onScanned: " + qrcodes.valueAt(0).displayValue);

                            final String txtContent = qrcodes.valueAt(0).displayValue;
                            // The comparison is exact and case-sensitive against the raw
                            // displayValue: own code "abc" and scanned "ABC" differ, so "ABC" is
                            // sent.
                            if (!allCommand.getDataFromJson(getActivity(), "m_qrcode").trim().equals(txtContent)) {
                                // The detector is kept, so the camera can scan again after a
                                // refused or failed lookup; it is released with the view.
                                loadPhone(txtContent);
                            } else {
                                allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertPayMe()), new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();

                                        requestAppPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Utils.REQUEST_OPEN_CAMERA);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Typed entry is compared in trimmed lowercase: own code "Shop01" and typed " shop01 "
        // match, which shows the alert and clears the field. Other non-empty text is sent; blank
        // input does nothing.
        if (v == tvNextEnterAcc) {
            allCommand.hideKeyboard(getActivity());
            if (!allCommand.getDataFromJson(getActivity(), "m_qrcode").trim().toLowerCase().equals(edEnterAcc.getText().toString().trim().toLowerCase())) {
                if (edEnterAcc.getText().toString().trim().length() > 0) {
                    // The field is rewritten to the trimmed lowercase text with the cursor at its
                    // end, so the field shows exactly what is sent.
                    edEnterAcc.setText(edEnterAcc.getText().toString().trim().toLowerCase());
                    edEnterAcc.setSelection(edEnterAcc.getText().toString().length());

                    loadPhone(edEnterAcc.getText().toString().toLowerCase());
                }
            } else {
                allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertPayMe()), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        edEnterAcc.setText("");
                    }
                });
            }
        } else if (v == lnShowPhoBook) {
            // The panel itself also has this listener, but a click on it matches no branch and
            // does nothing.
            loadPhoBook();
        } else if (v == imgClosePhoBook) {
            lnShowAreaPhoneBook.setVisibility(View.GONE);
        } else if (v == lnOpenImageQRCode) {
            // The gallery flow starts with the read-storage request; the picker opens in
            // onPermissionsGranted.
            requestAppPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Utils.REQUEST_READ_STORE_IMAGE);
        }
        else if (v == tvSettingCamera) {
            requestAppPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Utils.REQUEST_OPEN_CAMERA);
        }
    }

    /**
     * Labels come from getLangFromJson keyed by KeyLang values. The field is prefilled with the
     * last code the server accepted, which loadPhone saves under SHARE_QRCODE_SCAN_MEM.
     */
    private void setTextToView() {
        tvTitleScanQRCode.setText(allCommand.getLangFromJson(keyLang.getScanQRCode()));
        tvOr.setText(allCommand.getLangFromJson(keyLang.getOr()));
        edEnterAcc.setHint(allCommand.getLangFromJson(keyLang.getEnterAcc()));
        tvNextEnterAcc.setText(allCommand.getLangFromJson(keyLang.getNext()));
        tvSelectNamePhoneBook.setText(allCommand.getLangFromJson(keyLang.getSelectNamePhoneBook()));

        edEnterAcc.setText(allCommand.getStringShare(getActivity(), Utils.SHARE_QRCODE_SCAN_MEM, ""));
        // The cursor index uses the trimmed length of the prefilled text.
        edEnterAcc.setSelection(edEnterAcc.getText().toString().trim().length());

        SpannableString content = new SpannableString(allCommand.getLangFromJson(keyLang.getSetCam()));
        // The underline covers the whole text, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        tvSettingCamera.setText(content);
    }

    /**
     * Uses customAdapterPhoBook built in initView, so it must run after onCreateView.
     */
    private void setEventToView() {
        tvNextEnterAcc.setOnClickListener(this);
        lnShowPhoBook.setOnClickListener(this);
        imgClosePhoBook.setOnClickListener(this);
        lnShowAreaPhoneBook.setOnClickListener(this);
        lnOpenImageQRCode.setOnClickListener(this);
        tvSettingCamera.setOnClickListener(this);

        // Choosing an entry only fills the field and hides the panel; nothing is sent until Next
        // is tapped.
        customAdapterPhoBook.setOnItemClickPhoBook(new CustomAdapterPhBo.onItemClick() {
            @Override
            public void onItemClickPhoBook(String id, String name, String qrcode) {
                edEnterAcc.setText(qrcode);
                edEnterAcc.setSelection(edEnterAcc.getText().length());

                if (lnShowAreaPhoneBook.getVisibility() == View.VISIBLE)
                    lnShowAreaPhoneBook.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The list is read from JSON in shared storage (SHARE_JSON_PB), not fetched, yet the whole
     * method is skipped without a connection. Any parse error shows a warning whose confirm button
     * calls this method again.
     */
    private void loadPhoBook() {
        if (allCommand.isConnectingToInternet()) {
            if (dataSet.size() > 0) {
                dataSet.clear();
                customAdapterPhoBook.notifyDataSetChanged();
            }

            try {
                String jsonPhoBook = allCommand.getStringShare(getActivity(), Utils.SHARE_JSON_PB, "");
                onShowLogCat("data phone book", jsonPhoBook);

                JSONArray jsonArrays = new JSONArray(allCommand.coverStringFromServerArray(jsonPhoBook));

                // Each array element becomes a type-1 row whose id is its index, with name from
                // "b_name" and code from "from_code"; an array of two objects gives ids "0" and
                // "1".
                for (int i = 0; i < jsonArrays.length(); i++) {
                    final JSONObject jsonObjectPo = jsonArrays.getJSONObject(i);

                    ModelPhoBook modelPhoBook = new ModelPhoBook();
                    modelPhoBook.setContentType(1);
                    modelPhoBook.setId(String.valueOf(i));
                    modelPhoBook.setName(jsonObjectPo.getString("b_name"));
                    modelPhoBook.setQrcode(jsonObjectPo.getString("from_code"));
                    dataSet.add(modelPhoBook);
                    customAdapterPhoBook.notifyDataSetChanged();
                }

                // With no entries, one type-2 row holding the no-names text is added, so the panel
                // is never shown empty.
                if (dataSet.size() <= 0) {
                    ModelPhoBook modelPhoBook = new ModelPhoBook();
                    modelPhoBook.setContentType(2);
                    modelPhoBook.setName(allCommand.getLangFromJson(keyLang.getNoNamePhoneBook()));
                    dataSet.add(modelPhoBook);
                    customAdapterPhoBook.notifyDataSetChanged();
                }

                // The panel is shown only after a successful parse.
                lnShowAreaPhoneBook.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                onShowLogCat("***Err***", "set phone book From Server " + e.getMessage());

                allCommand.dialogWarning404(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();

                        loadPhoBook();
                    }
                });
            }
        }
    }

    private void initView(View v) {
        // The loading dialog is created together with the view, before loadPhone can show it.
        mDialog = allCommand.dialogLoading(getActivity());

        edEnterAcc = (EditText) v.findViewById(R.id.edEnterAcc);
        tvNextEnterAcc = (TextView) v.findViewById(R.id.tvNextEnterAcc);
        rcyPhoBook = (RecyclerView) v.findViewById(R.id.rcyPhonBook);
        // A GridLayoutManager with a span count of 1 lays the rows out in a single column.
        rcyPhoBook.setHasFixedSize(true);
        gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        rcyPhoBook.setLayoutManager(gridLayoutManager);
        // The adapter is given the very list that loadPhoBook mutates and onSaveInstanceState
        // saves.
        customAdapterPhoBook = new CustomAdapterPhBo(getActivity(), dataSet);
        rcyPhoBook.setAdapter(customAdapterPhoBook);

        lnShowAreaPhoneBook = (CustomVisibilityLinearLayout) v.findViewById(R.id.lnShowAreaPhoneBook);
        lnShowPhoBook = (LinearLayout) v.findViewById(R.id.lnShowPhoBook);
        imgClosePhoBook = (AdjustableImageView) v.findViewById(R.id.imgClosePhoBook);

        cameraPreview = (SurfaceView) v.findViewById(R.id.cameraPreview);

        tvTitleScanQRCode = (TextView) v.findViewById(R.id.tvTitleScanQRCode);
        tvOr = (TextView) v.findViewById(R.id.tvOr);
        tvSelectNamePhoneBook = (TextView) v.findViewById(R.id.tvSelectNamePhoneBook);
        lnOpenImageQRCode = (LinearLayout) v.findViewById(R.id.lnOpenImageQRCode);
        tvSettingCamera = (CustomVisibilityTextView) v.findViewById(R.id.tvSettingCamera);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The camera source and its detector are built with each view, so they go with it.
        cameraSource.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Scans the picked image once with its own detector, at the bitmap's full resolution. Only
        // the first QR code found is used. A picture that cannot be loaded or read shows the same
        // message as one without a code.
        if (requestCode == Utils.RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
                && null != data) {
            try {
                if (null != data.getData()) {
                    Uri selectedImage = data.getData();
                    // The whole picked image is loaded at full size before detection.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);

                    BarcodeDetector barcodeDetector =
                            new BarcodeDetector.Builder(getActivity())
                                    .setBarcodeFormats(Barcode.QR_CODE)
                                    .build();

                    Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                    SparseArray<Barcode> barcodes = barcodeDetector.detect(frame);
                    // This one-off detector is separate from the live one and is released right
                    // after its single detect call.
                    barcodeDetector.release();

                    if (barcodes.size() != 0) {
                        String txtCode = barcodes.valueAt(0).displayValue;

                        // Same own-code check as the live scan: exact, case-sensitive, with only
                        // the stored value trimmed.
                        if (!allCommand.getDataFromJson(getActivity(), "m_qrcode").trim().equals(txtCode)) {
                            loadPhone(txtCode);
                        } else {
                            allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertPayMe()), new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();

                                    requestAppPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Utils.REQUEST_OPEN_CAMERA);
                                }
                            });
                        }
                    } else
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getResScanError()));
                }
            } catch (Exception e) {
                onShowLogCat("Error", "scan qrcode from image " + e.getMessage());
                allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getResScanError()));
            }
        }
    }

    // function to get path of the selected image
    public String getPath(Uri uri) {

        // Get id of the Image
        Cursor cursor = getActivity().getContentResolver().query(uri, null,
                null, null, null);
        // The first row's column 0 of the given uri is taken as a document id, keeping only the
        // text after the last ":"; for example "image:42" becomes "42".
        cursor.moveToFirst();
        String document_id = cursor.getString(0);
        document_id = document_id.substring(document_id
                .lastIndexOf(":") + 1);
        cursor.close();

        // Get image path from media store
        cursor = getActivity().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, MediaStore.Images.Media._ID + " = ? ",
                        new String[]{document_id}, null);
        // The id then selects a row in the media store's external images table, and its DATA
        // column is returned as the path.
        cursor.moveToFirst();
        String path = cursor.getString(cursor
                .getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return path;
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, and the second decodes with a
     * sample size that shrinks the longer side toward 250 pixels. Returns null when the bounds
     * cannot be read, which shows as -1.
     */
    public Bitmap getThumbnail(Uri uri) throws FileNotFoundException,
            IOException {
        InputStream input = getActivity().getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;// optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        // This pass only fills outWidth and outHeight; the stream is used up, so it is reopened
        // for the real decode.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        if ((onlyBoundsOptions.outWidth == -1)
                || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // originalSize / 250 is integer division: a 1000 by 800 image gives 4 and decodes to 250
        // by 200, while 600 pixels gives 2, not 2.4.
        double ratio = (originalSize > 250) ? (originalSize / 250) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;// optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        input = getActivity().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // highestOneBit rounds down to a power of two, so a ratio of 5.0 gives 4 and 3.0 gives 2;
        // a ratio below 1 floors to 0, which becomes 1.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
            return 1;
        else
            return k;
    }

    /**
     * Without a connection nothing happens: no dialog and no message.
     */
    private void loadPhone(final String txtCode) {
        if (allCommand.isConnectingToInternet()) {
            new AsyncTask<String, Void, String>() {
                // These field initializers run when the task is constructed on the UI thread, so
                // shared storage is read before the background work starts.
                String urlServer = allCommand.getStringShare(getActivity(), Utils.SHARE_SAVE_URL, "");
                String lang = allCommand.getStringShare(getActivity(), Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
                String mid = allCommand.getMIDIsMD5(), token = allCommand.getUserIsMD5(), code = allCommand.getPassIsMD5(), qrcode = allCommand.getQRCodeIsMD5();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    mDialog.show();
                }

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        RequestBody requestBody = new FormEncodingBuilder()
                                .add("txt_code", txtCode)
                                .add("mid", mid)
                                .add("token", token)
                                .add("code", code)
                                .add("name", qrcode)
                                .add("lang", lang)
                                .build();

                        onShowLogCat("Data Url", "txt_code = " + txtCode + "\nmid = " + mid + "\ntoken = " + token + "\ncode = " + code + "\nname = " + qrcode + "\nlang = " + lang);

                        // The endpoint is the stored server URL with "get_mem.php" appended. Any
                        // exception returns "", which onPostExecute turns into the retry error.
                        return allCommand.POST_OK_HTTP_SendData(urlServer + "get_mem.php", requestBody);
                    } catch (final Exception e) {
                        onShowLogCat("***Err***", "get Phone From Server " + e.getMessage());
                    }

                    return "";
                }

                @Override
                protected void onPostExecute(String data) {
                    // The screen was rotated or closed while the request ran: its views and dialog are gone.
                    if (!isAdded()) return;
                    try {
                        onShowLogCat("data Phone", data);

                        // The dialog is dismissed before parsing. If the request failed and
                        // doInBackground returned "", the JSON parse throws, but the loading
                        // dialog still closes and the error message shows.
                        mDialog.dismiss();
                        mDialog.cancel();

                        JSONObject jsonObject = new JSONObject(allCommand.coverStringFromServerObject(data));
                        // Status "1" stores the data and the code, fills the field and posts the
                        // step-4 bus event. "2" shows the server's "massage" text, "3" the no-user
                        // alert, "8" clears the field and shows "massage" as success, and "9" goes
                        // to onCheckMainece. Any other status only leaves the dialog closed.
                        if (jsonObject.getString("status").trim().equals("1")) {
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_JSON_DATA_MEM, jsonObject.getString("data"));
                            allCommand.saveStringShare(getActivity(), Utils.SHARE_QRCODE_SCAN_MEM, txtCode);

                            edEnterAcc.setText(txtCode);
                            edEnterAcc.setSelection(txtCode.length());

                            ModelBus modelBus = new ModelBus();
                            modelBus.setPage(Utils.KEY_PAY_STEP_4);
                            modelBus.setMsg(Utils.NAME_PAY_STEP_4);
                            BusProvider.getInstance().post(modelBus);
                        } else if (jsonObject.getString("status").trim().equals("2")) {
                            allCommand.dialogError(getActivity(), jsonObject.getString("massage").trim());
                        } else if (jsonObject.getString("status").trim().equals("3")) {
                            allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getAlertNoUser()));
                        } else if (jsonObject.getString("status").trim().equals("8")) {
                            edEnterAcc.setText("");
                            allCommand.dialogSuccess(getActivity(), jsonObject.getString("massage").trim());
                        } else if (jsonObject.getString("status").trim().equals("9")) {
                            // A JSON null in "data" is passed on as an empty string.
                            allCommand.onCheckMainece(getActivity(), jsonObject.isNull("data") ? "" : jsonObject.getString("data").trim());
                        }
                    } catch (final Exception e) {
                        onShowLogCat("***Err***", "set Phone From Server " + e.getMessage());
                        // Closing the message asks for the camera again, so a live scan resumes.
                        allCommand.dialogError(getActivity(), allCommand.getLangFromJson(keyLang.getErrorPleaseTryAgain()), new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();

                                requestAppPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, Utils.REQUEST_OPEN_CAMERA);
                            }
                        });
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The body is empty, so every log call in this class does nothing.
     */
    public void onShowLogCat(String tag, String msg) {
    }
}
