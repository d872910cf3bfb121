/*
 * Shows the voice effects for the current recording, plays them through a native FMOD-based
 * engine, and passes save, share, ringtone and notification requests on to SaveActivity. onCreate
 * builds the rows from two string arrays and inserts placeholder rows for ads. A short timer then
 * starts the native main loop on a worker thread and calls setStateCreate. The lifecycle callbacks
 * forward to the native setState methods, and onDestroy waits for that thread before closing FMOD.
 * A file action records the chosen action and effect in fields, passes permission checks, and
 * resumes in doAction, possibly after a dialog, a settings screen or a permission callback.
 */
package com.almefen.changer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.Helpers.Constants;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.Helpers.LoadingManager;
import com.almefen.changer.adapters.EffectsRecyclerViewAdapter;
import com.almefen.changer.customComponents.OptionDialog;

import java.util.ArrayList;

import org.fmod.FMOD;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class EffectsActivity extends CMSActivity implements EffectsRecyclerViewAdapter.EffectClickInterface,OptionDialog.OptionDialogInterface{

    /**
     * 102 serves both the runtime storage request and the app-details settings screen, and 103
     * serves the write-settings screen; onActivityResult branches on these values.
     */
    static final int REQUEST_EXTERNAL_STORAGE_CODE = 102,
            REQUEST_WRITE_SETTINGS_CODE=103;
    /**
     * Runs mainRun, so the native main call stays off the UI thread; it is created when the start
     * timer finishes and joined in onDestroy.
     */
    private Thread mThread;
    private SharedPreferences mPrefs;
    static
    {
        // Three pairs of FMOD library names are tried in turn, and a pair that fails to load is
        // skipped silently, so whichever variant is packaged gets loaded.
        try { System.loadLibrary("fmodD"); System.loadLibrary("fmodstudioD"); } catch (UnsatisfiedLinkError e) {}
        try { System.loadLibrary("fmodL"); System.loadLibrary("fmodstudioL"); } catch (UnsatisfiedLinkError e) {}
        try { System.loadLibrary("fmod");  System.loadLibrary("fmodstudio");  } catch (UnsatisfiedLinkError e) {}

        // These two loads are unguarded, so a missing library makes class initialisation fail.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("mylibrary");
    }
    RecyclerView effectLists;
    RelativeLayout myRecordingsR, recordNewR;
    LinearLayoutManager mLinearLayoutManager;
    EffectsRecyclerViewAdapter adapter;
    /**
     * Parallel arrays from resources: effectsImage[i] names the drawable for the effect
     * effectsName[i], and i becomes that effect's position.
     */
    String[] effectsName;
    String[] effectsImage;
    /**
     * Holds EffectItem rows mixed with EmptyItem or NativeAdItem placeholders, so a list index is
     * not the same as an effect position.
     */
    ArrayList<Object>effects= new ArrayList<>();
    RelativeLayout adView;
    ProgressBar progressBar1;
    boolean showOnLoad=false;
    boolean isNativeAdLoaded=false;
    /**
     * Pending file action: 0 save, 1 ringtone, 2 notification, 3 share; the initial -1 matches no
     * case in doAction.
     */
    int currentAction=-1;
    int currentEffectId=-1;
    CountDownTimer startTimer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effects);
        // Without a current recording nothing can be played, so the activity closes before any
        // FMOD or native setup.
        if(!FileHelper.checkIfCurrentRecordingExist(this)){
            finish();
        }
        else {
            adView = (RelativeLayout) findViewById(R.id.adView);
            progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
            progressBar1.setVisibility(View.VISIBLE);
            // FMOD is initialised here, before the worker thread or any native state call can run.
            FMOD.init(this);
            myRecordingsR = (RelativeLayout) findViewById(R.id.myRecordingsR);
            myRecordingsR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EffectsActivity.this, MyRecordingsActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            recordNewR = (RelativeLayout) findViewById(R.id.recordNewR);
            recordNewR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EffectsActivity.this, RecordingActivity.class);
                    startActivity(intent);
                    finish();
                }
            });


            effectsName = getResources().getStringArray(R.array.effectsName);
            effectsImage = getResources().getStringArray(R.array.effectsImage);
            for (int i = 0; i < effectsName.length; i++) {
                // getIdentifier looks up the drawable by its name in this package, and the loop
                // index is stored as the effect position that callbacks later report.
                effects.add(new EffectItem(getResources().getIdentifier(effectsImage[i], "drawable", getPackageName()), effectsName[i],i));
            }
            // Worked example with 20 effects: an EmptyItem at index 3 makes 21 rows, which passes
            // the next check, and a second EmptyItem at 18 makes 22 rows; effect 3 then sits at
            // row 4 and effect 17 at row 19.
            if (effects.size() > 5)
                effects.add(3, new EffectsRecyclerViewAdapter.EmptyItem());

            if (effects.size() > 20)
                effects.add(18, new EffectsRecyclerViewAdapter.EmptyItem());

            adapter= new EffectsRecyclerViewAdapter(this,effects);
            adapter.setListener(this);
            effectLists = (RecyclerView)findViewById(R.id.effectLists);
            // The list stays hidden behind the progress bar until the start timer finishes.
            effectLists.setVisibility(View.INVISIBLE);
            effectLists.setAdapter(adapter);
            mLinearLayoutManager = new LinearLayoutManager(this);
            effectLists.setLayoutManager(mLinearLayoutManager);
            // Extras are present when this screen is reopened from elsewhere; the start then waits
            // 3000 ms instead of 1000 ms, and the list scrolls to the given effect.
            Bundle b=getIntent().getExtras();
            int startDelay=1000;
            if(b!=null){
                showOnLoad=true;
                // This local shadows the field, so the field keeps -1; when the key is missing it
                // stays 0 and the list scrolls to effect 0.
                int currentEffectId=0;
                if(b.containsKey("currentEffectId")) {
                    currentEffectId = b.getInt("currentEffectId");
                    CMSMain.showInterstitialForActionID(this,getString(R.string.cms_shareSaveRenameDeleteRingtoneNotif_new));
                }
                startDelay=3000;
                // Scrolls to the row of the effect id passed in, counting the ad placeholder rows.
                for (int k = 0; k < effects.size(); k++)
                    if (effects.get(k) instanceof EffectItem && ((EffectItem) effects.get(k)).getEffectPosition() == currentEffectId)
                        mLinearLayoutManager.scrollToPosition(k);


            }

            // The onTick interval does nothing; only onFinish matters, and it fires once after
            // startDelay.
            startTimer = new CountDownTimer(startDelay, 1000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    // A new Thread is built on each finish, then setStateCreate is called from the
                    // UI thread after the loop has been started.
                    mThread = new Thread(mainRun, "Example Main");
                    if (!mThread.isAlive())
                        mThread.start();
                    setStateCreate();
                    progressBar1.setVisibility(View.GONE);
                    effectLists.setVisibility(View.VISIBLE);
                }
            }.start();


        }

    }


    @Override
    protected void onStart() {

        super.onStart();
        setStateStart();

    }


    @Override
    protected void onStop() {

        // Before the native stop state, this sends the same 500 press and release that
        // clickStopButton sends.
        buttonDown(500,500);
        buttonUp(500);
        setStateStop();
        super.onStop();
        // Overwrites rows 3 and 18, where onCreate inserts placeholders on long lists, turning
        // native-ad rows back into empty ones when the CMS asks for it and the activity is only
        // being stopped.
        if(!isFinishing()&&CMSMain.shouldRemoveNativeAd()){
            if (effects.size() > 19) {
                effects.set(3, new EffectsRecyclerViewAdapter.EmptyItem());
                effects.set(18, new EffectsRecyclerViewAdapter.EmptyItem());
                if(adapter!=null){adapter.notifyDataSetChanged();}
            }
        }
    }


    @Override
    protected void onDestroy() {

        // A start still waiting is dropped, so no native thread starts after FMOD is closed.
        if (startTimer != null) startTimer.cancel();
        // Both native state calls come before join, so join blocks until native main returns;
        // FMOD.close runs only after that.
        setStateStop();
        setStateDestroy();

        // Gracefully wait for example code to finish execution
        try { if (mThread != null) mThread.join(); } catch (InterruptedException e) {}

        // Shutdown FMOD

        FMOD.close();



        super.onDestroy();

    }


    Runnable mainRun = new Runnable()
    {
        public void run()
        {
            // Runs on the worker thread; the stored int sample rate, 44100 if none is saved,
            // widens to the float parameter of main.
            mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            main(FileHelper.getFilePath(EffectsActivity.this), mPrefs.getInt("sampleRate", 44100));
        }
    };

    /**
     * Maps a clicked effect position to the native button number: with isNativeAdLoaded true,
     * position 7 becomes 6 while 5 stays 5; with it false, the value passes through unchanged.
     */
    private int effectId(int i){
        if(i>5&&isNativeAdLoaded){
            return i-1;
        }
        return i;
    }

    @Override
    public void clickPlayButton(int i) {
        for(int k=0;k<effects.size();k++){
            if(effects.get(k) instanceof EffectItem){
                if(((EffectItem)effects.get(k)).getEffectPosition()==i){
                    ((EffectItem)effects.get(k)).setPlaying(true);

                }
                else
                    ((EffectItem)effects.get(k)).setPlaying(false);
            }
        }
        Log.d("logiccc",String.valueOf(effectId(i)));
        buttonDown(effectId(i),effectId(i));
        buttonUp(effectId(i));
        adapter.notifyDataSetChanged();
    }
    /**
     * The flags are cleared on the calling thread, but the redraw is posted through runOnUiThread,
     * so this may be called off the UI thread.
     */
    public void setStop() {
        for(int k=0;k<effects.size();k++){
            if(effects.get(k) instanceof EffectItem){
                ((EffectItem)effects.get(k)).setPlaying(false);
            }
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               adapter.notifyDataSetChanged();
            }
        });

    }
    public void updateScreen(final String txt) {

        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    @Override
    public void clickStopButton() {
        buttonDown(500, 500);
        buttonUp(500);
    }

    @Override
    public void clickOptionButton(int pos) {
        // The window is resized to full screen after show, because the dialog's window layout is
        // applied once it is showing.
        OptionDialog opd=new OptionDialog(this,false,pos);
        opd.setListener(this);
        opd.show();
        opd.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        opd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Each of the four actions stores its code and effect, then goes through
     * checkPermissionAndRun; the same pattern follows for save, ringtone and notification.
     */
    @Override
    public void clickOnShare(int currentEffectId) {
        currentAction=3;
        this.currentEffectId=currentEffectId;
        checkPermissionAndRun();
    }
    /**
     * SaveActivity receives a type that differs from the action code: share sends type 1, save 0,
     * ringtone 2 and notification 3, and each path finishes this activity.
     */
    private void clickShareActivity(int currentEffectId){
        Intent intent=new Intent(this,SaveActivity.class);
        intent.putExtra("currentEffectId",currentEffectId);
        intent.putExtra("type",1);
        intent.putExtra("isNativeAdLoaded",isNativeAdLoaded);
        startActivity(intent);
        finish();
    }

    @Override
    public void clickOnSave(int currentEffectId) {
        currentAction=0;
        this.currentEffectId=currentEffectId;
        checkPermissionAndRun();

    }
    private void clickSaveActivity(int currentEffectId) {
        Intent intent=new Intent(this,SaveActivity.class);
        intent.putExtra("currentEffectId",currentEffectId);
        intent.putExtra("type",0);
        intent.putExtra("isNativeAdLoaded",isNativeAdLoaded);
        startActivity(intent);
        finish();
    }

    @Override
    public void clickAsRingtone(int currentEffectId) {
        currentAction=1;
        this.currentEffectId=currentEffectId;
        checkPermissionAndRun();
    }
    private void clickAsRingtoneActivity(int currentEffectId) {
        Intent intent=new Intent(this,SaveActivity.class);
        intent.putExtra("currentEffectId",currentEffectId);
        intent.putExtra("type",2);
        intent.putExtra("isNativeAdLoaded",isNativeAdLoaded);
        startActivity(intent);
        finish();
    }
    @Override
    public void clickAsNotific(int currentEffectId) {
        currentAction=2;
        this.currentEffectId=currentEffectId;
        checkPermissionAndRun();
    }
    private void clickAsNotificActivity(int currentEffectId) {
        Intent intent=new Intent(this,SaveActivity.class);
        intent.putExtra("currentEffectId",currentEffectId);
        intent.putExtra("type",3);
        intent.putExtra("isNativeAdLoaded",isNativeAdLoaded);
        startActivity(intent);
        finish();
    }
    @Override
    public void clickRename(int currentEffectId, String name) {

    }

    @Override
    public void clickDelete(int currentEffectId) {

    }
    /**
     * Replaces any existing banner rather than stacking banners; when the CMS has no view, the old
     * banner stays.
     */
    @Override
    public void bannerAvaiableForActionID(String actionID) {
        super.bannerAvaiableForActionID(actionID);

        ViewGroup bannerView = CMSMain.bannerViewForActionID(this , getString(R.string.cms_banner_new));
        if (bannerView != null) {
            adView.removeAllViews();
            adView.addView(bannerView);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, which happens when the request is interrupted, does nothing, and
        // the pending action stays stored.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doAction();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // When a rationale may still be shown, the user can ask again; otherwise the
                // system no longer prompts, so the only route is the app details screen, which
                // reports back to onActivityResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage));

                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(EffectsActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no), null);
                    builder.show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_settings));

                    builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            i.setData(uri);
                            startActivityForResult(i, REQUEST_EXTERNAL_STORAGE_CODE);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                }
            }
        }
    }
    /**
     * Below API 23 this returns true without asking; from 23 on, when canWrite is false it shows a
     * dialog and returns false, and the flow resumes in onActivityResult with 103.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if(Build.VERSION.SDK_INT >= 23)
        {
            retVal = Settings.System.canWrite(this);
            if(!retVal)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));

                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }
        }
        return retVal;
    }
    private void checkPermissionAndRun() {
        // Only ringtone (1) and notification (2) need the system-settings write permission, and
        // they must pass it before the storage check.
        if (currentAction==1||currentAction==2) {
            if (checkSystemWritePermission()) {
                checkStorageAndRun();
            }
        }
        else{
            checkStorageAndRun();
        }


    }
    /**
     * When storage access is already granted the action runs at once; otherwise it waits for
     * onRequestPermissionsResult.
     */
    private void checkStorageAndRun() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_CODE);
        } else {
            doAction();
        }
    }

    /**
     * Worked example: clickAsRingtone(4) stores action 1 and effect 4, so this opens SaveActivity
     * with currentEffectId 4 and type 2; with action -1 nothing happens.
     */
    private void doAction() {
        switch (currentAction){
            case 0:
                clickSaveActivity(currentEffectId);
                break;
            case 1:
                clickAsRingtoneActivity(currentEffectId);
                break;
            case 2:
                clickAsNotificActivity(currentEffectId);
                break;
            case 3:
                clickShareActivity(currentEffectId);
                break;

        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from app details does not report a grant, so the permission is checked again
        // here before the action runs.
        if (requestCode == REQUEST_EXTERNAL_STORAGE_CODE) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                doAction();
            }
        }
        else if(requestCode == REQUEST_WRITE_SETTINGS_CODE)
        {
            // The whole check runs again, so after write settings are granted the storage check
            // still follows.
            checkPermissionAndRun();
        }
    }
    @Override
    public void nativeAvaiableForActionID(String actionID) {
        super.nativeAvaiableForActionID(actionID);
            // Native rows are placed only when the constant nativeLists is YES, and at most once
            // at a time: nativeInListProgress blocks repeat scheduling during the 250 ms delay.
            if(Constants.getInstance().getValue("nativeLists")!=null&&Constants.getInstance().getValue("nativeLists").equals("YES")) {
                if(!isNativeAdded()&&!nativeInListProgress){
                    nativeInListProgress=true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The size check keeps both indexes in range; the redraw and the flag
                            // reset happen either way.
                            if (effects.size() > 19) {
                                effects.set(3, new EffectsRecyclerViewAdapter.NativeAdItem());
                                effects.set(18, new EffectsRecyclerViewAdapter.NativeAdItem());
                            }
                            if(adapter!=null){adapter.notifyDataSetChanged();}
                            nativeInListProgress=false;
                        }
                    }, 250);

                }
            }

    }
    boolean nativeInListProgress=false;
    /**
     * Returns true only when exactly two NativeAdItem rows are present, which is the number
     * nativeAvaiableForActionID inserts.
     */
    boolean isNativeAdded(){
        int numOfNative=0;
        for (int k=0;k<effects.size();k++){
            if (effects.get(k) instanceof EffectsRecyclerViewAdapter.NativeAdItem){
                numOfNative++;
            }
        }
        if(numOfNative==2){
            return true;
        }
        else{
            return false;
        }
    }
    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        // The available and unavailable start-interstitial callbacks both notify LoadingManager
        // and then call KPNMain.INSTANCE.start.
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        KPNMain.INSTANCE.start(this);

    }


    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }
    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // The last argument is true only when the constant showLoadingAfterCMSRestart equals YES,
        // ignoring case.
        LoadingManager.getInstance().cmsStarted(this,getString(R.string.cms_app_start_new), Constants.getInstance().getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
    }
    /**
     * Native entry points; main runs on mThread, while the others are called from lifecycle and
     * click handlers on the UI thread.
     */
    private native void main(String filePath, float rate);
    private native void buttonDown(int btnNum, int time);
    private native void buttonUp(int btnNum);
    private native void setStateCreate();
    private native void setStateStart();
    private native void setStateStop();
    private native void setStateDestroy();
    private native String getButtonLabel(int btnNum);
    private native void save(String saved, String original, float rate, int btnNum);

}
