package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * Creator of an item, built from the item's flat creator fields. Used as a section key when items
 * are grouped by author: equal by e-mail, sorted by name then e-mail.
 */
public class ItemCreator implements Comparable<ItemCreator> {

    public String email;

    public String firstName;

    public String lastName;

    public String initials;

    public Boolean isMe;

    /**
     * @return whether no creator data came with the item
     */
    public boolean isNotInitialized() {
        return email == null && firstName == null && lastName == null;
    }

    private String sortKey() {
        String key = (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName) + " "
                + (email == null ? "" : email);
        return key.trim().toLowerCase();
    }

    /** A null creator sorts first. */
    @Override
    public int compareTo(ItemCreator other) {
        return other == null ? 1 : sortKey().compareTo(other.sortKey());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemCreator && (email == null ? ((ItemCreator) obj).email == null
                : email.equalsIgnoreCase(((ItemCreator) obj).email));
    }

    @Override
    public int hashCode() {
        return email == null ? 0 : email.toLowerCase().hashCode();
    }
}
