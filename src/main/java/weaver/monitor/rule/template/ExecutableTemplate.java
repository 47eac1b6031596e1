package weaver.monitor.rule.template;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.serverOperation.UrlTimeDataVO;

/**
 * 规则模板：调度器按规则登记的间隔或 cron 调用 process()。
 * 服务器操作（dump、jstack、杀线程、强制启停等）由提供操作的规则（ServerOperationRule）实现，其他规则不支持。
 */
public abstract class ExecutableTemplate {
    protected Logger logger = Logger.getLogger(getClass());

    /**
     * 规则的定时工作；只提供服务器操作的规则没有定时工作
     */
    public void process() {
    }

    public File dump(int pid, File dumpFile) {
        throw unsupported();
    }

    public File dumpResin(String serverpid, String targetPage) {
        throw unsupported();
    }

    public boolean generateJstack(int pid, File jstackFile) {
        throw unsupported();
    }

    public File generateResinJstack(Integer pid, String serverName, String serverPort) {
        throw unsupported();
    }

    public File getJstack(Integer pid, String serverName, String serverPort, String serverId, String javaPath) {
        throw unsupported();
    }

    public File getJstackDirInDefaultPath(int pastDays, String serverNamePort) {
        throw unsupported();
    }

    public List<File> getRecentJstackLogs(int pastSeconds, int maxFileNum) {
        throw unsupported();
    }

    public Set<String> getCommonThreadNamesRunInLastTime(Date start, Date end) {
        throw unsupported();
    }

    public Set<String> getJspThreadNamesInJstackFile(File jstackFile) {
        throw unsupported();
    }

    public int killThreadsByName(Set<String> threadNames) {
        throw unsupported();
    }

    public int killThreadsByUrl(List<String> urls, boolean autoProcess) {
        throw unsupported();
    }

    public boolean forbiddenByUrl(List<String> urls, boolean autoProcess) {
        throw unsupported();
    }

    public boolean stopResinForce() {
        throw unsupported();
    }

    public boolean startResinForce() {
        throw unsupported();
    }

    public boolean restartResinForce() {
        throw unsupported();
    }

    public List<UrlTimeDataVO> captureAppStressDatas(int minCount) {
        throw unsupported();
    }

    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException(getClass().getSimpleName() + "不支持服务器操作");
    }
}
