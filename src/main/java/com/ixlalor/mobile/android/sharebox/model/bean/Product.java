package com.ixlalor.mobile.android.sharebox.model.bean;

/** Offer of a paid account. */
public class Product {

    /** Secured space, in GiB. */
    public int sizeInGb;
}
