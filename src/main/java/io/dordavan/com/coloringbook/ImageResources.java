/*
 * Holds two fixed lists of drawable ids, bundled previews and full pictures, and each getter
 * returns its shared array itself rather than a copy.
 */
package io.dordavan.com.coloringbook;

public final class ImageResources {

    private static final int[] PREVIEW_IDS = {R.drawable.preview_1, R.drawable.preview_2};
    private static final int[] PICTURE_IDS = {R.drawable.picture_1, R.drawable.picture_2};

    private ImageResources() {
    }

    public static int[] getPreviewIds() {
        return PREVIEW_IDS;
    }

    public static int[] getPictureIds() {
        return PICTURE_IDS;
    }
}
