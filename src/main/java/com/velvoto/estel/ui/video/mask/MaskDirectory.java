/*
 * Finds or creates the masks_v1 folder under the app files directory that holds the unpacked mask
 * categories, and supplies the category count that the install step checks plus a file-name filter
 * for sticker files.
 */
package com.velvoto.estel.ui.video.mask;

import com.velvoto.estel.App;
import com.velvoto.estel.helper.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public final class MaskDirectory {
    public static final int minCount;

    static {
        String[] maskClassifyNames = {"animal", "cartoon"};
        // minCount is the number of category names, 2 here, and the install step compares the mask
        // folder's entry count against it.
        minCount = maskClassifyNames.length;
    }

    /**
     * Returns null only when the folder was missing and mkdirs failed; if creating .nomedia
     * throws, the new folder is still returned.
     */
    public static File getMaskDirectory() {
        File dir = FileUtils.getFilesDirectory(App.getContext(), false);

        File maskDir = new File(dir.getPath() + File.separator + "masks_v1");
        if (!maskDir.exists()) {
            if (!maskDir.mkdirs()) {
                FileUtils.class.getName();
                return null;
            }
            // Keeps media scanners out of the mask directory
            try {
                new File(maskDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                FileUtils.class.getName();
            }
        }
        return maskDir;
    }

    public static final class StickerFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Only names starting with "sticker" pass, so other files in a category folder are
            // kept out of the grid.
            return name.startsWith("sticker");
        }
    }
}
