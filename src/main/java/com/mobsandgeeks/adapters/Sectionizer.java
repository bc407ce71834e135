package com.mobsandgeeks.adapters;

/**
 * This interface defines the interface that is needed to dictate the
 * section title for an item in en {@link Adapter}.
 *
 * @param <T> Type of interest.
 */
public interface Sectionizer<T>
{
    /**
     * Get the title for a section in which this item is an entity.
     *
     * @param itemT Item.
     * @return Section title for the given {@code item}.
     */
    String getSectionTitleForItem(T itemT);
}
