package weaver.monitor.rule.common.constant;

import java.io.File;

/**
 * 安装任务已完成步骤的记录：每个任务一个属性文件 STEP_PATH + taskId，已完成的步骤记为 1。
 */
public class InstallStepConstant {

    public static final String STEP_PATH = InstallConstant.PACKAGE_PATH + "installStep" + File.separator;
}
