package weaver.monitor.rule.common.db;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.core.Ordered;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.TestExecutionListener;

import weaver.monitor.common.RuntimeUtil;

/**
 * 测试启动前在运维平台根目录放好启动要读的文件：初始账号 app/conf/account.config（ops=secret）。
 * 在第一个测试类加载共用的 Spring 上下文之前执行。
 */
public class StartFilesListener implements TestExecutionListener, Ordered {

    @Override
    public void beforeTestClass(TestContext testContext) throws Exception {
        File account = new File(RuntimeUtil.getMonitorAppConf(), "account.config");
        if (!account.isFile()) {
            account.getParentFile().mkdirs();
            Files.write(account.toPath(), "ops=secret".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
