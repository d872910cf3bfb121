/*
 * Robolectric tests record through RecordingActivity and read back the WAV file it writes.
 * feedMicrophone replaces what AudioRecord reads with a known tone, and startRecording opens the
 * screen from the menu and waits until the recorder's thread has taken every sample. recordTone
 * then taps to stop and move on to EffectsActivity; other tests build on these steps too. The
 * shared fed counter is how the test thread sees the recorder thread's progress, and tearDown
 * swaps in an empty source after each test.
 */
package com.almefen.changer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almefen.changer.Helpers.FileHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    /** A 440 Hz tone at 44100 Hz, as 16-bit samples. */
    static short[] tone(double seconds) {
        // For example, 0.3 s gives 44100 × 0.3 = 13230 samples.
        short[] tone = new short[(int) (44100 * seconds)];
        for (int i = 0; i < tone.length; i++) {
            // An amplitude of 8000 stays well inside the 16-bit range of ±32767, so no sample
            // wraps when cast.
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
        }
        return tone;
    }

    /** Feeds the microphone with the samples, then with nothing. */
    static void feedMicrophone(final short[] samples, final int[] fed) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // size is in bytes and each sample takes two, so a 4096-byte read takes up to 2048
                // samples and the last read takes what is left. Once every sample is used, count
                // is 0.
                int count = Math.min(size / 2, samples.length - fed[0]);
                // Samples are written as little-endian shorts, the byte order of 16-bit PCM in
                // WAV, so they can reach the file unchanged.
                ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, fed[0], count);
                fed[0] += count;
                if (count == 0) {
                    // With nothing left, the recorder keeps getting zero bytes; yielding gives
                    // other threads a turn between those reads.
                    Thread.yield();
                }
                // The method returns a byte count, not a sample count, just as AudioRecord's read
                // does.
                return count * 2;
            }
        });
    }

    /** The recording screen from the menu's tap, once the microphone has handed over the tone. */
    static ActivityController<RecordingActivity> startRecording(short[] tone) throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] fed = {0};
        feedMicrophone(tone, fed);
        MainMenuActivity menu = MainMenuActivityTest.startMenu();
        // The permission is granted before the tap, so the tap starts RecordingActivity instead of
        // asking for it.
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        menu.findViewById(R.id.startRecordT).performClick();
        // The mic's pulse never ends: frames come only when the test moves the clock.
        ShadowChoreographer.setPaused(true);
        ActivityController<RecordingActivity> controller =
                Robolectric.buildActivity(RecordingActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        RecordingActivity recording = controller.get();
        // The recorder reads on its own thread, so the test sleeps in 10 ms steps until every
        // sample is taken, failing after 10 s.
        for (int wait = 0; fed[0] < tone.length; wait += 10) {
            assertTrue(wait < 10000);
            Thread.sleep(10);
        }
        // A short extra wait lets the recorder's thread go on past its last read before the main
        // looper is idled.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The time shown must be from 0:01 to 0:09; the pattern rejects 0:00.
        assertTrue(((TextView) recording.findViewById(R.id.timeT)).getText().toString().matches("0:0[1-9]"));
        assertTrue(((ProgressBar) recording.findViewById(R.id.progressBar)).getProgress() >= 1);
        return controller;
    }

    /** Records the tone from the menu's tap to a tap on the recording screen. */
    static String recordTone(short[] tone) throws InterruptedException {
        ActivityController<RecordingActivity> controller = startRecording(tone);
        RecordingActivity recording = controller.get();
        // Tapping the screen stops recording, starts EffectsActivity and finishes this activity.
        recording.findViewById(R.id.containerL).performClick();
        assertEquals(EffectsActivity.class.getName(), shadowOf(recording).getNextStartedActivity().getComponent().getClassName());
        assertTrue(recording.isFinishing());
        // A back press after the tap moves on no second time.
        recording.onBackPressed();
        assertNull(shadowOf(recording).getNextStartedActivity());
        controller.pause().stop().destroy();
        return FileHelper.getFilePath(recording);
    }

    @After
    public void tearDown() {
        // Silence, not the host's endless stream, so that a recorder left running fills no disk.
        feedMicrophone(new short[0], new int[1]);
    }

    @Test
    public void recordingWritesTheMicrophoneIntoTheCurrentWav() throws Exception {
        short[] tone = tone(0.3);
        String path = recordTone(tone);

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The rate used is read from the app's private preferences under "sampleRate"; a 0 here
        // would mean none was stored.
        int rate = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("sampleRate", 0);
        assertEquals(44100, rate);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size at offset 4 counts everything after its own 8 bytes: 36 header bytes plus
        // the data, so 36 + 26460 = 26496 for 0.3 s.
        assertEquals(36 + tone.length * 2, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // Offset 20 holds the format code (1 for PCM) and offset 22 the channel count (1 for
        // mono). Offset 24 holds the rate and offset 34 the bits per sample.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(rate, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        // The data size at offset 40 is two bytes per sample, 26460 for 13230 samples. The samples
        // from offset 44 must equal the tone exactly.
        assertEquals(tone.length * 2, wav.getInt(40));
        short[] samples = new short[tone.length];
        ((ByteBuffer) wav.position(44)).asShortBuffer().get(samples);
        assertArrayEquals(tone, samples);

        // Back on the menu, the recording is the current one and opens the effects.
        MainMenuActivity menu = MainMenuActivityTest.startMenu();
        TextView start = (TextView) menu.findViewById(R.id.startRecordT);
        assertEquals("Current recording", start.getText().toString());
        start.performClick();
        assertEquals(EffectsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWhileRecordingEndsTheWavWithoutTheEffects() throws Exception {
        short[] tone = tone(0.1);
        ActivityController<RecordingActivity> controller = startRecording(tone);
        // Closing the screen without the tap still completes the header. 0.1 s is 4410 samples, so
        // the data size reads 8820, and no EffectsActivity is started.
        controller.pause().stop().destroy();

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(FileHelper.getFilePath(controller.get())))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(tone.length * 2, wav.getInt(40));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
