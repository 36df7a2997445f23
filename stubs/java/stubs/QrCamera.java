package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mividex.esqrscanner.QRScannerActivity;
import com.mividex.esqrscanner.camera.CameraManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Stand-in for the phone's back camera, a device: Robolectric's camera, whose preview surface
 * the phone creates for the scanner, fed preview frames (NV21) that show a QR code which ZXing's
 * writer made from the chosen text.
 */
@SuppressWarnings("deprecation")
public final class QrCamera {

    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The phone creates the scanner's preview surface. */
    public static void createSurface(QRScannerActivity scanner) {
        SurfaceView preview = ReflectionHelpers.getField(scanner, "surfaceView");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Creates the scanner's preview surface, then shows the QR code of the text to the camera.
     */
    public static void show(QRScannerActivity scanner, String text) throws WriterException {
        createSurface(scanner);
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Shadow.<ShadowCamera>extract(camera).invokePreviewCallback(frame(text, size.width, size.height));
    }

    /** A frame with the QR code in the middle: luminance first, then neutral colour. */
    private static byte[] frame(String text, int width, int height) throws WriterException {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
