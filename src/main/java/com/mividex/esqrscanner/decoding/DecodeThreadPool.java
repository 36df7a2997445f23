package com.mividex.esqrscanner.decoding;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes preview frames (YUV, luminance first) with ZXing off the main thread, one at a time;
 * frames that come while one is decoded are dropped. A result goes to the handler.
 */
public final class DecodeThreadPool {
    private final Handler handler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean();

    public DecodeThreadPool(Handler handler, Hashtable<DecodeHintType, Object> hints) {
        this.handler = handler;
        reader.setHints(hints);
    }

    public void decode(byte[] data, int width, int height) {
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        executor.execute(() -> {
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                Message.obtain(handler, CaptureHandler.DECODE_SUCCEEDED,
                        reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)))).sendToTarget();
            } catch (ReaderException e) {
                // no QR code in this frame
            } finally {
                reader.reset();
                busy.set(false);
            }
        });
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
