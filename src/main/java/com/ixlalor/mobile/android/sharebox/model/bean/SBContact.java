/*
 * Plain contact record of id, names and e-mail that can be passed between Android components as a
 * Parcelable and sorted. Parcel writing and reading use the same field order, and sorting compares
 * concatenated e-mail and name text.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlalor.mobile.android.sharebox.model.utils.ShareUtils;

public class SBContact implements Parcelable, Comparable<SBContact> {

    /** First name. */
    public String firstName;

    /** Last name. */
    public String lastName;

    /** E-mail. */
    public String email;

    /**
     * Contact id; the three-argument constructor sets it to -1.
     */
    public int id;

    /** Empty constructor. */
    public SBContact() {

    }

    /**
     * Constructor.
     * 
     * @param id Contact Id.
     * @param firstName firstName
     * @param lastName lastName
     * @param email Email
     */
    public SBContact(int id, String firstName, String lastName, String email) {
        super();
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    /**
     * Constructor.
     * 
     * @param firstName firstName
     * @param lastName lastName
     * @param email Email
     */
    public SBContact(String firstName, String lastName, String email) {
        this(-1, firstName, lastName, email);
    }

    /**
     * @return whether the contact has a first or last name.
     */
    public boolean isFilled() {
        // True when either name has text; the e-mail is not checked, so a contact with only an
        // e-mail address returns false.
        return !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the private Parcel constructor, which reads id, first name,
        // last name, then e-mail.
        dest.writeInt(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
    }

    public static Parcelable.Creator<SBContact> CREATOR = new Parcelable.Creator<SBContact>() {
        @Override
        public SBContact createFromParcel(Parcel in) {
            return new SBContact(in);
        }

        @Override
        public SBContact[] newArray(int size) {
            return new SBContact[size];
        }
    };

    private SBContact(Parcel in) {
        id = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
    }

    @Override
    public String toString() {
        return ShareUtils.getSearchContactName(this);
    }

    @Override
    public int compareTo(SBContact contact) {
        // The key puts e-mail first, then first and last name, so sorting is mainly by e-mail. A
        // null field becomes the text null inside the key, and a null argument throws
        // NullPointerException.
        String key1 = email + firstName + lastName;
        String key2 = contact.email + contact.firstName + contact.lastName;
        return key1.compareTo(key2);
    }

}
