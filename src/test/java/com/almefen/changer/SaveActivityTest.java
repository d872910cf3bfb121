/*
 * Robolectric tests cover rendering an effect to a named file through SaveActivity, reached from
 * the save, share, ringtone and notification options on EffectsActivity's rows. Each test records
 * a tone with EffectsActivityTest.startEffects and taps an option through clickOption. It then
 * hands the started intent to saveAs, which names the file, waits for SaveActivity to finish and
 * returns what it started. samples and crossings read a saved WAV back, so a pitch change shows as
 * more sign changes and a speed change as fewer samples. The controller field lets tearDown
 * destroy whichever effects screen is current.
 */
package com.almefen.changer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.almefen.changer.Helpers.FileHelper;
import com.almefen.changer.customComponents.CustomDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {

    /**
     * This is the permission the save option asks for before it starts SaveActivity.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Reassigned when a test rebuilds EffectsActivity, so tearDown destroys the latest one.
     */
    ActivityController<EffectsActivity> controller;

    /** Clicks an option of the effect in the list's row at position. */
    static void clickOption(EffectsActivity effects, int position, int option) {
        ListView list = (ListView) effects.findViewById(R.id.effectLists);
        list.getChildAt(position).findViewById(R.id.optionR).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    /** SaveActivity, from its intent, given the name; once it has finished and gone back, what it started, in order. */
    static List<Intent> saveAs(Intent intent, String name) throws InterruptedException {
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        // The name dialog is the latest dialog shown right after setup.
        CustomDialog nameDialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.nameT)).setText(name);
        nameDialog.findViewById(R.id.rightB).performClick();
        // Rendering runs off the main thread, so each step both sleeps and moves the main looper
        // 10 ms until the activity finishes, giving up after 10 s.
        for (int wait = 0; !save.isFinishing(); wait += 10) {
            assertTrue(wait < 10000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity hands back the newest start first, so inserting each intent at
        // index 0 rebuilds the order of starts.
        for (Intent next; (next = shadowOf(save).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        assertEquals(EffectsActivity.class.getName(), started.get(0).getComponent().getClassName());
        // The two defaults differ, so an id missing from both intents cannot pass as equal.
        assertEquals(intent.getIntExtra("currentEffectId", -1), started.get(0).getIntExtra("currentEffectId", -2));
        return started;
    }

    static File saved(String name) {
        // This is the recordings screen's folder, with ".wav" added to the name.
        return new File(FileHelper.getSavedRecordingsFolder(RuntimeEnvironment.getApplication()), name + ".wav");
    }

    static short[] samples(File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // ISO-8859-1 maps each byte to one char, so the index of "data" is its byte offset. Adding
        // 8 skips the tag and its 4-byte size, e.g. 36 + 8 = 44 for a 44-byte header.
        int data = new String(bytes, "ISO-8859-1").indexOf("data") + 8;
        // An odd trailing byte is dropped by the division.
        short[] samples = new short[(bytes.length - data) / 2];
        ByteBuffer.wrap(bytes, data, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** Sign changes a sample: twice the dominant frequency over the rate, for a tone. */
    static double crossings(short[] samples) {
        int count = 0;
        for (int i = 1; i < samples.length; i++) {
            // Zero counts as non-negative, so only a change between negative and non-negative is
            // counted.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                count++;
            }
        }
        // For the 440 Hz tone at 44100 Hz, this is about 880 / 44100, roughly 0.02.
        return count / (double) samples.length;
    }

    /** The effects screen over a recorded tone, with storage access granted. */
    EffectsActivity startWithStorage(double seconds) throws InterruptedException {
        controller = EffectsActivityTest.startEffects(seconds);
        // Storage is granted up front, so the options skip the storage request.
        shadowOf(controller.get().getApplication()).grantPermissions(STORAGE);
        return controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void saveRendersTheEffectIntoTheSavedRecordings() throws Exception {
        controller = EffectsActivityTest.startEffects(0.5);
        EffectsActivity effects = controller.get();
        // This is the recording before any effect, the reference for length and crossing rate.
        short[] original = samples(new File(FileHelper.getFilePath(effects)));

        // Without storage access the request comes first, and the save goes on when it is granted.
        clickOption(effects, 0, R.id.saveContainerL);
        // The first tap asks for storage instead of starting SaveActivity.
        assertEquals(STORAGE[0], shadowOf(effects).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(effects.getApplication()).grantPermissions(STORAGE);
        shadowOf(effects).clearNextStartedActivities();
        // 0 is PERMISSION_GRANTED; the result callback, called by hand, goes on with the save.
        effects.onRequestPermissionsResult(EffectsActivity.REQUEST_EXTERNAL_STORAGE_CODE, STORAGE, new int[]{0});
        Intent intent = shadowOf(effects).getNextStartedActivity();
        // Type 0 is the plain save; types 1, 2 and 3 below are share, ringtone and notification.
        assertEquals(0, intent.getIntExtra("type", -1));
        saveAs(intent, "High 1");
        short[] highPitch = samples(saved("High 1"));
        assertEquals(original.length, highPitch.length);
        // Row 0's render keeps every sample but raises the crossing rate by more than 30%.
        assertTrue(crossings(highPitch) > 1.3 * crossings(original));

        clickOption(effects, 2, R.id.saveContainerL);
        saveAs(shadowOf(effects).getNextStartedActivity(), "Fast 1");
        short[] fast = samples(saved("Fast 1"));
        // Row 2's render is shorter than 70% of the original length.
        assertTrue(fast.length < 0.7 * original.length);

        // EffectsActivity comes back at the effect.
        controller.pause().stop().destroy();
        // The rebuilt activity gets the effect id the same way SaveActivity's return intent
        // carries it.
        Intent back = new Intent(effects, EffectsActivity.class).putExtra("currentEffectId", 2);
        controller = Robolectric.buildActivity(EffectsActivity.class, back).setup();
        // After 3.1 s of looper time, the list must be scrolled so that row 2 is at the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.effectLists)).getFirstVisiblePosition());
    }

    @Test
    public void shareSendsTheRenderedFile() throws Exception {
        EffectsActivity effects = startWithStorage(0.2);
        clickOption(effects, 1, R.id.shareContainerL);
        Intent intent = shadowOf(effects).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("type", -1));

        // The chooser comes up above the effects.
        Intent chooser = saveAs(intent, "Low 1").get(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/wav", share.getType());
        File file = saved("Low 1");
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The file is longer than a 44-byte header, so samples were written.
        assertTrue(file.length() > 44);
    }

    @Test
    public void ringtoneAndNotificationAskForWriteSettingsThenSetTheFile() throws Exception {
        EffectsActivity effects = startWithStorage(0.2);
        ContentResolver resolver = effects.getContentResolver();
        AppOpsManager appOps = (AppOpsManager) effects.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op denied, the ringtone option first shows a dialog that leads
        // to system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), effects.getPackageName(), AppOpsManager.MODE_ERRORED);

        clickOption(effects, 0, R.id.setAsRingtoneContainerL);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(effects.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the button's handler through the looper, so the settings intent is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent settings = shadowOf(effects).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), effects.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, the settings result goes on to start SaveActivity for the
        // ringtone.
        shadowOf(effects).receiveResult(settings, 0, null);

        Intent intent = shadowOf(effects).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("type", -1));
        saveAs(intent, "Ring 1");
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(effects, RingtoneManager.TYPE_RINGTONE);
        // The ringtone's content must match the saved file byte for byte.
        assertArrayEquals(Files.readAllBytes(saved("Ring 1").toPath()), read(resolver, ringtone));

        clickOption(effects, 1, R.id.setAsNotificContainerL);
        // Access is held now, so the notification option starts SaveActivity at once.
        intent = shadowOf(effects).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("type", -1));
        saveAs(intent, "Note 1");
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(effects, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(Files.readAllBytes(saved("Note 1").toPath()), read(resolver, notification));
        // Setting the notification sound leaves the ringtone as it was.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(effects, RingtoneManager.TYPE_RINGTONE));
    }

    static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        // try-with-resources closes the stream even if reading fails.
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aBadOrEmptyNameIsRefused() throws Exception {
        EffectsActivity effects = startWithStorage(0.1);
        clickOption(effects, 0, R.id.saveContainerL);
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, shadowOf(effects).getNextStartedActivity()).setup().get();
        CustomDialog nameDialog = (CustomDialog) ShadowDialog.getLatestDialog();
        for (String name : new String[]{"bad/name", ""}) {
            // Earlier toasts are cleared so that each round checks its own.
            ShadowToast.reset();
            ((EditText) nameDialog.findViewById(R.id.nameT)).setText(name);
            nameDialog.findViewById(R.id.rightB).performClick();
            assertEquals(save.getString(R.string.specCharInfo), ShadowToast.getTextOfLatestToast());
            assertTrue(nameDialog.isShowing());
        }
        // Neither refused name leaves a file in the folder, and SaveActivity stays open for
        // another try.
        assertEquals(0, FileHelper.getSavedRecordingsFolder(save).list().length);
        assertFalse(save.isFinishing());
    }
}
