package com.melverex.utils;

public class MathUtils {

    private MathUtils() {
    }

    /**
     * The index of the first smallest value, or -1 for an empty array.
     */
    public static int findMinPos(float[] values) {
        int pos = -1;
        for (int i = 0; i < values.length; i++) {
            // Strict < keeps the first of equal minimums. A NaN never replaces the current
            // minimum, but a NaN at index 0 stays.
            if (pos < 0 || values[i] < values[pos]) {
                pos = i;
            }
        }
        return pos;
    }
}
