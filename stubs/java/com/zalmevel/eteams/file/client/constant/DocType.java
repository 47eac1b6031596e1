// Stand-in for the maker's file-client constants (not served by a registry): file category of a type or extension.
package com.zalmevel.eteams.file.client.constant;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum DocType {
    office, image, audio, video, text, pdf, html, other;

    private static final List<String> OFFICE = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "et", "dps", "odt", "ods", "odp", "rtf", "csv");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "amr", "aac", "flac", "ogg", "m4a", "wma");
    private static final List<String> VIDEO = Arrays.asList("mp4", "avi", "mov", "mkv", "wmv", "flv", "rmvb", "webm", "3gp");
    private static final List<String> TEXT = Arrays.asList("txt", "log", "md", "xml", "json");

    /**
     * Accepts a MIME type ("image/jpeg", "application/pdf") or a file extension ("jpg").
     */
    public static DocType getFileType(String type) {
        if (type == null) {
            return other;
        }
        String value = type.trim().toLowerCase(Locale.ROOT);
        int slash = value.indexOf('/');
        if (slash > 0) {
            String major = value.substring(0, slash);
            String minor = value.substring(slash + 1);
            if ("image".equals(major) || "audio".equals(major) || "video".equals(major)) {
                return valueOf(major);
            }
            if (minor.contains("pdf")) {
                return pdf;
            }
            if (minor.contains("html")) {
                return html;
            }
            if ("text".equals(major)) {
                return text;
            }
            if (minor.contains("word") || minor.contains("excel") || minor.contains("powerpoint")
                    || minor.contains("officedocument") || minor.contains("opendocument")) {
                return office;
            }
            return other;
        }
        if (value.startsWith(".")) {
            value = value.substring(1);
        }
        if (FileOperationConstant.isImage(value)) {
            return image;
        }
        if (OFFICE.contains(value)) {
            return office;
        }
        if ("pdf".equals(value)) {
            return pdf;
        }
        if ("html".equals(value) || "htm".equals(value)) {
            return html;
        }
        if (AUDIO.contains(value)) {
            return audio;
        }
        if (VIDEO.contains(value)) {
            return video;
        }
        if (TEXT.contains(value)) {
            return text;
        }
        return other;
    }
}
