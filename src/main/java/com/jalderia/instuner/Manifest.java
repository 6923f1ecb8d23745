package com.jalderia.instuner;

/**
 * Wrapper class for the C2DM manifest permission strings.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Nested so the constant is referenced as Manifest.permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE = "com.jalderia.instuner.permission.C2D_MESSAGE";
    }
}
