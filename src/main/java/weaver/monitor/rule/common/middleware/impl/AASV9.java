package weaver.monitor.rule.common.middleware.impl;

import java.io.File;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * 金蝶 AAS V9：与 V10（Apusic）目录结构和授权检查相同，代理包和授权文件分开存放
 */
public class AASV9 extends Apusic {
    public String midName = "金蝶V9";

    @Override
    public String getRobotPkgName() {
        return "e-monitor-robot-aas.zip";
    }

    @Override
    public String getLicensePath() {
        return InstallConstant.LICENSE_PATH + "aas" + File.separator + "license.xml";
    }
}
