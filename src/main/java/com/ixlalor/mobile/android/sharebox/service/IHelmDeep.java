/*
 * Declares two string getters, implemented by HelmDeep and DefaultHelmDeep.
 */
package com.ixlalor.mobile.android.sharebox.service;

public interface IHelmDeep {

    public abstract String k();

    public abstract String s();
}
