/*
 * Records audio for up to about two minutes to the path from FileHelper, while the screen shows
 * elapsed seconds on a progress bar and a label next to a pulsing mic icon. Recording starts at
 * the end of onCreate. A tap on the container, a back press, or the timer reaching 121 calls
 * stopRecording, which ends the recording and opens EffectsActivity. onDestroy releases the
 * recorder if it is still held. The activity also passes ad SDK callbacks on to LoadingManager and
 * places banners into adView.
 */
package com.almefen.changer;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.almefen.changer.Helpers.Constants;
import com.almefen.changer.Helpers.ExtAudioRecorder;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.Helpers.LoadingManager;
import com.almefen.changer.customComponents.AutoResizeTextView;

import java.util.Timer;
import java.util.TimerTask;

public class RecordingActivity extends CMSActivity {
    RelativeLayout adView;
    LinearLayout containerL;
    FontsHelper font;
    AutoResizeTextView recordingInfo;
    AutoResizeTextView timeT;
    ImageView micI;

    Animation scaleDown;
    Animation scaleUp;
    int recordingTime;
    Timer recordingTimer;
    TimerTask recordingTimerTask;
    ProgressBar progressBar;
    ExtAudioRecorder extAudioRecorder;
    DisplayMetrics metrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_recording);
        font = new FontsHelper(this);

        adView = (RelativeLayout) findViewById(R.id.adView);

        micI=(ImageView)findViewById(R.id.micI);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        timeT=(AutoResizeTextView)findViewById(R.id.timeT);
        timeT.setTypeface(font.font);
        recordingInfo=(AutoResizeTextView)findViewById(R.id.recordingInfo);
        recordingInfo.setTypeface(font.font);

        metrics = getResources().getDisplayMetrics();
        // On screens under 480 pixels tall, the spacer shrinks to 10 pixels wide, zero height and
        // zero weight to free room.
        if(metrics.heightPixels<480){
            View emptyView1=findViewById(R.id.emptyView1);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    10,
                    0,0);
            emptyView1.setLayoutParams(params2);

            if(metrics.heightPixels<400){
                View emptyView2=findViewById(R.id.emptyView1);
                emptyView2.setLayoutParams(params2);
            }
        }


        containerL=(LinearLayout)findViewById(R.id.containerL);
        containerL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        });

        // java.util.Timer runs its task on a background thread, so view updates go through
        // runOnUiThread.
        recordingTimer = new Timer();
        recordingTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Counts whole seconds on the Timer thread; the bar and the label show the value
                // on the UI thread.
                recordingTime++;
                RecordingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(recordingTime);
                        // Formats the seconds as m:ss: 65 gives minute 1 and second 5, shown as
                        // 1:05, and 130 gives 2:10.
                        int minute=recordingTime / 60;
                        int second=recordingTime- (minute*60);

                        if(second<10){
                            timeT.setText(String.valueOf(minute)+":"+"0"+String.valueOf(second));
                        }else{
                            timeT.setText(String.valueOf(minute)+":"+String.valueOf(second));
                        }
                    }
                });

                // Stops at 121 ticks: the first tick runs at delay 0, so 121 ticks span about 120
                // seconds. stopRecording runs here on the Timer thread, not the UI thread; the
                // task cancels only itself, as onStop may have taken the timer already.
                if(recordingTime>=121){
                    cancel();
                    stopRecording();
                }
            }
        };

        // The first run happens at once and then every 1000 ms after it, so the label reads 0:01
        // right away.
        recordingTimer.schedule(recordingTimerTask, 0, 1000);

        scaleDown = AnimationUtils.loadAnimation(RecordingActivity.this,
                R.anim.scale_down);
        // The two animations restart each other when they end, so the icon pulses until the screen
        // goes. Both are loaded before the first start below.
        scaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                micI.startAnimation(scaleUp);
            }
        });

        scaleUp = AnimationUtils.loadAnimation(RecordingActivity.this,
                R.anim.scale_up);
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                micI.startAnimation(scaleDown);
            }
        });
        micI.startAnimation(scaleDown);

        // Recording begins only once the views, the timer and the animation are set up.
        extAudioRecorder = ExtAudioRecorder.getInstanse(RecordingActivity.this,false);
        extAudioRecorder.setOutputFile(FileHelper.getFilePath(RecordingActivity.this));
        extAudioRecorder.prepare();
        extAudioRecorder.start();
    }

    /**
     * Can be reached from a tap, back press or the timer, so it may run more than once; only the
     * first call stops and releases the recorder and starts EffectsActivity.
     */
    public synchronized void stopRecording(){
        if (extAudioRecorder != null) {
            extAudioRecorder.stop();
            extAudioRecorder.release();
            extAudioRecorder = null;
        } else {
            return;
        }

        // finish removes this screen, so leaving the effects screen does not return here.
        Intent i=new Intent(RecordingActivity.this,EffectsActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen stops the seconds count; the recorder is released only in
        // stopRecording or onDestroy.
        if (recordingTimer!=null){
            recordingTimer.cancel();
            recordingTimer=null;
        }
    }

    @Override
    protected synchronized void onDestroy() {
        // Leaving while recording ends the clip here, without moving on to the effects.
        if (extAudioRecorder != null) {
            extAudioRecorder.stop();
            extAudioRecorder.release();
            extAudioRecorder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        stopRecording();
    }

    //
    // CMS Delegate
    //

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        super.bannerAvaiableForActionID(actionID);
        // Any earlier banner is removed before the new one is added.
        ViewGroup bannerView = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner_new));
        if (bannerView != null) {
            adView.removeAllViews();
            adView.addView(bannerView);
        }
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        // LoadingManager closes its overlay and shows the start interstitial.
        LoadingManager.getInstance().startInterstitialAvaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        // LoadingManager closes its overlay without an interstitial.
        LoadingManager.getInstance().startInterstitialUnavaiableForActionID();
        KPNMain.INSTANCE.start(this);
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // The overlay is shown again after a restart only when the stored setting equals YES,
        // ignoring case.
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start_new), Constants.getInstance().getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
    }
}
