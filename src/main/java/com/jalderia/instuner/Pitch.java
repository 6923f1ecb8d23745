package com.jalderia.instuner;

public class Pitch {
    /**
     * This function returns the name of the note indicated by the number of the key, with the
     * octave number inserted after the note letter, for example "C#4".
     *
     * @param key: The number of the key.
     * @param predominantOctaveOutput: The octave notation; currently not applied.
     * @return the note name with its octave
     */
    public static String keyname(int key, String predominantOctaveOutput) {
        int octave_offset = 8;
        String whichkey = "";

        //find octave
        int octave = key + octave_offset;
        octave = octave / 12;
        int keyLetterNum = ((key + octave_offset) % 12);

        String[] namelist = {"C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B"};
        whichkey = namelist[keyLetterNum];

        whichkey = whichkey.substring(0, 1) + String.valueOf(octave) + whichkey.substring(1);
        return whichkey;
    }

    public static Object[] equaltemperament(double mags) {

        double hzfreq = MainActivity.a4freq;
        double pigfreq = hzfreq;
        double freqMin = hzfreq;
        double freqMax = hzfreq;
        double logfreq = hzfreq;
        double freqCeiling = MainActivity.a4freq;
        String correctnote = "";
        String noteUp = "";
        String noteDown = "";
        String noteDown2 = "";
        String noteUp2 = "";
        double a = Math.pow(2.0, 1.0 / 12.0);

        for (int i = 1; i < 160; i++) {
            double a4freqFlat = (MainActivity.a4freq) * Math.pow(a, (i - 51));
            double a4freqGFlat = (MainActivity.a4freq) * Math.pow(a, (i - 50));
            double a4freqG = (MainActivity.a4freq) * Math.pow(a, (i - 49));
            double a4freqGSharp = (MainActivity.a4freq) * Math.pow(a, (i - 48));
            double a4freqASharp = (MainActivity.a4freq) * Math.pow(a, (i - 47));
            double freqThreshMin = a4freqGFlat + ((a4freqG - a4freqGFlat) / 2);
            double freqThreshMax = a4freqGSharp - ((a4freqGSharp - a4freqG) / 2);
            if ((mags > freqThreshMin) && (mags <= freqThreshMax)) {
                correctnote = keyname(i, "helmholtz");
                noteUp = keyname(i + 1, "helmholtz");
                noteDown = keyname(i - 1, "helmholtz");
                noteDown2 = keyname(i - 2, "helmholtz");
                noteUp2 = keyname(i + 2, "helmholtz");
                freqCeiling = a4freqASharp;
                freqMax = a4freqGSharp;
                freqMin = a4freqG;
                logfreq = a4freqGFlat;
                pigfreq = a4freqFlat;
            }
        }

        return new Object[]{freqMin, logfreq, freqMax, pigfreq, freqCeiling, correctnote, noteDown,
                noteUp, noteDown2, noteUp2};
    }

    public static int keyfromfreq(double input) {

        double base = MainActivity.a4freq * Math.pow(2.0, (-4.75));
        double base_freq = input / base;

        // change of base: natural log divided by log(2) gives log base 2
        double log10 = Math.log(base_freq);
        double log2 = Math.log(2.0);
        log10 = log10 / log2;
        double keyDouble = log10 * 12;

        int key = (int) Math.round(keyDouble);
        return key;
    }
}
