/*
 * Full-screen camera activity that decodes QR codes and returns the first non-empty text to its
 * caller as RESULT_CODE_QR_DATA with the text in EXTRA_QR_DATA. Its view is built in code: a
 * preview surface with a viewfinder overlay that can show an optional title and tip from the
 * launching intent. The camera opens once a surface exists, either right away in onResume or later
 * in surfaceCreated, and that step also creates the capture handler and a decode pool that reports
 * to it. Frames reach the pool through executeDecode, and results come back to handleDecode, which
 * beeps, vibrates and finishes. onPause discards the handler and closes the camera, so each resume
 * builds them again.
 */
package com.mividex.esqrscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mividex.esqrscanner.log.QRLog;
import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.decoding.CaptureHandler;
import com.mividex.esqrscanner.decoding.DecodeFormats;
import com.mividex.esqrscanner.decoding.DecodeThreadPool;
import com.mividex.esqrscanner.decoding.InactivityTimer;
import com.mividex.esqrscanner.view.ViewfinderView;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Hashtable;

public class QRScannerActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = QRScannerActivity.class.getSimpleName();

    public static final int RESULT_CODE_QR_DATA = 1811;
    public static final String EXTRA_QR_DATA = "EXTRA_QR_DATA";
    public static final String EXTRA_UI_TITLE = "EXTRA_UI_TITLE";
    public static final String EXTRA_UI_TIP = "EXTRA_UI_TIP";

    private DecodeThreadPool decodeThreadPool;

    private CaptureHandler handler;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Set only while the preview surface exists; it decides whether onResume can open the camera
     * at once or must wait for surfaceCreated.
     */
    private boolean hasSurface;
    private boolean playBeep;
    private boolean vibrate;

    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;

    private static final float BEEP_VOLUME = 0.10F;
    private static final long VIBRATE_DURATION = 200L;

    /**
     * Held as a field so the same listener is attached to each media player that initBeepSound
     * creates.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new BeepCompletionListener(this);

    private View createContentView(Context context) {
        FrameLayout rootView = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Keeps the display on while scanning, along with the window flag set in onCreate.
        rootView.setKeepScreenOn(true);
        rootView.setLayoutParams(layoutParams);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        ));
        rootView.addView(relativeLayout);

        surfaceView = new SurfaceView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(lp);
        relativeLayout.addView(surfaceView);

        viewfinderView = new ViewfinderView(context);
        ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        viewfinderView.setLayoutParams(lp1);
        relativeLayout.addView(viewfinderView);

        return rootView;
    }

    /**
     * The camera manager must be initialised before onResume or surfaceCreated calls
     * CameraManager.get().
     */
    private void init() {
        CameraManager.init(getApplication());

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    private void initBeepSound() {
        // Builds the player only once and only when beeping is allowed; if the sound asset cannot
        // be loaded, the player is released and set to null, so later beeps are skipped.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetManager assets = getAssets();
            try {
                AssetFileDescriptor descriptor = assets.openFd("beep.ogg");
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // Any failure to open the camera returns without creating a handler, so no decoding is
            // started from this call.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException e) {
            return;
        } catch (RuntimeException e) {
            return;
        }

        if (handler == null) {
            handler = new CaptureHandler(this);
        }
    }

    private void initDecodeThreadPool() {
        // The hint restricts decoding to the QR formats in DecodeFormats.
        Hashtable<DecodeHintType, Object> hint = new Hashtable<>(3);
        hint.put(DecodeHintType.POSSIBLE_FORMATS, DecodeFormats.QR_CODE_FORMATS);

        // Any earlier pool is shut down first, so only one pool ever feeds results to the handler.
        if (decodeThreadPool != null) {
            decodeThreadPool.shutdown();
        }
        decodeThreadPool = new DecodeThreadPool(handler, hint);
    }

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void executeDecode(byte[] data, int width, int height) {
        // Frames that arrive before the pool exists, or after it is shut down and cleared, are
        // dropped.
        if (decodeThreadPool == null) {
            return;
        }

        decodeThreadPool.decode(data, width, height);
    }

    public void handleDecode(Result result) {
        // Reports activity to the inactivity timer before the result is checked, so even an empty
        // scan counts as activity.
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();

        String qrData = result.getText();
        // Empty text shows a toast and leaves the activity open to keep scanning; only non-empty
        // text is returned.
        if (TextUtils.isEmpty(qrData)) {
            Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
            return;
        }
        QRLog.logInfo(TAG, "scan data = " + qrData);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_QR_DATA, qrData);
        setResult(RESULT_CODE_QR_DATA, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = createContentView(this);
        setContentView(view);

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_UI_TITLE);
        if (title != null) {
            viewfinderView.setTitle(title);
        }
        String tip = intent.getStringExtra(EXTRA_UI_TIP);
        if (tip != null) {
            viewfinderView.setTip(tip);
        }

        init();

        // From Android 6.0 on, camera permission is requested at runtime if it has not been
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (decodeThreadPool != null) {
            decodeThreadPool.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // The pool, the player and the inactivity timer are released here, since they outlive
        // pause and resume.
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is set to null so that the next initCamera builds a new one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }

        CameraManager.get().closeDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The decoder must report to the handler that initCamera makes anew.
            initCamera(surfaceHolder);
            initDecodeThreadPool();
        } else {
            // With no surface yet, camera setup waits for surfaceCreated; the push-buffer type is
            // the setting older Android versions need for a camera preview.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        playBeep = true;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Beeping is turned off when the ringer is silent or set to vibrate, and is checked again
        // on every resume.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();

        vibrate = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag check keeps a second surfaceCreated from opening the camera and replacing the
        // decode pool twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
            initDecodeThreadPool();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for a new surface before opening the
        // camera.
        hasSurface = false;
    }
}
