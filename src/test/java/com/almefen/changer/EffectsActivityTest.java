/*
 * Robolectric tests that drive EffectsActivity over a tone recorded with RecordingActivityTest's
 * helpers. They check the list layout, playback length, native ad rows and the options dialog. The
 * static helpers build the activity and idle the main looper past its start delay. play then
 * clicks a row's play button and measures wall time while it polls that row's EffectItem until the
 * flag clears. tearDown takes the controller through pause, stop and destroy and resets CMSMain's
 * static ad fields, which tests set and which would otherwise carry into the next test.
 */
package com.almefen.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.changer.Effects.models.EffectItem;
import com.almefen.changer.adapters.EffectsRecyclerViewAdapter;
import com.almefen.changer.customComponents.OptionDialog;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.ads.CMSAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EffectsActivityTest {

    /**
     * Set by tests that build the activity so tearDown can end it. A test that destroys the
     * activity itself sets this to null.
     */
    ActivityController<EffectsActivity> controller;

    /** The effects screen, over a recorded tone, once its native thread has started. */
    static ActivityController<EffectsActivity> startEffects(double seconds) throws InterruptedException {
        RecordingActivityTest.recordTone(RecordingActivityTest.tone(seconds));
        ActivityController<EffectsActivity> controller = Robolectric.buildActivity(EffectsActivity.class).setup();
        // Idles the main looper for 1.1 s so delayed posts run. The activity's start waits on such
        // a delay, as the return test shows when it leaves early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return controller;
    }

    EffectsActivity startEffects() throws InterruptedException {
        controller = startEffects(1);
        return controller.get();
    }

    /** Plays the effect in the list's row at position and returns the seconds until setStop. */
    static double play(EffectsActivity effects, int position) throws InterruptedException {
        ListView list = (ListView) effects.findViewById(R.id.effectLists);
        // getChildAt counts visible children. These match adapter positions only while the list is
        // at its top, as it is right after start.
        View play = list.getChildAt(position).findViewById(R.id.playR);
        long start = System.nanoTime();
        play.performClick();
        // The stop background must be showing straight after the click, before any playback has
        // ended.
        assertEquals(R.drawable.btn_stop, shadowOf(play.getBackground()).getCreatedFromResId());
        // Wall time is taken around the wait because the clip plays on the native thread, which
        // does not follow the paused looper.
        waitUntilStopped((EffectItem) effects.effects.get(position));
        double seconds = (System.nanoTime() - start) / 1e9;
        // The 50 ms idle lets the UI work posted after setStop run, so the row shows play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(R.drawable.btn_play, shadowOf(list.getChildAt(position).findViewById(R.id.playR).getBackground()).getCreatedFromResId());
        return seconds;
    }

    /** Waits, ten seconds at the most, for the library's setStop. */
    static void waitUntilStopped(EffectItem item) throws InterruptedException {
        // Polls every 5 ms. The assert fails the test once the sleeps add up to 10000 ms, which is
        // after 2000 rounds.
        for (int wait = 0; item.isPlaying(); wait += 5) {
            assertTrue(wait < 10000);
            Thread.sleep(5);
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // These static fields are shared by every test and are set by the ad tests.
        CMSMain.nativeAd = null;
        CMSMain.removeNativeAd = false;
    }

    @Test
    public void effectsPlayForTheirProcessedLength() throws Exception {
        EffectsActivity effects = startEffects();
        ListView list = (ListView) effects.findViewById(R.id.effectLists);
        assertEquals(View.VISIBLE, list.getVisibility());
        // 22 rows are 20 effects plus the slots at 3 and 18. The slots have no title view, and
        // effect counts titles only, so row 4 shows names[3].
        assertEquals(22, list.getAdapter().getCount());
        String[] names = effects.getResources().getStringArray(R.array.effectsName);
        for (int position = 0, effect = 0; position < 22; position++) {
            View row = list.getAdapter().getView(position, null, list);
            if (position == 3 || position == 18) {
                assertEquals(null, row.findViewById(R.id.titleT));
                continue;
            }
            assertEquals(names[effect++], ((TextView) row.findViewById(R.id.titleT)).getText().toString());
            assertTrue(((ImageView) row.findViewById(R.id.effectI)).getDrawable() != null);
        }

        // High pitch keeps the second's length, Fast (tempo 1.6) ends sooner.
        double plain = play(effects, 0);
        double fast = play(effects, 2);
        // The tone lasts 1 s, so plain can be no shorter. Fast at tempo 1.6 should take about 1 /
        // 1.6 = 0.625 s, hence a floor of 0.6 and at least 0.2 s less than plain.
        assertTrue(plain >= 1 && plain < 2.5);
        assertTrue(fast >= 0.6 && fast < plain - 0.2);

        // Leaving the screen ends a clip long before its second has passed.
        list.getChildAt(1).findViewById(R.id.playR).performClick();
        // Row 1 was started without waiting, so the timer covers only the stop that pause and stop
        // cause.
        long start = System.nanoTime();
        controller.pause().stop();
        waitUntilStopped((EffectItem) effects.effects.get(1));
        assertTrue((System.nanoTime() - start) / 1e9 < 0.5);
        // Resumed again so that tearDown's pause finds a running activity.
        controller.start().resume();
    }

    @Test
    public void withoutARecordingTheScreenCloses() throws Exception {
        RecordingActivityTest.recordTone(RecordingActivityTest.tone(0.1));
        // This activity is only built, never set up; it is needed solely as a Context for
        // getFilePath, so the recording can be deleted before the real setup.
        EffectsActivity effects = Robolectric.buildActivity(EffectsActivity.class).get();
        new File(com.almefen.changer.Helpers.FileHelper.getFilePath(effects)).delete();
        controller = Robolectric.buildActivity(EffectsActivity.class).setup();
        // With no current recording, setup must end with the activity finishing.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aReturnScrollsToItsEffectAndLeavingFirstStartsNothing() throws Exception {
        RecordingActivityTest.recordTone(RecordingActivityTest.tone(0.1));
        // The same extra that SaveActivity's backToEffects sends.
        Intent back = new Intent(RuntimeEnvironment.getApplication(), EffectsActivity.class).putExtra("currentEffectId", 5);
        controller = Robolectric.buildActivity(EffectsActivity.class, back).setup();
        EffectsActivity effects = controller.get();
        ListView list = (ListView) effects.findViewById(R.id.effectLists);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Checked by effect number rather than row index, because the list also holds the slot
        // rows.
        assertEquals(5, ((EffectItem) effects.effects.get(list.getFirstVisiblePosition())).getEffectPosition());

        // Left within the start's delay: no native thread, and the list stays hidden.
        controller.pause().stop().destroy();
        controller = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void nativeAdRowsComeAt3And18AndGoBackOnStop() throws Exception {
        EffectsActivity effects = startEffects();
        CMSMain.nativeAd = new CMSAd("2", "List ad", "Open", "drawable://" + R.drawable.ic_ad, null);
        // Announcing the native action makes the activity fill the slots at 3 and 18 with the ad
        // set above.
        effects.nativeAvaiableForActionID(effects.getString(R.string.cms_native));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(effects.effects.get(3) instanceof EffectsRecyclerViewAdapter.NativeAdItem);
        assertTrue(effects.effects.get(18) instanceof EffectsRecyclerViewAdapter.NativeAdItem);
        ListView list = (ListView) effects.findViewById(R.id.effectLists);
        View ad = list.getAdapter().getView(18, null, list);
        assertEquals("List ad", ((TextView) ad.findViewById(R.id.adTitleT)).getText().toString());
        assertEquals("Open", ((TextView) ad.findViewById(R.id.adButton)).getText().toString());

        CMSMain.removeNativeAd = true;
        // With removeNativeAd set, stopping swaps both ad rows back to EmptyItem.
        controller.pause().stop();
        assertTrue(effects.effects.get(3) instanceof EffectsRecyclerViewAdapter.EmptyItem);
        assertTrue(effects.effects.get(18) instanceof EffectsRecyclerViewAdapter.EmptyItem);
        controller.start().resume();
    }

    @Test
    public void optionButtonOpensTheEffectsVariantOfTheOptions() throws Exception {
        EffectsActivity effects = startEffects();
        // The ad is set before the dialog opens so that the dialog's ad container shows it.
        CMSMain.nativeAd = new CMSAd("3", "Dialog ad", "Go", null, null);
        ListView list = (ListView) effects.findViewById(R.id.effectLists);
        list.getChildAt(1).findViewById(R.id.optionR).performClick();

        OptionDialog options = (OptionDialog) ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        // In the effects variant, share, save, ringtone and notification are shown, while rename
        // and delete stay GONE. MyRecordingsActivity opens the recordings variant instead.
        for (int id : new int[]{R.id.shareContainerL, R.id.saveContainerL, R.id.setAsRingtoneContainerL, R.id.setAsNotificContainerL}) {
            assertEquals(View.VISIBLE, options.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, options.findViewById(R.id.renameContainerL).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.deleteContainerL).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.adContainer).getVisibility());
        assertEquals("Dialog ad", ((TextView) options.findViewById(R.id.adTitleT)).getText().toString());
    }
}
