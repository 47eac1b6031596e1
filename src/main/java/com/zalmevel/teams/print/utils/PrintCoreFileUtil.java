/*
 * Static entry points that fetch file content through the PrintFileService bean. The bean is
 * looked up from the Spring context on each call, so the context must be running before any method
 * is used. Each method passes the file ID and the current user straight to the service.
 */
package com.zalmevel.teams.print.utils;

import com.zalmevel.eteams.file.client.file.FileData;
import com.zalmevel.framework.context.WeaverSpringContext;
import com.zalmevel.teams.domain.user.SimpleEmployee;
import com.zalmevel.teams.print.service.file.PrintFileService;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintCoreFileUtil implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(PrintCoreFileUtil.class);
    private static final long serialVersionUID = -4804833571755993691L;

    /**
     * <p>根据图片ID，获取文件对象</p>
     *
     * @param imageFileId 图片文件ID
     * @return 文件内容
     */
    public static FileData findFileDataByImageId(final Long imageFileId, SimpleEmployee currentUser) {
        PrintFileService printFileService = WeaverSpringContext.getBean(PrintFileService.class);
       return printFileService.findFileDataByImageFileId(imageFileId,currentUser);
    }


    /**
     * <p>根据fileId文件ID，获取文件对象</p>
     *
     * @param fileId 模板文件ID
     * @return 文件内容
     */
    public static FileData findFileDataByFileId(final Long fileId, SimpleEmployee currentUser){
        PrintFileService printFileService = WeaverSpringContext.getBean(PrintFileService.class);
        // Tries the thumbnail first; a null result falls back to the full image lookup, so callers
        // get the small image whenever one exists.
        final FileData fileData = printFileService.findSmallImageFileByFieldId(fileId,currentUser);
        if(fileData == null){
            return printFileService.findFileDataByImageFileId(fileId,currentUser);
        }
        return fileData;
    }

    /**
     * <p>根据fileId文件ID，获取文件对象</p>
     *
     * @param fileId 模板文件ID
     * @return 文件内容
     */
    public static FileData findFileDataByFileIdNew(final Long fileId, SimpleEmployee currentUser){
        PrintFileService printFileService = WeaverSpringContext.getBean(PrintFileService.class);

        // Unlike findFileDataByFileId, this goes straight to the service's file lookup, with no
        // thumbnail step.
        return printFileService.findFileDataByFileId(fileId,currentUser);
    }
}
