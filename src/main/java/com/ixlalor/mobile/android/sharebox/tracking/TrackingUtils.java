/*
 * Turns file and note sort orders into the TrackingEvent sort labels used when tracking a sort
 * action, with one overload per enum.
 */
package com.ixlalor.mobile.android.sharebox.tracking;

import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.note.NoteFragment;

public class TrackingUtils {

    /**
     * DATE, GEO, TYPE, NAME and AUTHOR each have their own label. A null sortType throws
     * NullPointerException at the switch.
     */
    public static String getTrackingLabelForSortType(ItemActionFragment.SortType sortType) {
        switch (sortType) {
            case DATE:
                return TrackingEvent.TRACKING_LABEL_SORT_TYPE_DATE;
            case GEO:
                return TrackingEvent.TRACKING_LABEL_SORT_TYPE_LOCATION;
            case TYPE:
                return TrackingEvent.TRACKING_LABEL_SORT_TYPE_FILE_TYPE;
            case NAME:
                return TrackingEvent.TRACKING_LABEL_SORT_TYPE_FILENAME;
            case AUTHOR:
                return TrackingEvent.TRACKING_LABEL_SORT_TYPE_CREATOR;
        }
        // Reached for any enum constant not listed above, so callers can get a null label.
        return null;
    }

    public static String getTrackingLabelForSortType(NoteFragment.SortType sortType) {
        switch (sortType) {
            case DATE:
                return TrackingEvent.TRACKING_LABEL_SORT_TYPE_DATE;
            case COLOR:
                return TrackingEvent.TRACKING_LABEL_SORT_TYPE_NOTE_COLOR;
        }
        return null;
    }
}
