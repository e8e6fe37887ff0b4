/*
 * Decodes an image byte array into a Bitmap fitted to a requested box and scale type. The
 * constructor stores the requested size, clamped to 3840 px per side, along with a view size.
 * decode reads the natural bounds and turns the box into a desired width and height with
 * computeTargetSize. It then decodes with a power-of-two sample size from computeSampleSize,
 * scales down again if the result is still larger than desired, and halves any bitmap above 100
 * MB. A requested size of 0 by 0 skips all resizing.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class BitmapDecoder {

    public static final ImageView.ScaleType defaultScaleType = ImageView.ScaleType.CENTER_INSIDE;
    public static final Bitmap.Config defaultConfig = Bitmap.Config.ARGB_4444;

    /**
     * View size, read only by computeSampleSize, where it can raise the sample factor; a zero or
     * negative side turns that off.
     */
    private final int viewWidth, viewHeight;
    private final Bitmap.Config config;
    private final ImageView.ScaleType scaleType;
    /**
     * Requested box in pixels, where 0 leaves a side unbounded; not final because clampToLimit may
     * overwrite the raw constructor values.
     */
    private int targetWidth, targetHeight;

    public BitmapDecoder(int width, int height, ImageView.ScaleType scaleType, Bitmap.Config config, int viewWidth, int viewHeight) {
        this.config = config;
        this.targetWidth = width;
        this.targetHeight = height;
        this.scaleType = scaleType;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Runs after the raw assignment because it only writes the fields when a side exceeds the
        // limit, e.g. 8000 x 2000 becomes 3840 x 960.
        clampToLimit(width, height);
    }

    /**
     * Takes the smaller source-to-desired ratio so neither side drops below its desired size. It
     * then raises that to the image-to-view ratio (long side to long side, short to short,
     * whichever is smaller) and rounds down to a power of two. Example: 4000 x 3000 to 1000 x 1000
     * gives 3 and sample 2; with a 500 x 400 view it becomes 7.5 and sample 4.
     */
    static int computeSampleSize(int srcWidth, int srcHeight, int destWidth, int destHeight, int viewWidth, int viewHeight) {
        double scale = Math.min((double) srcWidth / destWidth, (double) srcHeight / destHeight);
        if (viewWidth > 0 && viewHeight > 0) {
            scale = Math.max(scale, Math.min(
                    (double) Math.max(srcWidth, srcHeight) / Math.max(viewWidth, viewHeight),
                    (double) Math.min(srcWidth, srcHeight) / Math.min(viewWidth, viewHeight)));
        }
        float s = 1;
        // Any scale below 2 leaves s at 1, meaning no subsampling.
        while (s * 2 <= scale) {
            s *= 2;
        }
        return (int) s;
    }

    // Tells if we're supposed to limit on the width or on the height.
    // This is determined from the bounds and the scale type (CROP vs. FIT).
    private static int computeTargetSize(int boundWidth, int boundHeight,
                                         int srcWidth, int srcHeight, ImageView.ScaleType scaleType) {
        int target;
        // Called once per axis with the arguments swapped, so boundWidth and srcWidth mean the
        // axis being computed. No bounds keep the source size, FIT_XY stretches to the bound, and
        // a missing own bound follows the other bound by aspect ratio: source 2000 x 1000 with
        // height bound 500 gives 1000.
        if (boundWidth == 0 && boundHeight == 0) {
            target = srcWidth;
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            target = boundWidth == 0 ? srcWidth : boundWidth;
        } else if (boundWidth == 0) {
            target = (int) (srcWidth * ((double) boundHeight / srcHeight));
        } else {
            boolean targetTooSmall;
            if (boundHeight == 0) {
                target = boundWidth;
            } else {
                double ratio = (double) srcHeight / srcWidth;
                // CENTER_CROP picks the side that makes the image cover the box, other types the
                // side that fits inside it; source 2000 x 1000 in a 400 x 400 box gives 800 x 400
                // for crop and 400 x 200 for fit.
                if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                    targetTooSmall = boundWidth * ratio < boundHeight;
                } else {
                    targetTooSmall = boundWidth * ratio > boundHeight;
                }
                if (!targetTooSmall) {
                    target = boundWidth;
                } else {
                    target = (int) (boundHeight / ratio);
                }
            }
        }
        return target;
    }

    // Keeps the target size within 3840 px, preserving the aspect ratio.
    private void clampToLimit(int w, int h) {
        if (w > 3840 && h > 3840) {
            if (w > h) {
                targetWidth = 3840;
                targetHeight = h * 3840 / w;
            } else {
                targetWidth = w * 3840 / h;
                targetHeight = 3840;
            }
        } else if (w > 3840) {
            targetWidth = 3840;
            targetHeight = h * 3840 / w;
        } else if (h > 3840) {
            targetWidth = w * 3840 / h;
            targetHeight = 3840;
        }
    }

    public Bitmap decode(byte[] data) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        Bitmap bitmap;
        if (targetWidth == 0 && targetHeight == 0) {
            decodeOptions.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        } else {
            // If we have to resize this image, first get the natural bounds.
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            int actualWidth = decodeOptions.outWidth;
            int actualHeight = decodeOptions.outHeight;

            // Then compute the dimensions we would ideally like to decode to.
            int desiredWidth = computeTargetSize(targetWidth, targetHeight, actualWidth, actualHeight, scaleType);
            int desiredHeight = computeTargetSize(targetHeight, targetWidth, actualHeight, actualWidth, scaleType);

            // Decode to the nearest power of two scaling factor.
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = computeSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight, viewWidth, viewHeight);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

            // If necessary, scale down to the maximal acceptable size.
            if (bitmap != null && (bitmap.getWidth() > desiredWidth || bitmap.getHeight() > desiredHeight)) {
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
                // createScaledBitmap can return the same instance when no scaling is needed, so
                // the source is recycled only when a new bitmap came back.
                if (resized != bitmap) {
                    bitmap.recycle();
                }
                bitmap = resized;
            }
        }
        if (bitmap == null) return null;
        // Halve bitmaps that take more than 100 MB.
        if (bitmap.getByteCount() > 100 * 1024 * 1024) {
            int halfWidth = bitmap.getWidth() / 2;
            int halfHeight = bitmap.getHeight() / 2;
            // A one-pixel side would halve to 0, which createScaledBitmap rejects, so such bitmaps
            // are kept as they are.
            if (halfWidth > 0 && halfHeight > 0) {
                Bitmap reSized = Bitmap.createScaledBitmap(bitmap, halfWidth, halfHeight, true);
                if (reSized != bitmap) {
                    bitmap.recycle();
                }
                bitmap = reSized;
            }
        }
        return bitmap;
    }

}
