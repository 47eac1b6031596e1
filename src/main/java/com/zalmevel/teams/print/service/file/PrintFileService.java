package com.zalmevel.teams.print.service.file;

import com.zalmevel.eteams.file.client.file.FileData;
import com.zalmevel.eteams.file.client.file.FileObj;
import com.zalmevel.teams.domain.user.SimpleEmployee;

/**
 * @Description 文件操作类
 */
public interface PrintFileService {
    /**
     * 通过fileId查询文件内容
     *
     * @param fileId      文件id
     * @param currentUser 当前用户信息
     * @return 文件内容
     */
    FileData findFileDataByImageFileId(Long fileId, SimpleEmployee currentUser);


    /**
     * 通过fileId查询图片的缩略图
     *
     * @param fileId      附件id
     * @param currentUser 当前用户
     * @return 转换后的文件内容
     */
    FileData findSmallImageFileByFieldId(Long fileId, SimpleEmployee currentUser);


    /**
     * <p>根据fileId文件ID，获取文件对象</p>
     *
     * @param fileId      模板文件ID
     * @param currentUser 当前用户信息
     * @return 文件内容
     */
    FileData findFileDataByFileId(Long fileId, SimpleEmployee currentUser);


    /**
     * <p>通过ID查询文件读取流</p>
     *
     * @param id          文件ID
     * @param currentUser 当前用户信息
     * @return 查询流
     */
    FileObj findFileObjById(Long id, SimpleEmployee currentUser);


    /**
     * <p>根据fileId文件ID，获取文件对象</p>
     *
     * @param fileId 模板文件ID
     * @return 文件内容
     */
    FileData downloadFile(Long fileId);
}
