/*
 * Static helpers that turn Item and Album beans into the lists, orderings, labels, icons and flags
 * the screens show. Collection helpers filter, flatten, copy and map items to ids; the sort
 * methods order lists in place and fall back to compareItemByName on ties. MIME handling splits
 * the type string into a category (getItemType) and a subtype (getItemSubType), and both feed icon
 * choice and readable labels. The accept*Feature methods decide from a selection which actions are
 * enabled. The one piece of shared mutable state is the static directoryDetails builder, which
 * fileNFolderDetails clears and refills on each call; the two detail methods also cache their
 * result in item.details.
 */
package com.ixlalor.mobile.android.sharebox.model.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemCreator;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.utils.ColorUtils;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;
import com.ixlalor.mobile.android.sharebox.utils.NaturalOrderComparator;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ItemUtils {

    /**
     * A directory whose MIME type equals this string, ignoring case, gets the camera-upload folder
     * icon instead of the plain folder icon.
     */
    private static final String CAMERA_UPLOAD_MIME_TYPE = "application/vnd.sharebox.item.camera.upload";
    /**
     * Collator for the default locale, used only by sortAlbumByName.
     */
    private static final Collator COLLATOR = Collator.getInstance();
    /**
     * Shared by every item-name comparison; compareItemByName passes it names that are already
     * lower-cased.
     */
    private static final NaturalOrderComparator NATURAL_ORDER_COMPARATOR = new NaturalOrderComparator();
    /**
     * 100 * 1024 = 102400 bytes, the threshold used by isAlbumItemSmall.
     */
    private static final int SIZE_100K = 100 * 1024;

    /**
     * Coarse categories that getItemType derives from the prefix of a MIME type string.
     */
    public enum ItemMimeType {
        APPLICATION, AUDIO, IMAGE, TEXT, VIDEO
    }

    private static String lastModifiedDateFormattedCache = null;


    /**
     * Shallow copy: the new list holds the same Item objects, so changes to an item show through
     * both lists.
     */
    public static ArrayList<Item> copy(Collection<Item> items) {
        return new ArrayList<Item>(items);
    }

    /**
     * Returns whatever the collection's iterator yields first, so for unordered collections the
     * choice is arbitrary; empty gives null.
     */
    public static Item first(Collection<Item> collection) {
        return collection.isEmpty() ? null : collection.iterator().next();
    }

    public static Album firstAlbum(Collection<Album> collection) {
        return collection.isEmpty() ? null : collection.iterator().next();
    }


    /**
     * Keeps only items marked galleryable and skips those still uploading; filterIsGalleryable
     * applies the same flag but keeps uploading items.
     */
    public static ArrayList<Item> getGalleryableItems(Collection<Item> items) {
        ArrayList<Item> drawableList = new ArrayList<Item>();
        for (Item item : items) {
            if (item.isGalleryable && item.localState != ItemLocalState.UPLOADING) {
                drawableList.add(item);
            }
        }
        return drawableList;
    }

    /**
     * getItemType returns null for directories, so only files with an audio/ type that are not
     * uploading are kept.
     */
    public static List<Item> getAudioItems(Collection<Item> items) {
        ArrayList<Item> audioItems = new ArrayList<Item>();
        for (Item item : items) {
            if (getItemType(item) == ItemMimeType.AUDIO && item.localState != ItemLocalState.UPLOADING) {
                audioItems.add(item);
            }
        }
        return audioItems;
    }

    /**
     * Flattens in outer-then-inner iteration order and keeps duplicates.
     */
    public static ArrayList<Album> agregateAlbum(Collection<? extends Collection<Album>> items) {
        ArrayList<Album> agregation = new ArrayList<Album>();
        for (Collection<Album> item : items) {
            agregation.addAll(item);
        }
        return agregation;
    }

    public static ArrayList<Item> agregate(Collection<? extends Collection<Item>> items) {
        ArrayList<Item> agregation = new ArrayList<Item>();
        for (Collection<Item> item : items) {
            agregation.addAll(item);
        }
        return agregation;
    }


    /**
     * Sorts the given list in place: directories first, then by lower-cased name.
     */
    public static void sortByName(List<Item> items) {
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                return compareItemByName(item1, item2);
            }
        });
    }

    /**
     * Directories always come before files, whatever their names: a directory "Zeta" against a
     * file "alpha" gives -1. Only when both are directories or both are files are the names
     * compared, lower-cased, with a null name treated as "".
     */
    public static int compareItemByName(Item item1, Item item2) {
        if (item1.isDir == item2.isDir) {
            final String item1NameLow = toLowerCaseSafe(item1.name);
            final String item2NameLow = toLowerCaseSafe(item2.name);
            return NATURAL_ORDER_COMPARATOR.compare(item1NameLow, item2NameLow);
        } else {
            return item1.isDir ? -1 : 1;
        }
    }

    /**
     * Sorts in place by MIME type; items with the same type are ordered as in sortByName.
     */
    public static void sortByType(List<Item> items) {
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                int compare = compareItemByType(item1, item2);
                if (compare == 0) {
                    compare = compareItemByName(item1, item2);
                }
                return compare;
            }
        });
    }


    /**
     * Plain String.compareTo on lower-cased types, so a null type becomes "" and sorts before any
     * real type, for example "" against "image/png" is negative.
     */
    public static int compareItemByType(Item item1, Item item2) {
        return toLowerCaseSafe(item1.mimeType).compareTo(toLowerCaseSafe(item2.mimeType));
    }

    public static void sortByAuthor(List<Item> items) {
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                int compare = compareItemByAuthor(item1, item2);
                if (compare == 0) {
                    compare = compareItemByName(item1, item2);
                }
                return compare;
            }
        });
    }

    /**
     * Both creators null counts as equal. When only one creator is null, the non-null creator's
     * compareTo is called with null (its sign flipped when it is the second), so
     * ItemCreator.compareTo must accept a null argument.
     */
    public static int compareItemByAuthor(Item item1, Item item2) {
        final int compare;
        if (item1.creator == null && item2.creator == null) {
            compare = 0;
        } else if (item1.creator == null) {
            compare = -item2.creator.compareTo(item1.creator);
        } else {
            compare = item1.creator.compareTo(item2.creator);
        }
        return compare;
    }

    /**
     * Sorts in place, newest modification date first, with name as tie-breaker.
     */
    public static void sortByAddDate(List<Item> items) {
        Collections.sort(items, new Comparator<Item>() {

            @Override
            public int compare(Item item1, Item item2) {
                int compareTo = compareItemByAddDate(item1, item2);
                if (compareTo == 0) {
                    compareTo = compareItemByName(item1, item2);
                }
                return compareTo;
            }

        });
    }

    /**
     * The minus sign reverses Date order so that later dates come first. Both modificationDate
     * values must be non-null, since Date.compareTo is called on the first with the second as
     * argument.
     */
    public static int compareItemByAddDate(Item item1, Item item2) {
        return -item1.modificationDate.compareTo(item2.modificationDate);
    }

    /**
     * Unlike sortByAddDate this is ascending (oldest first), and ties use plain lower-cased
     * String.compareTo rather than the natural-order comparator.
     */
    public static void sortAlbumByModificationDate(List<Album> items) {

        Collections.sort(items, new Comparator<Album>() {
            @Override
            public int compare(Album album1, Album album2) {
                int res = album1.modificationDate.compareTo(album2.modificationDate);
                if (res == 0) {
                    res = toLowerCaseSafe(album1.name).compareTo(toLowerCaseSafe(album2.name));
                }
                return res;
            }
        });
    }

    /**
     * Uses the locale collator on lower-cased names; there is no tie-breaker and no directory
     * grouping.
     */
    public static void sortAlbumByName(List<Album> items) {

        Collections.sort(items, new Comparator<Album>() {
            @Override
            public int compare(Album album1, Album album2) {
                int compareTo = COLLATOR.compare(toLowerCaseSafe(album1.name), toLowerCaseSafe(album2.name));
                return compareTo;
            }
        });
    }

    /**
     * Maps null to "" so the comparators never dereference a null name or type; lower-casing uses
     * the default locale.
     */
    private static String toLowerCaseSafe(final String str) {
        if (str == null) {
            return "";
        } else {
            return str.toLowerCase();
        }
    }

    /**
     * The context argument is not read; the date and time parts come from the two given
     * formatters, joined by one space, and a null item or date gives "".
     */
    public static String getLastModifiedDateFormatted(final Context context, final Item item, final DateFormat dt, final DateFormat tm) {
        return item == null || item.modificationDate == null ? "" : (dt.format(item.modificationDate) + " " + tm.format(item.modificationDate));
    }

    /**
     * Fills the LAST_MODIFIED_THE string resource with the medium date and the time of the item,
     * in that order.
     */
    public static String getLastModifiedDateFormatted(final Context context, final Item item) {
        return item == null || item.modificationDate == null ? "" : context.getResources().getString(R.string.LAST_MODIFIED_THE,
                FormatUtils.formatMediumDate(context, item.modificationDate), FormatUtils.formatTime(context, item.modificationDate));
    }

    /**
     * Same formatting as the Item overload, taking the date directly; null gives "".
     */
    public static String getLastModifiedDateFormatted(final Context context, final Date date) {
        return date == null ? "" : (context.getResources().getString(R.string.LAST_MODIFIED_THE,
                FormatUtils.formatMediumDate(context, date), FormatUtils.formatTime(context, date)));
    }

    /**
     * The item must be non-null; only its name and directory flag are used.
     */
    public static Spannable colorizeFileName(final Context context, final Item item) {
        return colorizeFileName(context, item.name, item.isDir);
    }

    /**
     * A null or empty name gives a transparent color; otherwise the color comes from
     * ColorUtils.color.
     */
    public static int getInitialsColor(String name) {
        return TextUtils.isEmpty(name) ? Color.TRANSPARENT : ColorUtils.color(name);
    }

    /**
     * The extension span starts at the last dot and includes it. For "report.pdf" the dot is at 6
     * and the length is 10, so characters 0–5 get the cloud color and ".pdf" (6–9) gets the
     * extension color. A leading dot, as in ".bashrc" (position 0), is treated as no extension.
     */
    public static Spannable colorizeFileName(final Context context, final String name, final boolean isDirectory) {
        if (TextUtils.isEmpty(name)) {
            return new SpannableString("");
        }
        final Resources rs = context.getResources();
        final int extensionPos = name.lastIndexOf(".");
        Spannable text = new SpannableString(name);
        final int nameSize = name.length();

        if (isDirectory) {
            // it's a dir: colorize the whole text
            text.setSpan(new ForegroundColorSpan(rs.getColor(R.color.cloud)), 0, nameSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {

            if (extensionPos <= 0) {
                // It's a file with no extension: colorize the whole text
                text.setSpan(new ForegroundColorSpan(rs.getColor(R.color.cloud)), 0, nameSize, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // It's a file with an extension
                text.setSpan(new ForegroundColorSpan(rs.getColor(R.color.cloud)), 0, extensionPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(rs.getColor(R.color.item_extension)), extensionPos, nameSize,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    public static int getItemIconResource(final Item item) {
        return getItemIconResource(item, true);
    }

    public static int getItemBigIconResource(final Item item) {
        return getItemIconResource(item, false);
    }

    /**
     * Shared and writable-share folders get the shared-folder icon before any MIME check, so a
     * shared camera-upload folder still shows the shared icon.
     */
    public static int getItemIconResource(final Item item, final boolean small) {

        if (item.isDir && (item.isWritableShare || item.isSharedFolder)) {
            return small ? R.drawable.ic_type_folder_shared : R.drawable.ic_big_type_folder_shared;
        }

        return getItemIconResource(item.name, item.isDir, item.mimeType, small);
    }

    /**
     * For files the lookups run from most to least specific, and a null Integer means "not
     * resolved yet". The order is: subtype (pdf, exe, archives), then file-name extension (Word,
     * Excel, PowerPoint), then top-level category, then the unknown icon. For example,
     * "application/octet-stream" named "a.xlsx" misses the subtype check and gets the Excel icon
     * from the extension. The name must be non-null whenever the subtype check fails, because the
     * extension check lower-cases it.
     */
    public static int getItemIconResource(final String name, final boolean isDir, final String mimeType, final boolean small) {
        Integer retval;
        if (isDir) {
            if (CAMERA_UPLOAD_MIME_TYPE.equalsIgnoreCase(mimeType)) {
                retval = small ? R.drawable.ic_type_folder_camera_upload : R.drawable.ic_big_type_folder_camera_upload;
            } else {
                retval = small ? R.drawable.ic_type_folder : R.drawable.ic_big_type_folder;
            }
        } else {

            // A null or slash-less MIME type yields a null subtype, which getIconResourceBySubType
            // treats as no match.
            final String itemSubType = ItemUtils.getItemSubType(mimeType);
            retval = getIconResourceBySubType(itemSubType, small);

            if (retval == null) {
                // for fuzzy mimetype
                retval = getIconResourceByExtension(name, small);
            }

            // Last typed fallback: the top-level category picks a generic icon, for example
            // "image/webp" gets the image icon.
            if (retval == null) {
                ItemMimeType itemType = ItemUtils.getItemType(mimeType);
                if (itemType != null) {
                    switch (itemType) {
                        case IMAGE:
                            retval = small ? R.drawable.ic_type_img : R.drawable.ic_big_type_img;
                            break;
                        case VIDEO:
                            retval = small ? R.drawable.ic_type_video : R.drawable.ic_big_type_video;
                            break;
                        case AUDIO:
                            retval = small ? R.drawable.ic_type_music : R.drawable.ic_big_type_music;
                            break;
                        case TEXT:
                            retval = small ? R.drawable.ic_type_text : R.drawable.ic_big_type_text;
                            break;
                        case APPLICATION:
                            retval = small ? R.drawable.ic_type_app : R.drawable.ic_big_type_app;
                            break;
                        default:
                            break;
                    }
                }
            }

            // Reached when the MIME type is empty, unrecognised, or has a prefix outside the five
            // categories.
            if (retval == null) {
                retval = small ? R.drawable.ic_type_unknown : R.drawable.ic_big_type_unknown;
            }

        }
        return retval;
    }

    /**
     * File-only shortcut; it passes isDir as false, so no folder icon is ever returned.
     */
    public static int getItemIconResource(final String name, final String mimeType, final boolean small) {
        return getItemIconResource(name, false, mimeType, small);
    }

    /**
     * Returns null when nothing matches, so the caller can continue with the next lookup.
     */
    private static Integer getIconResourceBySubType(final String subType, final boolean small) {
        if (subType == null) {
            return null;
        } else if (isSubTypePdf(subType)) {
            return small ? R.drawable.ic_type_pdf : R.drawable.ic_big_type_pdf;
        } else if (isSubTypeExe(subType)) {
            return small ? R.drawable.ic_type_app : R.drawable.ic_big_type_app;
        } else if (isSubTypeArchive(subType)) {
            return small ? R.drawable.ic_type_archive : R.drawable.ic_big_type_archive;
        } else {
            return null;
        }
    }

    private static boolean isSubTypePdf(final String subType) {
        return subTypeEqualsIgnoreCase(subType, "pdf");
    }

    private static boolean isSubTypeExe(final String subType) {
        return subTypeEqualsIgnoreCase(subType, "exe");
    }

    private static boolean isSubTypeArchive(final String subType) {
        // Matches whole subtypes ignoring case, for example "application/zip" or
        // "application/x-gzip".
        return subTypeEqualsIgnoreCase(subType, "zip", "x-rar-compressed", "x-tgz", "x-tar", "x-gzip");
    }

    /**
     * Word-type names map to the text icon, because no separate Word drawable is used. A null
     * return means no match.
     */
    private static Integer getIconResourceByExtension(final String fileName, final boolean small) {
        if (isWordExtension(fileName)) {
            return small ? R.drawable.ic_type_text : R.drawable.ic_big_type_text;
        } else if (isExcelExtension(fileName)) {
            return small ? R.drawable.ic_type_excel : R.drawable.ic_big_type_excel;
        } else if (isPowerPointExtension(fileName)) {
            return small ? R.drawable.ic_type_ppt : R.drawable.ic_big_type_ppt;
        } else {
            return null;
        }
    }

    private static boolean isPowerPointExtension(final String name) {
        return endsWith(name, ".ppt", ".pptx", ".pps");
    }


    private static boolean isExcelExtension(final String name) {
        return endsWith(name, ".xls", ".xlsx");
    }

    private static boolean isWordExtension(final String name) {
        return endsWith(name, ".doc", ".docx", ".odw");
    }

    private static boolean isArchiveExtension(final String name) {
        return endsWith(name, ".gz", ".tar", ".gtar", ".zip", ".rar");
    }

    private static boolean isPdfExtension(final String name) {
        return endsWith(name, ".pdf");
    }


    /**
     * Directories and unclassified types have a null category and fall into the last branch. Text
     * gets a fixed label. Image, video and audio get the category label plus the extension, for
     * example "photo.JPG" with "image/jpeg" gives the image label followed by " jpg", while a .psd
     * image gets only the Photoshop label. Everything else is checked against office extensions,
     * then PDF by extension or subtype, then archives. If none of these matches, the raw MIME type
     * is used.
     */
    public static String getMimeTypeReadable(final Context context, final Item item) {
        StringBuilder retval = new StringBuilder();
        final ItemMimeType itemType = ItemUtils.getItemType(item);
        final String itemSubType = ItemUtils.getItemSubType(item);
        final String name = item.name;

        if (itemType == ItemMimeType.TEXT) {
            retval.append(context.getString(R.string.TEXT_FILE));
        } else if (itemType == ItemMimeType.IMAGE || itemType == ItemMimeType.VIDEO || itemType == ItemMimeType.AUDIO) {
            switch (itemType) {
                case IMAGE:
                    if (isPhotoshopExtension(name)) {
                        retval.append(context.getString(R.string.PHOTOSHOP_FILE));
                        break;
                    }
                    retval.append(context.getString(R.string.MIMETYPE_IMAGE));
                    retval.append(" ").append(getExtension(item));
                    break;
                case VIDEO:
                    retval.append(context.getString(R.string.MIMETYPE_VIDEO));
                    retval.append(" ").append(getExtension(item));
                    break;
                case AUDIO:
                    retval.append(context.getString(R.string.MIMETYPE_AUDIO));
                    retval.append(" ").append(getExtension(item));
                    break;
                default:
                    retval.append(" ").append(getExtension(item));
                    break;
            }
        } else {
            if (isWordExtension(name)) {
                retval.append(context.getString(R.string.WORD_FILE));
            } else if (isExcelExtension(name)) {
                retval.append(context.getString(R.string.EXCEL_FILE));
            } else if (isPowerPointExtension(name)) {
                retval.append(context.getString(R.string.POWERPOINT_FILE));
            } else if (isPdfExtension(name) || (itemSubType != null && isSubTypePdf(itemSubType))) {
                retval.append(context.getString(R.string.PDF_FILE));
            } else if (isArchiveExtension(name)) {
                retval.append(context.getString(R.string.MIMETYPE_FILE));
                retval.append(" ").append(getExtension(item));
            } else {
                retval.append(item.mimeType);
            }
        }
        return retval.toString();
    }


    /**
     * Prefers the extension from the file name. When the name has no usable dot, getItemExtension
     * returns the whole name, and the equality check then falls back to the MIME subtype.
     * Examples: "clip.MOV" gives "mov"; "clip" with "video/mp4" gives "mp4". The result is
     * lower-cased and can be null.
     */
    private static String getExtension(Item item) {
        String extension = getItemExtension(item.name);
        String subType = getItemSubType(item);
        if (!TextUtils.isEmpty(extension) && !extension.equals(item.name)) {
            subType = extension;
        }
        if (subType != null) {
            subType = subType.toLowerCase();
        }
        return subType;
    }

    private static boolean isPhotoshopExtension(final String name) {
        return endsWith(name, ".psd");
    }

    /**
     * subType must be non-null; every caller checks for null before calling.
     */
    private static boolean subTypeEqualsIgnoreCase(String subType, String... subTypes) {
        for (final String val : subTypes) {
            if (subType.equalsIgnoreCase(val)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive suffix test: both the string and each suffix are lower-cased, and the
     * string must be non-null.
     */
    private static boolean endsWith(String str, String... subStr) {
        final String strLower = str.toLowerCase();
        for (final String val : subStr) {
            if (strLower.endsWith(val.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Directories and a null item have no category.
     */
    public static ItemMimeType getItemType(Item item) {
        return item == null || item.isDir ? null : getItemType(item.mimeType);
    }

    /**
     * Prefix checks are case-sensitive and tried in a fixed order, so "Image/png" is not
     * recognised and gives null.
     */
    public static ItemMimeType getItemType(final String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        } else if (isImage(mimeType)) {
            return ItemMimeType.IMAGE;
        } else if (isText(mimeType)) {
            return ItemMimeType.TEXT;
        } else if (isVideo(mimeType)) {
            return ItemMimeType.VIDEO;
        } else if (isApplication(mimeType)) {
            return ItemMimeType.APPLICATION;
        } else if (isAudio(mimeType)) {
            return ItemMimeType.AUDIO;
        }
        return null;
    }

    /**
     * Returns the mime type subpart.
     */
    public static String getItemSubType(final Item item) {
        if (item == null) {
            return null;
        }
        return getItemSubType(item.mimeType);
    }

    /**
     * Returns the mime type subpart.
     */
    public static String getItemSubType(final String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return null;
        }
        // Takes the part after the first slash: "image/png" gives "png", "a/b/c" gives "b", and
        // "image" alone gives null.
        String[] split = mimeType.split("/");
        return (split != null && split.length >= 2) ? split[1] : null;
    }


    private static boolean isMimeTypeStartWith(final Item item, final String mimeTypePrefix) {
        if (item == null) {
            return false;
        }
        return isMimeTypeStartWith(item.mimeType, mimeTypePrefix);
    }

    /**
     * A null or empty type never matches; otherwise this is a case-sensitive prefix check on the
     * raw string.
     */
    private static boolean isMimeTypeStartWith(final String mimeType, final String mimeTypePrefix) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        return mimeType.startsWith(mimeTypePrefix);
    }

    private static boolean isImage(final Item item) {
        return isImage(item.mimeType);
    }

    private static boolean isImage(final String mimeType) {
        return isMimeTypeStartWith(mimeType, "image");
    }

    private static boolean isAudio(final Item item) {
        return isAudio(item.mimeType);
    }

    private static boolean isAudio(final String mimeType) {
        return isMimeTypeStartWith(mimeType, "audio");
    }

    private static boolean isVideo(final Item item) {
        return isVideo(item.mimeType);
    }

    private static boolean isVideo(final String mimeType) {
        return isMimeTypeStartWith(mimeType, "video");
    }


    private static boolean isText(final Item item) {
        return isText(item.mimeType);
    }

    private static boolean isText(final String mimeType) {
        return isMimeTypeStartWith(mimeType, "text");
    }

    private static boolean isApplication(final Item item) {
        return isApplication(item.mimeType);
    }

    private static boolean isApplication(final String mimeType) {
        return isMimeTypeStartWith(mimeType, "application");
    }


    /**
     * Ids come out in the collection's iteration order, duplicates included.
     */
    public static ArrayList<Integer> toAlbumIds(final Collection<Album> albums) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Album album : albums) {
            ids.add(album.itemId);
        }
        return ids;
    }

    public static ArrayList<Integer> toItemIds(final Collection<Item> items) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Item item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    /**
     * Returns the enum constant name, such as "IMAGE", rather than a localized label; an
     * unclassified file gives "".
     */
    public static String getItemTypeReadable(final Context context, final Item item) {
        if (item.isDir) {
            return context.getString(R.string.DIRECTORY);
        }
        final ItemMimeType itemType = getItemType(item);
        if (itemType == null) {
            return "";
        }
        return "" + itemType;
    }

    /**
     * Builds a directory item from the album. The file count is images plus videos and the folder
     * count is zero; fields not set here keep Item's defaults.
     */
    public static Item toItem(final Album album) {
        Item item = new Item();
        item.id = album.itemId;
        item.parentId = album.parentId;
        item.filesCount = album.imageCount + album.videoCount;
        item.foldersCount = 0;
        item.isDir = true;
        item.name = album.name;
        item.mediumLargeThumbnail = album.mediumLargeThumbnail;
        return item;

    }

    /**
     * Sync needs a current album that has no sync state yet and a non-empty selection; a null
     * album always disables it.
     */
    public static boolean acceptSyncFeature(final Collection<Item> items, final Item currentAlbum) {
        return currentAlbum == null ? false : !currentAlbum.hasSyncState() && !items.isEmpty();
    }

    /**
     * Exactly one selected item, and it must be a file.
     */
    public static boolean acceptOpenWithFeature(final Collection<Item> items) {
        return items.size() == 1 && !first(items).isDir;
    }

    /**
     * The null check covers a collection that holds a single null element. Only one non-directory
     * image qualifies.
     */
    public static boolean acceptEditPhotoFeature(final Collection<Item> items) {
        if (items.size() == 1) {
            Item item = first(items);
            return item == null ? false : !item.isDir && getItemType(item) == ItemMimeType.IMAGE;
        }
        return false;
    }

    public static boolean acceptDeleteFeature(final Collection<Item> items) {
        return !items.isEmpty();
    }

    /**
     * Any directory in the selection disables downloading; an empty selection does too.
     */
    public static boolean acceptDownloadFeature(final Collection<Item> items) {
        if (items.isEmpty()) {
            return false;
        }
        for (final Item item : items) {
            if (item.isDir) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any item that is a shared folder or lies inside one disables mail sharing; link sharing uses
     * the same rule.
     */
    public static boolean acceptShareByMailFeature(final Collection<Item> items) {
        if (items.isEmpty()) {
            return false;
        }
        for (final Item item : items) {
            if (item.isSharedFolder || item.isSharedFolderChild) {
                return false;
            }
        }
        return true;
    }

    public static boolean acceptShareByLinkFeature(final Collection<Item> items) {

        if (items.isEmpty()) {
            return false;
        }
        for (final Item item : items) {
            if (item.isSharedFolder || item.isSharedFolderChild) {
                return false;
            }
        }
        return true;
    }

    /**
     * Together with the empty check this allows exactly one selected item.
     */
    public static boolean acceptPropertiesFeature(Collection<Item> itemSelection) {
        if (itemSelection.isEmpty()) {
            return false;
        }

        return itemSelection.size() <= 1;
    }

    public static boolean acceptRenameFeature(Collection<Item> itemSelection) {
        return itemSelection.size() == 1;
    }

    public static boolean acceptMoveFeature(Collection<Item> itemSelection) {
        return !itemSelection.isEmpty();
    }

    /**
     * The string is computed once and cached in item.details, so later calls return the cached
     * text even if the counts change; clearing details forces a rebuild.
     */
    public static String directoryDetails(Context context, Item item) {
        if (TextUtils.isEmpty(item.details)) {
            item.details = fileNFolderDetails(context, R.string.NO_FILE_DIRECTORY, item.filesCount, item.foldersCount);
        }
        return item.details;
    }

    /**
     * Caches in item.details like directoryDetails; the two-argument overload below recomputes
     * every time and does not cache.
     */
    public static String fileDetails(Context context, Item item, DateFormat dt, DateFormat tm) {
        if (TextUtils.isEmpty(item.details)) {
            item.details = FormatUtils.formatLength(context, item.size) + " " + getLastModifiedDateFormatted(context, item, dt, tm);
        }
        return item.details;
    }

    public static String fileDetails(Context context, Item item) {
        return FormatUtils.formatLength(context, item.size) + " " + getLastModifiedDateFormatted(context, item);
    }

    /**
     * Reused across calls to avoid allocations; fileNFolderDetails clears it before each use, so
     * the returned String is the only lasting result.
     */
    private static StringBuilder directoryDetails = new StringBuilder();

    /**
     * A null context gives "", and null counts count as zero. With two folders and one file the
     * result is the N-folders string with "2", then ", ", then the single-file string. With no
     * folders and three files only the N-files string is used. When both counts are zero, the
     * noElements resource is returned instead.
     */
    public static String fileNFolderDetails(Context context, int noElements, Integer filesCount, Integer foldersCount) {
        if (context == null) {
            return "";
        }

        filesCount = filesCount == null ? 0 : filesCount;
        foldersCount = foldersCount == null ? 0 : foldersCount;

        if (filesCount > 0 || foldersCount > 0) {
            directoryDetails.setLength(0);
            if (foldersCount == 1) {
                directoryDetails.append(context.getString(R.string.DIRECTORY_COUNT_1));
            } else if (foldersCount > 1) {
                directoryDetails.append(context.getString(R.string.DIRECTORY_COUNT_N, String.valueOf(foldersCount)));
            }
            if (foldersCount > 0 && filesCount >= 1) {
                directoryDetails.append(", ");
            }
            if (filesCount == 1) {
                directoryDetails.append(context.getString(R.string.FILE_COUNT_1));
            } else if (filesCount > 1) {
                directoryDetails.append(context.getString(R.string.FILE_COUNT_N, String.valueOf(filesCount)));
            }
            return directoryDetails.toString();
        } else {
            return context.getString(noElements);
        }
    }

    public static ArrayList<Item> filterIsGalleryable(List<Item> items) {
        ArrayList<Item> filteredItems = new ArrayList<Item>();

        for (final Item item : items) {
            if (item.isGalleryable) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    /**
     * Only the item name is lower-cased, so the extensions must be passed in lower case; the name
     * must be non-null.
     */
    public static boolean itemNameEndsWith(final Item item, String... extensionsLower) {
        final String nameLow = item.name.toLowerCase();
        for (String ext : extensionsLower) {
            if (nameLow.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strictly below 102400 bytes: 102399 counts as small, 102400 does not.
     */
    public static boolean isAlbumItemSmall(final Item item) {
        return item.size < SIZE_100K;
    }

    public static
    @DrawableRes
    int getSyncStateIcon(final Item item) {

        int id;

        // A null sync state and NO_SYNC both map to the no-sync icon.
        if (item.syncState != null) {
            switch (item.syncState) {
                case SYNCED:
                    id = R.drawable.ic_syncstate_synced;
                    break;
                case TO_SYNC:
                    id = R.drawable.ic_syncstate_tosync;
                    break;
                case NO_SYNC:
                default:
                    id = R.drawable.ic_syncstate_none;
                    break;
            }
        } else {
            id = R.drawable.ic_syncstate_none;
        }

        return id;
    }


    /**
     * Returns true for an empty collection, since no item fails the test.
     */
    public static boolean hasAllSyncState(Collection<Item> items) {
        for (Item item : items) {
            if (!item.hasSyncState()) return false;
        }
        return true;
    }

    /**
     * Always ends in ".jpg", whatever the original extension: "beach.png" becomes "beach_" plus
     * the copy suffix, "_", the current timestamp and ".jpg".
     */
    public static String getItemCopyName(Context context, String origName) {
        return getItemNameWithoutExtension(origName) + "_" + context.getString(R.string.COPY_SUFFIX) + "_"
                + FormatUtils.formatJJMMAAHHMM(new Date()) + ".jpg";
    }

    /**
     * Strips only the last extension, so "archive.tar.gz" gives "archive.tar". A leading-dot name
     * like ".profile" is returned unchanged because the dot is at position 0.
     */
    public static String getItemNameWithoutExtension(String name) {
        String newFileName = name;

        int lastIndex = name.lastIndexOf('.');
        if (lastIndex > 0) {
            newFileName = name.substring(0, lastIndex);
        }
        return newFileName;
    }

    /**
     * "a.txt" gives "txt" and "name." gives "". A name with no dot, or only a leading dot, is
     * returned whole, which getExtension uses to spot names without an extension.
     */
    public static String getItemExtension(String fileName) {
        int lastIndex = fileName.lastIndexOf('.');
        String extension = fileName;
        if (lastIndex > 0) {
            lastIndex++;
            extension = fileName.substring(lastIndex);
        }
        return extension;
    }

    /**
     * Mutates each item in place: every item gets a new creator built from its flat creator
     * fields, replacing any existing creator. The same list is returned.
     */
    public static List<Item> withItemCreator(List<Item> list) {
        for (Item item : list) {
            item.creator = new ItemCreator();
            item.creator.email = item.creatorEmail;
            item.creator.firstName = item.creatorFirstname;
            item.creator.lastName = item.creatorLastname;
            item.creator.initials = item.creatorInitials;
            item.creator.isMe = item.creatorIsMe;
        }

        return list;
    }

    public static int getPredominantColor(Item item) {
        return item == null ? Color.TRANSPARENT : getPredominantColor(item.predominantColor);
    }

    public static int getPredominantColor(Album album) {
        return album == null ? Color.TRANSPARENT : getPredominantColor(album.predominantColor);
    }

    /**
     * Both accepted forms use alpha 100 out of 255. A "#RRGGBB" string keeps its RGB channels, and
     * a string that parseColor rejects gives transparent. A comma form like "10,20,30" gives
     * argb(100, 10, 20, 30), and any count of parts other than three gives transparent.
     */
    private static int getPredominantColor(String predominantColor) {

        if (predominantColor == null) {
            return Color.TRANSPARENT;
        }

        if (predominantColor.startsWith("#")) {
            //hexa
            final int color;
            try {
                color = Color.parseColor(predominantColor);
            } catch (IllegalArgumentException e) {
                return Color.TRANSPARENT;
            }
            return Color.argb(100, Color.red(color), Color.green(color), Color.blue(color));
        } else {
            //rgb
            String[] rgb = predominantColor.split(",");
            if (rgb.length != 3) {
                return Color.TRANSPARENT;
            } else {
                return Color.argb(100, Integer.valueOf(rgb[0]), Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2]));
            }
        }
    }

    /**
     * The intent first has to resolve to an activity; then the result depends on whether that
     * activity is exported, so an app's private activities count as unavailable.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();

        if (intent.resolveActivity(packageManager) != null) {
            ActivityInfo info = intent.resolveActivityInfo(packageManager, intent.getFlags());
            return info.exported;
        }
        return false;
    }

    /**
     * A null or empty collection gives false; the loop stops at the first item that reports it is
     * to be synced.
     */
    public static boolean containsToSync(Collection<Item> items) {

        if (items == null || items.isEmpty()) return false;

        for (Item item : items) {
            if (item.isToSync()) {
                return true;
            }
        }
        return false;
    }
}
