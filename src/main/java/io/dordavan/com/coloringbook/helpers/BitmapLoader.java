/*
 * Decodes an image file into a Bitmap and rotates or mirrors it to match the EXIF orientation tag
 * stored in the file. loadBitmap reads the orientation first and then decodes the file. It passes
 * the result through applyOrientation, which asks orientationMatrix for a transform and, when
 * there is one, draws a new bitmap through it with transformBitmap. If decoding or transforming
 * runs out of memory, the whole step is retried with a doubled sample size.
 */
package io.dordavan.com.coloringbook.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * BitmapLoader is a static, helper class, loading bitmaps from a given path.
 */
public final class BitmapLoader {

    private BitmapLoader() {
    }

    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;

        int orientation = getExifOrientation(path);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;

        // The loop ends only after a decode and orientation that finish without running out of
        // memory. Each retry halves both dimensions: with sample sizes 1, 2, 4, a 4000x3000 file
        // is tried at 2000x1500 and then at 1000x750.
        while (true) {
            try {
                bitmap = BitmapFactory.decodeFile(path, opts);
                bitmap = applyOrientation(bitmap, orientation);
                break;
            } catch (java.lang.OutOfMemoryError e) {
                // Retried at half the size
                opts.inSampleSize *= 2;
            }
        }
        return bitmap;
    }

    public static int getExifOrientation(String path) {
        // The value stays 0 when the file can't be read or has no orientation tag, and
        // orientationMatrix maps 0 to null, so the bitmap is left as decoded.
        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    private static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        // decodeFile gives null for a file it cannot decode, and passing that through makes
        // loadBitmap return null rather than fail here.
        if (bitmap == null) {
            return null;
        }

        Matrix matrix = orientationMatrix(orientation);
        if (matrix != null) {
            return transformBitmap(bitmap, matrix);
        } else {
            return bitmap;
        }
    }

    private static Bitmap transformBitmap(final Bitmap src, final Matrix matrix) {
        // The whole source area is copied, so only the matrix changes the result; for a 90 degree
        // turn the width and height swap. The final true asks for filtered sampling while
        // transforming.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * A Matrix for the given orientation, or <code>null</code> if no transformation is needed.
     *
     * @param orientation the orientation from exif
     * @return a matrix, or <code>null</code>
     */
    private static Matrix orientationMatrix(int orientation) {
        // Each mirrored case combines a rotation with a horizontal flip applied after it by
        // postScale; for example, transpose is a 90 degree rotation followed by negating x.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                Matrix horizontal = new Matrix();
                horizontal.setScale(-1, 1);
                return horizontal;
            case ExifInterface.ORIENTATION_ROTATE_180:
                Matrix rotationMatrix = new Matrix();
                rotationMatrix.setRotate(180);
                return rotationMatrix;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                Matrix vertical = new Matrix();
                vertical.setRotate(180);
                vertical.postScale(-1, 1);
                return vertical;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                Matrix leftFlip = new Matrix();
                leftFlip.setRotate(90);
                leftFlip.postScale(-1, 1);
                return leftFlip;
            case ExifInterface.ORIENTATION_ROTATE_90:
                Matrix rightTurn = new Matrix();
                rightTurn.setRotate(90);
                return rightTurn;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                Matrix rightFlip = new Matrix();
                rightFlip.setRotate(-90);
                rightFlip.postScale(-1, 1);
                return rightFlip;
            case ExifInterface.ORIENTATION_ROTATE_270:
                Matrix leftTurn = new Matrix();
                leftTurn.setRotate(-90);
                return leftTurn;
            // Normal, undefined and unrecognised orientations need no transform.
            default:
                return null;
        }
    }
}
