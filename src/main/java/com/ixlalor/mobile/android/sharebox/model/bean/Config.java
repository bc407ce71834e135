package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * The config file bean
 *
 */
public class Config {
    public String userName;

    public String userFirstName;

    public String userLastName;
    public long userId;
    /** Mail of the current user */
    public String userMail;

    /**
     * Id of the user's root folder; rootItem holds that item itself.
     */
    public int rootItemId;

    public boolean paidAccount;

    /** Limit of space for files */
    public long maxSpace = 0;
    /** Used space for files */
    public long usedSpace = 0;

    /** Limit of space for bin */
    public long binSpace = 0;

    public Product product;

    public FileSizeLimits fileSizeLimits;

    // Is user Sharebox Account using a bin
    public boolean useBin;

    // Is the user has already used the bin
    public boolean binAlreadyUsed;

    public Item rootItem;

    public boolean paymentRequired;

    public AccountSecurityType securityType;

    /** Passphrase is set **/
    public boolean isPassphraseSet;


    /**
     * Get the secured space, in GiB
     *
     * @return the secured space in GiB, 0 when there is no product
     */
    public int secureSizeInGb() {
        // Gives 0 when product is null, so callers need no null check.
        return (this.product != null ? this.product.sizeInGb : 0);
    }

}
