/*
 * Turns the scanned server records and the extra records stored for the upgrade into UpServerInfo
 * objects, and answers queries by name, id, main database or the E10 set. Each query reads both
 * sources, puts scanned entries first and extra ones after, and passes every record through
 * convert2UpServerInfo. That method derives paths, the project name and the show name, then looks
 * up base data in the micro-service tables. It also treats a lone nginx as the front-end service.
 * getServerStatus resolves an id to a status through ServerAction. createSpecialServerInfo builds
 * a new extra record from an existing service.
 */
package weaver.monitor.rule.common.upgrade.manager;

import com.sd.wyx.log.Logger;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.BeanUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ServerAction;
import weaver.monitor.rule.common.constant.ServerParentEnum;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.upgrade.entity.ServerInfoExtra;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServer;
import weaver.monitor.rule.common.upgrade.entity.UpMicroServerDetail;
import weaver.monitor.rule.common.upgrade.entity.UpServerInfo;
import weaver.monitor.rule.common.upgrade.mapper.ServerInfoExtraMapper;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerDetailMapper;
import weaver.monitor.rule.common.upgrade.mapper.UpMicroServerMapper;
import weaver.monitor.rule.common.upgrade.util.UpFileUtil;
import weaver.monitor.util.Util;

public class UpServerInfoManager {

    public static Logger logger = Logger.getLogger(UpServerInfoManager.class);

