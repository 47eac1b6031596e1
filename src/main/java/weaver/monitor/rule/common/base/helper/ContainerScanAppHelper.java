package weaver.monitor.rule.common.base.helper;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.core.util.IdUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.ScanAppRule;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.util.SpringContextUtil;

/**
 * 容器部署（新容器化部署）时扫描规则启动前的准备：登记各已安装服务在容器中的端口，并为它们建立服务记录。
 */
public class ContainerScanAppHelper {

    private static final Logger logger = Logger.getLogger(ContainerScanAppHelper.class);

    private ContainerScanAppHelper() {
    }

    /**
     * 端口管理表 server_container_port 中还没有的已安装服务，按安装记录的端口登记（端口不是数字的跳过）。
     */
    public static void initContainerServerPort() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        for (ServerMachine serverMachine : ServerMachineManager.getInstance().getAllEnableAndInstalledData()) {
            try {
                if (!StringUtils.isNumeric(serverMachine.getServerPort())) {
                    continue;
                }
                Integer count = jdbcTemplate.queryForObject("select count(*) from server_container_port where server_name=?",
                        Integer.class, serverMachine.getServerName());
                if (count > 0) {
                    continue;
                }
                Date now = new Date();
                jdbcTemplate.update("insert into server_container_port (id, server_name, server_container_port, create_time, update_time) values (?,?,?,?,?)",
                        IdUtil.getSnowflakeNextId(), serverMachine.getServerName(), Integer.parseInt(serverMachine.getServerPort()), now, now);
            } catch (Exception e) {
                logger.error("登记容器端口失败:{}", serverMachine.getServerName(), e);
            }
        }
    }

    /**
     * 按已安装的服务建立容器环境下的服务记录（与扫描周期中的做法相同），启动后不必等第一次扫描。
     */
    public static void initContainerServerInfo() {
        List<ServerMachine> serverMachines = ServerMachineManager.getInstance().getAllEnableAndInstalledData();
        for (ServerMachine serverMachine : serverMachines) {
            try {
                ScanAppRule.scanInContainerEnvForServer(serverMachine);
            } catch (Exception e) {
                logger.error("初始化容器服务记录失败:{}", serverMachine.getServerName(), e);
            }
        }
    }
}
