/*
 * Gives the monitor server one API for file and property-file operations on any managed machine.
 * Most methods take a machineId and branch on it. If MachineInfoManager reports the id as the
 * master monitor, they act on the local filesystem. Otherwise they look up the machine's IP, post
 * a named action with a parameter map to the agent through HttpClient, and read the JSON reply,
 * where a "status" of 1 marks success and "data" carries the payload. The property-file, copy,
 * exists and deleteFile methods take an IP and always go remote. Access checks build a
 * FileAccessCheckResult, trim its text with sanitizeDetail and log only results that report an
 * issue.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;

public class RemoteFileUtil {
    /**
     * Shared static logger. The map-based property updates log their request and raw reply through
     * it, canExecute logs an unusable reply, and unzip logs a local failure.
     */
    protected static final Logger logger = Logger.getLogger(RemoteFileUtil.class);

    /**
     * Asks the agent at ip for every entry of the named property file through the configAction
     * queryAll operation. Only when the parsed reply has status 1 is its data object returned, so
     * an empty reply or any other status yields null rather than an empty object.
     */
    public static JSONObject getPropAll(String fileName, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("fileName",fileName);
        paramMap.put("operation","queryAll");
        String response = HttpClient.doPostSecurity("configAction", "e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        JSONObject data = null;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status != null && status == 1) {
                data = (JSONObject)result.get("data");
            }
        }
        return data;
    }

    /**
     * Fetches one key through the query operation. Unlike getPropAll, failure yields an empty
     * string rather than null, so the same empty string comes back for a failed call and for a key
     * whose stored value is empty. On status 1 the data field is cast to String.
     */
    public static String getPropValue(String fileName,String key, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("fileName",fileName);
        paramMap.put("operation","query");
        paramMap.put("key",key);
        String response = HttpClient.doPostSecurity("configAction", "e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        String value = "";
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status != null && status == 1) {
                value = (String)result.get("data");
            }
        }
        return value;
    }

    /**
     * Writes one key/value pair through the update operation. success starts true and is cleared
     * only when a non-empty reply carries a status other than 1, so an empty or null reply from
     * HttpClient is reported as success.
     */
    public static boolean updatePropFile (String fileName,String key,String value, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("fileName",fileName);
        paramMap.put("operation","update");
        paramMap.put("key",key);
        paramMap.put("value",value);
        String response = HttpClient.doPostSecurity("configAction", "e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        boolean success = true;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Uses the same update operation, but serializes the whole map to a JSON string under propMap
     * so that several keys change in one request. The request and raw reply are logged before
     * evaluation, and success is judged as in the single-key overload.
     */
    public static boolean updatePropFile (String fileName,Map<String,String> map, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("fileName",fileName);
        paramMap.put("operation","update");
        paramMap.put("propMap", JSON.toJSONString(map));
        String response = HttpClient.doPostSecurity("configAction", "e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        logger.info("ip:{},configAction:{},map:{},response:{}",ip,fileName,map,response);
        boolean success = true;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Removes a key through the PropUtilRemoveKey action, which takes filePath instead of the
     * fileName that configAction uses. Success comes from the Boolean data field rather than from
     * status, and, unlike the update methods, an empty reply counts as failure.
     */
    public static boolean remotePropFileKey (String filePath,String key, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("filePath",filePath);
        paramMap.put("key",key);
        String response = HttpClient.doPostSecurity("PropUtilRemoveKey", "e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        boolean success = true;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Boolean bool = (Boolean) result.get("data");
            if (bool == null || !bool) {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Same as the Map<String,String> overload except that values may be any object. Because
     * fastjson serializes them, numbers and booleans keep their JSON types inside propMap, e.g.
     * {"port":8080} rather than {"port":"8080"}.
     */
    public static boolean updatePropFileObject (String fileName, Map<String,Object> map, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("fileName",fileName);
        paramMap.put("operation","update");
        paramMap.put("propMap", JSON.toJSONString(map));
        String response = HttpClient.doPostSecurity("configAction", "e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        logger.info("ip:{},configAction:{},map:{},response:{}",ip,fileName,map,response);
        boolean success = true;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Sends the whole map under data with the save operation instead of update. Success is judged
     * as in updatePropFile, so an empty reply also counts as success here.
     */
    public static boolean savePropFile (String fileName,Map map, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("fileName",fileName);
        paramMap.put("operation","save");
        paramMap.put("data", JSON.toJSONString(map));
        String response = HttpClient.doPostSecurity("configAction", "e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        boolean success = true;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Reads a remote file as a list of lines through the readFile action. The data array is cast
     * unchecked to List<String>. Null is returned when the reply is empty or its status is not 1.
     */
    public static List<String> getLineContend (String fileName, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("fileName",fileName);
        String response = HttpClient.doPostSecurity("readFile", "e-monitor-robot-server", ip, paramMap, 1800000, 15000);
        List<String> data = null;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status != null && status == 1) {
                data = (List)result.get("data");
            }
        }
        return data;
    }

    /**
     * The master reads the file locally with hutool as UTF-8 lines. Any other id is resolved to
     * its IP and read through getLineContend, so the null-on-failure rule applies only to the
     * remote path.
     */
    public static List<String> getLineContendForMachineId (String fileName, String machineId) {
        if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
            return cn.hutool.core.io.FileUtil.readLines(fileName,"utf-8");
        }
        return getLineContend(fileName,MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp());
    }

    /**
     * Source and target are both on the same machine. The master copies locally with hutool and
     * reports success when copyFile returns a non-null file. Agents copy through copy with the
     * same empty type that copyFile uses, which differs from the "dir" type that copyDirectory
     * sends.
     */
    public static boolean copyFileForMachineId(String source, String target, String machineId){
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
            return cn.hutool.core.io.FileUtil.copyFile(source,target)!= null;
        }
        return copy(source,target,machineInfo.getIp(),"");
    }

    public static boolean copyFile(String source, String target, String ip) {
        return copy(source,target,ip,"");
    }

    public static boolean copyDirectory(String source, String target, String ip){
        return copy(source,target,ip,"dir");
    }

    /**
     * Central remote copy request. Source and target are paths on the agent at ip, and type is
     * passed through unchanged ("" from copyFile, "dir" from copyDirectory). success stays true
     * unless a non-empty reply has a status other than 1, so an empty reply counts as success.
     */
    public static boolean copy(String source, String target, String ip,String type){
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("source",source);
        paramMap.put("target",target);
        paramMap.put("type", type);
        String response = HttpClient.doPostSecurity("copyFile", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
        boolean success = true;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Remote existence check. Status 1 returns the agent's boolean data. An empty reply or another
     * status returns false, so a missing file and an unreachable agent give the same answer;
     * existsSafe tells those two cases apart.
     */
    public static boolean exists(String path, String ip) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("path",path);
        String response = HttpClient.doPostSecurity("exists", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
        boolean isExsit = false;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                isExsit = false;
            }
            if(status != null && status == 1){
                isExsit = (boolean)result.get("data");
            }
        }
        return isExsit;
    }

    /**
     * The master checks with java.io.File. Agents go through exists, so an unreachable agent reads
     * as false. The MachineInfo lookup runs before the master test, even when its result is not
     * used.
     */
    public static boolean existsForMachineId(String path, String machineId) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            return new File(path).exists();
        }
        return exists(path,machineInfo.getIp());
    }

    /**
     * 判断文件路径是否存在，代理无响应时抛出异常
     */
    public static boolean existsSafe(String path, String ip) {
        // Sends the same request as exists and parses the reply the same way, but the return sits
        // inside the non-empty branch. Only an empty reply reaches the BaseException with code
        // "500"; a reply whose status is not 1 still returns false.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("path",path);
        String response = HttpClient.doPostSecurity("exists", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
        boolean isExsit = false;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                isExsit = false;
            }
            if(status != null && status == 1){
                isExsit = (boolean)result.get("data");
            }
            return isExsit;
        }
        throw new BaseException("500", "代理失联");
    }

    /**
     * Entry point for permission checks. Each branch computes a result and passes it to
     * logFileAccess with a scope of master or agent; the master branch passes a null ip, which the
     * log shows as "-". A machineId that the manager cannot resolve gives AGENT_ERROR without any
     * remote call.
     */
    public static FileAccessCheckResult checkFileReadWriteAccess(String filePath, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            FileAccessCheckResult result = checkLocalFileAccess(filePath);
            logFileAccess("master", machineId, null, filePath, result);
            return result;
        }

        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (machineInfo == null) {
            FileAccessCheckResult result = FileAccessCheckResult.error(FileAccessIssueType.AGENT_ERROR, "未找到机器信息");
            logFileAccess("agent", machineId, null, filePath, result);
            return result;
        }

        FileAccessCheckResult result = checkRemoteFileAccess(filePath, machineInfo.getIp());
        logFileAccess("agent", machineId, machineInfo.getIp(), filePath, result);
        return result;
    }

    /**
     * Fills a result from NIO probes, then derives a single issue. A missing file with no parent
     * is NOT_FOUND, and a missing file whose parent is not writable is NO_PARENT_WRITE. A missing
     * file under a writable parent stays NONE, since it can be created. For an existing file
     * NO_READ is tested before NO_WRITE, so a read-only file gives readable=true, writable=false
     * and issue NO_WRITE.
     */
    private static FileAccessCheckResult checkLocalFileAccess(String filePath) {
        FileAccessCheckResult result = FileAccessCheckResult.success();
        try {
            Path path = Paths.get(filePath);
            boolean exists = Files.exists(path);
            result.setExists(exists);

            // getParent is null for a single-name relative path such as "app.conf", which then
            // counts as a missing parent. parentWritable is set only when the parent exists and
            // otherwise stays null, which Boolean.FALSE.equals handles without unboxing.
            Path parent = path.getParent();
            boolean parentExists = parent != null && Files.exists(parent);
            result.setParentExists(parentExists);
            if (parentExists) {
                result.setParentWritable(Files.isWritable(parent));
            }

            // readable and writable are probed only for an existing file. For a missing file they
            // keep their default false, which does not produce NO_READ because the missing-file
            // branch is taken first.
            if (exists) {
                result.setReadable(Files.isReadable(path));
                result.setWritable(Files.isWritable(path));
            }

            FileAccessIssueType issueType = FileAccessIssueType.NONE;
            String detail = "";
            if (!exists) {
                if (!parentExists) {
                    issueType = FileAccessIssueType.NOT_FOUND;
                    detail = "文件不存在且父目录缺失";
                } else if (Boolean.FALSE.equals(result.getParentWritable())) {
                    issueType = FileAccessIssueType.NO_PARENT_WRITE;
                    detail = "父目录缺少写权限";
                }
            } else if (!result.isReadable()) {
                issueType = FileAccessIssueType.NO_READ;
                detail = "文件缺少读权限";
            } else if (!result.isWritable()) {
                issueType = FileAccessIssueType.NO_WRITE;
                detail = "文件缺少写权限";
            }

            // When no issue was found, the file, or its parent for a missing file, is tested for
            // POSIX attribute support. On a filesystem without it, such as a default Windows one,
            // only the detail text changes. The issue stays NONE, so hasIssue is false and
            // logFileAccess writes nothing.
            if (issueType == FileAccessIssueType.NONE) {
                Path posixTarget = exists ? path : parent;
                if (posixTarget == null || Files.getFileAttributeView(posixTarget, PosixFileAttributeView.class) == null) {
                    detail = "POSIX 不可用";
                }
            }

            result.setIssueType(issueType);
            result.setDetail(sanitizeDetail(detail));
            return result;
        } catch (SecurityException e) {
            result.setIssueType(FileAccessIssueType.NO_READ);
            result.setDetail(sanitizeDetail(e.getMessage()));
            return result;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "本地文件权限检测异常：" + filePath);
            result.setIssueType(FileAccessIssueType.AGENT_ERROR);
            result.setDetail(sanitizeDetail(e.getMessage()));
            return result;
        }
    }

    /**
     * Asks the agent to run the same probe through checkFileAccess. Three failures are told apart,
     * each as AGENT_ERROR with its own detail: a blank reply, a status other than 1 (with the
     * detail taken from msg), and a missing data object.
     */
    private static FileAccessCheckResult checkRemoteFileAccess(String filePath, String ip) {
        FileAccessCheckResult result = FileAccessCheckResult.success();
        try {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", filePath);
            String response = HttpClient.doPostSecurity("checkFileAccess", "e-monitor-robot-server", ip, paramMap,
                    1800000, 1800000);
            if (StringUtils.isBlank(response)) {
                result.setIssueType(FileAccessIssueType.AGENT_ERROR);
                result.setDetail("代理返回空响应");
                return result;
            }

            JSONObject respObj = JSON.parseObject(response);
            Integer status = respObj.getInteger("status");
            if (status == null || status != 1) {
                result.setIssueType(FileAccessIssueType.AGENT_ERROR);
                result.setDetail(sanitizeDetail(respObj.getString("msg")));
                return result;
            }

            JSONObject data = respObj.getJSONObject("data");
            if (data == null) {
                result.setIssueType(FileAccessIssueType.AGENT_ERROR);
                result.setDetail("代理返回数据为空");
                return result;
            }

            // Each flag is copied only when its key is present, so a flag the agent omits keeps
            // the default false. Boolean.TRUE.equals turns a null or non-true value into false.
            // The exception is parentWritable, which may be set to null to mean not determined, as
            // in the local check.
            if (data.containsKey("exists")) {
                result.setExists(Boolean.TRUE.equals(data.getBoolean("exists")));
            }
            if (data.containsKey("parentExists")) {
                result.setParentExists(Boolean.TRUE.equals(data.getBoolean("parentExists")));
            }
            if (data.containsKey("parentWritable")) {
                result.setParentWritable(data.getBoolean("parentWritable"));
            }
            if (data.containsKey("readable")) {
                result.setReadable(Boolean.TRUE.equals(data.getBoolean("readable")));
            }
            if (data.containsKey("writable")) {
                result.setWritable(Boolean.TRUE.equals(data.getBoolean("writable")));
            }

            // An agent that sends flags but no issueType is treated as not supporting the check,
            // rather than as NONE, so a missing field never passes as success. Otherwise the name
            // is mapped through FileAccessIssueType.from.
            String issueTypeStr = data.getString("issueType");
            if (StringUtils.isBlank(issueTypeStr)) {
                result.setIssueType(FileAccessIssueType.AGENT_ERROR);
                result.setDetail("代理未支持文件权限检测");
                return result;
            }

            result.setIssueType(FileAccessIssueType.from(issueTypeStr));
            result.setDetail(sanitizeDetail(data.getString("detail")));
            return result;
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "代理文件权限检测异常：" + ip);
            result.setIssueType(FileAccessIssueType.AGENT_ERROR);
            result.setDetail(sanitizeDetail(e.getMessage()));
            return result;
        }
    }

    /**
     * Writes one info line only for a result that carries an issue; a null result or NONE is
     * skipped. For example, an agent result of NOT_FOUND logs scope=agent together with the
     * machine id, ip, path, issue=NOT_FOUND and the detail.
     */
    private static void logFileAccess(String scope, String machineId, String ip, String filePath,
                                      FileAccessCheckResult result) {
        if (result == null || !result.hasIssue()) {
            return;
        }
        String detail = StrUtil.emptyToDefault(result.getDetail(), "");
        LoggerUtil.writeInfoLog(String.format("文件权限检测提醒 scope=%s machineId=%s ip=%s path=%s issue=%s detail=%s",
                scope, machineId, StrUtil.emptyToDefault(ip, "-"), filePath, result.getIssueType().name(), detail));
    }

    /**
     * On the master, a path that is already absent counts as deleted and returns true; otherwise
     * File.delete decides, and it returns false for a non-empty directory. Agents use deleteFile,
     * where false can also mean the reply was empty.
     */
    public static boolean deleteFileByMId(String path, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (masterMonitor) {
            File file = new File(path);
            if(file.exists()){
                return file.delete();
            }else {
                return true;
            }
        }else{
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            return deleteFile(path,machineInfoById.getIp());
        }
    }

    /**
     * Unlike deleteFileByMId, the master branch removes directories recursively with commons-io
     * and wraps its IOException in an unchecked RuntimeException. A missing path is logged and
     * treated as success, and the branch returns true once it completes.
     */
    public static boolean deleteFileForMachineId(String path, String machineId){
        if(MachineInfoManager.getInstance().isMasterMonitor(machineId)){
            File file = new File(path);
            if(!file.exists()){
                LogUtil.writeLog("deleteFile","要删除的文件不存在，路径："+path);
                return true;
            }
            if(file.isDirectory()){
                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }else{
                file.delete();
            }
            return true;
        }
        return deleteFile(path,MachineInfoManager.getInstance().getMachineInfoById(machineId).getIp());
    }

    /**
     * 删除文件路径
     */
    public static boolean deleteFile(String path, String ip) {
        // Remote delete. The result is the agent's boolean data when status is 1, and false for an
        // empty reply or any other status.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("path",path);
        String response = HttpClient.doPostSecurity("deleteFile", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
        boolean isDeleted = false;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                isDeleted = false;
            }
            if(status != null && status == 1){
                isDeleted = (boolean)result.get("data");
            }
        }
        return isDeleted;
    }

    /**
     * 移动文件夹
     */
    public static boolean moveDirectory(String path,String targetPath, String ip) {
        // Moves path to targetPath on the agent at ip through the moveFile action. Success is
        // status 1 alone and data is not read; an empty reply gives false. moveFile below uses the
        // moveFileNoDir action and takes a machineId instead.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("path",path);
        paramMap.put("targetPath",targetPath);
        String response = HttpClient.doPostSecurity("moveFile", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
        boolean isMoved = false;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if(status == 1){
                isMoved = true;
            }
        }
        return isMoved;
    }

    /**
     * The master moves locally with hutool with overwrite on, so an existing target is replaced.
     * It returns true unless hutool throws, in which case the exception propagates. Agents receive
     * moveFileNoDir with the same two paths.
     */
    public static boolean moveFile(String path,String targetPath, String machineId) {
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);

        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            cn.hutool.core.io.FileUtil.move(new File(path), new File(targetPath), true);
            return true;
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("path", path);
        paramMap.put("targetPath", targetPath);
        String response = HttpClient.doPostSecurity("moveFileNoDir", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
        boolean isMoved = false;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
                isMoved = true;
            }
        }
        return isMoved;
    }

    /**
     * Returns bare entry names, not full paths. On the master a missing path yields null;
     * otherwise the File.list names are wrapped by Arrays.asList, which is fixed-size. Agents
     * start from an empty ArrayList, so a failed call yields an empty list rather than null.
     */
    public static List<String> fileList(String path, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        List<String> fileList  = new ArrayList<>();
        if(masterMonitor){
            File file = new File(path);
            if(!file.exists()){
                return null;
            }
            fileList = Arrays.asList(file.list());
        }else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("path", path);
            String response = HttpClient.doPostSecurity("fileList", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == 1) {
                    fileList = (List<String>) result.get("data");
                }
            }
        }
        return fileList;
    }

    /**
     * Agent-only: a master id raises a RuntimeException with no message before any lookup. The
     * data array is cast unchecked to a list of maps whose keys come from the agent. On failure
     * the empty list is returned.
     */
    public static List<Map<String,Object>> fileDetailList(String path, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        List<Map<String,Object>> fileList  = new ArrayList<>();
        if(masterMonitor){
            throw new RuntimeException();
        }
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("path", path);
        String response = HttpClient.doPostSecurity("fileDetailList", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == 1) {
                fileList = (List<Map<String,Object>>) result.get("data");
            }
        }
        return fileList;
    }

    /**
     * On the master, a missing file gives null; otherwise the text comes from FileUtil.read of its
     * absolute path. Agents get the read action with the path under the key fileName, and the data
     * string is returned. An empty reply or another status leaves null.
     */
    public static String read(String path, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        String rs = null;
        if(masterMonitor){
            File file = new File(path);
            if(!file.exists()){
                return null;
            }
            rs = FileUtil.read(file.getAbsolutePath());
        }else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("fileName", path);
            String response = HttpClient.doPostSecurity("read", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == 1) {
                    rs = (String) result.get("data");
                }
            }
        }
        return rs;
    }

    /**
     * The master reads the file as one UTF-8 string with hutool. Agents go through the line-based
     * read and rejoin the lines with "\n", so lines ["a","b"] become "a\nb". A null from the line
     * read is passed through as null.
     */
    public static String readUtf8(String path, String machineId) {
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            return cn.hutool.core.io.FileUtil.readUtf8String(file);
        }
        List<String> lines = getLineContendForMachineId(path, machineId);
        if (lines == null) {
            return null;
        }
        return String.join("\n", lines);
    }

    /**
     * Alias of getLineContendForMachineId. It returns UTF-8 local lines for the master, the
     * agent's readFile lines otherwise, and null on a failed remote read.
     */
    public static List<String> readLines(String path, String machineId) {
        return getLineContendForMachineId(path, machineId);
    }

    /**
     * Same logic as existsForMachineId, except that the MachineInfo lookup happens only on the
     * agent path.
     */
    public static boolean checkFileExsits(String path, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            File file = new File(path);
            return file.exists();
        }else{
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            return exists(path,machineInfoById.getIp());
        }
    }

    /**
     * Checks many paths in one round trip. The master builds path→exists locally, and duplicates
     * in the list collapse to one key. Agents get the list as a JSON string under paths, and the
     * reply's data map is returned as is. An empty reply or another status leaves the empty map,
     * so a path absent from the result was not checked.
     */
    public static Map<String,Boolean> checkFilesExsits(List<String> paths, String machineId) {
        Map<String,Boolean> rs = new HashMap<>();
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            for (String path : paths) {
                rs.put(path,new File(path).exists());
            }
            return rs;
        }else{
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("paths", JSON.toJSONString(paths));
            String response = HttpClient.doPostSecurity("filesExists", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == 1) {
                    rs = (Map<String,Boolean>)result.get("data");
                }
            }
        }
        return rs;
    }

    /**
     * Copies a file from the machine to targetPath on this server. The master copies with
     * PropUtil.copy. Agents first confirm that the source exists and then stream it with
     * postDownLoadSecurity. Both paths end in the same check that targetPath now exists locally.
     */
    public static boolean getFile(String filePath,String targetPath,String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            File file = new File(filePath);
            if(!file.exists()){
                LogUtil.writeLog("getFile","",filePath+"不存在");
                return false;
            }
            PropUtil.copy(filePath,targetPath);
        }else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            String ip = machineInfoById.getIp();
                //判断远程文件是否存在
                boolean exists = exists(filePath, ip);
                if(!exists){
                    LogUtil.writeLog("getFile","","远程文件"+filePath+"不存在，ip:"+ip);
                    return false;
                }
                //拷贝文件
                boolean status = HttpClient.postDownLoadSecurity(ip, filePath, targetPath, 1800000, 1800000);
                if (!status) {
                    LogUtil.writeLog("getFile","","从代理节点"+ip+"获取文件失败，源文件： "+filePath+",目标文件："+targetPath);
                    return false;
                }
        }
        // Final check shared by both branches: a download that reports success but leaves no file
        // at targetPath still returns false here.
        File copyFile = new File(targetPath);
        if(!copyFile.exists()){
            LogUtil.writeLog("getFile","",filePath+"复制失败，目标目录："+targetPath);
            return false;
        }
        return true;
    }

    /**
     * Text substitution guarded by a marker. On the master, a file that already contains check is
     * left alone and true is returned. Otherwise every occurrence of source is replaced by target,
     * and the whole text is written back as one element. For example, with check="X=1",
     * source="X=0" and target="X=1", the first call turns X=0 into X=1 and a second call finds X=1
     * and writes nothing.
     */
    public static boolean updateFile(String filePath, String source,String target, String check, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            String contend = FileUtil.getContend(new File(filePath), "utf-8");
            if(contend.contains(check)){ //已配置过
                return true;
            }else{
                String replace = contend.replace(source, target);
                List<String> contents = new ArrayList<>();
                contents.add(replace);
                try {
                    FileUtil.writeToFile(filePath, contents);
                } catch (IOException e) {
                    LogUtil.writeErrorLog("写入文件失败，原因：",e);
                    return false;
                }
                return true;
            }
        }else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", filePath);
            paramMap.put("source", source);
            paramMap.put("target", target);
            paramMap.put("check", check);
            String response = HttpClient.doPostSecurity("updateFile", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);

            // Agents return true only for status 1; an empty reply falls through to the final
            // false.
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == null || status != 1) {
                    return false;
                }
                if(status == 1){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the file's content with content. The master writes it as a single UTF-8 element
     * through FileUtil.writeToFileByChart, and an IOException is logged and gives false. For
     * agents, status 1 gives true, another status gives false, and an empty reply gives true.
     */
    public static boolean writeToFile(String filePath, String content, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            try {
                List<String> contents = new ArrayList<>();
                contents.add(content);
                FileUtil.writeToFileByChart(filePath, "utf-8", contents);
                return true;
            } catch (IOException e) {
                LogUtil.writeErrorLog("写入文件失败，原因：",e);
                return false;
            }
        }else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", filePath);
            paramMap.put("content", content);
            String response = HttpClient.doPostSecurity("writeToFile", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == null || status != 1) {
                    return false;
                }
                if (status == 1) {
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * 写入文件内容并保留文件原有权限
     *
     * @param filePath  目标文件绝对路径
     * @param content   要写入的内容
     * @param machineId 机器 ID（master / agent）
     * @return 写入是否成功
     */
    public static boolean writeToFilePreservePermissions(String filePath, String content, String machineId) {
        // The master writes through FileUtil.writeToFileByChartPreservePermissions as one UTF-8
        // element. For agents, an unresolved machineId is logged and returns false before any
        // request is made. The flag preservePermissions=true is sent with the content, and, unlike
        // writeToFile, an empty reply gives false.
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if (masterMonitor) {
            try {
                List<String> contents = new ArrayList<>();
                contents.add(content);
                FileUtil.writeToFileByChartPreservePermissions(filePath, "utf-8", contents);
                return true;
            } catch (IOException e) {
                LogUtil.writeErrorLog("写入文件失败，原因：", e);
                return false;
            }
        } else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            if (machineInfoById == null) {
                LogUtil.writeErrorLog("写入文件失败，原因：", new RuntimeException("找不到机器ID " + machineId));
                return false;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", filePath);
            paramMap.put("content", content);
            paramMap.put("preservePermissions", true);
            String response = HttpClient.doPostSecurity("writeToFilePreservePermissions",
                    "e-monitor-robot-server", machineInfoById.getIp(),
                    paramMap, 1800000, 1800000);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == null || status != 1) {
                    return false;
                }
                if (status == 1) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Joins the lines with "\n" and hands off to writeToFile, so ["a","b"] is written as "a\nb"
     * with no trailing newline from the join. An empty list writes an empty string.
     */
    public static boolean writeLinesToFile(String filePath, List<String> contents, String machineId) {
        String content = String.join("\n", contents);
        return writeToFile(filePath,content,machineId);
    }


    /**
     * The master delegates to FileUtil.power for the file, and any exception becomes a logged
     * false. Agents get the power action: status 1 gives true, another status gives false, and an
     * empty reply gives true.
     */
    public static boolean power(String filePath, String machineId) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            try {
                FileUtil.power(new File(filePath));
                return true;
            } catch (Exception e) {
                LogUtil.writeErrorLog("赋权失败：",e);
                return false;
            }
        }else {
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("filePath", filePath);
            String response = HttpClient.doPostSecurity("power", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status != null && status == 1) {
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Resolves the IP to a MachineInfo and reuses getDiskSpace with its id, so the master/agent
     * choice is made by id.
     */
    public static Long getDiskSpaceByIp(String ip, String directory) {
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        return getDiskSpace(machineInfoByIp.getId(),directory);
    }

    /**
     * Returns usable space in megabytes, truncated by integer division; e.g. 5,368,709,120 usable
     * bytes / 1024 / 1024 = 5120. The master returns null when directory is missing or not a
     * directory, or when reading the FileStore fails. Agents return the getDiskSpace data read as
     * an Integer and widened to Long, or null on an empty reply.
     */
    public static Long getDiskSpace(String machineId, String directory) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            File file = new File(directory);
            if(!file.exists() || !file.isDirectory()){
                LogUtil.writeLog("getDiskSpace","",directory+"目录不存在或不是一个目录");
                return null;
            }
            Path dir = Paths.get(directory);
            try {
                FileStore fileStore = Files.getFileStore(dir);
                long space = fileStore.getUsableSpace() / 1024 / 1024; // 转换为兆字节
                return space;
            } catch (Exception e) {
                LogUtil.writeErrorLog("getDiskSpace","获取磁盘空间异常，原因：",e);
                return null;
            }
        }
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("directory", directory);
        String response = HttpClient.doPostSecurity("getDiskSpace", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
        Long space = null;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if(status == 1){
                Integer data = (Integer) result.get("data");
                space = Long.valueOf(String.valueOf(data));
            }
        }
        return space;
    }

    /**
     * Resolves the IP to a MachineInfo and reuses getFileSize with its id.
     */
    public static Long getFileSizeByIp(String ip, String file){
        MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        return getFileSize(machineInfoByIp.getId(),file);
    }

    /**
     * The master uses hutool's size for the file. For agents, fastjson parses a JSON integer as
     * Integer when it fits and as Long otherwise, so both types are handled. For example,
     * 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647) and arrives as a Long. Null is
     * returned on an empty reply or another status.
     */
    public static Long getFileSize(String machineId, String file) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            return cn.hutool.core.io.FileUtil.size(new File(file));
        }
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("file", file);
        String response = HttpClient.doPostSecurity("getFileSize", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
        Long space = null;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if(status == 1){
                if(result.get("data") instanceof Integer) {
                    Integer data = (Integer) result.get("data");
                    space = Long.valueOf(String.valueOf(data));
                }else{
                    space = (Long) result.get("data");
                }
            }
        }
        return space;
    }

    /**
     * Tri-state result: true or false when known, null when unknown. Null covers any exception, an
     * empty reply, a status other than 1 and data that is not a Boolean, so callers must test for
     * null before unboxing.
     */
    public static Boolean  isDirectory(String machineId,String file){
        try {
            boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
            if(masterMonitor){
                return new File(file).isDirectory();
            }
            MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("file", file);
            String response = HttpClient.doPostSecurity("isDirectory", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if(status == 1){
                    if(result.get("data") instanceof Boolean) {
                        return result.getBoolean("data");
                    }
                }
            }
        }catch (Exception e){
            return null;
        }
        return null;
    }

    /**
     * The master asks java.io.File.canExecute. For agents, only status 1 with Boolean data counts
     * as an answer; anything else is logged with the raw reply and falls through to the default
     * below.
     */
    public static boolean canExecute(String machineId, String filePath) {
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            return new File(filePath).canExecute();
        }
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("file", filePath);
        String response = HttpClient.doPostSecurity("canExecute", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if(status == 1){
                if(result.get("data") instanceof Boolean) {
                    return result.getBoolean("data");
                }
            }
        }
        logger.error("检查文件执行权限异常，response：{}",response);
        //若未检测出，返回可执行
        return true;
    }

    /**
     * Always remote, even for the master id. Posts zipFile with the source path and targetPath,
     * and returns true only for status 1; an empty reply or any other status gives false.
     */
    public static boolean zipRemoteFile(String machineId,String source,String target) {
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("path",source);
        paramMap.put("targetPath",target);
        String response = HttpClient.doPostSecurity("zipFile", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 1800000, 1800000);
        boolean isZip = false;
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            Integer status = (Integer) result.get("status");
            if (status == null || status != 1) {
                isZip = false;
            }
            if(status != null && status == 1){
                isZip = true;
            }
        }
        return isZip;
    }

    /**
     * Extracts next to the archive: the destination is the archive's parent directory, so
     * /data/pkg/a.zip unpacks into /data/pkg. The master uses hutool ZipUtil and returns false
     * after logging any exception. Agents get the UNZIP action through doPostSecurityByIp with
     * overTime 300000 and explicitly null targetPage and dataType, and HttpClient.parseRs decides
     * the result.
     */
    public static boolean unzip(String machineId,String path) {
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            try {
                ZipUtil.unzip(path, Paths.get(path).getParent().toString());
                return true;
            } catch (Exception e) {
                logger.error("", e);
                return false;
            }
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("overTime",300000L);
        paramMap.put("mark","unzip");
        paramMap.put("srcPath",path);
        paramMap.put("dest", Paths.get(path).getParent().toString());
        paramMap.put("targetPage",null);
        paramMap.put("dataType",null);
        String unzipResponse = HttpClient.doPostSecurityByIp("UNZIP", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 6000000, 5000);
        return HttpClient.parseRs(unzipResponse);
    }

    /**
     * Extracts source into an explicit dest. The master uses unzipFileNatively, where only
     * IOException becomes false and an unchecked exception propagates. Agents get UNZIP2PATH, and
     * the reply is evaluated by HttpClient.parseRs.
     */
    public static boolean unzip2Path(String machineId,String source,String dest) {
        MachineInfo machineInfoById = MachineInfoManager.getInstance().getMachineInfoById(machineId);
        if (MachineInfoManager.getInstance().isMasterMonitor(machineId)) {
            try {
                unzipFileNatively(new File(source),new File(dest));
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("source",source);
        paramMap.put("dest", dest);
        String unzipResponse = HttpClient.doPostSecurityByIp("UNZIP2PATH", "e-monitor-robot-server", machineInfoById.getIp(), paramMap, 6000000, 5000);
        return HttpClient.parseRs(unzipResponse);
    }

    /**
     * Scans every root of the default filesystem and keeps the one with the most usable space. The
     * comparison is strictly greater, so on a tie the first root seen wins and a root with zero
     * usable bytes is never picked. If none has space, or any root throws, the result is null.
     * freeSpace is in whole gigabytes, truncated: 1,610,612,736 bytes gives 1.
     */
    public static Map<String,Object> getMaxSpaceDisk(){
        //获取所有的操作系统的盘符
        Iterable<Path> rootDirectories = FileSystems.getDefault().getRootDirectories();
        long maxFreeSpace = 0;
        Path maxFreeSpaceRoot = null;
        //获取所有操作系统盘符
        File[] listRoots = File.listRoots();
        Map<String,Object> map = new HashMap<>();
        for (Path rootDir : rootDirectories) {
            try {
                FileStore fileStore = Files.getFileStore(rootDir);
                // 检查可用空间
                long usableSpace = fileStore.getUsableSpace(); //可用空间
                LogUtil.writeLog("getDiskSpace","","根目录："+rootDir+",可用空间："+usableSpace / 1024 / 1024 / 1024 + " G");
                if (usableSpace > maxFreeSpace) {
                    maxFreeSpace = usableSpace;
                    maxFreeSpaceRoot = rootDir;
                }
            } catch (Exception e) {
                LogUtil.writeErrorLog("getDiskSpace","getMaxSpaceDisk发送异常，原因：",e);
                return null;
            }
        }
        LogUtil.writeLog("getDiskSpace","","可用空间最大的根目录："+maxFreeSpaceRoot+",可用空间："+maxFreeSpace / 1024 / 1024 / 1024 + " G");
        if(maxFreeSpaceRoot == null){
            return null;
        }
        map.put("dir",maxFreeSpaceRoot.toString());
        map.put("freeSpace",maxFreeSpace / 1024 / 1024 / 1024);
        return map;
    }

    /**
     * Lists every root with its usable space in whole gigabytes. A failure on any single root
     * discards all collected entries and returns null rather than a partial list.
     */
    public static List<Map<String,Object>> getAllDiskInfo(){
        //获取所有的操作系统的盘符
        Iterable<Path> rootDirectories = FileSystems.getDefault().getRootDirectories();
        //获取所有操作系统盘符
        File[] listRoots = File.listRoots();
        List<Map<String,Object>> mapList = new ArrayList<>();
        for (Path rootDir : rootDirectories) {
            try {
                FileStore fileStore = Files.getFileStore(rootDir);
                // 检查可用空间
                long usableSpace = fileStore.getUsableSpace(); //可用空间
                LogUtil.writeLog("getDiskSpace","","根目录："+rootDir+",可用空间："+usableSpace / 1024 / 1024 / 1024 + " G");
                Map<String,Object> map = new HashMap<>();
                // The Java literal "\\\\" is two backslash characters, so a doubled backslash in
                // the root text is collapsed to one.
                map.put("dir",rootDir.toString().replace("\\\\","\\"));
                map.put("freeSpace",usableSpace / 1024 / 1024 / 1024);
                mapList.add(map);
            } catch (Exception e) {
                LogUtil.writeErrorLog("getDiskSpace","getAllDiskInfo发送异常，原因：",e);
                return null;
            }
        }
        return mapList;
    }

    /**
     * The master creates the directory and any missing parents with hutool mkdir. Agents get the
     * createDir action; the reply is stored in a local but not examined, and the method returns
     * nothing in either case.
     */
    public static void createDir(String machineId,String path){
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor(machineId);
        if(masterMonitor){
            cn.hutool.core.io.FileUtil.mkdir(path);
        }else {
            MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(machineId);
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("path", path);
            String response = HttpClient.doPostSecurity("createDir", "e-monitor-robot-server", machineInfo.getIp(), paramMap, 1800000, 1800000);
        }
    }

    /**
     * 清除备份，保留最新的maxRetentionCount条备份
     */
    public static void cleanUp(String ip,String bakupPath, int maxRetentionCount){
        // Master status is decided by IP here, not by id. On the master, each entry one level
        // below bakupPath that File::isDirectory accepts is a group. Within a group, the files one
        // level down are sorted newest first by lastModified, and every file past the first
        // maxRetentionCount is deleted. For example, 7 files with a count of 5 keep the newest 5
        // and delete indexes 5 and 6. Agents get the cleanUp action, and its reply is ignored.
        boolean masterMonitor = MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip);
        if(masterMonitor){
            File bakupFile = new File(bakupPath);
            List<File> files = cn.hutool.core.io.FileUtil.loopFiles(bakupFile, 1, File::isDirectory);
            for (File file : files) {
                List<File> tarFiles = cn.hutool.core.io.FileUtil.loopFiles(file, 1, File::isFile);
                if(CollUtil.isNotEmpty(tarFiles)) {
                    // Groups at or below the limit are left untouched. A count of 0 deletes every
                    // file in a non-empty group, and the delete results are not checked.
                    if (tarFiles.size() > maxRetentionCount) {
                        //按lastModifiedTime 逆序排序
                        tarFiles.sort((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
                        for (int i = maxRetentionCount; i < tarFiles.size(); i++) {
                            tarFiles.get(i).delete();
                        }
                    }
                }
            }
        }else {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("path", bakupPath);
            paramMap.put("maxRetentionCount", maxRetentionCount);
            HttpClient.doPostSecurity("cleanUp", "e-monitor-robot-server", ip, paramMap, 1800000, 1800000);
        }
    }

    /**
     * Returns a temp directory path on the given machine, creating the directory first. The master
     * uses ConfigPath.TEMP_DIR_PATH. Agents use their monitor directory as formatted by
     * SharedUtility.formatLinuxPath, plus this server's File.separator and tempDir; on a Unix
     * server a formatted /opt/mon gives /opt/mon/tempDir.
     */
    public static String getRemoteTmpDir(String id){
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        if (machineInfoManager.isMasterMonitor(id)) {
            cn.hutool.core.io.FileUtil.mkdir(ConfigPath.TEMP_DIR_PATH);
            return ConfigPath.TEMP_DIR_PATH;
        }else{
            //创建temp目录
            String monitorDir = machineInfoManager.getMonitorDirById(id);
            String tmpPath = SharedUtility.formatLinuxPath(monitorDir) + File.separator+"tempDir";
            createDir(id, tmpPath);
            return tmpPath;
        }
    }

    /**
     * Validates the archive and the destination first. A missing archive, or a destination that
     * exists but is not a directory, raises IOException before any extraction, and a missing
     * destination is created with its parents. Entries are then read in order with UTF-8 names.
     * Each name passes through newFile, directory entries are created, and file entries are
     * written, overwriting any existing file because newOutputStream truncates by default.
     */
    private static void unzipFileNatively(File zipFile, File destinationDir) throws IOException {
        if (!zipFile.exists() || !zipFile.isFile()) {
            throw new IOException("压缩文件不存在或不是文件: " + zipFile.getAbsolutePath());
        }

        // 确保目标目录存在
        if (!destinationDir.exists()) {
            if (!destinationDir.mkdirs()) {
                throw new IOException("无法创建目标目录: " + destinationDir.getAbsolutePath());
            }
        } else if (!destinationDir.isDirectory()) {
            throw new IOException("目标路径不是目录: " + destinationDir.getAbsolutePath());
        }

        // One 8 KB buffer is reused for every entry. read returns -1 at the end of the current
        // entry, which ends the copy loop.
        byte[] buffer = new byte[8192]; // 使用一个合适的缓冲区大小

        try (InputStream fis = Files.newInputStream(zipFile.toPath());
             BufferedInputStream bis = new BufferedInputStream(fis);
             ZipInputStream zis = new ZipInputStream(bis, StandardCharsets.UTF_8)) {

            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                File newFile = newFile(destinationDir, zipEntry);

                if (zipEntry.isDirectory()) {
                    // mkdirs returns false for a directory that already exists, so the isDirectory
                    // test comes first to avoid reporting an existing directory as a failure.
                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
                        throw new IOException("无法创建目录: " + newFile.getAbsolutePath());
                    }
                } else {
                    // 确保父目录存在
                    File parent = newFile.getParentFile();
                    // Needed because an archive may list a file before, or without, an entry for
                    // its directory.
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("无法创建父目录: " + parent.getAbsolutePath());
                    }

                    // 写入文件
                    try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(newFile.toPath()))) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            bos.write(buffer, 0, len);
                        }
                    }
                }
                // closeEntry runs before getNextEntry for every entry, directories included, so
                // any unread bytes of the current entry are skipped.
                zis.closeEntry();
                zipEntry = zis.getNextEntry();
            }
        }
    }
    /**
     * Resolves an entry name against the destination and rejects it unless its canonical path lies
     * strictly inside the canonical destination. With destination /tmp/out, the entry ../x
     * resolves to /tmp/x, which does not start with /tmp/out/, so an IOException is thrown.
     * Appending File.separator stops a sibling such as /tmp/out2 from passing the prefix test.
     */
    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        // 防止目录遍历漏洞
        String destDirPath = destinationDir.getCanonicalPath();
        File destFile = new File(destinationDir, zipEntry.getName());
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("位于目标目录之外: " + zipEntry.getName());
        }
        return destFile;
    }

    /**
     * Normalizes free text for a single log line. Null becomes "", every run of CR or LF becomes
     * one space, and the result is trimmed. Text longer than 180 characters is cut to its first
     * 177 plus "...", so a 200-character message comes back exactly 180 long.
     */
    private static String sanitizeDetail(String detail) {
        if (detail == null) {
            return "";
        }
        String sanitized = detail.replaceAll("[\\r\\n]+", " ").trim();
        if (sanitized.length() > 180) {
            return sanitized.substring(0, 177) + "...";
        }
        return sanitized;
    }

    /**
     * Outcome codes for a file access check. NONE means no problem was found. AGENT_ERROR covers
     * failures of the check itself, local ones included. UNKNOWN stands for a name sent by an
     * agent that this enum does not define.
     */
    public enum FileAccessIssueType {
        NONE,
        NOT_FOUND,
        NO_READ,
        NO_WRITE,
        NO_PARENT_WRITE,
        AGENT_ERROR,
        UNKNOWN;

        /**
         * Maps an agent's issue name. A blank name gives AGENT_ERROR, an exact constant name gives
         * that constant, and anything else gives UNKNOWN. valueOf is case-sensitive, so "no_read"
         * maps to UNKNOWN, not NO_READ.
         */
        static FileAccessIssueType from(String value) {
            if (StringUtils.isBlank(value)) {
                return AGENT_ERROR;
            }
            try {
                return FileAccessIssueType.valueOf(value);
            } catch (IllegalArgumentException ex) {
                return UNKNOWN;
            }
        }
    }

    /**
     * Mutable holder filled by the local and remote checks. The primitive flags default to false
     * until set. parentWritable is a Boolean so that null can mean the parent was not examined.
     * The constructor is private, so instances come only from success and error.
     */
    public static final class FileAccessCheckResult {
        private boolean exists;
        private boolean parentExists;
        private Boolean parentWritable;
        private boolean readable;
        private boolean writable;
        private FileAccessIssueType issueType;
        private String detail;

        private FileAccessCheckResult() {}

        /**
         * Starting point for every result: issue NONE and an empty detail, so a check that sets no
         * issue reads as success.
         */
        static FileAccessCheckResult success() {
            FileAccessCheckResult result = new FileAccessCheckResult();
            result.issueType = FileAccessIssueType.NONE;
            result.detail = "";
            return result;
        }

        /**
         * Builds on success, overrides the issue and runs the detail through sanitizeDetail, so
         * callers need not trim the text themselves.
         */
        static FileAccessCheckResult error(FileAccessIssueType issueType, String detail) {
            FileAccessCheckResult result = success();
            result.issueType = issueType;
            result.detail = sanitizeDetail(detail);
            return result;
        }

        /**
         * A null issue type counts as no issue, the same as NONE. logFileAccess relies on this to
         * decide what to log.
         */
        public boolean hasIssue() {
            return issueType != null && issueType != FileAccessIssueType.NONE;
        }

        public boolean isExists() {
            return exists;
        }

        public void setExists(boolean exists) {
            this.exists = exists;
        }

        public boolean isParentExists() {
            return parentExists;
        }

        public void setParentExists(boolean parentExists) {
            this.parentExists = parentExists;
        }

        public Boolean getParentWritable() {
            return parentWritable;
        }

        public void setParentWritable(Boolean parentWritable) {
            this.parentWritable = parentWritable;
        }

        public boolean isReadable() {
            return readable;
        }

        public void setReadable(boolean readable) {
            this.readable = readable;
        }

        public boolean isWritable() {
            return writable;
        }

        public void setWritable(boolean writable) {
            this.writable = writable;
        }

        public FileAccessIssueType getIssueType() {
            return issueType;
        }

        public void setIssueType(FileAccessIssueType issueType) {
            this.issueType = issueType;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }
    }

}