    /**
     * The scan manager for the UPGRADE action serves every lookup here, including the nginx check
     * in the conversion. getServerStatus uses a separate OTHER-action instance.
     */
    private ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);

    private UpMicroServerMapper umsm = new UpMicroServerMapper();
    private UpMicroServerDetailMapper uem = new UpMicroServerDetailMapper();
    private ServerInfoExtraMapper extraMapper = new ServerInfoExtraMapper();

    /**
     * 根据服务名称查询服务
     * @param serverName
     * @return
     * @throws Exception
     */
    public List<UpServerInfo> getServerInfosByServerName(String serverName) throws Exception {
        // Scanned servers are added first and extra records after them, so callers that take the
        // first match get a scanned one when both exist.
        List<UpServerInfo> usiList = new ArrayList<>();
        List<ServerInfo> list = serverInfoManager.getServerInfosByServerName(serverName);
        //e10-front特殊处理
        if(Util.isEmpty(list) && "e10-front".equals(serverName)){
            serverName = "nginx";
            list = serverInfoManager.getServerInfosByServerName(serverName);
        }
        if(!Util.isEmpty(list)){
            for (ServerInfo si : list) {
                usiList.add(convert2UpServerInfo(si));
            }
        }

        List<ServerInfoExtra> extraList = extraMapper.queryByServerName(serverName);
        if(!Util.isEmpty(extraList)){
            for (ServerInfoExtra usie : extraList) {
                usiList.add(convert2UpServerInfo(usie));
            }
        }
        return usiList;
    }

    /**
     * Looks the id up in both sources, so a result can hold a scanned entry, an extra entry, or
     * both.
     */
    public List<UpServerInfo> getServerInfosByID(String id) throws Exception {
        List<UpServerInfo> usiList = new ArrayList<>();
        List<ServerInfo> list = serverInfoManager.getServerInfosByID(id);
        List<ServerInfoExtra> extraList = extraMapper.queryById(id);
        if(!Util.isEmpty(list)){
            for (ServerInfo si : list) {
                usiList.add(convert2UpServerInfo(si));
            }
        }
        if(!Util.isEmpty(extraList)){
            for (ServerInfoExtra usie : extraList) {
                usiList.add(convert2UpServerInfo(usie));
            }
        }
        return usiList;
    }

    public String getServerNameByID(String id) {
        return serverInfoManager.getServerNameByID(id);
    }

    public List<UpServerInfo> getAllServerInfos() throws Exception {
        List<UpServerInfo> usiList = new ArrayList<>();
        List<ServerInfo> list = serverInfoManager.getAllServerInfos();
        List<ServerInfoExtra> extraList = extraMapper.queryAll();
        for (ServerInfo si : list) {
            usiList.add(convert2UpServerInfo(si));
        }
        if(!Util.isEmpty(extraList)){
            for (ServerInfoExtra usie : extraList) {
                usiList.add(convert2UpServerInfo(usie));
            }
        }
        return usiList;
    }

    /**
     * 查询所有集群本体服务以及本体启动的微服务
     * @return
     * @throws Exception
     */
    public List<UpServerInfo> getE10ServerInfoList() throws Exception {
        List<UpServerInfo> usiList = new ArrayList<>();
        //集团服务以及协同平台服务
        List<ServerInfo> list = serverInfoManager.getE10ServerInfoList(serverInfoManager.getAllServerInfos());
        List<ServerInfoExtra> extraList = extraMapper.queryAll();
        for (ServerInfo si : list) {
            usiList.add(convert2UpServerInfo(si));
        }
        if(!Util.isEmpty(extraList)){
            for (ServerInfoExtra sie : extraList) {
                if("E10_MICRO".equals(sie.getServerType())){
                    usiList.add(convert2UpServerInfo(sie));
                }
            }
        }
        return usiList;
    }

    /**
     * 通过主数据去关联查找一类服务
     * 一般不能用于协同平台服务，因为多个协同平台服务下的主库会一致
     * @param dbname
     * @return
     * @throws Exception
     */
    public List<UpServerInfo> getServerInfoByDbName(String dbname)throws Exception{
        List<UpServerInfo> usiList = new ArrayList<>();
        // A blank name gives an empty list without loading anything. Otherwise the method converts
        // every service and keeps those whose trimmed main database equals dbname exactly, case
        // included.
        if(!Util.isBlank(dbname)){
            List<UpServerInfo> allList = getAllServerInfos();
            for (UpServerInfo usi : allList) {
                if(Util.null2String(usi.getMainDb()).equals(dbname)){
                    usiList.add(usi);
                }
            }
        }
        return usiList;
    }

    /**
     * 转换结果对象
     * @param obj
     * @return
     */
    private UpServerInfo convert2UpServerInfo(Object obj) {
        // Maps a scanned ServerInfo or a stored ServerInfoExtra into an UpServerInfo. A scanned
        // record is its own source, so fromServerId equals its id. An extra record keeps its
        // stored source id and gets its machine loaded by id.
        UpServerInfo usi = new UpServerInfo();
        String id = "";
        String serverName = "";
        MachineInfo machineInfo = null;
        String serverDir = "";
        String serverPort = "";
        String serverType = "";
        String installPath = "";
        String rootDir = "";
        String showName = "";
        String fromServerId = "";
        String projectName = "";

        if(obj instanceof ServerInfo){
            ServerInfo si = (ServerInfo) obj;
            serverDir = si.getServerDir();
            serverName = si.getServerName();
            machineInfo = si.getMachineInfo();
            serverPort = si.getServerport();
            id = si.getId();
            fromServerId = si.getId();
            serverType = si.getServertype();
            installPath = si.getInstallPath();
            rootDir = si.getRootdir();
            showName = si.getShowName();
        }else if(obj instanceof ServerInfoExtra){
            ServerInfoExtra si = (ServerInfoExtra) obj;
            serverDir = si.getServerDir();
            serverName = si.getServerName();
            // Extra records store only a machine id, so the full machine record is fetched here.
            // Scanned records carry it directly.
            machineInfo = MachineInfoManager.getInstance().getMachineInfoById(si.getMachineId());
            serverPort = si.getServerPort();
            id = si.getId();
            fromServerId = si.getFromServerId();
            serverType = si.getServerType();
            installPath = si.getInstallPath();
            rootDir = si.getRootDir();
            showName = si.getShowName();
            projectName = si.getPackageName();
        }

        try {
            usi.setServerId(id);
            usi.setFromServerId(fromServerId);

            //很特殊，如果没有e10-front服务，nginx服务会被当作e10-front（前端nginx服务）
            if("nginx".equalsIgnoreCase(serverName)){
                List<ServerInfo> e10FrontList = serverInfoManager.getServerInfosByServerName("e10-front");
                if(Util.isEmpty(e10FrontList)){
                    serverName = "e10-front";
                    usi.setServerNameParent("nginx");
                }
            }
            usi.setServerName(serverName);
            // Spring's copyProperties rejects a null source. A missing machine record therefore
            // ends in the outer catch, and the object is returned with only its ids and name set.
            BeanUtils.copyProperties(machineInfo, usi.getMachineInfo());
            usi.setServerDir(serverDir);
            usi.setServerPort(serverPort);
            usi.setServerType(serverType);

            //e10-front 非windows且父服务不是nginx时，路径要加上nginx
            if("e10-front".equalsIgnoreCase(serverName)){
                if(!SystemUtils.IS_OS_WINDOWS
                        && !"nginx".equalsIgnoreCase(usi.getServerNameParent())){
                    installPath += File.separator + "nginx" +File.separator+"build";
                }else{
                    installPath += File.separator +"build";
                }
            }else{
                // Other services fall back to serverDir when no install path was recorded.
                installPath = Util.isBlank(installPath) ? serverDir : installPath;
            }
            // A trailing "/" is always added, so later code can append file names directly.
            installPath = UpFileUtil.formatLinuxPath(installPath) +"/";
            usi.setInstallPath(installPath);

            // A recorded root directory wins. Otherwise the front end and weaver-im serve from the
            // install path itself, and other services use installPath/webapps/ROOT.
            if(Util.isBlank(rootDir)){
                if("e10-front".equalsIgnoreCase(serverName)
                        || "weaver-im".equalsIgnoreCase(serverName)){
                    rootDir = installPath ;
                }else {
                    rootDir = installPath + File.separator +"webapps"+File.separator+"ROOT"+File.separator;
                }
            }

            rootDir = UpFileUtil.formatLinuxPath(Util.null2String(rootDir))+"/";
            usi.setRootDir(rootDir);

            // The project name replaces any value read above. The front end is always "build", and
            // others take the last path element, so "/opt/svc/" gives "svc".
            if("e10-front".equalsIgnoreCase(serverName)){
                projectName = "build";
            }else{
                projectName = Paths.get(installPath).getFileName().toString();
            }
            usi.setProjectName(projectName);

            try {
                // The front end has a fixed display name and no base data, so it returns before
                // the micro-service tables are read.
                if("e10-front".equalsIgnoreCase(serverName)){
                    usi.setShowName("前端nginx服务");
                    return usi;
                }
                usi.setShowName(Util.isBlank(showName) ? serverName : showName);
                //从微服务关联表中查询服务基础数据信息
                List<UpMicroServer> umsList = umsm.queryByServerName(serverName);
                List<UpMicroServerDetail> umsDetailList = Util.isEmpty(umsList) ?
                        uem.queryByServerId(id) : new ArrayList<>();

                UpMicroServer ums = null;
                // With no micro-service entry, the first detail row supplies the main database,
                // data id and parent. If there is none, the error is only logged, and the object
                // is returned without those fields.
                if(Util.isEmpty(umsList)){
                    if(!Util.isEmpty(umsDetailList)){
                        UpMicroServerDetail umsd = umsDetailList.get(0);
                        usi.setMainDb(Util.null2String(umsd.getMainDb()).trim());
                        usi.setDataId(umsd.getDataId());
                        usi.setServerNameParent(umsd.getServerNameParent());
                        usi.setServerParentType(ServerParentEnum.getTypeOfStatic(umsd.getServerNameParent()));
                    }else{
                        logger.error("未找到服务:"+serverName+"对应的基础数据信息");
                    }
                    return usi;
                }

                ums = umsList.get(0);
                int includeEb = ums.getIncludeEb();
                usi.setProjectType(ums.getProjectType());
                usi.setGroup(ums.getGroup());
                //includeEb不为0时，查询该服务的父服务名称
                if(includeEb != 0){
                    umsDetailList = uem.queryByServerId(id);
                    if(Util.isEmpty(umsDetailList)){
                        // Thrown here and caught just below, so the caller still gets the object,
                        // with projectType and group set but without database or parent data.
                        throw new Exception("未找到服务:"+serverName+"对应的基础数据信息");
                    }
                    String serverNameParent = umsDetailList.get(0).getServerNameParent();
                    usi.setMainDb(Util.null2String(umsDetailList.get(0).getMainDb()).trim());
                    usi.setDataId(umsDetailList.get(0).getDataId());
                    usi.setServerNameParent(serverNameParent);
                    usi.setServerParentType(ServerParentEnum.getTypeOfStatic(serverNameParent));
                }else{
                    // A stand-alone service is its own parent and takes its database and data id
                    // from the micro-service entry.
                    usi.setServerParentType(ServerParentEnum.DEFAULT.getType());
                    usi.setMainDb(Util.null2String(ums.getMainDb()).trim());
                    usi.setDataId(ums.getDataId());
                    //为自身
                    usi.setServerNameParent(serverName);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return usi;
    }

    /**
     * 获取服务状态
     * @param serverId 服务id
     * @return
     */
    public int getServerStatus(String serverId)throws Exception{
        try {
            // Takes the first match, so a scanned entry is used before an extra one with the same
            // id. An unknown id makes get(0) throw, and the exception is printed and rethrown.
            UpServerInfo usi = getServerInfosByID(serverId).get(0);
            // An extra entry reports the status of the server it was created from.
            if(!Util.isBlank(usi.getFromServerId()) && !usi.getFromServerId().equals(serverId)){
                Map<String,Object> fromMap = new HashMap<>();
                fromMap.put("id",usi.getFromServerId());
                return ServerAction.getInstance().getStatus(fromMap).getServerstatus();
            }
            // A scanned entry's fromServerId equals its own id, so scanned entries always reach
            // this name-based search.
            String lookupName = usi.getServerName();
            //nginx被当作e10-front时，按原名称nginx查找
            if("e10-front".equalsIgnoreCase(lookupName) && "nginx".equalsIgnoreCase(usi.getServerNameParent())){
                lookupName = "nginx";
            }
            List<ServerInfo> serverInfos = ServerInfoManager.getInstance(ActionType.OTHER)
                    .getServerInfosByServerName(lookupName);
            // Status is read by the scanned server's id.
            for (ServerInfo serverInfo : serverInfos) {
                if (serverInfo.getId().equals(serverId)) {
                    Map<String,Object> requestMap = new HashMap<>();
                    requestMap.put("id",serverInfo.getId());
                    return ServerAction.getInstance().getStatus(requestMap).getServerstatus();
                }
            }
            // No scanned server has this id, as happens with extra entries without a source. The status of the
            // first same-named server is used instead.
            Map<String,Object> requestMap = new HashMap<>();
            // An empty name search makes get(0) throw, and the catch below rethrows it.
            requestMap.put("id",serverInfos.get(0).getId());
            return ServerAction.getInstance().getStatus(requestMap).getServerstatus();
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 有些服务没有自己的ServerInfo
     * 所以可以取以前某个服务的信息，然后把部分信息修改后生成该对象
     * @param usi  用于提取信息的服务信息
     * @param specialServerName         专门持有I文件的服务名称
     */
    public ServerInfoExtra createSpecialServerInfo(UpServerInfo usi,String specialServerName) {
        // Builds a new extra record that copies paths, port, type and machine from usi, under a
        // new name. Nothing is stored here.
        ServerInfoExtra sie = new ServerInfoExtra();
        // The id is a random UUID, lower-cased and without dashes, which gives 32 hex characters.
        sie.setId(UUID.randomUUID().toString().toLowerCase().replace("-",""));
        // Linking the source id lets getServerStatus report the status of the service this record
        // was copied from.
        sie.setFromServerId(usi.getServerId());
        sie.setServerName(specialServerName);
        sie.setShowName(specialServerName);
        sie.setPackageName(usi.getProjectName());
        sie.setMachineId(usi.getMachineInfo().getId());
        sie.setServerPort(usi.getServerPort());
        sie.setServerType(usi.getServerType());
        sie.setInstallPath(usi.getInstallPath());
        sie.setRootDir(usi.getRootDir());
        sie.setServerDir(usi.getServerDir());
        sie.setProjectType("special");
        return sie;
    }
}
