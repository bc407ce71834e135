package com.ixlalor.mobile.android.sharebox.model.bean;

/** Fingerprint of a file sent by instant upload: its SHA-1, Base64-encoded. */
public class ItemFingerprint {

    public String sha1;
}
