/*
 * Loads the FMOD and native libraries when the class is first loaded. It then reads the effect
 * number and action type from the starting intent and shows the name dialog. On confirm, the
 * native save renders the current recording through the chosen effect, at the rate the recorder
 * stored, into a new WAV in the saved recordings folder. After that the UI thread acts on the type
 * and returns to EffectsActivity. The same currentEffectId is passed back so that screen returns
 * to the effect.
 */
package com.almefen.changer;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kpn.KPNMain;
import com.almefen.changer.Helpers.Constants;
import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.Helpers.LoadingManager;
import com.almefen.changer.customComponents.CustomDialog;

import java.io.File;

/**
 * Asks a name, renders the current recording through one effect into the saved recordings, then
 * saves (type 0), shares (1), or sets it as ringtone (2) or notification sound (3), and goes back
 * to EffectsActivity at that effect.
 */
public class SaveActivity extends CMSActivity implements CustomDialog.CustomDialogInterface {

    static
    {
        // Three library pairs are tried in turn. A pair not packaged with the app throws
        // UnsatisfiedLinkError, which is swallowed, so any of the three may be the one that loads.
        try { System.loadLibrary("fmodD"); System.loadLibrary("fmodstudioD"); } catch (UnsatisfiedLinkError e) {}
        try { System.loadLibrary("fmodL"); System.loadLibrary("fmodstudioL"); } catch (UnsatisfiedLinkError e) {}
        try { System.loadLibrary("fmod");  System.loadLibrary("fmodstudio");  } catch (UnsatisfiedLinkError e) {}

        // These two are loaded without a guard. If either is missing, class initialisation fails
        // and the activity cannot start.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("mylibrary");
    }
    RelativeLayout adView;
    int currentEffectId;
    int type;
    CustomDialog savingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        adView = (RelativeLayout) findViewById(R.id.adView);

        Bundle b = getIntent().getExtras();
        // Bundle.getInt gives 0 for an absent key, so a missing type means a plain save and a
        // missing effect means effect 0.
        currentEffectId = b.getInt("currentEffectId");
        type = b.getInt("type");

        CustomDialog nameDialog = new CustomDialog(this, 0);
        // The dialog's two buttons come back through clickOnLeft and clickOnRight.
        nameDialog.setListener(this);
        nameDialog.show();
        // -1 is MATCH_PARENT for both sizes, so the dialog fills the screen.
        nameDialog.getWindow().setLayout(-1, -1);
    }

    /**
     * The name dialog's Cancel: back to the effects without saving.
     */
    @Override
    public void clickOnLeft() {
        backToEffects(null);
    }

    /**
     * Renders on a thread of its own while the saving dialog shows; the dialog has no listener, so
     * back only hides it.
     */
    @Override
    public void clickOnRight(String name) {
        savingDialog = new CustomDialog(this, 2);
        savingDialog.show();
        savingDialog.getWindow().setLayout(-1, -1);

        // The typed name becomes the file name; for example, "hello" gives "hello.wav" inside "My
        // recordings".
        final File saved = new File(FileHelper.getSavedRecordingsFolder(this), name + ".wav");
        // The stored rate is an int widened to float for the native call. 44100 is used when the
        // recorder never stored one.
        final float rate = getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt("sampleRate", 44100);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // save blocks this worker thread until rendering ends. Its arguments are the
                // output path, the current recording, the rate and the effect number.
                save(saved.getAbsolutePath(), FileHelper.getFilePath(SaveActivity.this), rate, currentEffectId);
                // Dismissing the dialog, writing to the media store and starting activities all
                // run back on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        savingDialog.dismiss();
                        if (type == 2) {
                            FileHelper.setAsDefaultSound(SaveActivity.this, saved, RingtoneManager.TYPE_RINGTONE);
                        } else if (type == 3) {
                            FileHelper.setAsDefaultSound(SaveActivity.this, saved, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        // Only type 1 carries a share chooser back. Types 0, 2 and 3 return with
                        // none.
                        backToEffects(type == 1 ? FileHelper.getShareIntent(SaveActivity.this, saved) : null);
                    }
                });
            }
        }, "Save").start();
    }

    /**
     * EffectsActivity is started first, so that a share chooser given here comes up above it.
     */
    private void backToEffects(Intent share) {
        Intent intent = new Intent(this, EffectsActivity.class);
        intent.putExtra("currentEffectId", currentEffectId);
        startActivity(intent);
        if (share != null) {
            startActivity(share);
        }
        // Finishing after both starts keeps this screen out of the back stack, so back from the
        // effects does not return here.
        finish();
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        super.bannerAvaiableForActionID(actionID);
        ViewGroup bannerView = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner_new));
        if (bannerView != null) {
            adView.removeAllViews();
            adView.addView(bannerView);
        }
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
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
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start_new), Constants.getInstance().getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
    }

    private native void save(String saved, String original, float rate, int btnNum);
}
