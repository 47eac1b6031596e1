/*
 * Finds directories under the installation parents of registered E10_MICRO services that look like
 * deployed services but have no matching server record. verify() picks the scan roots from the
 * filtered records and passes each root, together with the full unfiltered record list, to
 * checkFileHasServer. On the master monitor a root is listed through java.io.File; on other
 * machines it is listed through RemoteFileUtil. A child counts as a service when it holds a marker
 * file and a non-empty webapps/ROOT, and it fails when no record on the same machine points at it.
 * Only failed results leave verify().
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 安装路径下存在未记录在运维平台基础数据中的服务
 */
public class FileToServerVerifyService extends BaseVerify implements BaseDataVerifyService {

    private FileToServerVerifyService() {
    }

    /**
     * Holder idiom: the single instance is created when getInstance first touches this class, and
     * JVM class initialisation makes that creation thread-safe.
     */
    private static class SMSISymmetryServiceHolder {
        private static final FileToServerVerifyService HOLDER = new FileToServerVerifyService();
    }

    public static FileToServerVerifyService getInstance() {
        return FileToServerVerifyService.SMSISymmetryServiceHolder.HOLDER;
    }

    private static final Logger logger = Logger.getLogger(FileToServerVerifyService.class);

    /**
     * 服务特征文件
     */
    private static final List<String> serverBasisFiles = new ArrayList<String>(){{
        // Each path is resolved relative to a candidate child directory, and matching any one of
        // them is enough to treat the child as a service.
        add("bin/catalina.sh");
        add("script/start.sh");
    }};


    @Override
    public List<VerifyResultVO> verify() {
        // The full list is kept for matching in checkFileHasServer, so a directory is accepted
        // even if its record is excluded from the scan roots below.
        List<ServerInfo> allServerInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // Only E10_MICRO records, minus six named services, supply scan roots; the first name
        // comparison is case-sensitive and the others ignore case.
        List<ServerInfo> serverInfos = allServerInfos.stream().
                filter(serverInfo -> serverInfo.getServertype().equals("E10_MICRO")).filter(serverInfo -> {
                    return !serverInfo.getServerName().equals("weaver-im")
                        && !"weaver-im-leveldb".equalsIgnoreCase(serverInfo.getServerName())
                        && !"weaver-serverless".equalsIgnoreCase(serverInfo.getServerName())
                        && !"ecode-ide".equalsIgnoreCase(serverInfo.getServerName())
                        && !"weaver-gateway".equalsIgnoreCase(serverInfo.getServerName())
                        && !"weaver-open-gateway".equalsIgnoreCase(serverInfo.getServerName());
                }).collect(Collectors.toList());
        // Example: a record on machine m1 with serverDir /opt/e10/svcA gives the key
        // "m1#####/opt/e10". Two services under one parent collapse into one key in the Set, so
        // each parent is scanned once. Records with an empty dir or no parent are dropped.
        Set<String> e10ServerDirs = serverInfos.stream()
                .filter(serverInfo -> StringUtils.isNotEmpty(serverInfo.getServerDir()) && new File(serverInfo.getServerDir()).getParentFile() != null)
                .map(serverInfo -> serverInfo.getMachineInfo().getId() + "#####" + new File(serverInfo.getServerDir()).getParentFile().getAbsolutePath())
                .collect(Collectors.toSet());
        List<VerifyResultVO> rs = new ArrayList<>();
        e10ServerDirs.forEach(e10ServerDir -> {
            rs.addAll(checkFileHasServer(e10ServerDir, allServerInfos));
        });
        // Passed entries are produced for every matched directory but removed here, so callers see
        // only problems.
        return rs.stream().filter(verifyResultVO -> !verifyResultVO.isVerifyPassed()).collect(Collectors.toList());
    }

    private static final String VERIFY_MESSAGE = "安装路径下存在未记录在运维平台基础数据中的服务，请检查";
    private static final String VERIFY_MESSAGE_ERROR = "安装路径下存在未记录在运维平台基础数据中的服务，检测异常，请联系管理员处理!";

