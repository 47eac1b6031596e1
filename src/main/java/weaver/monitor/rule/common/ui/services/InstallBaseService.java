package weaver.monitor.rule.common.ui.services;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.ui.util.SystemUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 安装的公共查询（由规则 rule-ui 的类加载器装入，扫描规则与集群下线反射调用）。
 */
public class InstallBaseService {

    /**
     * 容器化部署的安装任务（server_install_task.container = 1）中，该服务是否正在安装：
     * 任务还在新建配置（0）或执行（1）阶段。扫描时先不登记正在安装的服务在容器中的记录。
     */
    public static boolean isServerHadInstallInContainerDeploy(String serverName) {
        Integer count = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject(
                "select count(*) from server_machine sm, server_install_task t where sm.task_id = t.task_id and sm.server_name = ?"
                        + " and sm.deleted = 0 and t.deleted = 0 and t.`container` = 1 and t.status in (0, 1)",
                Integer.class, serverName);
        return count > 0;
    }

    /**
     * 该机器是否为 arm 架构（集群下线时选 docker 中 nginx 的路径）
     */
    public static boolean isArm(String machineId) {
        return SystemUtil.isArm(machineId);
    }
}
