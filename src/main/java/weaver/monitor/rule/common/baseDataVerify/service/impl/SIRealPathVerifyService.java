/*
 * Checks that each server record's code directory (rootdir) and service directory (serverDir) are
 * set and contain at least one entry. The checks apply only to E10_MICRO records, and four named
 * services are left out. verify() runs isRealROOTPath over the kept records and then
 * isRealServerPath, keeping only failures, so root_dir findings precede server_dir findings. When
 * the record's machine is the master monitor, each check reads the directory with java.io.File.
 * Otherwise it posts a listFileLengthGt0 request to the agent at that machine's IP and reads the
 * status and data fields of the JSON reply. Records of other server types pass both checks
 * untouched.
 */
package weaver.monitor.rule.common.baseDataVerify.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.monitor.common.ActionType;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyService;
import weaver.monitor.rule.common.baseDataVerify.service.BaseVerify;
import weaver.monitor.rule.common.baseDataVerify.vo.VerifyResultVO;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.StringUtils;

/**
 * 服务路径下无文件
 */
public class SIRealPathVerifyService extends BaseVerify implements BaseDataVerifyService {

    private SIRealPathVerifyService() {
    }

    /**
     * Holder idiom: the instance is built on first getInstance call and JVM class initialisation
     * makes that thread-safe.
     */
    private static class SMSISymmetryServiceHolder {
        private static final SIRealPathVerifyService HOLDER = new SIRealPathVerifyService();
    }

    public static SIRealPathVerifyService getInstance() {
        return SIRealPathVerifyService.SMSISymmetryServiceHolder.HOLDER;
    }

    private static final Logger logger = Logger.getLogger(SIRealPathVerifyService.class);

    /**
     * The unsuffixed and _1 pairs report an abnormal or errored root_dir and server_dir; _2 and _3
     * report an empty root_dir and server_dir.
     */
    private static final String VERIFY_MESSAGE = "服务代码路径（root_dir）异常";
    private static final String VERIFY_MESSAGE_ERROR = "服务代码路径（root_dir）检查异常，请联系管理员处理！";
    private static final String VERIFY_MESSAGE_1 = "服务路径（server_dir）异常";
    private static final String VERIFY_MESSAGE_1_ERROR = "服务路径（server_dir）检查异常，请联系管理员处理！";
    private static final String VERIFY_MESSAGE_2 = "服务代码路径（root_dir）为空";
    private static final String VERIFY_MESSAGE_3 = "服务路径（server_dir）为空";


    @Override
    public List<VerifyResultVO> verify() {
        List<VerifyResultVO> rs = new ArrayList<>();
        List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos();
        // Gateway services stay in this list, and the E10_MICRO type filter is applied inside each
        // check instead.
        serverInfos = serverInfos.stream().filter(serverInfo -> {
            return !serverInfo.getServerName().equals("weaver-im")
                    && !"weaver-im-leveldb".equalsIgnoreCase(serverInfo.getServerName())
                    && !"weaver-serverless".equalsIgnoreCase(serverInfo.getServerName())
                    && !"ecode-ide".equalsIgnoreCase(serverInfo.getServerName());
        }).collect(Collectors.toList());

        // 判断root_dir
        rs.addAll(serverInfos.stream().map(this::isRealROOTPath).filter(verifyResultVO -> !verifyResultVO.isVerifyPassed()).collect(Collectors.toList()));

        // 判断server_dir
        rs.addAll(serverInfos.stream().map(this::isRealServerPath).filter(verifyResultVO -> !verifyResultVO.isVerifyPassed()).collect(Collectors.toList()));


        // A record can add up to two entries, one per check.
        return rs;

    }



