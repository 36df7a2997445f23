/*
 * Hosts a content area that holds either the seed-burning fragment or the profile-configuration
 * fragment, plus handlers that talk to an OTP card over NFC through the card SDK singleton. On
 * create it loads the saved profile and fragment kind from private preferences with Gson, shows
 * the burning fragment, registers a connection listener and loads the native library. On resume it
 * enables foreground NFC dispatch for IsoDep tags and at once tries to connect and read the card;
 * on stop it writes the profile back. Burns run on worker threads and report back on the UI thread
 * through displayInfo, which shows messages only when the current fragment allows them.
 */
package com.valvodex.nfcburner2;

import android.Manifest;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mividex.esotpcardsdk.nfc.EsNfcHelper;
import com.mividex.esotpcardsdk.nfc.NfcConnectStateListener;
import com.mividex.esotpcardsdk.otpcard.EsOtpCard;
import com.mividex.esotpcardsdk.otpcard.EsOtpException;
import com.mividex.esqrscanner.QRScannerActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.valvodex.nfcburner2.profile.Profile;
import com.valvodex.nfcburner2.ui.BurningSeedFragment;
import com.valvodex.nfcburner2.ui.ConfigureProfileFragment;
import com.valvodex.nfcburner2.ui.FragmentType;
import com.valvodex.nfcburner2.ui.behaviour.Connectable;
import com.valvodex.nfcburner2.ui.dialog.DialogHelper;
import com.valvodex.nfcburner2.utils.MaskedTextWatcher;
import com.valvodex.nfcburner2.utils.QrCodeInfo;
import com.valvodex.nfcburner2.utils.Util;

