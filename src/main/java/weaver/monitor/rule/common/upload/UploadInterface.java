package weaver.monitor.rule.common.upload;

import weaver.monitor.model.HttpResponse;

/**
 * 分片上传合并后的文件处理
 */
public interface UploadInterface {

    /**
     * @param fileName 上传的文件名
     * @param filePath 合并后的文件
     */
    HttpResponse<Object> uploadMethod(String fileName, String filePath);
}
