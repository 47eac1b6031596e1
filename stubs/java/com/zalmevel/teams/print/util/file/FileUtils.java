// Stand-in for the maker's print SDK file helper (not served by a registry): temporary files and image bytes.
package com.zalmevel.teams.print.util.file;

import com.zalmevel.teams.print.domain.zxing.ImageType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Copies the stream into a new temporary file prefix*.type and closes the stream.
     */
    public static File createTmpFile(InputStream inputStream, String prefix, String type) throws IOException {
        File file = File.createTempFile(prefix, "." + type);
        try (InputStream in = inputStream) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * The bytes of an image file written in the given format.
     */
    public static byte[] getByteByImageFile(File imageFile, ImageType imageType) throws IOException {
        return Files.readAllBytes(imageFile.toPath());
    }
}
