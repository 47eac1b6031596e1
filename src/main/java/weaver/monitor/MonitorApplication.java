package weaver.monitor;

import java.io.File;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.zalmevel.common.lndevops.util.LN;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.RuleRecorder;
import weaver.monitor.core.RuleScheduler;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.dataLog.DelLogRule;
import weaver.monitor.rule.common.db.BaseDbService;

/**
 * 运维平台主程序。根目录取设置 monitor.root（--monitor.root=、系统属性或环境变量 MONITOR_ROOT），默认工作目录。
 */
@SpringBootApplication
@MapperScan(basePackages = "weaver.monitor", markerInterface = BaseMapper.class)
public class MonitorApplication {

    public static void main(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("--monitor.root=")) {
                System.setProperty("monitor.root", arg.substring("--monitor.root=".length()));
            }
        }
        System.setProperty("monitor.root", RuntimeUtil.E_MONITOR_ROOT_PATH);
        SpringApplication.run(MonitorApplication.class, args);
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    /**
     * 分页查询（selectPage）
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        return interceptor;
    }

    @Bean
    public LN ln() {
        return new LN();
    }

    /**
     * 登记规则包，登记定时规则
     */
    @Bean
    public ApplicationRunner registerRules(RuleScheduler scheduler) {
        return args -> {
            // 建表并初始化平台数据库，再把本机登记为主节点
            BaseDbService.getInstance();
            MachineInfoManager.getInstance().setLocalMachine();
            // 程序自带的脚本放到根目录下代码读取它们的位置（已有的不覆盖）
            for (String script : new String[]{"app/cmd/autoJstack.sh", "app/cmd/backup_tables.sh", "package/check/checkport.sh",
                    "app/cmd/installCheck/CheckFirewall.sh"}) {
                File file = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, script);
                if (!file.exists()) {
                    FileUtils.copyInputStreamToFile(MonitorApplication.class.getResourceAsStream("/monitor-root/" + script), file);
                    file.setExecutable(true);
                }
            }
            RuleRecorder.getInstance().record("rule-base");
            RuleRecorder.getInstance().record("rule-ui");
            scheduler.schedule(new DelLogRule(), "0 0 1 * * *");
        };
    }
}
