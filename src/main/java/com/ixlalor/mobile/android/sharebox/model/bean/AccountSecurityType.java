package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * How the account's passphrase is handled.
 */
public enum AccountSecurityType {
    // No security is needed
    NONE,
    // AUTO generated passphrase
    AUTO,
    // MANUAL security
    MANUAL;
}
