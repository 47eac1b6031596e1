/*
 * Holds one service instance as the upgrade module sees it: install and root paths, port, type,
 * names, main database and data id, group, project type and a version map, plus the machine it
 * runs on. The manager fills it through the setters. toJSONObject flattens it into one JSON
 * object, with the machine fields placed beside the service fields. getMainInfoMsg builds a short
 * display label, and isSpecial tells whether the project type is "special".
 */
package weaver.monitor.rule.common.upgrade.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The machine record starts as an empty UpMachineInfo rather than null. The manager can copy
 * machine properties into it, and toJSONObject can read it, straight after construction.
 */
public class UpServerInfo {
    /**
     * Builds a flat JSON object with every field except versionMap. Keys match the field names,
     * except that the machine's id becomes "machineId".
     */
    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();
        json.put("installPath",installPath);
        json.put("serverId",serverId);
        json.put("fromServerId",fromServerId);
        json.put("rootDir",rootDir);
        json.put("serverPort",serverPort);
        json.put("serverType",serverType);
        json.put("serverName",serverName);
        json.put("serverNameParent",serverNameParent);
        json.put("projectName",projectName);
        json.put("chineseName",chineseName);
        json.put("serverDir",serverDir);

        // Machine fields are inlined instead of nested, so callers read "ip" or "machineName" at
        // the top level. If setMachineInfo was given null, these calls throw.
        json.put("machineId",machineInfo.getId());
        json.put("machineName",machineInfo.getMachineName());
        json.put("machineType",machineInfo.getMachineType());
        json.put("ip",machineInfo.getIp());
        json.put("sortOrder",machineInfo.getSortOrder());
        json.put("enable",machineInfo.getEnable());

        json.put("showName",showName);
        json.put("mainDb",mainDb);
        json.put("serverParentType",serverParentType);
        json.put("dataId",dataId);
        json.put("group",group);
        json.put("projectType",projectType);
        return json;
    }

    /**
     * 机器信息
     */
    private UpMachineInfo machineInfo = new UpMachineInfo();
    /**
     * README,JS,WEBINF,META-INF,/webapps/ROOT
     * 的上一级目录
     * 不包含/webapps/ROOT
     */
    private String installPath;

    /**
     * 服务id
     * 有些服务可能存在多个，比如e10服务
     * 这个就作为唯一id
     */
    private String serverId;

    /**
     * 由来自哪个服务id
     */
    private String fromServerId;

    /**
     * 服务根目录
     * 一般为 installPath/webapps/ROOT
     */
    private String rootDir;
    /**
     * 端口
     */
    private String serverPort;
    /**
     * 服务类型
     */
    private String serverType;
    /**
     * 服务名称
     */
    private String serverName;
    /**
     * 父服务名称，如果与自己的名字一样则是第一层服务
     */
    private String serverNameParent;

    /**
     * 服务工程名称
     */
    private String projectName;

    /**
     * 服务工程中文名称
     */
    private String chineseName;
    /**
     * 服务所在目录，不包含README,JS,WEBINF,META-INF目录
     * 以及不包含/webapps/ROOT目录
     */
    private String serverDir;
    /**
     * 展示的服务名称
     */
    private String showName;
    /**
     * 主数据库名称
     */
    private String mainDb;
    /**
     * 该服务所属的类型
     */
    private int serverParentType;
    /**
     * 数据源标识符
     */
    private String dataId;
    /**
     * 二级分组信息
     * 合并到服务名的后面
     */
    private String group;

    /**
     * 微服务工程的类型，special 表示特殊服务
     */
    private String projectType;

    /**
     * 该服务所对应的版本号
     */
    private Map<String,String> versionMap;


    /**
     *  格式化展示    区分同名机器   中文名称/ip/ip_端口
     * @return
     */
    public String getMainInfoMsg(){
        try {
            if("e10-front".equalsIgnoreCase(serverName)){
                return " [" +showName+ " "+machineInfo.getIp()+ "]";
            }else{
                return " [" +showName+ " "+machineInfo.getIp()+":"+ serverPort + "]";
            }
        } catch (Exception e) {
            // Any failure, such as a null machine record, gives an empty label, so callers that
            // append it to log text still work.
            e.printStackTrace();
            return "";
        }
    }

    public boolean isSpecial(){
        // Matches case-insensitively, and a null projectType gives false.
        return "special".equalsIgnoreCase(projectType);
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getFromServerId() {
        return fromServerId;
    }

    public void setFromServerId(String fromServerId) {
        this.fromServerId = fromServerId;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public UpMachineInfo getMachineInfo() {
        return machineInfo;
    }

    /**
     * The manager reads the record through getMachineInfo as a copy target. toJSONObject and
     * getMainInfoMsg read it too, so a null set here makes the first and last of these fail.
     */
    public void setMachineInfo(UpMachineInfo machineInfo) {
        this.machineInfo = machineInfo;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getChineseName() {
        return chineseName;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public String getServerDir() {
        return serverDir;
    }

    public void setServerDir(String serverDir) {
        this.serverDir = serverDir;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getMainDb() {
        return mainDb;
    }

    public void setMainDb(String mainDb) {
        this.mainDb = mainDb;
    }

    public int getServerParentType() {
        return serverParentType;
    }

    public void setServerParentType(int serverParentType) {
        this.serverParentType = serverParentType;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public String getServerNameParent() {
        return serverNameParent;
    }

    public void setServerNameParent(String serverNameParent) {
        this.serverNameParent = serverNameParent;
    }

    public Map<String, String> getVersionMap() {
        return versionMap;
    }

    /**
     * The versions are kept only here and are not written by toJSONObject.
     */
    public void setVersionMap(Map<String, String> versionMap) {
        this.versionMap = versionMap;
    }
}
