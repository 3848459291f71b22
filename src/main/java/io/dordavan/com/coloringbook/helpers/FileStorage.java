/*
 * Eager singleton for image files in a named folder under the public Pictures directory: it
 * creates new uniquely named files and lists the PNGs there in sorted order.
 */
package io.dordavan.com.coloringbook.helpers;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class FileStorage {

    public static final FileStorage instance = new FileStorage();

    public File createImageFile(String folderName, Bitmap.CompressFormat format) throws IOException {
        File folder = getFolder(folderName);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        // The suffix follows the format: PNG gives picture_<random>.png, while JPEG gives .jpeg,
        // which getPictures does not list.
        return File.createTempFile("picture_", "." + format.name().toLowerCase(), folder);
    }

    public File[] getPictures(String folderName) {
        File[] files = getFolder(folderName).listFiles((dir, name) -> name.endsWith(".png"));
        // listFiles gives null when the folder is missing or unreadable, and that case becomes an
        // empty array.
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private File getFolder(String folderName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
    }
}
