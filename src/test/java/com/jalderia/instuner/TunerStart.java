package com.jalderia.instuner;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start of instuner, and the stand-in for the phone's microphone and screen.
 * Robolectric, the host here, never answers the permission request, never reports the SurfaceView's
 * surface as created and gives no canvas to draw on. This class does that part of the host and no more:
 * the microphone plays the WAV file given by -Dwav (16-bit mono, 44.1 kHz) in real time and is silent
 * after its end; the activity's RECORD_AUDIO request is answered as granted; the surface is reported
 * created and lockCanvas draws on a bitmap the size of the view. After -Dseconds (default 2) the
 * activity stops and the last frame goes to target/tuner.png.
 *
 *     mvn -q test -Dtest=TunerStart -Dwav=a4.wav
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = TunerStart.Screen.class)
public class TunerStart {

    @Test
    public void start() throws Exception {
        // -Dwav is required: without it getProperty gives null, and new File(null) throws
        // NullPointerException.
        ShadowAudioRecord.setSource(new Microphone(readWav(new File(System.getProperty("wav")))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen screen = turnOn(activity);
        // Seconds may be fractional: 0.5 gives 500 ms.
        Thread.sleep((long) (Double.parseDouble(System.getProperty("seconds", "2")) * 1000));
        // onStop waits for both threads, so the bitmap is no longer drawn on when it is saved.
        activity.onStop();
        try (OutputStream out = new FileOutputStream("target/tuner.png")) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Answers the activity's permission request as granted and reports its surface as created. */
    static Screen turnOn(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One GRANTED result, matching the single RECORD_AUDIO request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Gives RecordingScreen where a test class configures it as the shadow.
        Screen screen = Shadow.extract(activity.findViewById(R.id.surfaceView1));
        for (SurfaceHolder.Callback callback : screen.holder.getCallbacks()) {
            // Every registered callback is told, as a real surface would tell them.
            callback.surfaceCreated(screen.holder);
        }
        return screen;
    }

    static short[] readWav(File file) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            byte[] bytes = in.readAllBytes();
            // Every two bytes are read as one little-endian 16-bit sample and a trailing odd byte
            // is dropped; format and channel count are not checked.
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            return samples;
        }
    }

    /** The phone's microphone: gives the samples at 44.1 kHz in real time, then silence. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final short[] samples;
        private int position;

        Microphone(short[] samples) {
            this.samples = samples;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++, position++) {
                // Past the end, position keeps counting and only zeros are given.
                audioData[offsetInShorts + i] = position < samples.length ? samples[position] : 0;
            }
            try {
                // Sleeps as long as the block would take to record: 4410 shorts sleep 100 ms, and
                // 1024 shorts 23 ms after integer division.
                Thread.sleep(sizeInShorts * 1000L / 44100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the reading thread can still see it.
                Thread.currentThread().interrupt();
            }
            // Always reports the full size read, never a short read or an error.
            return sizeInShorts;
        }
    }

    /** The phone's screen: the SurfaceView's holder keeps its callbacks and draws on a bitmap the size of the view. */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        @RealObject SurfaceView view;
        Bitmap bitmap;
        Canvas canvas;
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                if (canvas == null) {
                    // Made on the first lock with the view's size then: 1080 × 1920 px under
                    // w360dp-h640dp-xxhdpi at 3 px per dp. A view not yet laid out has width 0,
                    // for which createBitmap throws.
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    canvas = canvasOn(bitmap);
                }
                // The same canvas for every frame, so the bitmap holds the last frame drawn.
                return canvas;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /**
         * RecordingScreen overrides this to record text.
         */
        protected Canvas canvasOn(Bitmap bitmap) {
            return new Canvas(bitmap);
        }
    }
}
