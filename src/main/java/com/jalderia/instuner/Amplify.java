package com.jalderia.instuner;

public class Amplify {
    public static double[] amplify(String instrument) {

        double amp1 = 1;
        double amp2 = 10000;
        double amp3 = 1;

        if(instrument.equals("selectyourinstrument")) {
            amp2 = 16000;
        }
        if(instrument.equals("fullaudiospectrum")) {
            amp1 =  1;
            amp2 =  16000;
            amp3 =  1;
        }
        if(instrument.equals("violin")) {
            amp1 =  164;
            amp2 =  784;
            amp3 =  30;
        }
        if(instrument.equals("bassviolin")) {
            amp1 =  34;
            amp2 =  116;
            amp3 =  30;
        }
        if(instrument.equals("viola")) {
            amp1 =  110;
            amp2 =  523;
            amp3 =  30;
        }
        if(instrument.equals("cello")) {
            amp1 =  55;
            amp2 =  261;
            amp3 =  30;
        }
        if(instrument.equals("guitarstandard")) {
            amp1 =  72;
            amp2 =  392;
            amp3 =  30;
        }
        if(instrument.equals("bassguitar1")) {
            amp1 =  34;
            amp2 =  116;
            amp3 =  30;
        }
        if(instrument.equals("bassguitar2")) {
            amp1 =  25;
            amp2 =  164;
            amp3 =  30;
        }
        if(instrument.equals("tenorguitar")) {
            amp1 =  110;
            amp2 =  523;
            amp3 =  30;
        }
        if(instrument.equals("banjo")) {
            amp1 =  123;
            amp2 =  466;
            amp3 =  30;
        }
        if(instrument.equals("tenorbanjo")) {
            amp1 =  82;
            amp2 =  392;
            amp3 =  30;
        }
        if(instrument.equals("bassbanjo")) {
            amp1 =  34;
            amp2 =  116;
            amp3 =  30;
        }
        if(instrument.equals("cellobanjo1")) {
            amp1 =  27;
            amp2 =  130;
            amp3 =  30;
        }
        if(instrument.equals("cellobanjo2")) {
            amp1 =  55;
            amp2 =  261;
            amp3 =  30;
        }
        double[] amplify = new double[3];
        amplify[0] = amp1;
        amplify[1] = amp2;
        amplify[2] = amp3;
        return amplify;
    }
}
