/*
 * Holds a named list of item properties and carries it across Android parcels. writeToParcel
 * writes the name and then the typed property list, and the private constructor reads them back in
 * that order through ItemProperty.CREATOR. Equality and hash look only at the name, so two
 * categories with the same name match whatever properties they hold.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** A named group of item properties; equal by name, so that a restored category matches. */
public class ItemPropertiesCategory implements Parcelable {

    public String name;

    public List<ItemProperty> properties = new ArrayList<ItemProperty>();

    public ItemPropertiesCategory() {
    }

    private ItemPropertiesCategory(Parcel in) {
        this();
        name = in.readString();
        in.readTypedList(properties, ItemProperty.CREATOR);
    }

    @Override
    public boolean equals(Object obj) {
        // String.valueOf turns a null name into the text "null", so comparing never throws and two
        // unnamed categories are equal; the property lists are not compared.
        return obj instanceof ItemPropertiesCategory && String.valueOf(name).equals(String.valueOf(((ItemPropertiesCategory) obj).name));
    }

    @Override
    public int hashCode() {
        // Hashes the same text equals compares, so equal categories always share a hash.
        return String.valueOf(name).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeTypedList(properties);
    }

    public static final Parcelable.Creator<ItemPropertiesCategory> CREATOR = new Parcelable.Creator<ItemPropertiesCategory>() {
        @Override
        public ItemPropertiesCategory createFromParcel(Parcel in) {
            return new ItemPropertiesCategory(in);
        }

        @Override
        public ItemPropertiesCategory[] newArray(int size) {
            return new ItemPropertiesCategory[size];
        }
    };
}