    /**
     * 判断服务代码路径（root_dir）异常
     */
    private VerifyResultVO isRealROOTPath(ServerInfo serverInfo) {
        try {
            // Records of other types skip this block and reach the final passed return.
            if (serverInfo.getServertype().equals("E10_MICRO")) {
                // 判断下rootdir
                if (StringUtils.isEmpty(serverInfo.getRootdir())) {
                    // An empty rootdir is reported without touching the machine.
                    return VerifyResultVO.builder().verifyPassed(false).tableName("server_info").verifyMessage(VERIFY_MESSAGE_2).data(formatServerInfo(serverInfo)).build();
                }
                if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    // 监控机
                    File rootFile = new File(serverInfo.getRootdir());
                    // An existing directory with at least one entry passes; any other case falls
                    // through to the failed result at the end of the block.
                    if (rootFile.exists() && rootFile.listFiles().length > 0) {
                        return VerifyResultVO.builder().verifyPassed(true).build();
                    }
                } else {
                    // 从监控器
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("path", serverInfo.getRootdir());
                    // The agent is asked whether the path lists more than zero entries; the path
                    // is the only parameter, and the two 1800000 arguments are passed on to
                    // HttpClient.
                    String response = HttpClient.doPostSecurity("listFileLengthGt0","e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1800000, 1800000);
                    if(!StringUtils.isNotEmpty(response)){
                        // An empty reply is taken to mean the agent is unreachable, and the IP is
                        // put in the message.
                        return VerifyResultVO.builder().verifyPassed(false).tableName("server_info").verifyMessage(serverInfo.getMachineInfo().getIp() + "代理失联！检查失败").data(formatServerInfo(serverInfo) + ":" +  serverInfo.getRootdir()).build();
                    }
                    JSONObject result = JSON.parseObject(response);
                    // Only status 1 with data true passes; status 1 with data false, or any other
                    // status, falls through to the failure below.
                    Integer status = (Integer)result.get("status");
                    if (status == 1) {
                        if ((Boolean) result.get("data")) {
                            return VerifyResultVO.builder().verifyPassed(true).build();
                        }
                    }
                    else if (status == 0) {
                        String msg = (String)result.get("msg");
                        // An agent that rejects the action as unsupported is logged and counted as
                        // passed, so an agent without this action produces no finding.
                        if ((msg != null) && msg.equals("The Action : listFileLengthGt0 is not supported")) {
                            logger.error("SIRealPathVerifyService,代理代码未更新！！");
                            return VerifyResultVO.builder().verifyPassed(true).build();
                        }
                    }
                }
                // Reached by a missing or empty local directory, data false, an unknown status, or
                // any other status-0 message.
                return VerifyResultVO.builder().verifyPassed(false).tableName("server_info").verifyMessage(VERIFY_MESSAGE).data(formatServerInfo(serverInfo) + ":" +  serverInfo.getRootdir()).build();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Exceptions, such as a failed JSON parse or a cast of an unexpected field type,
            // become an error result with no table name.
            return VerifyResultVO.builder().verifyPassed(false).verifyMessage(VERIFY_MESSAGE_ERROR).data(formatServerInfo(serverInfo)).build();
        }
        return VerifyResultVO.builder().verifyPassed(true).build();
    }


    /**
     * 判断服务路径（server_dir）异常
     */
    private VerifyResultVO isRealServerPath(ServerInfo serverInfo) {
        try {
            // Same flow as isRealROOTPath, but applied to serverDir.
            if (serverInfo.getServertype().equals("E10_MICRO")) {
                // 判断下serverdir
                if (StringUtils.isEmpty(serverInfo.getServerDir())) {
                    // An empty serverDir is reported without contacting the machine.
                    return VerifyResultVO.builder().verifyPassed(false).tableName("server_info").verifyMessage(VERIFY_MESSAGE_3).data(formatServerInfo(serverInfo)).build();
                }
                if (MachineInfoManager.getInstance().isMasterMonitor(serverInfo.getMachineInfo().getId())) {
                    // 监控机
                    File rootFile = new File(serverInfo.getServerDir());
                    // Passes only for an existing path that lists at least one entry.
                    if (rootFile.exists() && rootFile.listFiles().length > 0) {
                        return VerifyResultVO.builder().verifyPassed(true).build();
                    }
                } else {
                    // 从监控器
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("path", serverInfo.getServerDir());
                    String response = HttpClient.doPostSecurity("listFileLengthGt0", "e-monitor-robot-server", serverInfo.getMachineInfo().getIp(), paramMap, 1800000, 1800000);
                    // Unlike the rootdir check, an empty reply gets no agent-unreachable message
                    // and ends in the generic server_dir failure below.
                    if (StringUtils.isNotEmpty(response)) {
                        // 是否成功从代理获取到相关的执行结果
                        JSONObject result = JSON.parseObject(response);
                        Integer status = (Integer) result.get("status");
                        if (status == 1) {
                            // 成功
                            if ((Boolean) result.get("data")) {
                                // 服务路径下存在文件
                                return VerifyResultVO.builder().verifyPassed(true).build();
                            }
                        } else if (status == 0) {
                            // 执行失败
                            String msg = (String) result.get("msg");
                            if ((msg != null) && msg.equals("The Action : listFileLengthGt0 is not supported")) {
                                logger.error("SIRealPathVerifyService,代理代码未更新！！");
                                // An unsupported-action reply passes here as well, so an outdated
                                // agent never fails this check.
                                return VerifyResultVO.builder().verifyPassed(true).build();
                            }
                        }
                    }
                }
                // Collects every case that did not pass, with the serverDir appended to the data
                // for locating it.
                return VerifyResultVO.builder().verifyPassed(false).tableName("server_info").verifyMessage(VERIFY_MESSAGE_1).data(formatServerInfo(serverInfo)+ ":" +  serverInfo.getServerDir()).build();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // The error result carries only the formatted record, not the path.
            return VerifyResultVO.builder().verifyPassed(false).verifyMessage(VERIFY_MESSAGE_1_ERROR).data(formatServerInfo(serverInfo)).build();
        }
        // Non-E10_MICRO records always reach this passed result.
        return VerifyResultVO.builder().verifyPassed(true).build();
    }



}
