// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.core.assist;

public enum ImageScaleType {
    /** Decode at the largest power-of-two reduction that stays at least as big as the target. */
    IN_SAMPLE_POWER_OF_2
}
