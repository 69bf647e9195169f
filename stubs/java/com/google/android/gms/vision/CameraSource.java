/*
 * Stand-in for Google Play services vision (com.google.android.gms.vision): detection runs inside
 * Google Play services, which is not here. CameraSource stands in for the camera device,
 * and there is no camera here: the host (a test) delivers frames itself with deliverFrame(Bitmap),
 * which reaches the detector and its processor as a camera frame would, and finds the source a
 * screen started with lastStarted().
 */
package com.google.android.gms.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private static CameraSource lastStarted;

    private final Context context;
    private final Detector<?> detector;
    private boolean started;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    // The most recent source whose start() ran (it may have been stopped since), or null.
    public static CameraSource lastStarted() {
        return lastStarted;
    }

    // Like the camera service, refuses to open without the CAMERA permission.
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("camera permission not granted");
        }
        started = true;
        lastStarted = this;
        return this;
    }

    public void stop() {
        started = false;
    }

    // Stops the source and releases its detector, as the real one frees the camera and detector.
    public void release() {
        stop();
        detector.release();
    }

    /**
     * The host's way in: one camera frame. While started it runs the detector on the bitmap and
     * hands the detections to the detector's processor, on the caller's thread, and returns true;
     * a stopped source drops the frame and returns false.
     */
    public boolean deliverFrame(Bitmap bitmap) {
        if (!started) {
            return false;
        }
        detector.receiveFrame(new Frame.Builder().setBitmap(bitmap).build());
        return true;
    }

    // Preview size, frame rate and focus only matter to a real camera; they are accepted as is.
    public static class Builder {
        private final Context context;
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(context, detector);
        }
    }
}
