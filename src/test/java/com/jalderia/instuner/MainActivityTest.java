/*
 * Drives MainActivity through Robolectric. Each test starts activities with start(), which records
 * them so that stopAll can stop every one afterwards; stopping uses a watchdog that fails the test
 * instead of hanging when the recording and drawing threads do not end. Audio tests feed synthetic
 * tones through TunerStart.Microphone and call TunerStart.turnOn. They then poll with waitFor
 * until the background threads have filled MainActivity's static spectrum or drawn text on the
 * RecordingScreen canvas. MainActivity keeps state in static fields and shared preferences, so
 * tests clear or set the values they rely on before starting an activity.
 */
package com.jalderia.instuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingScreen.class)
public class MainActivityTest {

    /** The start's screen stand-in, with a canvas that keeps where each text was last drawn. */
    @Implements(SurfaceView.class)
    public static class RecordingScreen extends TunerStart.Screen {
        /**
         * Maps each text to the x coordinate of its latest drawText call. It is a
         * ConcurrentHashMap because the activity's drawing thread writes it while the test thread
         * reads it through waitFor.
         */
        final Map<String, Float> texts = new ConcurrentHashMap<>();

        @Override
        protected Canvas canvasOn(Bitmap bitmap) {
            // Only this drawText overload is overridden. Other drawing still reaches the bitmap,
            // while text passed here is recorded and not painted.
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.put(text, x);
                }
            };
        }
    }

    /**
     * Every activity a test starts, so stopAll can stop all of them even when the test fails
     * midway.
     */
    private final List<MainActivity> started = new ArrayList<>();

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        started.add(activity);
        return activity;
    }

    @After
    public void stopAll() {
        // permission_to_record is static and outlives the activity, so it is cleared before the
        // next test starts one.
        MainActivity.permission_to_record = false;
        for (MainActivity activity : started) {
            stop(activity);
        }
    }

    /** Calls onStop; where the threads keep it waiting for 10 s, releases it and fails instead of hanging. */
    private static void stop(MainActivity activity) {
        AtomicBoolean stuck = new AtomicBoolean();
        // If onStop has not returned after 10 s, the watchdog marks the run as stuck. It then
        // keeps clearing both running flags until it is interrupted, so threads looping on those
        // flags can end and onStop can return to the assertion.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
            stuck.set(true);
            while (!Thread.currentThread().isInterrupted()) {
                activity.recordrunning = false;
                activity.drawingrunning = false;
            }
        });
        watchdog.start();
        activity.onStop();
        // Interrupting ends the watchdog whether it is still sleeping or already clearing flags.
        // stuck is read only after onStop has returned.
        watchdog.interrupt();
        assertFalse("onStop waits for threads that do not end", stuck.get());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 s. The assertion inside the loop turns a timeout into a
        // test failure instead of an endless loop.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Builds 20 s of 44.1 kHz samples (882000 shorts), each frequency a sine of amplitude 8000.
     * The cast to short stays in range for up to four tones; for example, two tones peak at 16000,
     * below 32767.
     */
    private static short[] tones(double... freqs) {
        short[] samples = new short[44100 * 20];
        for (int i = 0; i < samples.length; i++) {
            double sum = 0;
            for (double freq : freqs) {
                sum += 8000 * Math.sin(2 * Math.PI * freq * i / 44100);
            }
            samples[i] = (short) sum;
        }
        return samples;
    }

    /**
     * Returns the index of the largest audioy_draw value in [from, to). On ties the lowest index
     * wins, and an empty range returns from.
     */
    private static int peakBin(int from, int to) {
        int peak = from;
        for (int i = from; i < to; i++) {
            if (MainActivity.audioy_draw[i] > MainActivity.audioy_draw[peak]) peak = i;
        }
        return peak;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void startCountsShowsTheTunerAndAsksForTheMicrophone() {
        MainActivity activity = start();

        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
        // The spinner lists 15 entries and position 2 is Violin, the entry the later tests select.
        assertEquals(15, spinner.getCount());
        assertEquals("Violin", spinner.getItemAtPosition(2).toString());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        assertEquals("instuner", toolbar.getTitle());
        // A first start moves the stored count from 0 to 1; the back-button test builds on this
        // counter.
        assertEquals(1, prefs("MyPref").getInt("instuner_start_count", 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 200 is what the tests pass back to onRequestPermissionsResult.
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
    }

    @Test
    public void refusedMicrophoneFinishesAndGrantedStartsRecording() throws Exception {
        MainActivity refused = start();
        refused.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal finishes the activity and never sets recordrunning. A grant keeps it open, and
        // recordrunning turns true later on another thread, hence the wait.
        assertTrue(refused.isFinishing());
        assertFalse(refused.recordrunning);

        MainActivity granted = start();
        granted.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(granted.isFinishing());
        waitFor(() -> granted.recordrunning);
    }

    @Test
    public void recordingPutsTheSpectrumInAudioyDrawAndAmplifiesTheInstrumentsBand() throws Exception {
        // audioy_draw is static, so it is cleared to stop a spectrum left by an earlier test from
        // satisfying the wait.
        Arrays.fill(MainActivity.audioy_draw, 0);
        ShadowAudioRecord.setSource(new TunerStart.Microphone(tones(440, 1000)));
        MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(2); // Violin, 164..784 Hz
        // Idling the main looper delivers the spinner selection, which sets the amplification band
        // before turnOn starts recording.
        shadowOf(Looper.getMainLooper()).idle();
        TunerStart.turnOn(activity);
        // The test treats factor_posmax as hertz per spectrum bin, so a frequency divided by it
        // and rounded is the bin index. The amplitude reads below take the peak within two bins
        // either side to absorb spectral leakage.
        int bin440 = (int) Math.round(440 / MainActivity.factor_posmax);
        int bin1000 = (int) Math.round(1000 / MainActivity.factor_posmax);
        // Searching bins 20 to 1999 skips the lowest bins. Once the 440 Hz bin is within one bin
        // of the highest value, the amplified spectrum is in place.
        waitFor(() -> Math.abs(peakBin(20, 2000) - bin440) <= 1);
        double amplified = MainActivity.audioy_draw[peakBin(bin440 - 2, bin440 + 3)];
        double plain = MainActivity.audioy_draw[peakBin(bin1000 - 2, bin1000 + 3)];
        // Both tones have amplitude 8000, so their peak ratio should equal Violin's factor of 30,
        // within plus or minus 6.
        assertEquals(30, amplified / plain, 6); // equal tones, 440 Hz inside the band, 1000 Hz outside
    }

    @Test
    public void displayDrawsTheNoteAndTheAxis() throws Exception {
        ShadowAudioRecord.setSource(new TunerStart.Microphone(tones(196)));
        MainActivity activity = start();
        RecordingScreen screen = (RecordingScreen) TunerStart.turnOn(activity);
        // At the standard A4 of 440 Hz, 196 Hz is G3, so its label appears once a frame with that
        // pitch has been drawn.
        waitFor(() -> screen.texts.containsKey("G3"));
        Map<String, Float> x = screen.texts;
        // Each axis label must have been drawn. On a log axis, the gap from 80 to 200 Hz over the
        // gap from 200 to 440 Hz is ln 2.5 / ln 2.2, about 0.916 / 0.788 ≈ 1.16.
        for (String label : Arrays.asList("80Hz", "200Hz", "440Hz", "1kHz", "2kHz", "4kHz")) {
            assertNotNull(label, x.get(label));
        }
        // the axis is logarithmic: each label sits at the log of its frequency
        assertEquals(Math.log(200 / 80.0) / Math.log(440 / 200.0),
                (x.get("200Hz") - x.get("80Hz")) / (x.get("440Hz") - x.get("200Hz")), 0.01);
    }

    @Test
    public void choosingAnInstrumentSetsItsBandAndIsRestored() {
        MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting Violin sets the static band to 164..784 Hz with factor 30 and stores position
        // 2, which the next start restores to the spinner.
        assertEquals(164, MainActivity.amplify_minfreq, 0);
        assertEquals(784, MainActivity.amplify_maxfreq, 0);
        assertEquals(30, MainActivity.amplify_factor, 0);
        assertEquals(2, prefs("MyPref_instuner").getInt("instuner_selected_ins_int", 0));

        MainActivity next = start();
        assertEquals(2, ((Spinner) next.findViewById(R.id.spinner1)).getSelectedItemPosition());
    }

    /**
     * Opens the A4 dialog through its menu item and idles the looper so the fragment transaction
     * commits before the fragment is looked up by the tag "dialog".
     */
    private DialogFragment openA4Dialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_frequencyA4);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void a4DialogStepsAndStoresOnOkOnly() {
        MainActivity activity = start();
        DialogFragment dialog = openA4Dialog(activity);
        TextView shown = (TextView) dialog.getDialog().findViewById(R.id.tv_freq);
        // The dialog opens at 440.0 and each plus press adds 0.2, so two presses show 440.4.
        assertEquals("440.0", shown.getText().toString());
        dialog.getDialog().findViewById(R.id.btn_plus).performClick();
        dialog.getDialog().findViewById(R.id.btn_plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("440.4", shown.getText().toString());
        dialog.getDialog().findViewById(R.id.freq_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK writes both the static a4freq and the preference.
        assertEquals(440.4f, MainActivity.a4freq, 0.001f);
        assertEquals(440.4f, prefs("MyPref_instuner").getFloat("instuner_a4freq", 0), 0.001f);

        // Reopening starts from the stored 440.4, one minus press shows 440.2, and Cancel leaves
        // a4freq at 440.4.
        DialogFragment again = openA4Dialog(activity);
        again.getDialog().findViewById(R.id.btn_minus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("440.2", ((TextView) again.getDialog().findViewById(R.id.tv_freq)).getText().toString());
        again.getDialog().findViewById(R.id.freq_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(440.4f, MainActivity.a4freq, 0.001f);

        // Resetting the static value and starting again shows that a start reads a4freq back from
        // the preference.
        MainActivity.a4freq = 440f;
        start();
        assertEquals(440.4f, MainActivity.a4freq, 0.001f);
    }

    @Test
    public void shareOffersTheStoreLinkAsText() throws Exception {
        // A package with an ACTION_SEND text/plain filter gives the share provider a target to
        // list, reached below as submenu item 0.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(mail);
        shadowOf(packageManager).addIntentFilterForActivity(mail, filter);
        MainActivity activity = start();

        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        MenuItem share = menu.findItem(R.id.action_share);
        // The toolbar's share item uses the same provider object that MainActivity keeps in its
        // static field.
        assertSame(MainActivity.myShareActionProvider, MenuItemCompat.getActionProvider(share));
        assertTrue(MainActivity.myShareActionProvider instanceof ShareActionProvider);
        // Discards the earlier started intent, so the next one read is the intent sent to the
        // share target.
        shadowOf(activity).getNextStartedActivity(); // the permission request
        menu.performIdentifierAction(R.id.action_share, 0);
        share.getSubMenu().performIdentifierAction(0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://play.google.com/store/apps/details?id="));
    }

    @Test
    public void backOnTheFifthStartAsksForARating() {
        // A stored count of 4 becomes 5 at this start, so back opens the rating dialog instead of
        // finishing at once.
        prefs("MyPref").edit().putInt("instuner_start_count", 4).commit();
        MainActivity later = start();
        later.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(later.isFinishing());
        // The neutral button stores -2 as the count and finishes. The positive button below stores
        // -1000, opens the market page and finishes.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, prefs("MyPref").getInt("instuner_start_count", 0));
        assertTrue(later.isFinishing());

        prefs("MyPref").edit().putInt("instuner_start_count", 4).commit();
        MainActivity rate = start();
        rate.onBackPressed();
        shadowOf(rate).getNextStartedActivity(); // the permission request
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1000, prefs("MyPref").getInt("instuner_start_count", 0));
        Intent market = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.jalderia.instuner", market.getDataString());
        assertTrue(rate.isFinishing());

        MainActivity other = start();
        // Clearing the dialog record after the start means the null check sees only what this back
        // press opens. With the count left by the rating answer, back shows no dialog and
        // finishes.
        ShadowDialog.reset();
        other.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(other.isFinishing());
    }

    @Test
    public void stopEndsBothThreadsAndComingBackStartsThemAgain() throws Exception {
        ShadowAudioRecord.setSource(new TunerStart.Microphone(tones(440)));
        // Built through a controller rather than start(), so the same activity can go through
        // pause, stop, restart and resume. It is added to started by hand so that stopAll still
        // stops it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        started.add(activity);
        TunerStart.turnOn(activity);
        waitFor(() -> activity.recordrunning && activity.drawingrunning);
        stop(activity);
        // Waits until no live thread is executing code in a nested or anonymous class of
        // MainActivity, meaning both worker threads have left their loops.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName() + "$"))));

        controller.pause().stop().restart().resume(); // back from the background
        waitFor(() -> activity.recordrunning && activity.drawingrunning);
    }
}
