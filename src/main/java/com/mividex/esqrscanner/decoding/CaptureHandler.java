/*
 * Runs one scan session on the main thread. Constructing it starts the camera preview, and each
 * frame's bytes and preview size go to the activity's executeDecode. The first DECODE_SUCCEEDED
 * message stops the preview and passes its Result to handleDecode.
 */
package com.mividex.esqrscanner.decoding;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;
import com.mividex.esqrscanner.QRScannerActivity;
import com.mividex.esqrscanner.camera.CameraManager;

/**
 * Starts the camera preview, hands each frame to the activity's decoder and, on the main thread,
 * gives the activity the first decoded result.
 */
@SuppressWarnings("deprecation")
public final class CaptureHandler extends Handler {
    static final int DECODE_SUCCEEDED = 1;
    private final QRScannerActivity activity;
    private boolean done;

    public CaptureHandler(QRScannerActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
        // Needs the camera already opened through CameraManager, because startPreview does nothing
        // while no camera is open.
        CameraManager.get().startPreview((data, camera) -> {
            Camera.Size size = camera.getParameters().getPreviewSize();
            activity.executeDecode(data, size.width, size.height);
        });
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE_SUCCEEDED && !done) {
            // Set before the preview stops so that results already queued are dropped and
            // handleDecode runs only once per handler.
            done = true;
            CameraManager.get().stopPreview();
            activity.handleDecode((Result) message.obj);
        }
    }

    public void quitSynchronously() {
        done = true;
        CameraManager.get().stopPreview();
        removeMessages(DECODE_SUCCEEDED);
    }
}
