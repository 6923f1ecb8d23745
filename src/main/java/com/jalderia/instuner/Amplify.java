/*
 * Maps an instrument name to a three-element array holding a minimum frequency, a maximum
 * frequency and a factor. It starts from defaults and overwrites them when the name matches one of
 * the listed strings.
 */
package com.jalderia.instuner;

public class Amplify {
    public static double[] amplify(String instrument) {

        // Any name that is not listed gets the defaults {1, 10000, 1}. Matching is exact and
        // case-sensitive, and a null name throws NullPointerException at the first equals call.
        double minfreq = 1;
        double maxfreq = 10000;
        double factor = 1;

        // This case only raises the upper bound to 16000 and keeps the default lower bound and
        // factor of 1.
        if(instrument.equals("selectyourinstrument")) {
            maxfreq = 16000;
        }
        if(instrument.equals("fullaudiospectrum")) {
            minfreq =  1;
            maxfreq =  16000;
            factor =  1;
        }
        // Every named instrument from here on sets all three values, with factor 30. The names all
        // differ, so at most one branch applies even without else. For example, "violin" yields
        // {164, 784, 30}.
        if(instrument.equals("violin")) {
            minfreq =  164;
            maxfreq =  784;
            factor =  30;
        }
        if(instrument.equals("bassviolin")) {
            minfreq =  34;
            maxfreq =  116;
            factor =  30;
        }
        if(instrument.equals("viola")) {
            minfreq =  110;
            maxfreq =  523;
            factor =  30;
        }
        if(instrument.equals("cello")) {
            minfreq =  55;
            maxfreq =  261;
            factor =  30;
        }
        if(instrument.equals("guitarstandard")) {
            minfreq =  72;
            maxfreq =  392;
            factor =  30;
        }
        if(instrument.equals("bassguitar1")) {
            minfreq =  34;
            maxfreq =  116;
            factor =  30;
        }
        if(instrument.equals("bassguitar2")) {
            minfreq =  25;
            maxfreq =  164;
            factor =  30;
        }
        if(instrument.equals("tenorguitar")) {
            minfreq =  110;
            maxfreq =  523;
            factor =  30;
        }
        if(instrument.equals("banjo")) {
            minfreq =  123;
            maxfreq =  466;
            factor =  30;
        }
        if(instrument.equals("tenorbanjo")) {
            minfreq =  82;
            maxfreq =  392;
            factor =  30;
        }
        if(instrument.equals("bassbanjo")) {
            minfreq =  34;
            maxfreq =  116;
            factor =  30;
        }
        if(instrument.equals("cellobanjo1")) {
            minfreq =  27;
            maxfreq =  130;
            factor =  30;
        }
        if(instrument.equals("cellobanjo2")) {
            minfreq =  55;
            maxfreq =  261;
            factor =  30;
        }
        // The positions are fixed: index 0 is the minimum, 1 the maximum and 2 the factor. The
        // order is the only record of which value is which.
        double[] amplify = new double[3];
        amplify[0] = minfreq;
        amplify[1] = maxfreq;
        amplify[2] = factor;
        return amplify;
    }
}
