/*
 * Maximum file size for one named type, matched by its file extensions.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * Max file size
 * 
 */
public class FileSizeLimit {
    public String typeName;
    public String[] extensions;
    public Long maxFileSize;
}
