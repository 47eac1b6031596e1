package weaver.monitor.rule.common.ui.services;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 安装的公共查询（由规则 rule-ui 的类加载器装入，扫描规则与容器部署清单反射调用）。
 */
public class InstallBaseService {

    /**
     * 容器化部署的安装任务（server_install_task.container = 1）中，该服务是否正在安装：
     * 任务还在新建配置（0）或执行（1）阶段。正在安装的服务不列入容器部署清单，扫描时也先不登记其容器中的记录。
     */
    public static boolean isServerHadInstallInContainerDeploy(String serverName) {
        Integer count = SpringContextUtil.getBean(JdbcTemplate.class).queryForObject(
                "select count(*) from server_machine sm, server_install_task t where sm.task_id = t.task_id and sm.server_name = ?"
                        + " and sm.deleted = 0 and t.deleted = 0 and t.`container` = 1 and t.status in (0, 1)",
                Integer.class, serverName);
        return count != null && count > 0;
    }
}
