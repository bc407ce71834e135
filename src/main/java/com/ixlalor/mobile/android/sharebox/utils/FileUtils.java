/*
 * Static helpers for local files: listing, picking an icon by extension, copying, recursive
 * deletion and size totals, MIME lookup, opening a file in another app, SHA-1 hashing and
 * free-space checks. The file-based copy delegates to the stream copy, clearDirectory goes through
 * delete, which recurses via deleteDirectory, and the list overload of length relies on the
 * recursive directory overload. openWithDefault builds its intent with getOpenIntent and returns
 * false when that yields null or starting the activity fails. The class holds no mutable state, so
 * calls can be made in any order.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Utils for getting information on local files.
 */
public class FileUtils {

    /**
     * Matched against the lowercased end of the file name, so "clip.MP4" counts as thumbnailable.
     */
    private static final String[] THUMBNAILABLE_EXTENSIONS = {".jpg", ".jpeg", ".gif", ".avi", ".mpeg", ".png", ".mp4"};
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

    public static List<File> listFirstLevelFiles(File directory) {
        // The filter keeps only regular files, so subdirectories are left out; the result is
        // copied into a fresh ArrayList the caller may modify.
        File[] list = directory.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });
        return new ArrayList<>(Arrays.asList(list));
    }

    public static int getIconResourceByExtension(String filename) {
        // Lowercasing makes every check case-insensitive, so "Report.DOCX" becomes "report.docx"
        // and gets the text icon; checks run in order and the first suffix match wins.
        filename = filename.toLowerCase();
        if (filename.endsWith(".doc") || filename.endsWith(".docx")) {
            return R.drawable.ic_type_text;
        }

        if (filename.endsWith(".xls") || filename.endsWith(".xlsx")) {
            return R.drawable.ic_type_excel;
        }

        if (filename.endsWith(".ppt") || filename.endsWith(".pptx")) {
            return R.drawable.ic_type_ppt;
        }

        // ".ai" is grouped with the raster formats and shows the image icon.
        if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".gif") || filename.endsWith(".ai") || filename.endsWith(".png")) {
            return R.drawable.ic_type_img;
        }

        if (filename.endsWith(".pdf")) {
            return R.drawable.ic_type_pdf;
        }

        if (filename.endsWith(".avi") || filename.endsWith(".mp4")) {
            return R.drawable.ic_type_video;
        }

        // Any name with no listed suffix, including one with no extension at all, gets the unknown
        // icon.
        return R.drawable.ic_type_unknown;
    }

    public static boolean isThumbnailable(File file) {
        String extension = file.getName().toLowerCase();
        for (String ext : THUMBNAILABLE_EXTENSIONS) {
            if (extension.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies all data from inputStream to outputStream and returns the number of bytes copied.
     *
     * @throws IOException
     */
    public static int copy(InputStream inputStream, OutputStream outputStream) throws IOException {

        int numBytesRead;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int total = 0;

        // read returns -1 only at end of stream; only numBytesRead bytes are written because a
        // chunk, most often the last one, may fill only part of the buffer.
        while ((numBytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, numBytesRead);
            total += numBytesRead;
        }

        // Neither stream is flushed or closed here; the caller owns both.
        return total;
    }

    public static void copy(File src, File dst) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        // in and out start as null so the finally block still runs if opening either stream
        // throws; FileOutputStream creates dst or truncates an existing one.
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            copy(in, out);
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
    }

    public static void clearDirectory(File dir) {
        // Only the contents are removed and dir itself stays; listFiles gives null when dir is not
        // a readable directory, and then nothing happens.
        File[] flist = dir.listFiles();
        if (flist == null) return;
        for (File f : flist) {
            delete(f);
        }
    }

    /**
     * Describes a selection as exactly one directory, files only, or anything else.
     */
    public enum FileCollectionType {
        ONE_DIR, ONLY_FILES, OTHER;
    }

    public static FileCollectionType getCollectionType(Set<File> files) {
        int numDir = 0;
        int numFiles = 0;

        for (File sel : files) {
            // Anything that is not a directory counts as a file, including paths that do not
            // exist.
            if (sel.isDirectory()) {
                numDir++;
            } else {
                numFiles++;
            }
        }
        // One directory and no files gives ONE_DIR; an empty set, or a mix such as {dirA, f.txt}
        // with numDir 1 and numFiles 1, falls through to OTHER.
        if (numDir == 1 && numFiles <= 0) {
            return FileCollectionType.ONE_DIR;
        }
        if (numDir == 0 && numFiles >= 1) {
            return FileCollectionType.ONLY_FILES;
        }
        return FileCollectionType.OTHER;
    }

    public static String getFormattedDate(Context context, File file) {
        // lastModified returns 0 for a missing file, which formats as the epoch.
        Date date = new Date(file.lastModified());
        return FormatUtils.formatDate(context, date) + " " + FormatUtils.formatTime(context, date);
    }

    /**
     * The counter goes on the end of the whole path, after any extension: "a.txt" is tried as
     * "a.txt(1)", then "a.txt(2)", up to max. Each candidate is built from the original path, so
     * suffixes never pile up. If all candidates exist, the last one is returned anyway; with max 0
     * the input comes back unchanged.
     */
    public static File getUniqueFile(File file, int max) {
        String path = file.getPath();
        int count = 1;
        while (file.exists() && count <= max) {
            file = new File(path + "(" + count + ")");
            count++;
        }
        return file;
    }

    public static String getMimeType(String fileName) {
        // lastIndexOf gives -1 when there is no dot, so substring(0) takes the whole name and
        // "readme" is looked up as an extension; null is returned when MimeTypeMap knows no match.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        String mimetype = null;
        if (extension != null) {
            extension = extension.toLowerCase();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimetype = mime.getMimeTypeFromExtension(extension);
        }
        ShareBoxLogger.d("FileUtils", "mimetype " + mimetype + " for " + extension);
        return mimetype;
    }

    public static boolean delete(final File file) {
        if (file.isDirectory()) return deleteDirectory(file);
        return file.delete();
    }

    /**
     * Children are deleted depth-first because File.delete fails on a non-empty directory. The
     * result of each child delete is ignored, and success is read only from the final delete of
     * Dir itself, which returns false if Dir is missing.
     */
    private static boolean deleteDirectory(final File Dir) {
        if (Dir.exists()) {
            File[] fList = Dir.listFiles();
            if (fList == null) return Dir.delete();
            for (File aFList : fList) {
                if (aFList.isDirectory()) {
                    deleteDirectory(aFList);
                } else {
                    aFList.delete();
                }
            }
        }

        return Dir.delete();

    }

    /**
     * Recursively sums the sizes of regular files under a directory. For a plain file listFiles
     * returns null, so the result is 0; the list overload below measures plain files itself.
     */
    public static long length(File f) {
        long total = 0L;
        if (f.exists()) {
            File[] files = f.listFiles();
            if (files == null || files.length == 0) return 0L;
            for (int i = 0; i < files.length; i++)
                if (files[i].isDirectory())
                    total += length(files[i]);
                else
                    total += files[i].length();
            return total;
        } else {
            return total;
        }
    }

    public static long length(List<File> files) {
        long total = 0L;
        if (files == null || files.isEmpty()) return total;
        for (File file : files) if (file.isDirectory()) total += length(file);
        else total += file.length();
        return total;
    }

    /**
     * Launch third-party app for the file.
     *
     * @param file file to open in another app.
     */
    public static boolean openWithDefault(Context context, File file) {
        try {
            // A null intent means no MIME type is known for the extension. Any exception is logged
            // and gives false, for example when no activity handles the intent or FileProvider
            // rejects a file outside its configured paths.
            Intent intent = getOpenIntent(context, file);
            if (intent == null) return false;
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            ShareBoxLogger.i(context, "no application for " + file, e);
        }
        return false;
    }

    public static Intent getOpenIntent(Context context, File file) {
        // The content URI comes from FileProvider under this authority, which must match a
        // provider in the manifest, while the extension is taken from a plain file: URI of the
        // same path.
        Uri fileUri = FileProvider.getUriForFile(context, "com.ixlalor.picsbox.FileProvider", file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);
        if (mimeType == null) return null;
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        // Lets the receiving app read the content URI without holding storage permission.
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Data and type are set in one call because setData and setType each clear the other.
        openIntent.setDataAndType(fileUri, mimeType);
        return openIntent;
    }

    public static void touch(File file) {
        try {
            // Creates an empty file only if none exists; an existing file, and its timestamp, are
            // left as is.
            file.createNewFile();
        } catch (IOException e) {
            ShareBoxLogger.i("FileUtils", "cannot touch " + file, e);
        }
    }

    public static String sha1(File file) {
        DigestInputStream dis = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            dis = new DigestInputStream(new BufferedInputStream(new FileInputStream(file)), digest);
            while (dis.read() != -1) ;
            // NO_WRAP keeps the Base64 text on one line; a 20-byte SHA-1 digest gives 28
            // characters.
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | IOException e) {
            ShareBoxLogger.i("FileUtils", "cannot sha1 " + file, e);
            // Callers get null rather than an exception when hashing fails.
            return null;
        } finally {
            try {
                if (dis != null) {
                    // Closing the DigestInputStream also closes the buffered and file streams it
                    // wraps.
                    dis.close();
                }
            } catch (IOException e) {
                // don't care
            }
        }
    }

    public static long remainingLocalStorage() {
        StatFs fs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Free blocks available to apps times block size gives bytes free on the data partition;
        // the Long getters keep large partitions from overflowing int.
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }
}
