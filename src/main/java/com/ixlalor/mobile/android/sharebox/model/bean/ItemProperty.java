/*
 * Holds one item property as three strings and carries it across Android parcels, as the element
 * type of ItemPropertiesCategory's typed list; writeToParcel writes name, type and value, and the
 * private constructor reads them back in that order.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/** A named property of an item; type is BOOLEAN, DATE, GPSCOORDINATES, SIZE, NUMBER or other. */
public class ItemProperty implements Parcelable {

    public String name;

    public String type;

    public String value;

    public ItemProperty() {
    }

    /**
     * The reads must follow the write order exactly, since a parcel has no field names; swapping
     * two lines would silently swap the fields.
     */
    private ItemProperty(Parcel in) {
        name = in.readString();
        type = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<ItemProperty> CREATOR = new Parcelable.Creator<ItemProperty>() {
        @Override
        public ItemProperty createFromParcel(Parcel in) {
            return new ItemProperty(in);
        }

        @Override
        public ItemProperty[] newArray(int size) {
            return new ItemProperty[size];
        }
    };
}
