package com.jalderia.instuner;

public class Pitch {
    /**
     * This function returns the name of the note indicated by the number of the key, with the
     * octave number inserted after the note letter, for example "C4#".
     *
     * @param key: The number of the key.
     * @param octaveNotation: The octave notation; currently not applied.
     * @return the note name with its octave
     */
    public static String keyname(int key, String octaveNotation) {
        int octave_offset = 8;
        String whichkey = "";

        //find octave
        int octave = key + octave_offset;
        octave = octave / 12;
        // Worked example: key 49 → 57 → octave 4, index 9 → "A4". Keys below -8 give a negative
        // index and throw.
        int keyLetterNum = ((key + octave_offset) % 12);

        String[] namelist = {"C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B"};
        whichkey = namelist[keyLetterNum];

        // Inserts the octave after the letter, so "C#" with octave 4 becomes "C4#".
        whichkey = whichkey.substring(0, 1) + String.valueOf(octave) + whichkey.substring(1);
        return whichkey;
    }

    public static Object[] equaltemperament(double freq) {

        double noteDown2Freq = MainActivity.a4freq;
        double noteFreq = MainActivity.a4freq;
        double noteUpFreq = MainActivity.a4freq;
        double noteDownFreq = MainActivity.a4freq;
        double noteUp2Freq = MainActivity.a4freq;
        String correctnote = "";
        String noteUp = "";
        String noteDown = "";
        String noteDown2 = "";
        String noteUp2 = "";
        double a = Math.pow(2.0, 1.0 / 12.0);

        // Key 49 is a4freq. A key matches when freq lies above the Hz midpoint to the key below
        // and at most the midpoint to the key above. The ranges meet, so at most one key matches.
        for (int i = 1; i < 160; i++) {
            double keyDown2Freq = (MainActivity.a4freq) * Math.pow(a, (i - 51));
            double keyDownFreq = (MainActivity.a4freq) * Math.pow(a, (i - 50));
            double keyFreq = (MainActivity.a4freq) * Math.pow(a, (i - 49));
            double keyUpFreq = (MainActivity.a4freq) * Math.pow(a, (i - 48));
            double keyUp2Freq = (MainActivity.a4freq) * Math.pow(a, (i - 47));
            double freqThreshMin = keyDownFreq + ((keyFreq - keyDownFreq) / 2);
            double freqThreshMax = keyUpFreq - ((keyUpFreq - keyFreq) / 2);
            if ((freq > freqThreshMin) && (freq <= freqThreshMax)) {
                correctnote = keyname(i, "helmholtz");
                noteUp = keyname(i + 1, "helmholtz");
                noteDown = keyname(i - 1, "helmholtz");
                noteDown2 = keyname(i - 2, "helmholtz");
                noteUp2 = keyname(i + 2, "helmholtz");
                noteUp2Freq = keyUp2Freq;
                noteUpFreq = keyUpFreq;
                noteFreq = keyFreq;
                noteDownFreq = keyDownFreq;
                noteDown2Freq = keyDown2Freq;
            }
        }

        // If no key matches, every frequency stays a4freq and every name stays empty.
        return new Object[]{noteFreq, noteDownFreq, noteUpFreq, noteDown2Freq, noteUp2Freq, correctnote, noteDown,
                noteUp, noteDown2, noteUp2};
    }

    public static int keyfromfreq(double input) {

        // The base is 4.75 octaves (57 semitones) below A4, e.g. 16.35 Hz when a4freq is 440. An
        // input equal to a4freq returns 57.
        double base = MainActivity.a4freq * Math.pow(2.0, (-4.75));
        double base_freq = input / base;

        // change of base: natural log divided by log(2) gives log base 2
        double octaves = Math.log(base_freq);
        // Zero or negative input makes this log NaN or infinite.
        double log2 = Math.log(2.0);
        octaves = octaves / log2;
        double keyDouble = octaves * 12;

        int key = (int) Math.round(keyDouble);
        return key;
    }
}
