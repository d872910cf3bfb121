/*
 * Robolectric tests for MyRecordingsActivity's list of saved WAV files. They cover playing a row,
 * renaming and deleting through its dialogs, and sharing a file or setting it as the ringtone or
 * notification sound. setUp writes two small files into the saved-recordings folder and opens the
 * screen with the intent from the menu's tap, so every test starts with the rows "Hello" and
 * "World" in that order. The helpers title, clickOption and answer find a row's views by child
 * index, open its option dialog and answer the dialog that follows.
 */
package com.almefen.changer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.changer.Helpers.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyRecordingsActivityTest {

    /**
     * These are the two files setUp writes; tests check whether they exist, and what they contain,
     * after each action.
     */
    File hello, world;
    MyRecordingsActivity recordings;
    ListView list;

    /** Two saved recordings, and their screen opened from the menu's "My recordings". */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This is the same folder that SaveActivityTest writes its renders to.
        File folder = FileHelper.getSavedRecordingsFolder(RuntimeEnvironment.getApplication());
        hello = new File(folder, "Hello.wav");
        world = new File(folder, "World.wav");
        // Each file has three distinct bytes, so the ringtone and notification checks can tell
        // which file was copied: 1,2,3 is Hello and 4,5,6 is World.
        Files.write(hello.toPath(), new byte[]{1, 2, 3});
        Files.write(world.toPath(), new byte[]{4, 5, 6});
        MainMenuActivity menu = MainMenuActivityTest.startMenu();
        menu.findViewById(R.id.myRecordT).performClick();
        // The activity is built from the exact intent the menu started, so it receives whatever
        // extras the menu adds.
        recordings = Robolectric.buildActivity(MyRecordingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Runs what the screen queued during setup before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) recordings.findViewById(R.id.recordingsList);
    }

    String title(int row) {
        // getChildAt counts on-screen rows, which match adapter positions only while the whole
        // list fits, as two rows do here. Titles are file names without ".wav", so "Hello.wav"
        // reads "Hello".
        return ((TextView) list.getChildAt(row).findViewById(R.id.titleT)).getText().toString();
    }

    void clickOption(int row, int option) {
        list.getChildAt(row).findViewById(R.id.optionR).performClick();
        // The option dialog is the latest one shown, and option is the id of the entry to tap in
        // it.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    /** The name or confirmation dialog that the option opened: its text, then its button. */
    static void answer(String name, int button) {
        // A null name leaves the field untouched, for the delete confirmation, which is answered
        // by a button alone.
        if (name != null) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nameT)).setText(name);
        }
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void recordingsAreListedAndPlayed() {
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hello", title(0));
        assertEquals("World", title(1));
        // A saved file carries no effect, so the row's effect icon stays hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.effectI).getVisibility());

        DataSource source = DataSource.toDataSource(world.getAbsolutePath());
        // ShadowMediaPlayer prepares only sources it has been told about; this one lasts 500 ms
        // and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
        View play = list.getChildAt(1).findViewById(R.id.playR);
        play.performClick();
        assertEquals(source, shadowOf(recordings.mediaPlayer).getDataSource());
        assertTrue(recordings.mediaPlayer.isPlaying());
        // While the file plays, the row's button is drawn from btn_stop.
        assertEquals(R.drawable.btn_stop, shadowOf(play.getBackground()).getCreatedFromResId());

        // 600 ms passes the 500 ms length, so completion runs: the player is set to null, and the
        // row, looked up again in case it was redrawn, shows btn_play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(null, recordings.mediaPlayer);
        assertEquals(R.drawable.btn_play, shadowOf(list.getChildAt(1).findViewById(R.id.playR).getBackground()).getCreatedFromResId());
    }

    @Test
    public void renameRefusesABadNameAndRenamesTheFile() {
        clickOption(0, R.id.renameContainerL);
        // The rename dialog starts with the current name without its extension.
        assertEquals("Hello", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.nameT)).getText().toString());
        // A slash is refused with specCharInfo, and the file keeps its name.
        answer("bad/name", R.id.rightB);
        assertEquals(recordings.getString(R.string.specCharInfo), ShadowToast.getTextOfLatestToast());
        assertTrue(hello.exists());

        answer("Hello 2", R.id.rightB);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hello.exists());
        // The new name gets ".wav" back, and the row shows it once the looper has run the list
        // refresh.
        assertTrue(new File(hello.getParentFile(), "Hello 2.wav").exists());
        assertEquals("Hello 2", title(0));
    }

    @Test
    public void deleteRemovesTheFileOnlyAfterYes() {
        clickOption(1, R.id.deleteContainerL);
        // leftB cancels the deletion; rightB, below, confirms it.
        answer(null, R.id.leftB);
        assertTrue(world.exists());

        clickOption(1, R.id.deleteContainerL);
        answer(null, R.id.rightB);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(world.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Hello", title(0));
    }

    @Test
    public void shareRingtoneAndNotificationActOnTheChosenFile() throws Exception {
        clickOption(1, R.id.shareContainerL);
        Intent chooser = shadowOf(recordings).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent carries a file Uri for the chosen row's file, World.wav for row 1.
        assertEquals(Uri.fromFile(world), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Without write-settings access, its settings come first.
        AppOpsManager appOps = (AppOpsManager) recordings.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings app op denied, the app may not write system settings, so
        // choosing the ringtone first shows a dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), recordings.getPackageName(), AppOpsManager.MODE_ERRORED);
        clickOption(0, R.id.setAsRingtoneContainerL);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(recordings).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), recordings.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, the settings result resumes the pending ringtone action for row
        // 0, Hello.
        shadowOf(recordings).receiveResult(settings, 0, null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(recordings, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(new byte[]{1, 2, 3}, SaveActivityTest.read(recordings.getContentResolver(), ringtone));

        // Write access is held now, so the notification sound is set from row 1 at once, with no
        // dialog.
        clickOption(1, R.id.setAsNotificContainerL);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(recordings, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(new byte[]{4, 5, 6}, SaveActivityTest.read(recordings.getContentResolver(), notification));
    }
}