import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity
{
    /**
     * Mirrors the SDK connection state and is changed only through setConnected, so the visible
     * Connectable fragment is told as well; the listener reads it to drop repeated connect or
     * disconnect events.
     */
    private boolean isConnected = false;
    /**
     * Shared with the fragments and read by every burn method; never null after read() in
     * onCreate, and persisted by save() in onStop.
     */
    public Profile profile;
    public boolean isConnected()
    {
        return this.isConnected;
    }
    /**
     * Restored by read() and written back by save(); it falls back to the burning fragment when
     * nothing usable is stored.
     */
    public FragmentType currentFragment;
    /**
     * The new state is pushed to the fragment in flContent only if that fragment implements
     * Connectable and has its views; one that the system restores gets them, and the state, later.
     */
    private void setConnected(boolean status)
    {
        // The flag is stored before the fragment is notified, so an onConnected implementation
        // that calls isConnected() already sees the new value.
        isConnected = status;
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if(content instanceof  Connectable && content.getView() != null)
        {
            ((Connectable)content).onConnected(isConnected);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_main );
        // The profile is loaded before the first fragment transaction, so fragments that read
        // profile find it non-null.
        read();
        initializeNavigation();

        initializeFields();
        initializeData();
        // Must follow initializeData, because the listener is attached to esOtpCard, which is
        // assigned there.
        initializeListeners();

        // On a repeated create this call is harmless, since System.loadLibrary ignores a second
        // load of the same library in the same class loader.
        System.loadLibrary("esotpcommon");

        // Missing or disabled NFC only produces a message, and the activity keeps running;
        // displayInfo still decides whether that message appears.
        if( !EsNfcHelper.isSupportNfc( getApplicationContext() ) )
        {
            displayInfo( "This mobile phone does not support NFC!", false, null);
        }
        else
        {
            if( !EsNfcHelper.checkNfcOpen( this ) )
            {
                displayInfo( "Please open NFC!", false, null);
            }
        }
    }
    private void read()
    {
        Gson gson = new Gson();
        // Both values live in this activity's own preferences under the keys "profile" and
        // "fragment"; when the stored JSON decodes to null, a default is used instead.
        Profile item = gson.fromJson(getPreferences(Context.MODE_PRIVATE).getString("profile", ""), Profile.class);
        if (item != null)
        {
            profile = item;
        }
        else
        {
            profile = new Profile();
        }
        FragmentType fragment = gson.fromJson(getPreferences(Context.MODE_PRIVATE).getString("fragment", ""), FragmentType.class);
        if (fragment != null)
        {
            currentFragment = fragment;
        }
        else
        {
            currentFragment = FragmentType.BURNING_SEED_FRAGMENT;
        }
    }
    /**
     * Uses the same keys read() uses. Each apply() commits the editor's pending changes
     * asynchronously, so the data may not be on disk yet when onStop returns.
     */
    private void save()
    {
        SharedPreferences.Editor sharedPref = getPreferences(Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        sharedPref.putString("profile", gson.toJson(profile));
        sharedPref.apply();
        sharedPref.putString("fragment", gson.toJson(currentFragment));
        sharedPref.apply();
    }
    /**
     * Replaces whatever is in flContent with a new burning fragment and adds no back-stack entry,
     * so this fragment is the base that closeConfig returns to.
     */
    private void initializeNavigation()
    {
        BurningSeedFragment mMainFragment = BurningSeedFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flContent, mMainFragment);
        fragmentTransaction.commit();
    }
    private NavigationView nvDrawer;
    /**
     * Undoes the transaction pushed by openConfig. executePendingTransactions runs the pop
     * immediately, so findFragmentById already returns the re-shown burning fragment, which is
     * then asked to updateData.
     */
    public void closeConfig()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        fragmentManager.executePendingTransactions();
        Fragment content = fragmentManager.findFragmentById(R.id.flContent);
        if(content instanceof BurningSeedFragment)
        {
            ((BurningSeedFragment)content).updateData();
        }
    }
    /**
     * Called on the UI thread only after a successful burnSeed; nothing happens when the burning
     * fragment is not the content.
     */
    public void onBurnResult()
    {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if(content instanceof BurningSeedFragment)
        {
            ((BurningSeedFragment)content).hideBurnBtn();
        }
    }

    /**
     * Hides the current content instead of replacing it, so the burning fragment keeps its state.
     * The config fragment is found by tag and re-shown if it still exists, otherwise it is added.
     * The single back-stack entry lets closeConfig or Back undo the hide and the add in one step.
     * The local currentFragment shadows the field of the same name.
     */
    public void openConfig()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.flContent);
        Fragment configFragment = fragmentManager.findFragmentByTag("CONFIGURE_FRAGMENT");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(currentFragment != null)
        {
            transaction.hide(currentFragment);
        }
        if(configFragment == null)
        {
            configFragment = ConfigureProfileFragment.newInstance();
            transaction.add(R.id.flContent,configFragment,"CONFIGURE_FRAGMENT");
        }
        else
        {
            transaction.show(configFragment);
        }
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /********************************************************************************
     *  Private fields
     ********************************************************************************/
    private NfcAdapter mNfcAdapter;

    /**
     * SDK singleton from EsOtpCard.getInstance(); it is used on the UI thread and on the burn
     * threads alike.
     */
    private EsOtpCard esOtpCard;

    /**
     * The intent handed to connectNfc: the launch intent at first, then each intent that
     * foreground dispatch delivers to onNewIntent.
     */
    private Intent mNfcIntent;
    private IntentFilter[] mIntentFilter = null;
    private PendingIntent mPendingIntent = null;
    private String[][] mTechList = null;

    /**
     * Holds the current toast so that showAToast can cancel it before showing the next one, which
     * keeps messages from queueing.
     */
    private Toast toast;
    private EditText mEtUtcTime;
    private Vibrator vibrator;

    /********************************************************************************
     *  Initialize methods
     ********************************************************************************/
    private void initializeFields()
    {
        setConnected(false);
        // Created up front so that the first showAToast call has a toast to cancel.
        toast = new Toast(getApplicationContext());
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void initializeData()
    {
        esOtpCard = EsOtpCard.getInstance();

        mNfcAdapter = EsNfcHelper.getNfcAdapter( this );
        mNfcIntent = getIntent();

        try
        {
            // The constructor declares MalformedMimeTypeException; if it is thrown, mIntentFilter
            // stays null.
            mIntentFilter = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")
            };
        } catch( IntentFilter.MalformedMimeTypeException e )
        {
            e.printStackTrace();

        }
        // Dispatch is limited to tags that expose the IsoDep technology.
        mTechList = new String[][]{
                new String[]{IsoDep.class.getName()}
        };

        // mutable so that the system can attach the discovered tag to the intent
        mPendingIntent = PendingIntent.getActivity( this, 0,
                new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE );
    }

    private void initializeListeners()
    {
        // Each callback acts only on a real change of state, checked before posting; the flag
        // itself is set on the UI thread inside the posted block, together with the message.
        esOtpCard.addConnectStateListener(new NfcConnectStateListener()
        {
            @Override
            public void onConnected()
            {
                if (!isConnected)
                {
                    runOnUiThread(() ->
                    {
                        displayInfo("Connection established", false, "");
                        setConnected(true);
                    });
                }
            }

            @Override
            public void onDisConnected()
            {
                if (isConnected)
                {
                    runOnUiThread(() ->
                    {
                        displayInfo("Disconnected", false, null);
                        setConnected(false);
                    });
                }
            }
        });
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent(intent);
        // Only stores the intent. The connect and read happen in onResume, which runs after
        // onNewIntent when dispatch brings the activity back to the front.
        mNfcIntent = intent;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Foreground dispatch may only be active while the activity is resumed, so it is switched
        // off here and enabled again in onResume.
        if( mNfcAdapter != null )
            mNfcAdapter.disableForegroundDispatch( MainActivity.this );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if( mNfcAdapter != null )
        {
            mNfcAdapter.enableForegroundDispatch( this, mPendingIntent, mIntentFilter, mTechList );
            // Runs on every resume, including the first one and each one after a tag intent; with
            // no tag present, both calls report failure through displayInfo. getCurrentFocus() may
            // be null, which is harmless because neither method uses its view argument.
            connect(getCurrentFocus());
            readOTPInfo(getCurrentFocus());
        }
    }

    public void showAToast(String text)
    {
        if (toast != null)
        {
            toast.cancel();
        }

        // The custom layout is inflated anew for each toast, and the toast is lifted above the
        // bottom edge by an offset that Util.dip2px computes from 128.
        View toastRoot = LayoutInflater.from(this).inflate(R.layout.toast_layout, null);
        TextView message = toastRoot.findViewById(R.id.toast_text);
        message.setText(text);
        toast = new Toast(getApplicationContext());
        toast.setView(toastRoot);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, Util.dip2px(this, 128.0F));
        toast.show();
    }

    /**
     * Messages appear only when the content is the configuration fragment, or the burning fragment
     * while tv_manual is GONE; otherwise they are dropped silently. With showDialog true, an info
     * dialog with dialogTitle is shown; otherwise a toast is shown and dialogTitle is unused.
     * Example: on the burning fragment with tv_manual visible, "Connection established" is never
     * seen.
     */
    public void displayInfo(String info, Boolean showDialog, String dialogTitle)
    {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        if ((currentFragment instanceof BurningSeedFragment
                && (findViewById(R.id.tv_manual).getVisibility() == View.GONE))
                || currentFragment instanceof ConfigureProfileFragment
        ) {
            if (showDialog) {
                DialogHelper.showInfoDialog(this, dialogTitle, info);
            } else {
                showAToast(info);
            }
        }
    }

    public void setButtonClickable( View button, boolean clickable )
    {
        button.setEnabled( clickable );
        // A disabled button is shown at half opacity, so its state is visible.
        button.setAlpha( clickable ? 1.0f : 0.5f );
    }

    public void hideSoftKeyboard( View v )
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void vibrate()
    {
        // A short 30 ms pulse, used as tap feedback by each card action.
        vibrator.vibrate( 30L );
    }

    public void scanQR( View v )
    {
        vibrate();
        // Without camera permission, this only requests it with request code 1;
        // onRequestPermissionsResult then starts the scanner, so the user needn't tap again. 291
        // is the code that onActivityResult matches.
        if ( ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA )
                != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, 1);
        }
        else
        {
            Intent intent = new Intent(this, QRScannerActivity.class);
            intent.putExtra( QRScannerActivity.EXTRA_UI_TITLE, getResources().getString(R.string.qr_title ));
            intent.putExtra( QRScannerActivity.EXTRA_UI_TIP, getResources().getString(R.string.qr_tip) );

            startActivityForResult( intent, 291 );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked, because exactly one permission is requested; the
        // "sensor" extra is added only on this path.
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
        {
            if ( requestCode == 1 )
            {
                Intent intent = new Intent(this, QRScannerActivity.class);
                intent.putExtra( "sensor", true );
                intent.putExtra( QRScannerActivity.EXTRA_UI_TITLE, getResources().getString(R.string.qr_title) );
                intent.putExtra( QRScannerActivity.EXTRA_UI_TIP, getResources().getString(R.string.qr_tip) );
                startActivityForResult( intent, 291 );
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only scanner results with request code 291 and the scanner's data result code are
        // handled. Any other result is ignored.
        if( requestCode == 291 && resultCode == QRScannerActivity.RESULT_CODE_QR_DATA )
        {
            String res = intent.getStringExtra( QRScannerActivity.EXTRA_QR_DATA );
            QrCodeInfo info = Util.parseQRCodeData( res );

            // A payload that Util.parseQRCodeData rejects produces an error dialog, subject to
            // displayInfo's fragment rule.
            if(info == null)
            {
                displayInfo("Invalid QR code", true, "Error");
                return;
            }

            Log.i(Constants.TAG, "info=" + info.toString());
            if ( info!=null)
            {
                if( info.getHexSeed() != null )
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    try
                    {
                        // If the content is the configuration fragment, the cast throws, and a
                        // null fragment fails on the next call. Either way the exception is only
                        // logged, and the profile seed is left unchanged because its assignment
                        // comes after the fragment update in the same try.
                        BurningSeedFragment currentFragment = (BurningSeedFragment) fragmentManager.findFragmentById(R.id.flContent);
                        currentFragment.setHexSeedText(info.getHexSeed(),true);
                        this.profile.getProfileSeed().setHexSeed(info.getHexSeed());
                    }catch(Exception e)
                    {
                        Log.i(Constants.TAG,"info = "+ e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * The view argument is unused. A null intent only produces the failure message; execution
     * still continues into connectNfc.
     */
    public void connect( View view )
    {
        vibrate();

        if( mNfcIntent == null )
            displayInfo(getResources().getString(R.string.failed_connect),false, null);

        try
        {
            if( !esOtpCard.connectNfc( mNfcIntent ) )
            {
                displayInfo(getResources().getString(R.string.failed_connect),false, "Error");
            }
        } catch( EsOtpException e )
        {
            displayInfo(getResources().getString(R.string.failed_connect),false, null);
            // For error code 4, the SDK's own message is shown in a dialog in addition to the
            // generic failure toast.
            if(e.getErrorCode()==4)
            {
                displayInfo(e.getErrorMsg(),true,"Error");
            }
        }
    }

    /**
     * Serial number and card time come from one SDK call, and null means the read failed. Example:
     * a map holding SN "123" and no time gives "Token detected:\nSN: 123". With auto-sync on, the
     * profile's UTC time is refreshed after every successful read.
     */
    public void readOTPInfo( View view )
    {
        vibrate();

        try
        {
            Map<Integer,String> tagsValue = esOtpCard.readSnAndTime();
            if( tagsValue == null )
            {
                displayInfo( getResources().getString( R.string.failed_read_info ), true, "Error");
                return;
            }

            String finalInfo = "Token detected:\n";
            // A missing tag is simply left out.
            if ( tagsValue.get( EsOtpCard.TLV_TAG_SN )!=null)
            {
                finalInfo = "Token detected:\n" + "SN: " + tagsValue.get( EsOtpCard.TLV_TAG_SN );
            }
            if( tagsValue.get( EsOtpCard.TLV_TAG_UTC_TIME ) !=null)
            {
                finalInfo += "\ntimestamp: " + tagsValue.get( EsOtpCard.TLV_TAG_UTC_TIME );
            }

            if ( profile.getProfileConfiguration().isAutoSync() )
            {
                profile.getProfileConfiguration().synchronizeUtcTime();
            }
            displayInfo(finalInfo, false, null);
        } catch( EsOtpException e )
        {
            displayInfo( e.getErrorMsg(), false, null);
        }
    }

    /**
     * Performs the same read as readOTPInfo but returns the text without the heading instead of
     * showing it; "" signals failure, whose reason goes through displayInfo. Example: only a time
     * T present gives "\ntimestamp: T", which starts with a newline.
     */
    public String getOTPInfo( )
    {
        vibrate();

        try
        {
            Map<Integer,String> tagsValue = esOtpCard.readSnAndTime();
            if ( tagsValue == null )
            {
                displayInfo( getResources().getString( R.string.failed_read_info), true, "Error");
                return "";
            }

            String finalInfo = "";
            if ( tagsValue.get( EsOtpCard.TLV_TAG_SN )!=null)
            {
                finalInfo = "SN: " + tagsValue.get( EsOtpCard.TLV_TAG_SN );
            }
            if( tagsValue.get( EsOtpCard.TLV_TAG_UTC_TIME ) !=null)
            {
                finalInfo += "\ntimestamp: " + tagsValue.get( EsOtpCard.TLV_TAG_UTC_TIME );
            }

            if ( profile.getProfileConfiguration().isAutoSync() )
            {
                profile.getProfileConfiguration().synchronizeUtcTime();
            }

            return finalInfo;
        } catch( EsOtpException e )
        {
            displayInfo( e.getErrorMsg(), false, null);
            return "";
        }
    }
    /**
     * Alias that forwards to burnSeed with the same view.
     */
    public void burnS( View view )
    {
        burnSeed( view );
    }
    /**
     * The progress dialog cannot be cancelled and is dismissed on every outcome inside the posted
     * UI block. Resource strings are fetched on the worker thread before posting, and the profile
     * is read from that thread too.
     */
    public void burnSeed(View view)
    {
        vibrate();
        ProgressDialog progressDialog = new ProgressDialog(this);
        final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.es_shape_dialog_bg);
        // requireNonNull fails at once with a NullPointerException if the dialog has no window,
        // instead of failing later.
        Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(drawable);

        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_burn));
        progressDialog.show();

        new Thread(() ->
        {
            //synchronize UTC time first
            if (profile.getProfileConfiguration().isAutoSync())
            {
                profile.getProfileConfiguration().synchronizeUtcTime();
            }

            try
            {
                // The configuration is written first, and the seed only if that returned true,
                // because && short-circuits; either false gives the generic failure. Unlike
                // burnConfig, the UTC time here comes from the profile rather than the text field,
                // and the same customer key goes to both calls.
                if (esOtpCard.burnConfiguration(
                        profile.getProfileSettings().getCustomerKey(),//key
                        profile.getProfileConfiguration().getTimeStep(), //time step
                        profile.getProfileSettings().getStandByTime(), //standby time
                        profile.getProfileConfiguration().gethMacAlgorithm(), //HMAC algorithm
                        profile.getProfileConfiguration().getUtcTimeLong(), //utc time
                        -1 //TimeZone
                ) && esOtpCard.burnSeed(profile.getProfileSeed().getHexSeed(), profile.getProfileSettings().getCustomerKey()))
                {
                    final String successBurn = getResources().getString(R.string.success_burn);
                    runOnUiThread(() ->
                    {
                        progressDialog.dismiss();
                        displayInfo(successBurn, true, "Success");
                        // Runs only on the success path, so the burn button stays visible after a
                        // failure.
                        onBurnResult();
                    });
                }
                else
                {
                    final String failedBurn = getResources().getString(R.string.failed_burn);
                    runOnUiThread(() ->
                    {
                        progressDialog.dismiss();
                        displayInfo(failedBurn, true, "Error");
                    });
                }
            } catch (EsOtpException e) {
                final String errorMsg = e.getErrorMsg();
                runOnUiThread(() ->
                {
                    progressDialog.dismiss();
                    displayInfo(errorMsg, true, "Error");
                });
            }
        }).start();
    }

    /**
     * Reads the raw, unmasked input of et_utc_time and accepts only exactly 14 characters that
     * Util.parseDateToSecUTCTimeStamp converts. Empty text, any other length, or a parser result
     * of -1 all yield -2, the invalid marker that burnConfig checks. Example: 13 characters
     * returns -2 without parsing.
     */
    private long getUTCTime()
    {
        mEtUtcTime = findViewById( R.id.et_utc_time );
        String utcTime = MaskedTextWatcher.MaskedTextWatcherHelper.getRawInput( mEtUtcTime );

        if( !TextUtils.isEmpty( utcTime ) && utcTime.length() == 14 )
        {
            long utcLong = Util.parseDateToSecUTCTimeStamp( utcTime );

            if( utcLong == -1 )
                return -2;

            return utcLong;
        }
        else
        {
            return -2;
        }
    }

    public void burnConfig( View v )
    {
        vibrate();
        // Rejects the request when either the profile's stored UTC value or the field's value is
        // the -2 marker.
        if( profile.getProfileConfiguration().getUtcTimeLong() == -2 || getUTCTime() == -2 )
        {
            displayInfo( "Please input the correct UTC Time", true, "Error");
            return;
        }
        else
        {
            if( profile.getProfileConfiguration().isAutoSync() )
            {
                // With auto-sync on, the profile time is synchronised and written into the field
                // before the thread starts, so the getUTCTime call inside the worker reads the
                // updated text.
                profile.getProfileConfiguration().synchronizeUtcTime();
                //if auto sync, update data
                mEtUtcTime = findViewById( R.id.et_utc_time );
                mEtUtcTime.setText(profile.getProfileConfiguration().getUtcTime());
            }
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.es_shape_dialog_bg);
        Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(drawable);

        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_burn));
        progressDialog.show();

        new Thread(() ->
        {
            try
            {
                boolean burnConfigResult = esOtpCard.burnConfiguration(
                        profile.getProfileSettings().getCustomerKey(),//key
                        profile.getProfileConfiguration().getTimeStep(), //time step
                        profile.getProfileSettings().getStandByTime(), //standby time
                        profile.getProfileConfiguration().gethMacAlgorithm(), //HMAC algorithm
                        getUTCTime(), //utc time
                        -1 //TimeZone
                );
                if (burnConfigResult)
                {
                    final String successBurn = getResources().getString(R.string.success_burn_config);
                    runOnUiThread(() ->
                    {
                        progressDialog.dismiss();
                        displayInfo(successBurn, true, "Success");
                    });
                }
                else
                {
                    final String failedBurn = getResources().getString(R.string.failed_burn_config);
                    runOnUiThread(() ->
                    {
                        progressDialog.dismiss();
                        displayInfo(failedBurn, true, "Error");
                    });
                }
            } catch (EsOtpException e) {
                // The SDK error code is logged in hexadecimal before the message is shown.
                Log.i(Constants.TAG, String.format("burnConfig ErrorCode=%x", e.getErrorCode()));
                final String errorMsg = e.getErrorMsg();
                runOnUiThread(() ->
                {
                    progressDialog.dismiss();
                    displayInfo(errorMsg, true, "Error");
                });
            }
        }).start();
    }

    @Override
    protected void onStop()
    {
        // Profile and fragment kind are persisted each time the activity stops, before the
        // superclass runs its own stop handling.
        save();
        super.onStop();
    }
}
