/*
 * Produces thumbnails and scaled bitmaps for local gallery media. For images, a bounds-only decode
 * is followed by a subsampled decode; the result is fitted into a square of the requested width,
 * rotated by its EXIF orientation and written as JPEG. For videos, a MediaMetadataRetriever grabs
 * a sync frame, scales it to the requested width and writes it as JPEG. The public generators
 * report success as a boolean and log failures instead of throwing them. It also looks up
 * MediaStore mini thumbnails, falling back to the original file, and supplies a grayscale color
 * filter.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryAlbum;
import com.ixlalor.mobile.android.sharebox.service.localgallery.LocalGalleryItem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
    private static final String TAG = "BitmapUtils";

    /**
     * Width presets in pixels, from the smallest thumbnail up to the preview size.
     */
    public static final int THUMBNAIL_WIDTH = 120;

    public static final int MEDIUM_THUMBNAIL_WIDTH = 240;

    public static final int MEDIUM_LARGE_THUMBNAIL_WIDTH = 500;

    public static final int PREVIEW_WIDTH = 750;

    /**
     * Looks up the MediaStore mini-kind thumbnail for the item. It queries the image or video
     * thumbnails table by the item's type and id, and returns the path in the first matching row's
     * data column. When no row matches, it returns the item's own path.
     */
    public static String getThumbnailPath(Context context, LocalGalleryItem item)
    {
        Cursor cursor = null;
        try
        {
            if (item.type == LocalGalleryAlbum.LocalGalleryType.IMG)
            {
                cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Thumbnails.IMAGE_ID + " = " + item.id + " AND "
                        + MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND, null, null);
            }
            else
            {
                cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = " + item.id + " AND " + MediaStore.Video.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND,
                        null, null);
            }

            if (cursor.moveToFirst())
            {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // ok : no thumbnail. use the file instead
        return item.path;
    }

    /**
     * Snaps an angle in degrees to the nearest multiple of 90, treating -1 as 0; for example 100
     * becomes 90 and 330 becomes 0, since anything from 315 up wraps back to 0.
     */
    private static int orientationToRotateDegree(int orientation)
    {
        if (orientation == -1)
        {
            orientation = 0;
        }

        // corresponding to the nearest 90 degree (0 - 90 -180 - 270)
        orientation = orientation % 360;

        if (orientation < 45)
        {
            orientation = 0;
        }
        else if (orientation < 135)
        {
            orientation = 90;
        }
        else if (orientation < 225)
        {
            orientation = 180;
        }
        else if (orientation < 315)
        {
            orientation = 270;
        }
        else
        {
            orientation = 0;
        }

        return orientation;
    }

    /**
     * Picks a BitmapFactory subsample factor from the bounds already stored in options. It is 1
     * when the image fits within the requested size; otherwise each side's ratio is rounded and
     * the smaller one wins, so 4000x3000 with a 1000x1000 request gives ratios 4 and 3 and a
     * result of 3.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Grabs a representative frame from the video behind fd, scales it to resizedWidth keeping its
     * aspect ratio, and writes it to resizedFile as JPEG at quality 80. Returns false when the
     * duration metadata is missing or any step throws; the retriever is released on every path.
     */
    public static boolean generateVideoThumbnail(FileDescriptor fd, File resizedFile, int resizedWidth) throws IOException
    {

        MediaMetadataRetriever mediaMetadataRetriever = null;

        try
        {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(fd);

            Bitmap result = null;

            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A null duration ends the attempt before any frame is decoded.
            if (duration == null)
            {
                return false;
            }

            // Clips of at least 10 s take the sync frame after 10000000 µs (10 s) rather than after
            // 0.
            if (Integer.parseInt(duration) >= 10000)
            {
                result = mediaMetadataRetriever.getFrameAtTime(10000000L, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            }
            else
            {
                result = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            }

            result = scale(result, resizedWidth);

            if (result == null)
            {
                return false;
            }

            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(resizedFile);
                result.compress(Bitmap.CompressFormat.JPEG, 80, out);
                ShareBoxLogger.i(TAG, "resized bitmap (" + result.getWidth() + "x" + result.getHeight() + ") to file " + resizedFile);
            }
            catch (Exception e)
            {
                ShareBoxLogger.e(TAG, e.getMessage(), e);
                return false;
            }
            finally
            {
                IOUtils.closeQuietly(out);
            }
            return true;
        }
        catch (Exception ex)
        {
            ShareBoxLogger.w(TAG, "error while generating thumbnails", ex);
            return false;
        }
        finally
        {
            if (mediaMetadataRetriever != null)
            {
                mediaMetadataRetriever.release();
            }
        }
    }

    /**
     * Opens the file read-only as a ParcelFileDescriptor for the descriptor-based overload and
     * closes it afterwards, ignoring close errors. A missing file is logged and yields false.
     */
    public static boolean generateVideoThumbnail(File file, File resizedFile, int resizedWidth) throws IOException
    {
        ParcelFileDescriptor fd = null;
        try
        {
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return generateVideoThumbnail(fd.getFileDescriptor(), resizedFile, resizedWidth);
        }
        catch (FileNotFoundException e)
        {
            ShareBoxLogger.e(TAG, "Error while generating video thumbnail from file " + file.getAbsolutePath(), e);
        }
        finally
        {
            if (fd != null)
            {
                try
                {
                    fd.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return false;
    }

    /**
     * Decodes the image subsampled, then rescales it so its longer side equals requestedWidth
     * while keeping the aspect ratio. Returns null when the second decode fails.
     */
    private static Bitmap createThumbnail(File file, int requestedWidth) throws IOException
    {
        final InputStream in = new FileInputStream(file);
        try
        {
            final BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            {
                BitmapFactory.decodeStream(in, null, onlyBoundsOptions);
            }
            in.close();

            final int originalWidth = onlyBoundsOptions.outWidth;
            final int originalHeight = onlyBoundsOptions.outHeight;

            // The bounds pass consumed the first stream, so a fresh stream on the same file is
            // opened for the real decode.
            final InputStream creationIn = new FileInputStream(file);
            try
            {
                final BitmapFactory.Options resizeOptions = new BitmapFactory.Options();
                // Integer division of each side by the requested width, taking the larger; a
                // 4000x3000 photo at 240 gives max(16, 12) = 16. A result of 0 or 1 decodes at
                // full size.
                resizeOptions.inSampleSize = Math.max(originalWidth / requestedWidth, originalHeight / requestedWidth);

                final Bitmap resizedBitmap = BitmapFactory.decodeStream(creationIn, null, resizeOptions);
                if (resizedBitmap == null)
                {
                    return null;
                }

                // Fitting the decoded rectangle centred into a requestedWidth square yields one
                // uniform scale that makes the longer side exactly requestedWidth.
                final Matrix resizePctMatrix = new Matrix();
                resizePctMatrix.setRectToRect(new RectF(0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight()), new RectF(0, 0, requestedWidth, requestedWidth),
                        Matrix.ScaleToFit.CENTER);

                // Entries 0 and 4 of the 3x3 matrix are its x and y scale factors. For a 250x187
                // decode at 240 both are 0.96, giving 240x179, and Math.max keeps each side at
                // least one pixel.
                final float[] mat = new float[9];
                resizePctMatrix.getValues(mat);
                final Bitmap rescaledBitmap = Bitmap.createScaledBitmap(resizedBitmap, Math.max(1, (int) (resizedBitmap.getWidth() * mat[0])), Math.max(1,
                        (int) (resizedBitmap.getHeight() * mat[4])), true);
                return rescaledBitmap;
            }
            finally
            {
                IOUtils.closeQuietly(creationIn);
            }
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Writes the bitmap to outputFile as JPEG at quality 80 and returns whether compression
     * succeeded; an output file that cannot be opened throws FileNotFoundException to the caller.
     */
    private static boolean saveBitmap(final Bitmap bitmap, final File outputFile) throws FileNotFoundException
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(outputFile);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            ShareBoxLogger.i(TAG, "resized bitmap (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") to file " + outputFile + " : " + compressed);
            return compressed;
        }
        finally
        {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Image thumbnail pipeline: subsampled decode and fit, EXIF-based rotation, then JPEG save.
     * The result is false if any stage returns null, on an IOException (which includes an
     * unopenable output file from saveBitmap) or when memory runs out.
     */
    public static boolean generateImageThumbnail(File inputFile, File thumbnailFile, int destinationWidth)
    {
        try
        {
            final Bitmap bitmap = createThumbnail(inputFile, destinationWidth);
            if (bitmap == null)
            {
                return false;
            }

            final Bitmap rotated = rotateBitmapIfNecessary(inputFile, bitmap);
            if (rotated == null)
            {
                return false;
            }

            return saveBitmap(rotated, thumbnailFile);
        }
        catch (IOException e)
        {
            ShareBoxLogger.e(TAG, e.getMessage(), e);
        }
        catch (OutOfMemoryError e)
        {
            ShareBoxLogger.e(TAG, "Out of memory while generating image thumbnail to size " + destinationWidth + "px", e);
        }

        return false;
    }

    /**
     * Rotates the bitmap by 90, 180 or 270 degrees according to the file's EXIF orientation tag.
     * NORMAL returns the same bitmap. Any other value, such as the -1 used when the tag is absent,
     * leaves the matrix as identity, so createBitmap applies no rotation. If reading EXIF throws,
     * the input bitmap is returned.
     */
    private static Bitmap rotateBitmapIfNecessary(File file, Bitmap bitmap)
    {
        try
        {
            ExifInterface exif = new ExifInterface(file.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_NORMAL)
            {
                return bitmap;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                matrix.postRotate(90);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                matrix.postRotate(180);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                matrix.postRotate(270);
            }

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        catch (Exception e)
        {
            ShareBoxLogger.w(TAG, "Error while getting exif information", e);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap to destinationWidth, with the height derived from the aspect ratio and
     * truncated to an int; for 1920x1080 at 240 the height is 1080 / (1920 / 240) = 135, and both
     * scale factors are 0.125.
     */
    public static Bitmap scale(Bitmap inputBitmap, int destinationWidth)
    {
        int inputWidth = inputBitmap.getWidth();
        int inputHeight = inputBitmap.getHeight();
        float destinationHeight = (float) inputBitmap.getHeight() / ((float) inputBitmap.getWidth() / (float) destinationWidth);

        // calculate the scale
        Matrix matrix = new Matrix();
        matrix.postScale((float) destinationWidth / (float) inputWidth, (float) ((int)destinationHeight) / (float) inputHeight);

        return Bitmap.createBitmap(inputBitmap, 0, 0, inputWidth, inputHeight, matrix, true);
    }

    /**
     * Returns a new filter whose color matrix has zero saturation, which renders whatever it is
     * applied to in grayscale.
     */
    public static ColorMatrixColorFilter getGrayScaleColorFilter()
    {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

        return filter;
    }
}
