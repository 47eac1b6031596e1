package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * java 进程的堆转储（jmap -dump）
 */
public class DumpHelper {
    private static final Logger logger = Logger.getLogger(DumpHelper.class);

    private DumpHelper() {
    }

    private static class DumpHelperHolder {
        private static final DumpHelper HOLDER = new DumpHelper();
    }

    public static DumpHelper getInstance() {
        return DumpHelperHolder.HOLDER;
    }

    /**
     * 转储到 dumpFile，成功时返回该文件，否则为 null
     */
    public File dump(int pid, File dumpFile) {
        if (dumpFile.getParentFile() != null) {
            dumpFile.getParentFile().mkdirs();
        }
        boolean done = JdkToolRunner.run(null, "jmap", "-dump:format=b,file=" + dumpFile.getAbsolutePath(), String.valueOf(pid));
        logger.info("dump进程{}到{}：{}", pid, dumpFile.getAbsolutePath(), done);
        return done && dumpFile.isFile() ? dumpFile : null;
    }

    /**
     * 转储服务进程到默认目录（dump 目录下 java_pid{pid}_{MMddHHmm}.hprof），进度推送给页面 targetPage
     */
    public File dumpResin(String serverpid, String targetPage) {
        int pid = Integer.parseInt(serverpid.trim());
        File dumpFile = new File(RuntimeUtil.getDumpDirPath(), "java_pid" + pid + "_" + new SimpleDateFormat("MMddHHmm").format(new Date()) + ".hprof");
        SendWsProcessor.getInstance().sendWebsocketHavePage(targetPage, "正在dump进程" + pid + "...");
        File result = dump(pid, dumpFile);
        if (result == null) {
            SendWsProcessor.getInstance().sendWebsocketHavePageFail(targetPage, "dump进程" + pid + "失败");
        } else {
            SendWsProcessor.getInstance().sendWebsocketHavePage(targetPage, "dump完成：" + result.getAbsolutePath());
        }
        return result;
    }
}