    /**
     * 判断从该安装目录下是否会扫描出来跟数据库不匹配的服务
     */
    private List<VerifyResultVO> checkFileHasServer(String e10ServerDir, List<ServerInfo> allServerInfos) {
        List<VerifyResultVO> rs = new ArrayList<>();
        try {
            // The key is split at its separator: part 0 is the machine id and part 1 is the
            // absolute parent path.
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(e10ServerDir.split("#####")[0]);
            String parentPath = e10ServerDir.split("#####")[1];
            File e10ServerDirFile = new File(parentPath);
            // 监控机
            if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
                // The null check on listFiles covers paths that cannot be listed, which then yield
                // no results.
                if (e10ServerDirFile.exists() && e10ServerDirFile.isDirectory() && e10ServerDirFile.listFiles() != null) {
                    for (File e10file : e10ServerDirFile.listFiles()) {
                        // 是服务目录，但不是备份目录
                        if (e10file.isDirectory() && !StringUtils.endsWithIgnoreCase(e10file.getName(), "e10") && !StringUtils.endsWithIgnoreCase(e10file.getName(), "backup") &&
                                serverBasisFiles.stream().anyMatch(s -> new File(e10file.getAbsolutePath(), s).exists()) ) {
                            // A marker file alone is not enough: webapps/ROOT must be a non-empty
                            // directory, otherwise the child is skipped without any result.
                            File rootDir = new File(e10file, "webapps/ROOT");
                            if (rootDir.exists() && rootDir.isDirectory() && rootDir.listFiles() != null && rootDir.listFiles().length > 0) {
                                // A match needs the same machine id and an absolute path equal
                                // while ignoring case, so the record /opt/e10/SvcA accepts the
                                // directory /opt/e10/svca.
                                if (allServerInfos.stream().filter(serverInfo -> serverInfo.getMachineInfo().getId().equals(machineInfo.getId()) && serverInfo.getServerDir() != null)
                                        .anyMatch(serverInfo -> StringUtils.equalsIgnoreCase(new File(serverInfo.getServerDir()).getAbsolutePath(), e10file.getAbsolutePath()))) {
                                    rs.add(VerifyResultVO.builder().verifyPassed(true).build());
                                } else {
                                    // The data field carries ip:path so the unrecorded directory
                                    // can be located.
                                    rs.add(VerifyResultVO.builder().verifyPassed(false).verifyMessage(VERIFY_MESSAGE)
                                            .tableName("server_info").data(machineInfo.getIp() + ":" +  e10file.getAbsolutePath()).build());
                                }
                            }
                        }
                    }
                }
                // Returning here limits the remote branch below to machines other than the master
                // monitor.
                return rs;

            }

            // exists is called with the machine IP while fileList is called with the machine id; a
            // missing parent yields no results.
            if (!RemoteFileUtil.exists(e10ServerDirFile.getAbsolutePath(), machineInfo.getIp())) {
                return rs;
            }
            List<String> files = RemoteFileUtil.fileList(e10ServerDirFile.getAbsolutePath(), machineInfo.getId());
            if (files != null) {
                for (String e10FilePath : files) {
                    // Each listed entry is treated as a name relative to the parent.
                    File e10file = new File(e10ServerDirFile.getAbsolutePath(), e10FilePath);
                    // Unlike the local branch, the remote branch skips names ending in bak or
                    // backup and matches these suffixes case-sensitively. Each marker check is a
                    // separate remote call.
                    if (!e10file.getName().endsWith("bak") && !e10file.getName().endsWith("backup") &&
                            serverBasisFiles.stream().anyMatch(s -> RemoteFileUtil.exists(new File(e10file.getAbsolutePath(), s).getAbsolutePath() , machineInfo.getIp()))) {
                        File rootDir = new File(e10file, "webapps/ROOT");
                        if (RemoteFileUtil.exists(rootDir.getAbsolutePath(), machineInfo.getIp())) {
                            List<String> rootDirFiles = RemoteFileUtil.fileList(rootDir
                                    .getAbsolutePath(), machineInfo.getId());
                            if (rootDirFiles != null && rootDirFiles.size() > 0) {
                                if (allServerInfos.stream().filter(serverInfo -> serverInfo.getMachineInfo().getId().equals(machineInfo.getId()) && serverInfo.getServerDir() != null)
                                        .anyMatch(serverInfo -> StringUtils.equalsIgnoreCase(new File(serverInfo.getServerDir()).getAbsolutePath(), e10file.getAbsolutePath()))) {
                                    rs.add(VerifyResultVO.builder().verifyPassed(true).build());
                                } else {
                                    rs.add(VerifyResultVO.builder().verifyPassed(false).verifyMessage(VERIFY_MESSAGE)
                                            .tableName("server_info").data(machineInfo.getIp() + ":" + e10file.getAbsolutePath()).build());
                                }

                            }
                        }
                    }
                }
            } else {
                // A failed listing is logged and recorded as passed, so verify() drops it and it
                // is never reported.
                logger.error("FileToServerVerifyService 查询IP：{}路径：{}错误", machineInfo.getIp(), e10ServerDirFile.getAbsolutePath());
                rs.add(VerifyResultVO.builder().verifyPassed(true).build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception becomes a failed result with the raw key as data, so verify() reports
            // it.
            rs.add(VerifyResultVO.builder().verifyPassed(false).verifyMessage(VERIFY_MESSAGE_ERROR).data(e10ServerDir).build());
        }
        return rs;
    }
}
