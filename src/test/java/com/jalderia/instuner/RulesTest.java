/*
 * Checks the app's pure helpers without a running activity: Pitch note naming and key numbering
 * against the static MainActivity.a4freq, the FFTJ2 transform and its argument checks, and
 * Amplify's band per instrument. Tests set a4freq themselves, and resetA4 puts it back to 440
 * after each test because the value is static and shared.
 */
package com.jalderia.instuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;

public class RulesTest {

    @After
    public void resetA4() {
        MainActivity.a4freq = 440f;
    }

    @Test
    public void equalTemperamentNamesTheNearestNoteAndItsNeighboursAgainstA4() {
        MainActivity.a4freq = 440f;
        // The result holds the nearest note, the semitones below and above, and the whole tones
        // below and above, followed by their five names. 441 Hz is nearest A4.
        Object[] a4 = Pitch.equaltemperament(441.0);
        assertEquals(440.0, (Double) a4[0], 0.01);
        assertEquals(415.30, (Double) a4[1], 0.01);
        assertEquals(466.16, (Double) a4[2], 0.01);
        assertEquals(392.00, (Double) a4[3], 0.01);
        assertEquals(493.88, (Double) a4[4], 0.01);
        assertArrayEquals(new Object[]{"A4", "G4#", "B4b", "G4", "B4"}, java.util.Arrays.copyOfRange(a4, 5, 10));

        // With A4 moved to 430 Hz, 441 Hz still names A4 at 430, while 458 Hz is nearer B4b at
        // about 455.6 (430 × 2^(1/12)).
        MainActivity.a4freq = 430f;
        Object[] moved = Pitch.equaltemperament(441.0);
        assertEquals(430.0, (Double) moved[0], 0.01);
        assertEquals("A4", moved[5]);
        assertEquals("B4b", Pitch.equaltemperament(458.0)[5]);
    }

    @Test
    public void keyFromFreqCountsSemitonesFromA4ToTheNearestKey() {
        MainActivity.a4freq = 440f;
        // Key 57 is A4, and both 444 and 436 round to it. 424 Hz is -0.64 semitones from 440, so
        // it rounds to key 56. 222 Hz is -11.84 semitones, so it rounds down one octave to key 45.
        assertEquals(57, Pitch.keyfromfreq(444.0));
        assertEquals(57, Pitch.keyfromfreq(436.0));
        assertEquals(56, Pitch.keyfromfreq(424.0));
        assertEquals(45, Pitch.keyfromfreq(222.0));
    }

    @Test
    public void fftFindsASineAndInverseGivesTheInputBack() {
        int n = 64;
        double[] real = new double[n];
        double[] imag = new double[n];
        for (int i = 0; i < n; i++) {
            real[i] = Math.sin(2 * Math.PI * 5 * i / n) + 0.5 * Math.cos(2 * Math.PI * 12 * i / n);
        }
        // The input is cloned because the transform overwrites real and imag in place.
        double[] input = real.clone();
        // The forward transform is unscaled: the unit sine at bin 5 gives magnitude n/2 = 32, the
        // 0.5 cosine at bin 12 gives n/4 = 16, and unused bin 7 stays zero.
        FFTJ2.transform(real, imag, false);
        assertEquals(n / 2.0, Math.hypot(real[5], imag[5]), 1e-9);
        assertEquals(n / 4.0, Math.hypot(real[12], imag[12]), 1e-9);
        assertEquals(0.0, Math.hypot(real[7], imag[7]), 1e-9);

        // The inverse returns the real and imaginary arrays with its scaling included, reproducing
        // the input exactly with a zero imaginary part.
        Object[] back = FFTJ2.transform(real, imag, true);
        assertArrayEquals(input, (double[]) back[0], 1e-9);
        assertArrayEquals(new double[n], (double[]) back[1], 1e-9);
    }

    @Test
    public void fftRefusesNullAndUnequalArrays() {
        // A null array raises NullPointerException, and arrays of unequal length raise
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> FFTJ2.transform(null, new double[4], false));
        assertThrows(NullPointerException.class, () -> FFTJ2.transform(new double[4], null, false));
        assertThrows(IllegalArgumentException.class, () -> FFTJ2.transform(new double[4], new double[8], false));
    }

    @Test
    public void amplifyGivesTheInstrumentsBandAndTheDefaultForUnknownNames() {
        // Names are looked up in lower case. The placeholder entry gets 1..16000 Hz with factor 1,
        // and an unknown name falls back to 1..10000 Hz with factor 1.
        assertArrayEquals(new double[]{164, 784, 30}, Amplify.amplify("violin"), 0);
        assertArrayEquals(new double[]{1, 16000, 1}, Amplify.amplify("selectyourinstrument"), 0);
        assertArrayEquals(new double[]{1, 10000, 1}, Amplify.amplify("kazoo"), 0);
    }
}
