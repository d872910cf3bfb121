/*
 * Lists the saved recordings folder, sorted by path, and keeps two structures in step: files holds
 * the File objects, and recordings holds one EffectItem per file whose position is that file's
 * index. Every click from the adapter or the option dialog arrives as such an index and is looked
 * up in files. For that reason a rename or delete is followed by loadRecordings, which rebuilds
 * both from disk. At most one MediaPlayer is alive at a time; stopPlaying releases it and clears
 * every row's playing flag. A default sound that needs the write-settings permission waits in
 * pendingRingtoneType and pendingId until onActivityResult. The CMS callbacks place the banner and
 * pass interstitial and start events on to LoadingManager and KPNMain.
 */
package com.almefen.changer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the saved recordings by name, plays them, and shares, sets as ringtone or notification
 * sound, renames or deletes them through the recordings variant of OptionDialog.
 */
public class MyRecordingsActivity extends CMSActivity implements EffectsRecyclerViewAdapter.EffectClickInterface,OptionDialog.OptionDialogInterface{

    /**
     * Ties the result of the write-settings screen back to onActivityResult.
     */
    static final int REQUEST_WRITE_SETTINGS_CODE=103;
    RelativeLayout adView;
    RecyclerView recordingsList;
    EffectsRecyclerViewAdapter adapter;
    /**
     * Typed Object because the adapter takes a list of mixed row types. Here every entry is an
     * EffectItem, which the casts in clickPlayButton and stopPlaying rely on.
     */
    ArrayList<Object> recordings = new ArrayList<>();
    /**
     * The files in list order; an EffectItem's position is its index here.
     */
    File[] files;
    /**
     * Null whenever nothing is playing; stopPlaying sets it back to null after release.
     */
    MediaPlayer mediaPlayer;
    /**
     * The dialog opened most recently. Each of its callbacks dismisses it first.
     */
    OptionDialog optionDialog;
    /**
     * A ringtone type that waits for the write-settings permission, and the recording it is for.
     */
    int pendingRingtoneType=-1, pendingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recordings);
        adView = (RelativeLayout) findViewById(R.id.adView);

        // The adapter is given this same list object, so loadRecordings refills it in place and
        // only has to notify.
        adapter = new EffectsRecyclerViewAdapter(this, recordings);
        adapter.setListener(this);
        recordingsList = (RecyclerView) findViewById(R.id.recordingsList);
        recordingsList.setAdapter(adapter);
        recordingsList.setLayoutManager(new LinearLayoutManager(this));
        loadRecordings();
    }

    private void loadRecordings() {
        files = FileHelper.getSavedRecordingsFolder(this).listFiles();
        // listFiles gives null when the folder cannot be listed. An empty array stands in, so the
        // screen shows no rows instead of failing.
        if (files == null) {
            files = new File[0];
        }
        // File compares by path, and all entries share one parent, so rows come in file-name
        // order; for example, "a.wav" comes before "b.wav".
        Arrays.sort(files);
        // Cleared before the refill so that positions restart at 0 and match the new files array.
        recordings.clear();
        for (int i = 0; i < files.length; i++) {
            recordings.add(new EffectItem(0, title(i), i));
        }
        adapter.notifyDataSetChanged();
    }

    private String title(int i) {
        // Only a trailing ".wav" is removed: "song.wav" shows as "song", while "song.mp3" shows
        // unchanged.
        return files[i].getName().replaceAll("\\.wav$", "");
    }

    @Override
    public void clickPlayButton(int i) {
        // Any earlier player is released and every flag is cleared before row i is marked, so at
        // most one row shows as playing.
        stopPlaying();
        ((EffectItem) recordings.get(i)).setPlaying(true);
        adapter.notifyDataSetChanged();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(files[i].getAbsolutePath());
            // prepare loads the file synchronously on the UI thread. On failure, stopPlaying
            // releases the half-built player and resets the row just marked.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            stopPlaying();
            return;
        }
        // When the clip ends by itself, the player is released and the row goes back to its play
        // state.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
        mediaPlayer.start();
    }

    @Override
    public void clickStopButton() {
        stopPlaying();
    }

    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        for (Object recording : recordings) {
            ((EffectItem) recording).setPlaying(false);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clickOptionButton(int pos) {
        // The true argument selects the recordings variant of the dialog. pos comes back as eId in
        // every callback.
        optionDialog = new OptionDialog(this, true, pos);
        optionDialog.setEffectTitle(title(pos));
        optionDialog.setListener(this);
        optionDialog.show();
        // Once shown, the dialog is stretched to the whole screen and drawn without the status
        // bar.
        optionDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        optionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void clickOnShare(int eId) {
        optionDialog.dismiss();
        startActivity(FileHelper.getShareIntent(this, files[eId]));
    }

    /**
     * Left empty: every row in this list is already a file in the saved recordings folder.
     */
    @Override
    public void clickOnSave(int eId) {
    }

    @Override
    public void clickAsRingtone(int eId) {
        setAsDefaultSound(eId, RingtoneManager.TYPE_RINGTONE);
    }

    @Override
    public void clickAsNotific(int eId) {
        setAsDefaultSound(eId, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * On API 23 and above the write-settings permission comes first: without it the settings
     * screen is offered, and onActivityResult tries again.
     */
    private void setAsDefaultSound(int eId, int ringtoneType) {
        optionDialog.dismiss();
        // canWrite exists only from API 23, so older versions take the else branch and set the
        // sound at once.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
            // Kept for onActivityResult. Cancel leaves these values set, but they are acted on
            // only after a later return finds the permission granted.
            pendingRingtoneType = ringtoneType;
            pendingId = eId;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.permission_denied));
            builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
            builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the write-settings page for this app rather than the
                    // general list.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.show();
        } else {
            FileHelper.setAsDefaultSound(this, files[eId], ringtoneType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three conditions must all hold: the right request code, a pending request (-1 means
        // none), and the permission now granted. resultCode is not read; canWrite alone decides.
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE && pendingRingtoneType >= 0 && Settings.System.canWrite(this)) {
            FileHelper.setAsDefaultSound(this, files[pendingId], pendingRingtoneType);
            // Cleared so that a later return from settings does not set the sound a second time.
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void clickRename(int eId, String newTitle) {
        optionDialog.dismiss();
        // Playback stops before the file changes, because the player and the playing flag refer to
        // the list as it is now.
        stopPlaying();
        // ".wav" is appended to the typed title, so "my voice" becomes "my voice.wav" in the same
        // folder.
        files[eId].renameTo(new File(files[eId].getParentFile(), newTitle + ".wav"));
        // The reload sorts again, so the renamed recording can move to a different index.
        loadRecordings();
    }

    @Override
    public void clickDelete(int eId) {
        optionDialog.dismiss();
        stopPlaying();
        // After the delete and reload, every later recording's index drops by one.
        files[eId].delete();
        loadRecordings();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends playback and frees the player.
        stopPlaying();
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        super.bannerAvaiableForActionID(actionID);
        // The banner replaces whatever the container held. When the library returns null, the
        // previous content stays.
        ViewGroup bannerView = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner_new));
        if (bannerView != null) {
            adView.removeAllViews();
            adView.addView(bannerView);
        }
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        // Both interstitial outcomes are handled alike: LoadingManager is told first, then KPNMain
        // is started.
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
        // The loading flag is true only when the showLoadingAfterCMSRestart setting equals "YES",
        // ignoring case.
        LoadingManager.getInstance().cmsStarted(this, getString(R.string.cms_app_start_new), Constants.getInstance().getValue("showLoadingAfterCMSRestart").equalsIgnoreCase("YES"));
    }
}
