/*
 * Callbacks the host supplies to MainActivityFragment for search, drawer and color requests.
 */
package com.ixlalor.mobile.android.sharebox.activity.main;

public interface MainActivityFragmentListener {

    void setSearchQuery(String query);

    void collapseSearch();

    void collapseMenuDrawer();

    int getDarkCloudColor();
}
