// Stand-in for Universal Image Loader (the modified build this app uses), not served by Maven Central: only the members this app calls.
package com.nostra13.universalimageloader.core.assist;

public enum FailReason {
    /** The image could not be read (download, file or disc cache). */
    IO_ERROR,
    /** The bytes could not be decoded as an image. */
    DECODING_ERROR,
    OUT_OF_MEMORY,
    UNKNOWN
}
