package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * Kind of account, carried by Account.
 */
public enum AccountType {
    /**
     * Private account.
     */
    PRIVATE,
    /**
     * Professional account.
     */
    PROFESSIONAL;

}
