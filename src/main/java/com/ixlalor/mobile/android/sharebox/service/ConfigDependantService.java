package com.ixlalor.mobile.android.sharebox.service;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.ixlalor.mobile.android.sharebox.model.bean.FileSizeLimit;
import com.ixlalor.mobile.android.sharebox.model.bean.FileSizeLimits;

import java.io.File;
import java.util.Arrays;

/**
 * Provides verifications to check files parameters such as their names or size. Those
 * verifications are dependant of the configuration.
 *
 */
public class ConfigDependantService {

  /** Forbidden character list info. */
  public static final char[] FORBIDDEN_CHARS = new char[]{'\"', '?', '|', '*', '<', '>', '/', '\\', ':'};
  /** Max name length. */
  public static final int MAX_NAME_LENGTH = 256;
  /** Max number of recipients */
  public static final int MAX_RECIPIENT_COUNT = 99;

  private final PreferencesService preferencesService;

  /** Simple constructor. */
  public ConfigDependantService(PreferencesService preferencesService) {
    this.preferencesService = preferencesService;
  }


  /** @return length has not exceeded the acceptable size. */
  public boolean checkNameLength(File file) {
    return checkNameLength(file.getName());
  }

  /** @return length has not exceeded the acceptable size. */
  public boolean checkNameLength(String str) {
    // Counts UTF-16 chars, so a character outside the BMP counts as 2.
    return str.length() <= MAX_NAME_LENGTH;
  }

  /** @return str has no special char. */
  public boolean checkSpecialChar(String str) {
    // Forbidden characters and control characters are rejected
    for (char c : str.toCharArray()) {
      if (isIn(FORBIDDEN_CHARS, c)) {
        return false;
      } else if (c < ' ') {
        return false;
      }
    }
    return true;
  }

  private boolean isIn(char[] list, char c) {
    for (char ch : list) {
      if (ch == c) {
        return true;
      }
    }
    return false;
  }

  /** @return the size of the file is not larger than the maximal size */
  public boolean checkFileSize(File file) {
    return file.length() <= getFileSizeLimit(file);
  }

  /** @return the size limit in bytes for this file. */
  public long getFileSizeLimit(File file) {
    FileSizeLimits fileSizeLimits = preferencesService.getConfig().fileSizeLimits;
    if (fileSizeLimits == null) {
      // No limits configured means an effective cap of about 2 GiB (2147483647 bytes), not no
      // limit at all.
      return Integer.MAX_VALUE;
    }

    // Taken from the file URI, so a name without a dot yields an empty or null extension, which
    // falls through to the default.
    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    for (FileSizeLimit fsl : fileSizeLimits.byType) {
      // binarySearch needs a sorted array; this sorts the config's own arrays in place on every
      // call. Matching is case-sensitive.
      Arrays.sort(fsl.extensions);
      if (Arrays.binarySearch(fsl.extensions, extension) >= 0) {
        // The first type whose extensions include this one wins.
        return fsl.maxFileSize;
      }
    }

    return fileSizeLimits.defaultMaxFileSize;

  }

}
