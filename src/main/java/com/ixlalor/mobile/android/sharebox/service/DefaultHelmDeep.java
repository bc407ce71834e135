package com.ixlalor.mobile.android.sharebox.service;

/**
 * This class represent default HelmDeep to keep in memory as String
 */
public class DefaultHelmDeep implements IHelmDeep {

    @Override
    public String k() {
        return "YOUR_KEY";
    }

    @Override
    public String s() {
        return "YOUR_SECRET";
    }
}
