package com.ixlalor.mobile.android.sharebox.model.bean;

/** Answer to linking a shared folder into the account; no caller reads any of its content. */
public class LinkSharedFolderResult {
}
