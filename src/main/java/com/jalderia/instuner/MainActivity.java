/*
 * Runs a live tuner screen. One background thread records mono 16-bit audio at 44100 Hz,
 * transforms each block with FFTJ2 and publishes a magnitude spectrum into the shared array
 * audioy_draw. A second thread copies that array under the same lock, plots it on a log-frequency
 * axis, finds up to three well-separated peaks and draws the strongest against note frequencies
 * and names from Pitch.equaltemperament. Both threads loop while the volatile running flag is set:
 * the recorder waits for permission_to_record, which the permission callback sets, and the drawer
 * waits for surfaceready, which the surface callbacks set. onStop clears running and waits until
 * both threads report they have finished, and onRestart starts fresh threads. The instrument
 * spinner picks a band and gain from Amplify for the recorder to apply, and FreqDialog edits the
 * A4 reference; both choices are saved in shared preferences, along with a start counter that
 * drives a rating prompt on Back.
 */
package com.jalderia.instuner;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

/**
 * Acts as its own SurfaceHolder callback, which switches surfaceready for the drawing thread, and
 * as the spinner listener that sets the amplification band.
 */
public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback, AdapterView.OnItemSelectedListener {

    private static final String LOG_TAG = "AudioRecordTest";
    static int screen_width;
    static int screen_height;
    /**
     * Capture rate in Hz, used both for the minimum-buffer query and for the AudioRecord itself.
     */
    final int SAMPLE_RATE = 44100;
    /**
     * Loop condition for both worker threads; it is volatile so that a false written on the UI
     * thread in onStop is seen by them.
     */
    volatile boolean running = true;
    /**
     * Static, so it keeps its value for any later instance of the activity in the same process;
     * the recording thread polls it before it opens the microphone.
     */
    public static volatile boolean permission_to_record;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private boolean permissionToRecordAccepted = false;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};
    public String selected_instrument = "selectyourinstrument";
    /**
     * Spinner position, restored from prefs1 in onCreate and saved again on each selection.
     */
    public Integer selected_instrument_int = 0;
    /**
     * Canvas locked for the current frame; only the drawing thread and x_axis_label, which that
     * thread calls, use it.
     */
    Canvas canvas1=null;
    SurfaceView surfaceView1=null;
    SurfaceHolder surfaceholder1=null;
    Paint p_line1=null,p_line2=null, p_line2a=null, p_line2b=null, p_line3=null, p_line4=null, p_line5=null, p_line5s=null,
            p_text1=null, p_text1a=null, p_text1b=null, p_text3=null, p_text3s=null, p_text_xaxis=null;
    static TextView frequenz;
    static ShareActionProvider myShareActionProvider;
    private static final String TAG = "MainActivity";
    /**
     * Previous (x0, y0) and current (x1, y1) plot points in surface pixels; the drawing thread
     * joins them with line segments and resets x0 and y0 after each frame.
     */
    float x0=0,y0=1000,x1=0,y1=1000;
    /**
     * Log offset that places bin 20 at x 0; it is recomputed each frame together with factor1.
     */
    double xdiff;
    /**
     * Surface size divided by the 1080 by 1557 reference layout that all drawing coordinates are
     * written in; it is set once per drawing thread.
     */
    static double sf_hor;
    static float sf_horf;
    static float sf_verf;
    static double sf_ver;
    /**
     * Length of every spectrum array; the recorder fills only a quarter of it (4096 samples) per
     * block.
     */
    static int RESOLUTION = 16384;
    /**
     * Multiplier from a spectrum bin index to the frequency handed to Pitch and compared with the
     * Amplify band: 2048/16384 * 21.57 = 0.125 * 21.57 = 2.69625, so bin 163 maps to about 439.5.
     */
    static double factor_posmax = 2048.0/RESOLUTION * 21.57;

    /**
     * Screen width over 1080; used here only to size the x-axis label text.
     */
    static double scalingfactor;
    /**
     * Magnitude spectrum built by the recording thread and copied into audioy_draw under that
     * array's lock at the end of each block.
     */
    static double [] audioy = new double[RESOLUTION];
    /**
     * Replaced by the arrays that FFTJ2.transform returns on every block, so these first
     * allocations last only until the first transform.
     */
    static double [] audioy_real = new double[RESOLUTION];
    static double [] audioy_imag = new double[RESOLUTION];
    /**
     * Hand-off buffer and lock object shared by the two threads; it must not be reassigned, or the
     * two synchronized blocks would lock different objects.
     */
    static double [] audioy_draw = new double[RESOLUTION];
    /**
     * audioy_draw1 to audioy_draw4 are averaged bin by bin with the current frame in the drawing
     * thread.
     */
    static double [] audioy_draw1 = new double[RESOLUTION];
    static double [] audioy_draw2 = new double[RESOLUTION];
    static double [] audioy_draw3 = new double[RESOLUTION];
    static double [] audioy_draw4 = new double[RESOLUTION];
    static double [] audioy_draw5 = new double[RESOLUTION];
    static double [] audioy_draw6 = new double[RESOLUTION];
    static double [] audioy_draw7 = new double[RESOLUTION];
    static double [] audioy_draw8 = new double[RESOLUTION];
    static double [] audioy_draw9 = new double[RESOLUTION];
    /**
     * Time-domain input to FFTJ2: the real part holds the latest samples, and the imaginary part
     * is zeroed at the same indices.
     */
    static double [] audiox = new double[RESOLUTION];
    static double [] audioximag = new double[RESOLUTION];
    /**
     * Instrument names matched by index to the spinner's display entries; onItemSelected looks up
     * the selected position here, so both resource arrays must keep the same order and length.
     */
    String [] ins_array=null;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; the drawing thread touches the
     * surface only while it is true.
     */
    volatile boolean surfaceready = false;
    /**
     * Saved A4 reference, loaded with a default of 440 in onCreate; a4freq_tmp holds the dialog's
     * unconfirmed edit until OK copies it over.
     */
    public static float a4freq;
    public static float a4freq_tmp;
    public static long timestart0,timeend0,timestart1,timeend1;
    private AdView mAdView;
    /**
     * Each worker sets its flag while active and clears it on exit, and onStop waits until both
     * are false; the drawing thread also draws a frame only while recordrunning is true.
     */
    volatile boolean recordrunning=false, drawingrunning=false;
    /**
     * Preferences file holding the A4 frequency and the instrument index; it is static so
     * FreqDialog can write to it.
     */
    public static SharedPreferences prefs1;
    public static SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Band limits, in factor_posmax frequency units, and the gain applied to bins inside them, all
     * taken from Amplify.amplify; amplify_factor also scales the detection threshold, since a peak
     * must exceed 5 times it.
     */
    public static double amplify_minfreq;
    public static double amplify_maxfreq;
    public static double amplify_factor=1.0;
    /**
     * Log-axis scale shared by the plot and x_axis_label: 1024/16384 * (450 * 16384/2048) = 0.0625
     * * 3600 = 225.
     */
    double factor1;
    /**
     * Launch counter from the MyPref file; the rating dialog appears only when it equals exactly
     * 5.
     */
    int app_start_count = 0;

    /**
     * Does nothing until onCreateOptionsMenu has stored a share provider, and stays a no-op if the
     * menu item has none.
     */
    private void setShareIntent(Intent shareIntent) {
        if (myShareActionProvider != null) {
            myShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Plain-text send intent that carries the app's store address.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.example.instuner");
        return shareIntent;
    }

    /**
     * Finishes the activity unless the microphone request came back granted. Any other request
     * code leaves permissionToRecordAccepted unchanged, so the activity also finishes while that
     * flag is still false. A grant sets the static flag that releases the recording thread's
     * polling loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        if (!permissionToRecordAccepted ) finish();
        else permission_to_record = true;

    }

    /**
     * Converts the frequency to a bin with factor_posmax, then applies the same log formula as the
     * curve, so the ticks line up with it. For 440: 440/2.69625 = 163.2, ln is 5.095, and
     * 225*5.095 - 674.0 = 472 reference pixels before scaling by sf_horf. It needs factor1 and
     * xdiff already set by the frame loop and a locked canvas1, and it is only called inside the
     * non-null canvas block.
     */
    public void x_axis_label(String label, float freq) {
        float x1 = (float) (factor1 * Math.log(freq / factor_posmax)-xdiff) * sf_horf;
        canvas1.drawText(label, x1 - 40, sf_verf * 1350, p_text_xaxis);
        canvas1.drawLine(x1,sf_verf* 1300,x1,sf_verf* 1270,p_line1);
    }

    /**
     * Starts the render thread. Each pass waits for surfaceready, reads the surface size once, and
     * while recordrunning is true draws one frame: it copies the spectrum, plots it, runs three
     * peak searches, then draws the peak markers and the note strip. The loop does not sleep, so
     * frames are produced as fast as they render.
     */
    void drawing(){
        Thread thr2 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 100 ms before the first pass; the surfaceready check below is still
                    // what guards the surface.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // smoothed peak magnitude, scales the spectrum plot
                double maxenv_old = 500.0;
                // The note names and freq_line positions live outside the frame loop, so when no
                // strong peak is found the strip redraws the last detected notes in grey; before
                // any detection they are empty strings and 0.
                String note="",note1="",note2="",note3="",note4="";
                boolean need_sizing = true;
                double maxenv=0,posenv=0;
                // The event*mc values are weighted bin indices from this frame's searches and the
                // event*mp values the matching weighted x positions; event1m, event2f and event3m
                // are the frequencies shown for the red, green and cyan peaks.
                double event1mc=0,event2mc=0,event3mc=0;
                double event2mp=0,event3mp=0;
                double event1m=0,event2m=0,event3m=0,event2f=0;
                double freq_line1=0,freq_line2=0,freq_line3=0,freq_line4=0,freq_line5=0;
                // Private copy of the spectrum, so the recording thread can overwrite audioy_draw
                // while this frame is drawn.
                double[] audioy_frame = new double[RESOLUTION];
                while (running) {
                    timeend0=System.currentTimeMillis();
                    timestart0=System.currentTimeMillis();

                    if(surfaceready){
                        drawingrunning = true;
                        // The surface size is read once per thread; surfaceChanged does nothing,
                        // so a new size takes effect when onRestart starts a fresh drawing thread.
                        if(need_sizing) {
                            final int surface_width = surfaceView1.getWidth();
                            final int surface_height = surfaceView1.getHeight();
                            // Example: a 720 px wide surface gives sf_hor = 720/1080 = 0.667, so
                            // reference x 540 lands at 360.
                            sf_hor = surface_width / 1080.0;
                            sf_ver = surface_height / 1557.0;
                            sf_horf = (float) sf_hor;
                            sf_verf = (float) sf_ver;
                            need_sizing=false;
                        }
                        if(recordrunning) {

                            // lockCanvas can return null; each draw below checks canvas1, but the
                            // spectrum work still runs, so the peak state keeps updating.
                            canvas1 = surfaceholder1.lockCanvas();
                            if (canvas1 != null) {
                                canvas1.drawColor(Color.BLACK);
                            }


                            // Takes the same lock as the recording thread's copy, so one frame
                            // never mixes two blocks.
                            synchronized (audioy_draw) {
                                System.arraycopy(audioy_draw, 0, audioy_frame, 0, audioy_draw.length);
                            }
                            // Maps bin i to x = 225*ln(i) - 674.0 reference pixels: bin 20 gives 0
                            // and bin 2136 gives about 1051, filling the 1080-wide layout.
                            factor1 = 1024.0 / audioy_draw.length * (450.0 * (RESOLUTION / 2048.0));
                            xdiff = Math.log(20.0) * factor1;
                            // 16384 - 16384/1.15 = 16384 - 14246.96, truncated to 2137, so all
                            // three loops cover bins 20 to 2136, about 54 to 5759 in factor_posmax
                            // units.
                            int audio_length = (int) (audioy_draw.length-RESOLUTION/1.15);
                            // Sliding history of the five previous bin magnitudes, shifted at the
                            // end of each iteration; it is zeroed before each search so one pass
                            // does not leak into the next.
                            double magnitude1_old=0.0,magnitude2_old=0.0,magnitude3_old=0.0,magnitude4_old=0.0,magnitude5_old=0.0;

                            // spectrum plot and the strongest peak
                            maxenv =0.0;
                            // Draws the curve and tracks the largest magnitude. The test looks at
                            // magnitude2_old, the value two bins back, and the stored position is
                            // a magnitude-weighted mean of i down to i-6, with the current
                            // magnitude counted at both i and i-1; with seven equal magnitudes it
                            // comes out at i-3. posenv applies the same weights to x1 through x1-6
                            // to place the red marker.
                            for (int i = 20; i < audio_length; i++) {

                                x1 = (float) (factor1 * Math.log(i) - xdiff) * sf_horf;
                                // Averages five spectra at bin i: this frame's copy and
                                // audioy_draw1 to audioy_draw4, each taken as an absolute value.
                                double magnitude=(Math.abs(audioy_frame[i])+Math.abs(audioy_draw1[i])+Math.abs(audioy_draw2[i])+Math.abs(audioy_draw3[i])+Math.abs(audioy_draw4[i]))/5.0;
                                if(magnitude2_old>maxenv){
                                    posenv = (x1*magnitude+(x1-1)*magnitude+(x1-2)*magnitude1_old+(x1-3)*magnitude2_old+(x1-4)*magnitude3_old+(x1-5)*magnitude4_old+(x1-6)*magnitude5_old)/
                                            (magnitude+magnitude+magnitude1_old+magnitude2_old+magnitude3_old+magnitude4_old+magnitude5_old);
                                    event1mc = (i*magnitude+(i-1)*magnitude+(i-2)*magnitude1_old+(i-3)*magnitude2_old+(i-4)*magnitude3_old+(i-5)*magnitude4_old+(i-6)*magnitude5_old)/
                                            (magnitude+magnitude+magnitude1_old+magnitude2_old+magnitude3_old+magnitude4_old+magnitude5_old);
                                    maxenv = magnitude2_old;
                                }
                                // Height scales with the smoothed peak maxenv_old: a bin equal to
                                // it sits 400 reference units above the 1250 baseline, at 850, and
                                // the max against 700 keeps taller bins from rising above y 700.
                                y1 = Math.max((float) (sf_verf * 1250.0 - 400.0 * magnitude * sf_verf / maxenv_old), sf_verf * 700.0f);
                                if (canvas1 != null) {
                                    canvas1.drawLine(x0, y0, x1, y1, p_line1);
                                }
                                x0 = x1;
                                y0 = y1;
                                magnitude5_old=magnitude4_old;magnitude4_old=magnitude3_old;
                                magnitude3_old=magnitude2_old;magnitude2_old=magnitude1_old;
                                magnitude1_old=magnitude;

                            }

                            // strongest peak more than 5 keys away from the first one
                            magnitude1_old=0.0;magnitude2_old=0.0;magnitude3_old=0.0;magnitude4_old=0.0;magnitude5_old=0.0;
                            double maxenv2 = 0.0;
                            for (int i = 20; i < audio_length; i++) {

                                double magnitude=(Math.abs(audioy_frame[i])+Math.abs(audioy_draw1[i])+Math.abs(audioy_draw2[i])+Math.abs(audioy_draw3[i])+Math.abs(audioy_draw4[i]))/5.0;
                                x1 = (float) (factor1 * Math.log(i) - xdiff)* sf_horf;

                                // Same search as the first pass, but a bin can become the second
                                // peak only if Pitch.keyfromfreq puts it more than 5 keys from the
                                // first peak; event1mc is still a bin index, so both sides are
                                // multiplied by factor_posmax.
                                if (magnitude2_old>maxenv2 && Math.abs(Pitch.keyfromfreq(factor_posmax * event1mc) - Pitch.keyfromfreq(factor_posmax * i))>5) {
                                    event2mc = (i*magnitude+(i-1)*magnitude+(i-2)*magnitude1_old+(i-3)*magnitude2_old+(i-4)*magnitude3_old+(i-5)*magnitude4_old+(i-6)*magnitude5_old)/
                                            (magnitude+magnitude+magnitude1_old+magnitude2_old+magnitude3_old+magnitude4_old+magnitude5_old);
                                    event2mp = (x1*magnitude+(x1-1)*magnitude+(x1-2)*magnitude1_old+(x1-3)*magnitude2_old+(x1-4)*magnitude3_old+(x1-5)*magnitude4_old+(x1-6)*magnitude5_old)/
                                            (magnitude+magnitude+magnitude1_old+magnitude2_old+magnitude3_old+magnitude4_old+magnitude5_old);
                                    maxenv2 = magnitude2_old;
                                }
                                magnitude5_old=magnitude4_old;magnitude4_old=magnitude3_old;
                                magnitude3_old=magnitude2_old;magnitude2_old=magnitude1_old;
                                magnitude1_old=magnitude;
                            }

                            // strongest peak more than 5 keys away from the first two
                            magnitude1_old=0.0;magnitude2_old=0.0;magnitude3_old=0.0;magnitude4_old=0.0;magnitude5_old=0.0;
                            double maxenv3 = 0.0;
                            for (int i = 20; i < audio_length; i++) {

                                double magnitude=(Math.abs(audioy_frame[i])+Math.abs(audioy_draw1[i])+Math.abs(audioy_draw2[i])+Math.abs(audioy_draw3[i])+Math.abs(audioy_draw4[i]))/5.0;
                                x1 = (float) (factor1 * Math.log(i) - xdiff)* sf_horf;

                                // The third peak must be more than 5 keys from both earlier peaks.
                                if (magnitude2_old>maxenv3 &&
                                        Math.abs(Pitch.keyfromfreq(factor_posmax * event1mc) - Pitch.keyfromfreq(factor_posmax * i))>5 &&
                                        Math.abs(Pitch.keyfromfreq(factor_posmax * event2mc) - Pitch.keyfromfreq(factor_posmax * i))>5){
                                    event3mc = (i*magnitude+(i-1)*magnitude+(i-2)*magnitude1_old+(i-3)*magnitude2_old+(i-4)*magnitude3_old+(i-5)*magnitude4_old+(i-6)*magnitude5_old)/
                                            (magnitude+magnitude+magnitude1_old+magnitude2_old+magnitude3_old+magnitude4_old+magnitude5_old);
                                    event3mp = (x1*magnitude+(x1-1)*magnitude+(x1-2)*magnitude1_old+(x1-3)*magnitude2_old+(x1-4)*magnitude3_old+(x1-5)*magnitude4_old+(x1-6)*magnitude5_old)/
                                            (magnitude+magnitude+magnitude1_old+magnitude2_old+magnitude3_old+magnitude4_old+magnitude5_old);
                                    maxenv3 = magnitude2_old;
                                }
                                magnitude5_old=magnitude4_old;magnitude4_old=magnitude3_old;
                                magnitude3_old=magnitude2_old;magnitude2_old=magnitude1_old;
                                magnitude1_old=magnitude;
                            }

                            if(event1m<1) event1m = event1mc;
                            if(event2m<1) event2m = event2mc;
                            if(event3m<1) event3m = event3mc;
                            // With exponent and factor both 1, the update reduces to
                            // factor_posmax*event1mc, so event1m takes this frame's peak converted
                            // from bin to frequency; the same holds for event2m_next and event3m.
                            event1m = event1m - Math.pow((event1m-factor_posmax*event1mc),1.0 )*1.0;
                            double event2m_next = event2m - Math.pow((event2m-factor_posmax*event2mc),1.0 )*1.0;
                            event3m = event3m - Math.pow((event3m-factor_posmax*event3mc),1.0 )*1.0;

                            // keep the colours of the second and third peak stable between frames
                            double event2fp, event3fp;
                            // event2f still holds the frequency shown in green last frame. If this
                            // frame's third peak is within 3 keys of it, the second and third
                            // peaks trade places, x positions included, so each tone keeps its
                            // colour; otherwise they are shown in search order.
                            if(Math.abs(Pitch.keyfromfreq(factor_posmax * event2f) - Pitch.keyfromfreq(factor_posmax * event3m))<3){
                                event2f = event3m;
                                event3fp = event2mp;
                                event2fp = event3mp;
                                event3m = event2m_next;
                            } else {
                                event2fp = event2mp;
                                event3fp = event3mp;
                                event2f = event2m_next;
                            }
                            if(canvas1 != null) {
                                // Read as five frequencies followed by their five names; index 0
                                // and name 5 form the highlighted yellow note, and the other four
                                // are drawn in grey.
                                Object[] eqtemp = Pitch.equaltemperament(event1m);

                                // The red centre line at x 540 marks where the detected frequency
                                // itself falls on the note strip between y 150 and 300.
                                canvas1.drawLine(540 * sf_horf, 150 * sf_verf, 540 * sf_horf, 300 * sf_verf, p_line4);
                                canvas1.drawLine(0, 150 * sf_verf, 1080 * sf_horf, 150 * sf_verf, p_line1);
                                canvas1.drawLine(0, 300 * sf_verf, 1080 * sf_horf, 300 * sf_verf, p_line1);

                                x_axis_label("80Hz", 80.0f);
                                x_axis_label("200Hz", 200.0f);
                                x_axis_label("440Hz", 440.0f);
                                x_axis_label("1kHz", 1000.0f);
                                x_axis_label("2kHz", 2000.0f);
                                x_axis_label("4kHz", 4000.0f);

                                // Notes update only when the first peak exceeds 5 times the
                                // instrument gain, 5.0 with the default gain of 1.0.
                                if(maxenv>amplify_factor*5.0){
                                    double freq0 = (Double) eqtemp[0];
                                    double freq1 = (Double) eqtemp[1];
                                    double freq2 = (Double) eqtemp[2];
                                    double freq3 = (Double) eqtemp[3];
                                    double freq4 = (Double) eqtemp[4];
                                    note = (String) eqtemp[5];
                                    note1 = (String) eqtemp[6];
                                    note2 = (String) eqtemp[7];
                                    note3 = (String) eqtemp[8];
                                    note4 = (String) eqtemp[9];
                                    // Pixels per unit of frequency offset, shrinking away from
                                    // 200: at 200 it is 40/1.05 = 38.1, and at 440 it is
                                    // 40/1.05^7.86 = 27.3.
                                    double scale = 40.0 / Math.pow(1.05, ((Math.abs(200.0 - event1m) / 35.0) + 1.0));
                                    // Each line sits at 540 minus its offset from event1m times
                                    // scale, so a note above the detected pitch lands right of
                                    // centre; at 440 with event1m 442, the line is at 540 - 2*27.3
                                    // = 485.4.
                                    freq_line2 = 540 - (event1m - freq1) * scale;
                                    freq_line3 = 540 - (event1m - freq2) * scale;
                                    freq_line4 = 540 - (event1m - freq3) * scale;
                                    freq_line5 = 540 - (event1m - freq4) * scale;
                                    // posenv and the event*fp values are already scaled surface x
                                    // positions, so unlike the note strip they are not multiplied
                                    // by sf_horf again.
                                    canvas1.drawLine((float) (posenv + 3), sf_verf * 550, (float) (posenv + 3), sf_verf * 650, p_line2);
                                    // Truncates to one decimal: 440.37 becomes 4403 and then
                                    // 440.3.
                                    canvas1.drawText(String.valueOf((int) (event1m * 10) / 10.0) + " Hz", (float) (posenv - 40), sf_verf * 420, p_text1);
                                    canvas1.drawLine((float) (event2fp + 3), sf_verf * 550, (float) (event2fp + 3), sf_verf * 650, p_line2a);
                                    canvas1.drawText(String.valueOf((int) (event2f * 10) / 10.0) + " Hz", (float) (event2fp - 40), sf_verf * 480, p_text1a);
                                    canvas1.drawLine((float) (event3fp + 3), sf_verf * 550, (float) (event3fp + 3), sf_verf * 650, p_line2b);
                                    canvas1.drawText(String.valueOf((int) (event3m * 10) / 10.0) + " Hz", (float) (event3fp - 40), sf_verf * 540, p_text1b);
                                    freq_line1 = 540 - (event1m - freq0) * scale;
                                    canvas1.drawLine((float) freq_line1 * sf_horf, 150 * sf_verf, (float) freq_line1 * sf_horf, 300 * sf_verf, p_line5);
                                    canvas1.drawText(note,(float)(freq_line1-40)*sf_horf,sf_verf * 110 ,p_text3);
                                } else {
                                    // Weak input: the last highlighted note is redrawn in grey at
                                    // its previous position.
                                    canvas1.drawLine((float) freq_line1 * sf_horf, 150 * sf_verf, (float) freq_line1 * sf_horf, 300 * sf_verf, p_line5s);
                                    canvas1.drawText(note,(float)(freq_line1-40)*sf_horf,sf_verf * 110 ,p_text3s);
                                }
                                canvas1.drawLine((float) freq_line2 * sf_horf, 150 * sf_verf, (float) freq_line2 * sf_horf, 300 * sf_verf, p_line5s);
                                canvas1.drawText(note1, (float)(freq_line2-40)*sf_horf, sf_verf * 110, p_text3s);
                                canvas1.drawLine((float) freq_line3 * sf_horf, 150 * sf_verf, (float) freq_line3 * sf_horf, 300 * sf_verf, p_line5s);
                                canvas1.drawText(note2, (float)(freq_line3-40)*sf_horf, sf_verf * 110, p_text3s);
                                canvas1.drawLine((float) freq_line4 * sf_horf, 150 * sf_verf, (float) freq_line4 * sf_horf, 300 * sf_verf, p_line5s);
                                canvas1.drawText(note3, (float)(freq_line4-40)*sf_horf, sf_verf * 110, p_text3s);
                                canvas1.drawLine((float) freq_line5 * sf_horf, 150 * sf_verf, (float) freq_line5 * sf_horf, 300 * sf_verf, p_line5s);
                                canvas1.drawText(note4, (float)(freq_line5-40)*sf_horf, sf_verf * 110, p_text3s);
                            }

                            if (canvas1 != null && surfaceholder1 != null) {
                                // Posts the frame only if a canvas was actually locked.
                                surfaceholder1.unlockCanvasAndPost(canvas1);
                            }

                            // Carries the frequency shown in green into the next frame's swap
                            // test.
                            event2m = event2f;

                        }

                        // Restarts the next frame's curve at the left baseline, reference y 1250.
                        x0=0;
                        y0=sf_verf* 1250;
                        // Runs on every pass while the surface is ready, even without a new frame.
                        // Example: 500 old and a peak of 1500 give 0.9*500 + 0.1*1500 = 600.
                        maxenv_old = maxenv_old*0.9 + 0.1*maxenv;

                    }
                }
                System.out.println("drawing finishing");
                // Cleared only after the loop ends; onStop waits on this flag.
                drawingrunning = false;
            }
        });
        thr2.start();
    }

    /**
     * Starts the capture thread, which creates one AudioRecord per thread, transforms each block
     * and publishes the magnitudes. The outer loop polls until the permission callback sets
     * permission_to_record, and it checks running so that onStop can end it even if permission
     * never arrives.
     */
    void recordAudio() {
        Thread thr1 = new Thread(new Runnable() {
            @Override
            public void run() {
                int i=0;
                AudioRecord recorder = null;

                while (running) {
                    if (permission_to_record) {
                        recordrunning = true;

                        // Raises only this thread's scheduling priority, to the audio level.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);
                        if ( bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                        }

                        // 4096 samples per read; the AudioRecord buffer below is 8192 bytes, which
                        // holds the same 4096 16-bit samples.
                        short buffer1[] = new short[RESOLUTION/4] ;
                        int n=buffer1.length;
                        recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, RESOLUTION/2);

                        // On failure the thread releases the recorder and exits with recordrunning
                        // false; only onRestart starts a new one.
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED){
                            Log.e(LOG_TAG, "Audio Record can't initialize!");
                            recorder.release();
                            recordrunning = false;
                            return;
                        }
                        recorder.startRecording();

                        // After this loop ends, running is false, so the outer loop ends too and
                        // the recorder is never reopened by this thread.
                        while (running) {
                            timeend1=System.currentTimeMillis();
                            timestart1=System.currentTimeMillis();

                            // read blocks until samples arrive. Only the first read entries of
                            // audiox are replaced, and a negative error code copies nothing, so
                            // the previous contents are transformed again.
                            int read = recorder.read(buffer1,0,n);
                            for (i = 0; i < read; i++) {
                                audiox[i] =  buffer1[i];
                                audioximag[i] =  0;
                            }

                            // The results are taken as a real array followed by an imaginary
                            // array, and they replace audioy_real and audioy_imag.
                            Object[] results = FFTJ2.transform(audiox,audioximag,true);
                            audioy_real =  ((double[])results[0]);
                            audioy_imag =  ((double[])results[1]);

                            for (i = 0; i < audioy_real.length ; i++) {
                                audioy[i] =Math.sqrt(Math.pow(audioy_real[i],2)+Math.pow(audioy_imag[i],2));
                                // Bins strictly inside the band are boosted; a band of 80 to 1000
                                // covers bins 30 to 370, since 80/2.69625 = 29.7 and 1000/2.69625
                                // = 370.9.
                                if ((i > amplify_minfreq / factor_posmax) && (i < amplify_maxfreq / factor_posmax)) {
                                    audioy[i] = audioy[i] * amplify_factor;
                                }

                            }
                            // Publishes the whole spectrum under the lock the drawing thread
                            // copies with.
                            synchronized (audioy_draw) {
                                System.arraycopy(audioy, 0, audioy_draw, 0, audioy.length);
                            }
                        }

                    }
                }
                // recorder stays null if permission never arrived, so both calls are guarded.
                if (null != recorder) {
                    recorder.stop();
                }
                if (null != recorder) {
                    recorder.release();
                }
                System.out.println("recordaudio finishing");
                recordrunning = false;
            }});
        thr1.start();
    }

    /**
     * Inflates the menu and gives the share provider the store intent; the provider is kept in a
     * static field for later setShareIntent calls.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        myShareActionProvider =
                (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        setShareIntent(createShareIntent());



        return true;
    }

    /**
     * Order matters here: the saved values are loaded before the spinner is set to the stored
     * index, the surface callback is registered before any frame, and the paints are created
     * before the two worker threads start, because the drawing thread uses them without checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // Asks for the microphone asynchronously; the answer arrives in
        // onRequestPermissionsResult, and the recording thread waits for it meanwhile.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
        SharedPreferences shpre = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = shpre.edit();
        // Counts launches: read, add one, and write back synchronously with commit; values set
        // negative by the rating dialog count up from there.
        app_start_count = shpre.getInt("instuner_start_count", 0);
        app_start_count++;
        editor.putInt("instuner_start_count", app_start_count);
        editor.commit();

        prefs1 =  getApplicationContext().getSharedPreferences("MyPref_instuner", MODE_PRIVATE);
        // Defaults to 440 when nothing has been saved; FreqDialog edits it in steps of 0.2.
        a4freq = prefs1.getFloat("instuner_a4freq", 440);
        selected_instrument_int = prefs1.getInt("instuner_selected_ins_int", 0);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfaceView1 = (SurfaceView) this.findViewById(R.id.surfaceView1);
        surfaceholder1 = surfaceView1.getHolder(); // Drawing

        Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner1_options, android.R.layout.simple_spinner_item);
        ins_array = getResources().getStringArray(R.array.spinner1_options_name);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapter);
        // Restores the saved instrument; positions in spinner1_options and spinner1_options_name
        // must match.
        spinner1.setSelection(selected_instrument_int);
        spinner1.setOnItemSelectedListener(this);

        // Toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screen_height =  outMetrics.heightPixels;
        screen_width =  outMetrics.widthPixels;
        // A 720 px wide screen gives 0.667 and 20 px axis labels.
        scalingfactor = (float)screen_width/1080.0;
        surfaceholder1.addCallback(this); // Drawing

        p_line1 = new Paint();
        p_line1.setColor(Color.GRAY);
        p_line1.setStyle(Paint.Style.STROKE);
        p_line1.setStrokeWidth(1.f);

        p_line2 = new Paint();
        p_line2.setColor(Color.RED);
        p_line2.setStyle(Paint.Style.STROKE);
        p_line2.setStrokeWidth(2.f);

        p_line2a = new Paint();
        p_line2a.setColor(Color.GREEN);
        p_line2a.setStyle(Paint.Style.STROKE);
        p_line2a.setStrokeWidth(2.f);

        p_line2b = new Paint();
        p_line2b.setColor(Color.CYAN);
        p_line2b.setStyle(Paint.Style.STROKE);
        p_line2b.setStrokeWidth(2.f);

        p_line3 = new Paint();
        p_line3.setColor(Color.YELLOW);
        p_line3.setStyle(Paint.Style.STROKE);
        p_line3.setStrokeWidth(1.f);


        p_line4 = new Paint();
        p_line4.setColor(Color.RED);
        p_line4.setStyle(Paint.Style.FILL_AND_STROKE);
        p_line4.setStrokeWidth(5.f);

        p_line5 = new Paint();
        p_line5.setColor(Color.YELLOW);
        p_line5.setStyle(Paint.Style.FILL_AND_STROKE);
        p_line5.setStrokeWidth(5.f);

        p_line5s = new Paint();
        p_line5s.setColor(Color.GRAY);
        p_line5s.setStyle(Paint.Style.FILL_AND_STROKE);
        p_line5s.setStrokeWidth(5.f);

        p_text1 = new Paint();
        p_text1.setColor(Color.RED);
        p_text1.setStyle(Paint.Style.FILL_AND_STROKE);
        p_text1.setStrokeWidth(1.f);
        p_text1.setTextSize(50);

        p_text1a = new Paint();
        p_text1a.setColor(Color.GREEN);
        p_text1a.setStyle(Paint.Style.FILL_AND_STROKE);
        p_text1a.setStrokeWidth(1.f);
        p_text1a.setTextSize(50);

        p_text1b = new Paint();
        p_text1b.setColor(Color.CYAN);
        p_text1b.setStyle(Paint.Style.FILL_AND_STROKE);
        p_text1b.setStrokeWidth(1.f);
        p_text1b.setTextSize(50);

        p_text3 = new Paint();
        p_text3.setColor(Color.YELLOW);
        p_text3.setStyle(Paint.Style.FILL_AND_STROKE);
        p_text3.setStrokeWidth(1.f);
        p_text3.setTextSize(80);

        p_text3s = new Paint();
        p_text3s.setColor(Color.GRAY);
        p_text3s.setStyle(Paint.Style.FILL_AND_STROKE);
        p_text3s.setStrokeWidth(1.f);
        p_text3s.setTextSize(80);

        p_text_xaxis = new Paint();
        p_text_xaxis.setColor(Color.GRAY);
        p_text_xaxis.setStyle(Paint.Style.FILL_AND_STROKE);
        p_text_xaxis.setStrokeWidth(1.f);

        p_text_xaxis.setTextSize((int) (scalingfactor*30.0));

        // Starts both workers last, after every field they read has been set.
        recordAudio();
        drawing();
    }

    /**
     * Clears running, then holds the UI thread in a loop until both workers clear their flags. The
     * recording thread notices only after its current blocking read returns, and a worker that
     * never got going leaves its flag false.
     */
    @Override
    public void onStop(){ //App goes in background
        running = false;
        while(drawingrunning==true || recordrunning==true){
            running = false;
        }
        super.onStop();
    }

    /**
     * The old threads have ended by now, so running must be set back before new ones start, or
     * they would exit at once.
     */
    @Override
    public void onRestart(){ //App comes back from background
        super.onRestart();
        running = true;
        recordAudio();
        drawing();
    }

    /**
     * Blocks the UI thread for 500 ms before the normal teardown.
     */
    @Override
    public void onDestroy(){
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
        Log.d("mainactivity", "onDestroy() called");
    }

    // Drawing
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2){
    }
    /**
     * The only place surfaceready becomes true; until then the drawing thread leaves the surface
     * alone.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceready=true;
    }
    /**
     * From here on the drawing thread stops locking canvases.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceready=false;
    }

    // Spinner
    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
        // Maps the position to its instrument name, then takes the minimum frequency, maximum
        // frequency and gain from Amplify, in that order; the recording thread picks up all three
        // on its next block.
        selected_instrument = ins_array[pos];
        double[] amp = Amplify.amplify(selected_instrument);
        amplify_minfreq = amp[0];
        amplify_maxfreq = amp[1];
        amplify_factor = amp[2];

        prefs1.unregisterOnSharedPreferenceChangeListener(listener);
        SharedPreferences.Editor editor1 = prefs1.edit();
        // Written in the background by apply; onCreate reads it back as the spinner's starting
        // position.
        editor1.putInt("instuner_selected_ins_int", pos);
        editor1.apply();
    }
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only the A4 item is handled here, and it opens FreqDialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_frequencyA4:
                SettingsFragment fragmentPref = new SettingsFragment();
                show_freq_dialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes any fragment already tagged dialog in the same transaction, so only one editor is
     * shown, and adds the transaction to the back stack so Back undoes it.
     */
    void show_freq_dialog(){

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);


        FreqDialog newFragment = FreqDialog.newInstance();
        newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        newFragment.show(ft, "dialog");

    }

    /**
     * Edits a4freq_tmp with a seek bar and plus and minus buttons and copies it to a4freq only on
     * OK; its state lives in the activity's static fields, not in the fragment.
     */
    public static class FreqDialog extends DialogFragment {

        int mNum;

        /**
         * Create a new instance of FreqDialog that will be initialized
         * with the given arguments.
         */
        static FreqDialog newInstance( ) {
            FreqDialog f = new FreqDialog();
            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", 1);
            f.setArguments(args);
            return f;
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mNum = getArguments().getInt("num");

            // Pick a style based on the num.
            int style = DialogFragment.STYLE_NORMAL, theme = 0;
            // num is 1 from newInstance, so (1-1) % 6 is 0, no case below matches, and setStyle
            // receives STYLE_NORMAL with theme 0.
            switch ((mNum - 1) % 6) {
                case 1:
                    style = DialogFragment.STYLE_NO_TITLE;
                    break;
                case 2:
                    style = DialogFragment.STYLE_NO_FRAME;
                    break;
                case 3:
                    style = DialogFragment.STYLE_NO_INPUT;
                    break;
                case 4:
                    style = DialogFragment.STYLE_NORMAL;
                    break;
                case 5:
                    style = DialogFragment.STYLE_NORMAL;
                    break;
                case 6:
                    style = DialogFragment.STYLE_NO_TITLE;
                    break;
                case 7:
                    style = DialogFragment.STYLE_NO_FRAME;
                    break;
                case 8:
                    style = DialogFragment.STYLE_NORMAL;
                    break;
            }
            switch ((mNum - 1) % 6) {
                case 4:
                    theme = android.R.style.Theme_Holo;
                    break;
                case 5:
                    theme = android.R.style.Theme_Holo_Light_Dialog;
                    break;
                case 6:
                    theme = android.R.style.Theme_Holo_Light;
                    break;
                case 7:
                    theme = android.R.style.Theme_Holo_Light_Panel;
                    break;
                case 8:
                    theme = android.R.style.Theme_Holo_Light;
                    break;
            }
            setStyle(style, theme);
        }

        /**
         * Builds the A4 reference frequency editor.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {
            // Seek bar position p and frequency f map as f = 440 + (p - 50) * 0.2, so p 50 is 440,
            // p 60 is 442 and p 0 is 430; the bar's maximum comes from the layout.
            View v = inflater.inflate(R.layout.kammerton_a4, container, false);
            final TextView tv_freq = (TextView) v.findViewById(R.id.tv_freq);
            final SeekBar sb_freq = (SeekBar) v.findViewById(R.id.sb_freq);

            // Starts each edit from the saved value, so a cancelled edit does not carry over.
            a4freq_tmp = a4freq;
            sb_freq.setProgress( 50 + (int)Math.round((a4freq-440.0f)/0.2) );

            tv_freq.post(new Runnable() {
                @Override
                public void run() {
                    tv_freq.setText(String.valueOf(a4freq));
                    tv_freq.invalidate();
                }
            });


            sb_freq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Recomputes the frequency from the integer progress, both for user drags and
                    // for the setProgress calls made by the plus and minus buttons.
                    a4freq_tmp = (float)(440.0 + (double)(progress-50)*0.2);
                    tv_freq.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_freq.setText(String.valueOf(a4freq_tmp));
                            tv_freq.invalidate();
                        }
                    });
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            Button freq_cancel = (Button) v.findViewById(R.id.freq_cancel);
            freq_cancel.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            Button freq_ok = (Button) v.findViewById(R.id.freq_ok);
            freq_ok.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // a4freq changes at once, and the posted write saves it under the key that
                    // onCreate reads.
                    a4freq = a4freq_tmp;
                    tv_freq.post(new Runnable() {
                        @Override
                        public void run() {
                            prefs1.unregisterOnSharedPreferenceChangeListener(listener);
                            SharedPreferences.Editor editor1 = prefs1.edit();
                            editor1.putFloat("instuner_a4freq", a4freq);
                            editor1.apply();
                        }
                    });
                    dismiss();

                }
            });

            Button btn_minus = (Button) v.findViewById(R.id.btn_minus);
            btn_minus.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    int progress=1;
                    // Steps down by 0.2 and then moves the bar; when the progress changes,
                    // onProgressChanged recomputes a4freq_tmp from it, which snaps the value onto
                    // the 0.2 grid. Example: 440.0 gives 439.8 and progress 49.
                    a4freq_tmp = a4freq_tmp - 0.2f*(float)progress;
                    progress = 50 + (int)Math.round((a4freq_tmp-440.0f)/0.2);
                    sb_freq.setProgress(progress);
                    tv_freq.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_freq.setText(String.valueOf(a4freq_tmp));
                            tv_freq.invalidate();
                        }
                    });
                }
            });

            Button btn_plus = (Button) v.findViewById(R.id.btn_plus);
            btn_plus.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    int progress=1;
                    // Mirror of the minus button: 440.0 gives 440.2 and progress 51.
                    a4freq_tmp = a4freq_tmp + 0.2f*(float)progress;
                    progress = 50 + (int)Math.round((a4freq_tmp-440.0f)/0.2);
                    sb_freq.setProgress(progress);
                    tv_freq.post(new Runnable() {
                        @Override
                        public void run() {
                            tv_freq.setText(String.valueOf(a4freq_tmp));
                            tv_freq.invalidate();
                        }
                    });
                }
            });


            return v;
        }

    }

    /**
     * Preference screen loaded from R.xml.kammerton and shown on a white background.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.kammerton);

        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * On the fifth launch Back shows the rating prompt instead of closing; every other count just
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {  // Event for back button

        // Each button writes a negative count, and onCreate adds one per launch, so the prompt
        // returns once the count climbs back to exactly 5.
        if(app_start_count == 5){
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

            builder.setTitle("How do you like my app?");
            builder.setMessage("please rate!");
            String positiveText = "Rate now";
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // positive button logic
                    SharedPreferences shpre = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shpre.edit();
                    // From -1000 it takes 1005 more launches to reach 5 again.
                    editor.putInt("instuner_start_count", -1000);
                    editor.commit();
                    rateApp();
                    finish();
                }
            });

            String neutralText = "Ask me later";
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // neutral button logic
                    SharedPreferences shpre = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shpre.edit();
                    // From -2 the prompt returns on the seventh launch after this one.
                    editor.putInt("instuner_start_count", -2);
                    editor.commit();
                    finish();
                }
            });

            String negativeText = "Leave me alone!";
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // negative button logic
                    SharedPreferences shpre = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shpre.edit();
                    // From -50 it takes 55 more launches to reach 5.
                    editor.putInt("instuner_start_count", -50);
                    editor.commit();

                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            // display dialog
            dialog.show();


        } else {
            finish();
        }
    }




    /**
     * Tries the store app's scheme first; if no activity handles it, startActivity throws
     * ActivityNotFoundException and the web address is used instead.
     */
    public void rateApp()
    {
        try
        {
            Intent rateIntent = rateIntentForUrl("market://details");
            startActivity(rateIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Intent rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details");
            startActivity(rateIntent);
        }
    }

    /**
     * Builds the given address followed by ?id= and getPackageName().
     */
    private Intent rateIntentForUrl(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // NO_HISTORY keeps the store page out of this app's back stack; MULTIPLE_TASK together
        // with NEW_DOCUMENT opens it as a separate task on API 21 and up, and older versions get
        // CLEAR_WHEN_TASK_RESET instead.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= 21)
        {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        }
        else
        {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

}
