/*
 * Holds lists of file extensions grouped by how files may be viewed or handled, read from
 * file.support.* properties with built-in defaults. Spring creates the bean and calls each @Value
 * setter, which copies the comma-separated string into a static field. The static accessors split
 * that field again on every call, so any code can read the current values without injection.
 * Before the bean is initialised the fields are null and every accessor returns an empty list.
 */
package com.zalmevel.eteams.file.client.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FileSupportType {

    /**
     * Plain comma with no trimming: a property written as "mp4, avi" yields "mp4" and " avi", with
     * a leading space.
     */
    public static final String split = ",";

    public static String imageFile;

    public static String videoFile;

    public static String audioFile;

    public static String web365PreviewFile;

    public static String msPreviewFile;

    public static String wpsPreviewFile;

    public static String editFile;

    public static String engineeringDrawingFile;

    public static String emlPreviewFile;


    public static List<String> imageFile() {
        return createArray(imageFile);
    }

    public static List<String> videoFile() {
        return createArray(videoFile);
    }

    public static List<String> audioFile() {
        return createArray(audioFile);
    }

    public static List<String> web365PreviewFile() {
        return createArray(web365PreviewFile);
    }

    public static List<String> msPreviewFile() {
        return createArray(msPreviewFile);
    }

    public static List<String> wpsPreviewFile() {
        return createArray(wpsPreviewFile);
    }

    public static List<String> editFile() {
        return createArray(editFile);
    }

    public static List<String> emlPreviewFile() {
        return createArray(emlPreviewFile);
    }

    public static List<String> engineeringDrawingFile() {
        return createArray(engineeringDrawingFile);
    }

    /**
     * Null yields a new, modifiable empty list; otherwise Arrays.asList wraps the split array as a
     * fixed-size list, so add or remove on the result throws UnsupportedOperationException.
     * Example: the default "mp4,avi" gives [mp4, avi], built anew on each call.
     */
    private static List<String> createArray(String fileTypes) {
        if(fileTypes == null){
            return new ArrayList<>();
        }
        String[] strs = fileTypes.split(split);
        return Arrays.asList(strs);
    }

    /**
     * The text after the colon is the default used when the property is absent; entries keep their
     * case, so the default lists png and PNG as separate items.
     */
    @Value("${file.support.imageFile:jpg,jpeg,JPEG,png,PNG,gif,giff,tiff,tif,TIF,TIFF,bmp,BMP,webp}")
    public void setImageFile(String imageFile) {
        // An instance setter writes the shared static field, so once Spring has injected the value
        // every static accessor sees it.
        FileSupportType.imageFile = imageFile;
    }

    @Value("${file.support.videoFile:mp4,avi}")
    public void setVideoFile(String videoFile) {
        FileSupportType.videoFile = videoFile;
    }

    @Value("${file.support.audioFile:mp3}")
    public void setAudioFile(String audioFile) {
        FileSupportType.audioFile = audioFile;
    }

    @Value("${file.support.web365PreviewFile:doc,wps,docx,rtf,xls,xlsx,ppt,pptx,pdf,txt,sql,csv}")
    public void setWeb365PreviewFile(String web365PreviewFile) {
        FileSupportType.web365PreviewFile = web365PreviewFile;
    }

    @Value("${file.support.msPreviewFile:doc,docx,rtf,xls,xlsx,ppt,pptx,pdf}")
    public void setMsPreviewFile(String msPreviewFile) {
        FileSupportType.msPreviewFile = msPreviewFile;
    }

    /**
     * wps支持的文件格式
     */
    @Value("${file.support.wpsPreviewFile:doc,dot,wps,wpt,docx,dotx,docm,dotm,rtf,xls,xlt,et,xlsx,xltx,csv,xlsm,xltm,XLSB,ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps,POT,pdf,UOT,ETT,UOS,DPS,DPT,UOP,OFD,UOF,VSDX,CDR,DBF,TAR,GZIP,RAR,ZIP,SEVEN,TXT,PSD,SVG,LOG,INI,INF,MD}")
    public void setWpsPreviewFile(String wpsPreviewFile) {
        FileSupportType.wpsPreviewFile = wpsPreviewFile;
    }

    @Value("${file.support.editFile:doc,dot,wps,wpt,docx,dotx,docm,dotm,xls,xlt,et,xlsx,xltx,xlsm,xltm,ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps,pdf}")
    public void setEditFile(String editFile) {
        FileSupportType.editFile = editFile;
    }

    @Value("${file.support.engineeringDrawingFile:dwg,dxf,3ds,dae,fbx,rvt,skp,prt}")
    public void setEngineeringDrawingFile(String engineeringDrawingFile) {
        FileSupportType.engineeringDrawingFile = engineeringDrawingFile;
    }

    @Value("${file.support.emlPreviewFile:msg,eml}")
    public void setEmlPreviewFile(String emlPreviewFile) {
        FileSupportType.emlPreviewFile = emlPreviewFile;
    }

    /**
     * Reads the static fields, so every instance prints the same values.
     */
    @Override
    public String toString() {
        return "FileSupportType{" +
                "imageFile='" + imageFile + '\'' +
                ", videoFile='" + videoFile + '\'' +
                ", audioFile='" + audioFile + '\'' +
                ", web365PreviewFile='" + web365PreviewFile + '\'' +
                ", msPreviewFile='" + msPreviewFile + '\'' +
                ", wpsPreviewFile='" + wpsPreviewFile + '\'' +
                ", editFile='" + editFile + '\'' +
                '}';
    }
}
