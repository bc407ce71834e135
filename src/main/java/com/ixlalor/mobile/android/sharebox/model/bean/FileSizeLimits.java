package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * Allowed format and max size of files
 */
public class FileSizeLimits {
    /**
     * defaultMaxFileSize applies to files whose type has no entry in byType.
     */
    public Long defaultMaxFileSize;
    public FileSizeLimit[] byType;
}
