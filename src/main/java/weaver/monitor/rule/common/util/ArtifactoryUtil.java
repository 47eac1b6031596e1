package weaver.monitor.rule.common.util;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.artifactory.client.Artifactory;
import org.jfrog.artifactory.client.ArtifactoryClientBuilder;

/**
 * 制品推送到 JFrog Artifactory
 */
public class ArtifactoryUtil {

    private ArtifactoryUtil() {
    }

    /**
     * 按地址与账号创建客户端；地址为空时返回 null
     */
    public static Artifactory createArtifactory(String username, String password, String url) {
        if (StringUtils.isBlank(url)) {
            LoggerUtil.writeInfoLog("artifactory地址未配置");
            return null;
        }
        return ArtifactoryClientBuilder.create()
                .setUrl(url)
                .setUsername(username)
                .setPassword(password)
                .build();
    }

    /**
     * 把本地文件上传到仓库 repoName 下的 targetPath
     */
    public static void uploadFile(Artifactory artifactory, String repoName, String targetPath, String filePath) {
        LoggerUtil.writeInfoLog("上传制品到artifactory：" + repoName + "/" + targetPath);
        artifactory.repository(repoName).upload(targetPath, new File(filePath)).doUpload();
    }
}
