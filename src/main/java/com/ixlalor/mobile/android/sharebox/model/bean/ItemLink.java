package com.ixlalor.mobile.android.sharebox.model.bean;

/** Public link generated for items. */
public class ItemLink {

    public String url;
}
