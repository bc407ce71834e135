/*
 * Plain holder for a user's profile and sign-up details, with public fields and no behaviour.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

public class Account {

    public String firstName;

    public String lastName;

    public String email;

    public String password;

    public String company;

    public Industry industry;

    public AccountType accountType;

}
