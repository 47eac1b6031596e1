package weaver.monitor.controller;

import org.springframework.web.multipart.MultipartFile;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分片上传的一片：taskId 为本次上传，chunkNumber 从 1 起、共 totalChunks 片，chunkSize 为分片大小；
 * fileMd5 为整个文件的 md5，uploadType 选择合并后的处理方式（UploadStrategyFactory）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MultipartFileParam {
    private String taskId;
    private long chunkNumber;
    private long chunkSize;
    private long totalChunks;
    private String fileName;
    private String fileMd5;
    private String uploadType;
    private MultipartFile file;
}
