// Stand-in for the maker's file-client constants (not served by a registry): which extensions are images.
package com.zalmevel.eteams.file.client.constant;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileOperationConstant {
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "svg", "ico", "tif", "tiff");

    public static boolean isImage(String extName) {
        return extName != null && IMAGE.contains(extName.trim().toLowerCase(Locale.ROOT));
    }
}
