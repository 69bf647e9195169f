/*
 * Stand-in for Google Play services vision (com.google.android.gms.vision): detection runs inside
 * Google Play services, which is not here. The detector hands the frame's bitmap on to ZXing and
 * returns the QR codes it really finds (QR is the only format the app asks for).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new QRCodeMultiReader().decodeMultiple(image, hints);
        } catch (NotFoundException e) {
            // The multi-code search misses some single codes that the plain reader finds.
            try {
                results = new Result[]{new QRCodeReader().decode(image, hints)};
            } catch (Exception e1) {
                results = new Result[0];
            }
        }
        for (int i = 0; i < results.length; i++) {
            found.put(i, new Barcode(results[i].getText()));
        }
        return found;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        // Only QR codes are decoded, the one format the app asks for.
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
