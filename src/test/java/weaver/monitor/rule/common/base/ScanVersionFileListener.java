package weaver.monitor.rule.common.base;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.test.context.TestContext;
import org.springframework.test.context.TestExecutionListener;

import weaver.monitor.common.RuntimeUtil;

/**
 * 启动前放好版本说明 conf/version/1.0.3.txt：扫描规则装入时按它登记主节点版本。
 */
public class ScanVersionFileListener implements TestExecutionListener {

    @Override
    public void beforeTestClass(TestContext testContext) throws Exception {
        File version = new File(RuntimeUtil.getMonitorPath(), "conf/version/1.0.3.txt");
        if (!version.isFile()) {
            version.getParentFile().mkdirs();
            Files.write(version.toPath(), "g 版本说明\n第二行".getBytes(StandardCharsets.UTF_8));
        }
    }
}
