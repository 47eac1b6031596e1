package weaver.monitor.rule.common.base;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.common.RuntimeUtil;

/**
 * 平台运行时的公共设置：代理升级包的文件名，以及并发线程统计写入的文件。
 */
public class BaseConfig {

    /**
     * 容器环境上传升级包后，代理对应的升级包名，如 e-monitor-robot-update-XXXX-RC.zip
     */
    private static volatile String robotFileName;

    public static void setRobotFileName(String fileName) {
        robotFileName = fileName;
    }

    /**
     * 当天的并发线程统计文件：线程信息目录下的 concurrentInfo_yyyyMMdd.txt，每天一个，按行追加
     */
    public static File getCurrentConcurrentInfoFile() {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return new File(RuntimeUtil.getThreadInfoPath(), "concurrentInfo_" + day + ".txt");
    }
}
