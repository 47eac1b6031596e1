package weaver.monitor.rule.common.commondetect;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.util.NacosUtil;

/**
 * 测试用的公共库配置：一次成功的安装任务，其 E10 服务装在主节点的 target/f_e10conf 下，
 * 配置中心文件 weaver.properties 的 commondb 数据源指向给定的库（本地配置方式，程序从安装目录读取）。
 */
final class CommonDbConfig {
    private CommonDbConfig() {
    }

    static void use(JdbcTemplate jdbcTemplate, String url, String user, String password, String driver) throws Exception {
        clear(jdbcTemplate);
        File install = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "f_e10conf");
        File conf = new File(install, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver.properties");
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), ("commondb.spring.datasource.url=" + url + "\ncommondb.spring.datasource.username=" + user
                + "\ncommondb.spring.datasource.password=" + password + "\ncommondb.spring.datasource.driver-class-name=" + driver + "\n")
                .getBytes(StandardCharsets.UTF_8));
        jdbcTemplate.update("insert into server_install_task(task_id,status,deleted,create_time) values('f_task',4,0,'2099-01-01 00:00:00')");
        jdbcTemplate.update("insert into server_machine(id,server_name,machine_id,task_id,install_path,status,enable,deleted) values('f_sm',?,?,'f_task',?,4,1,0)",
                NacosUtil.getSingleServerNameByDataId("weaver.properties"), MachineInfoManager.getInstance().getLocalMachine().getId(),
                install.getAbsolutePath());
        NacosUtil.invalidate("weaver.properties", false);
    }

    static void clear(JdbcTemplate jdbcTemplate) {
        jdbcTemplate.update("delete from server_install_task where task_id='f_task'");
        jdbcTemplate.update("delete from server_machine where id='f_sm'");
        NacosUtil.invalidate("weaver.properties", false);
    }
}
