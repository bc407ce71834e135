/*
 * Implements IHelmDeep with native methods; loadJNI must run before either method is called.
 */
package com.ixlalor.mobile.android.sharebox.service;

public class HelmDeep implements IHelmDeep {
    public static void loadJNI() {
        System.loadLibrary("helmdeep-jni");
    }

    @Override
    public native String k();

    @Override
    public native String s();


}
