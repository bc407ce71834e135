/*
 * Declares the app's C2D_MESSAGE permission name as a constant for code references.
 */
package com.ixlalor.mobile.android.sharebox;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.ixlalor.picsbox.permission.C2D_MESSAGE";
  }
}
