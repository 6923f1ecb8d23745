package com.jalderia.instuner;

/**
 * Accurate FFT function.
 * Uses a linear lookup to find the expensive cos-sin factors.
 */
public class FFTJ2 {
    /**
     * Index m holds the twiddle step for a stage of size 2^m; index 0 is never read. 32 entries
     * cover lengths up to 2^31.
     */
    static double[] cosDelta = new double[32];
    static double[] sinDelta = new double[32];

    static {
        // generate scale factors for fft
        for(int i = 1; i < 32; i++) {
            int j = 1 << i;
            double theta = 2.0 * Math.PI / j;
            // The negative angle gives the forward transform; inverse negates the sine.
            cosDelta[i] = Math.cos(-theta);
            sinDelta[i] = Math.sin(-theta);
        }
    }

    /**
     * Perform a fast fourier transform on the input data arrays
     * @param data_real real parts of the samples
     * @param data_imp imaginary parts of the samples
     * @param isInverse set true to perform inverse transformation
     * @return transformed real/imag data will be found in the same arrays, which are also returned as {real, imag}
     */
    public static Object[] transform(double[] data_real, double[] data_imp, boolean isInverse) {
        if ( data_real == null  || data_imp == null) {
            throw new NullPointerException("Received null argument");
        }else if(data_real.length != data_imp.length) {
            throw new IllegalArgumentException("Arrays must be equal length");
        } else {
            // number of complex data points
            int n = data_real.length;
            // # samples in sine/cos table
            int m_sinCosSize = n / 2;
            // reverse the bits to get the array indices we need to swap
            for(int i = 0, j = 0; i < n; i++) {
                // Swap if we're not a smaller number
                if(i > j) {
                    // j is i with its bits reversed, e.g. n = 8, i = 1 gives j = 4. Swapping only
                    // when i > j moves each pair exactly once.
                    double d1 = data_real[i];
                    double d2 = data_imp[i];
                    data_real[i] = data_real[j];
                    data_imp[i] = data_imp[j];
                    data_real[j] = d1;
                    data_imp[j] = d2;
                }

                // find largest bit trying to get started
                int k;
                for(k = m_sinCosSize; (k >= 1) && (j >= k); k >>= 1) {
                    // flip it switching an on to an off causing
                    // use to count down
                    j -= k;
                }
                // set the first bit that was off
                j += k;
            }
            // Loop trough each stage of scaling
            for(int m = 1, p = 2; p <= n; m++, p <<= 1) {
                // Stage m combines blocks of size p = 2^m.
                double cosDi = cosDelta[m];
                double sinDi = sinDelta[m];
                if(isInverse) {
                    sinDi = -sinDi;
                }
                double realFactor = 1.0;
                double imagFactor = 0.0;
                // (yn/2) sets of points calculated for each step
                for(int j = 0, half = p / 2; j < half; j++) {
                    // butterfly code, loop through the number of units in this stage
                    for(int i = j; i < n; i += p) {
                        // two input points, two results
                        int k = i + half;

                        // The lower point is rotated by the current twiddle factor.
                        double tempReal = realFactor * data_real[k] - imagFactor * data_imp[k];
                        double tempImag = realFactor * data_imp[k] + imagFactor * data_real[k];

                        // The lower slot must be written before the upper one, because it still
                        // needs the original data_real[i].
                        data_real[k] = data_real[i] - tempReal;
                        data_imp[k] = data_imp[i] - tempImag;

                        data_real[i] += tempReal;
                        data_imp[i] += tempImag;
                    }
                    // multiply cosine and sine values to get new factors
                    double t = realFactor * cosDi - imagFactor * sinDi;
                    // Rotates the twiddle factor by one step of e^(-2πi/p) without calling cos or
                    // sin per point.
                    imagFactor = realFactor * sinDi + imagFactor * cosDi;
                    realFactor = t;
                }
            }
            // scale the data values when doing inverse fft
            if(isInverse) {
                for(int i = 0; i < n; i++) {
                    // The forward pass does not scale, so only the inverse divides by n.
                    data_real[i] = data_real[i] / n;
                    data_imp[i] = data_imp[i] / n;
                }
            }

            // These are the same arrays that were passed in, now overwritten.
            Object[] result = new Object[2];
            result[0] = data_real;
            result[1] = data_imp;
            return result;
        }
    }
}
