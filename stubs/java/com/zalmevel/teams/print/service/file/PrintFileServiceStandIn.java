// Stand-in for the print platform's remote file service (not served by a registry): file <id> is the one file in <monitor root>/print/file/<id>/, its thumbnail the one file in <id>/small/.
package com.zalmevel.teams.print.service.file;

import com.zalmevel.eteams.file.client.file.FileData;
import com.zalmevel.eteams.file.client.file.FileObj;
import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import weaver.monitor.common.RuntimeUtil;

public class PrintFileServiceStandIn implements PrintFileService {

    @Override
    public FileData findFileDataByImageFileId(Long fileId, SimpleEmployee currentUser) {
        return fileData(fileId, find(new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "print/file/" + fileId)));
    }

    @Override
    public FileData findSmallImageFileByFieldId(Long fileId, SimpleEmployee currentUser) {
        return fileData(fileId, find(new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "print/file/" + fileId + "/small")));
    }

    @Override
    public FileData findFileDataByFileId(Long fileId, SimpleEmployee currentUser) {
        return findFileDataByImageFileId(fileId, currentUser);
    }

    @Override
    public FileObj findFileObjById(Long id, SimpleEmployee currentUser) {
        FileData fileData = findFileDataByImageFileId(id, currentUser);
        return fileData == null ? null : fileData.getFileObj();
    }

    @Override
    public FileData downloadFile(Long fileId) {
        return findFileDataByImageFileId(fileId, null);
    }

    private static File find(File dir) {
        File[] files = dir.listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files[0];
    }

    private static FileData fileData(Long fileId, File file) {
        if (file == null) {
            return null;
        }
        FileObj fileObj = new FileObj();
        fileObj.setId(fileId);
        fileObj.setFileid(fileId);
        fileObj.setName(file.getName());
        fileObj.setSize(file.length());
        FileData fileData = new FileData();
        fileData.setFileObj(fileObj);
        try {
            fileData.setData(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fileData;
    }
}
