package weaver.monitor.rule.common.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.annotations.UpdateProvider;
import org.apache.ibatis.mapping.StatementType;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.JdbcTemplateUtil;

/**
 * 服务信息（表 server_info）。查询结果带上 machine_info 中对应机器的信息；
 * 只查 enable='1' 的服务，History 开头的查询包括已停用、已删除的记录。
 */
public interface ServerInfoMapper extends BaseMapper<ServerInfo> {

    String SELECT = "select s.*, s.serverConfs as serverConf, s.machine_id as `machineInfo.id`, m.machine_name as `machineInfo.machineName`,"
            + " m.machine_type as `machineInfo.machineType`, m.ip as `machineInfo.ip`, m.connection_port as `machineInfo.connectionPort`,"
            + " m.monitor_dir as `machineInfo.monitorDir`, m.sort_order as `machineInfo.sortOrder`, m.enable as `machineInfo.enable`,"
            + " m.jdk_home as `machineInfo.jdkHome`, m.is_centOs as `machineInfo.isCentOs`, m.isDeleted as `machineInfo.deleted`,"
            + " m.is_container_deploy as `machineInfo.isContainerDeploy`"
            + " from server_info s left join machine_info m on m.id = s.machine_id ";

    String ENABLED = " s.enable = '1' ";

    /** 每个关键字都要在服务名、展示名、ip 或端口中出现 */
    String KEYWORDS = "<if test='keywords != null'><foreach collection='keywords' item='keyword'>"
            + " and (s.server_name like concat('%', #{keyword}, '%') or s.show_name like concat('%', #{keyword}, '%')"
            + " or m.ip like concat('%', #{keyword}, '%') or s.server_port like concat('%', #{keyword}, '%'))</foreach></if>";

    @Select(SELECT + "where" + ENABLED)
    List<ServerInfo> queryAll();

    @Select(SELECT + "where s.id = #{id}")
    List<ServerInfo> getByID(String id);

    @Select(SELECT + "where s.id = #{id} and" + ENABLED)
    List<ServerInfo> getServerInfosByID(String id);

    @Select(SELECT + "where m.ip = #{ip} and" + ENABLED)
    List<ServerInfo> getServerInfosByIp(String ip);

    @Select(SELECT + "where s.machine_id = #{machineId} and" + ENABLED)
    List<ServerInfo> getServerInfosByMachineId(String machineId);

    @Select(SELECT + "where m.machine_name = #{machineName} and s.server_name = #{serverName} and" + ENABLED)
    List<ServerInfo> getServerInfosByMachineNameAndServerName(@Param("machineName") String machineName, @Param("serverName") String serverName);

    @Select(SELECT + "where m.ip like concat('%', #{ip}, '%') and" + ENABLED)
    List<ServerInfo> getServerInfosLikeIp(String ip);

    @Select(SELECT + "where s.server_name = #{serverName} and" + ENABLED)
    List<ServerInfo> getServerInfosByServerName(String serverName);

    @Select(SELECT + "where s.server_name like concat('%', #{serverName}, '%') and" + ENABLED)
    List<ServerInfo> getServerInfosLikeServerName(String serverName);

    @Select(SELECT + "where s.is_container_deploy = #{isContainerDeploy} and" + ENABLED)
    List<ServerInfo> getServerInfosByContainerDeploy(Integer isContainerDeploy);

    @Select("<script>" + SELECT + "where" + ENABLED + "and s.is_container_deploy in "
            + "<foreach collection='containerDeploys' item='deploy' open='(' separator=',' close=')'>#{deploy}</foreach></script>")
    List<ServerInfo> getServerInfosInContainerDeploys(@Param("containerDeploys") Integer[] containerDeploys);

    @Select(SELECT + "where s.server_type = #{type} and" + ENABLED)
    List<ServerInfo> getServerInfosByType(String type);

    @Select("<script>" + SELECT + "where" + ENABLED
            + "<if test=\"type != null and type != ''\"> and s.server_type = #{type}</if>"
            + "<if test='status != null'> and s.server_status = #{status}</if>"
            + "<if test='attach != null'> and s.attach = #{attach}</if>"
            + "<if test=\"serverId != null and serverId != ''\"> and s.id = #{serverId}</if>"
            + "<if test='roleId != null'> and s.server_name in (select server_name from monitor_role_server where role_id = #{roleId})</if>"
            + KEYWORDS + "</script>")
    IPage<ServerInfo> getByTypeAndKeywordAndStatusForPage(Page<ServerInfo> page, @Param("type") String type, @Param("status") Integer status,
                                                         @Param("keywords") List<String> keywords, @Param("cold") Integer cold,
                                                         @Param("attach") Integer attach, @Param("roleId") Long roleId,
                                                         @Param("serverId") String serverId);

    @Select("<script>" + SELECT + "where" + ENABLED + "<if test='status != null'> and s.server_status = #{status}</if>" + KEYWORDS + "</script>")
    IPage<ServerInfo> getByKeywordAndStatusForPage(Page<ServerInfo> page, @Param("status") Integer status, @Param("keywords") List<String> keywords);

    @Select(SELECT + "where m.ip = #{ip} and s.server_port = #{serverPort} and s.server_name = #{serverName} and" + ENABLED)
    List<ServerInfo> getServerInfosByIpPortServerName(@Param("ip") String ip, @Param("serverPort") String serverPort, @Param("serverName") String serverName);

    /**
     * 服务名相同的服务，或组合安装时包含该服务的服务，服务名相同的在前
     */
    @Select(SELECT + "where (s.server_name = #{serverName} or s.server_name in (select mm.service_name from merge_module mm"
            + " where mm.deleted = 0 and mm.service_include = #{serverName})) and" + ENABLED
            + "order by case when s.server_name = #{serverName} then 0 else 1 end")
    List<ServerInfo> getServerInfoByServerNameOrServerInclude(@Param("serverName") String serverName);

    @Select(SELECT + "where m.machine_name = #{machineName} order by s.del_time desc")
    List<ServerInfo> getHistoryServerInfosByMachineName(String machineName);

    @Select(SELECT + "where s.id = #{serverId}")
    List<ServerInfo> getHistoryServerByServerid(String serverId);

    @Select("<script>" + SELECT + "where s.server_name = #{serverName}"
            + "<if test='startDelTime != null'> and s.del_time &gt;= #{startDelTime}</if>"
            + "<if test='endDelTime != null'> and s.del_time &lt;= #{endDelTime}</if> order by s.del_time desc</script>")
    List<ServerInfo> getHistoryServerByNameAndDel(@Param("serverName") String serverName, @Param("startDelTime") Date startDelTime,
                                                  @Param("endDelTime") Date endDelTime);

    @Select("<script>" + SELECT + "where m.machine_name = #{machineName}"
            + "<if test='startDelTime != null'> and s.del_time &gt;= #{startDelTime}</if>"
            + "<if test='endDelTime != null'> and s.del_time &lt;= #{endDelTime}</if> order by s.del_time desc</script>")
    List<ServerInfo> getHistoryServerInfosByMachineNameAndDel(@Param("machineName") String machineName, @Param("startDelTime") Date startDelTime,
                                                              @Param("endDelTime") Date endDelTime);

    @Insert("insert into server_info(id, pid, w_pid, dev, machine_id, server_name, show_name, server_type, server_port, server_url, install_path,"
            + " server_status, root_dir, server_dir, serverConfs, java_path, scan_group_name, start_server_sh, start_server_sh_dir, stop_server_sh,"
            + " stop_server_sh_dir, is_master_node, enable, installStatus, isInstalled, is_container_deploy, isScanned, create_time, del_time)"
            + " values(#{id}, #{pid}, #{wPid}, #{dev}, #{machineInfo.id}, #{serverName}, #{showName}, #{servertype}, #{serverport}, #{serverUrl},"
            + " #{installPath}, #{serverstatus}, #{rootdir}, #{serverDir}, #{serverConf}, #{javaPath}, #{scanGroupName}, #{startServerSh},"
            + " #{startServerShDir}, #{stopServerSh}, #{stopServerShDir}, #{isMasterNode}, coalesce(#{enable}, '0'), #{installStatus},"
            + " #{isInstalled}, #{isContainerDeploy}, #{isScanned}, #{createTime}, #{delTime})")
    int add(ServerInfo serverInfo);

    /**
     * 只更新有值的字段
     */
    @Update("<script>update server_info <set>"
            + "<if test='pid != null'>pid = #{pid},</if>"
            + "<if test='wPid != null'>w_pid = #{wPid},</if>"
            + "<if test='dev != null'>dev = #{dev},</if>"
            + "<if test='machineInfo != null and machineInfo.id != null'>machine_id = #{machineInfo.id},</if>"
            + "<if test='serverName != null'>server_name = #{serverName},</if>"
            + "<if test='showName != null'>show_name = #{showName},</if>"
            + "<if test='servertype != null'>server_type = #{servertype},</if>"
            + "<if test='serverport != null'>server_port = #{serverport},</if>"
            + "<if test='serverUrl != null'>server_url = #{serverUrl},</if>"
            + "<if test='installPath != null'>install_path = #{installPath},</if>"
            + "<if test='serverstatus != null'>server_status = #{serverstatus},</if>"
            + "<if test='rootdir != null'>root_dir = #{rootdir},</if>"
            + "<if test='serverDir != null'>server_dir = #{serverDir},</if>"
            + "<if test='serverConf != null'>serverConfs = #{serverConf},</if>"
            + "<if test='javaPath != null'>java_path = #{javaPath},</if>"
            + "<if test='scanGroupName != null'>scan_group_name = #{scanGroupName},</if>"
            + "<if test='startServerSh != null'>start_server_sh = #{startServerSh},</if>"
            + "<if test='startServerShDir != null'>start_server_sh_dir = #{startServerShDir},</if>"
            + "<if test='stopServerSh != null'>stop_server_sh = #{stopServerSh},</if>"
            + "<if test='stopServerShDir != null'>stop_server_sh_dir = #{stopServerShDir},</if>"
            + "<if test='isMasterNode != null'>is_master_node = #{isMasterNode},</if>"
            + "<if test='enable != null'>enable = #{enable},</if>"
            + "<if test='installStatus != null'>installStatus = #{installStatus},</if>"
            + "<if test='isInstalled != null'>isInstalled = #{isInstalled},</if>"
            + "<if test='isContainerDeploy != null'>is_container_deploy = #{isContainerDeploy},</if>"
            + "<if test='isScanned != null'>isScanned = #{isScanned},</if>"
            + "<if test='createTime != null'>create_time = #{createTime},</if>"
            + "<if test='delTime != null'>del_time = #{delTime},</if>"
            + "</set> where id = #{id}</script>")
    int updateByServerId(ServerInfo serverInfo);

    @Update("update server_info set server_status = #{serverstatus} where id = #{id}")
    int updateServerStatus(ServerInfo serverInfo);

    @Update("update server_info set pid = #{pid} where id = #{id}")
    int updatePid(ServerInfo serverInfo);

    @Update("update server_info set installStatus = #{installStatus} where id = #{id}")
    int updateInstallStatus(ServerInfo serverInfo);

    @Update("update server_info set server_port = #{serverPort} where id = #{id}")
    int updateServerPortById(@Param("serverPort") Integer serverPort, @Param("id") String id);

    @Delete("delete from server_info where id = #{id}")
    int removeServerInfoByID(String id);

    @Delete("delete from server_info where machine_id in (select id from machine_info where ip = #{ip})")
    int removeServerInfosByIp(String ip);

    @Delete("delete from server_info")
    int clearAll();

    /*
     * 触发器：server_machine（安装记录）插入、更新时同步到 server_info；
     * 容器化部署时只同步已有服务的启用和安装状态；server_info 的状态变化记入 server_info_update_status_time。
     */

    @UpdateProvider(type = TriggerSql.class, method = "createInsertTrigger")
    @Options(statementType = StatementType.STATEMENT)
    void createInsertTrigger();

    @UpdateProvider(type = TriggerSql.class, method = "createUpdateTrigger")
    @Options(statementType = StatementType.STATEMENT)
    void createUpdateTrigger();

    @UpdateProvider(type = TriggerSql.class, method = "createInsertTrigger")
    @Options(statementType = StatementType.STATEMENT)
    void createInsertTriggerForXC();

    @UpdateProvider(type = TriggerSql.class, method = "createUpdateTrigger")
    @Options(statementType = StatementType.STATEMENT)
    void createUpdateTriggerForXC();

    @UpdateProvider(type = TriggerSql.class, method = "createInsertContainerTrigger")
    @Options(statementType = StatementType.STATEMENT)
    void createInsertContainerTrigger();

    @UpdateProvider(type = TriggerSql.class, method = "createUpdateContainerTrigger")
    @Options(statementType = StatementType.STATEMENT)
    void createUpdateContainerTrigger();

    @UpdateProvider(type = TriggerSql.class, method = "createUpdateServerInfoTrigger")
    @Options(statementType = StatementType.STATEMENT)
    void createUpdateServerInfoTrigger();

    @Update("drop trigger if exists server_machine_insert_trigger")
    @Options(statementType = StatementType.STATEMENT)
    void deleteInsertTrigger();

    @Update("drop trigger if exists server_machine_update_trigger")
    @Options(statementType = StatementType.STATEMENT)
    void deleteUpdateTrigger();

    @Update("drop trigger if exists server_machine_insert_container_trigger")
    @Options(statementType = StatementType.STATEMENT)
    void deleteInsertContainerTrigger();

    @Update("drop trigger if exists server_machine_update_container_trigger")
    @Options(statementType = StatementType.STATEMENT)
    void deleteUpdateContainerTrigger();

    @Update("drop trigger if exists server_info_status_trigger")
    @Options(statementType = StatementType.STATEMENT)
    void dropServerInfoTrigger();

    /**
     * 触发器语句：H2 上由 ServerInfoTrigger 执行，MySQL 上为触发器语句
     */
    class TriggerSql {
        /** 安装记录同步为服务：status 为 4、未删除且启用时服务启用，机器为运维平台主节点时为主节点 */
        private static final String SYNC_SERVER_MACHINE = " FOR EACH ROW insert into server_info(id, machine_id, server_name, server_type, server_port,"
                + " server_dir, start_server_sh, start_server_sh_dir, stop_server_sh, stop_server_sh_dir, enable, installStatus, isInstalled,"
                + " is_master_node, create_time) values(NEW.id, NEW.machine_id, NEW.server_name, NEW.server_type, NEW.server_port, NEW.install_path,"
                + " concat(NEW.install_path, '/bin/startup.sh'), concat(NEW.install_path, '/bin'), concat(NEW.install_path, '/bin/shutdown.sh'),"
                + " concat(NEW.install_path, '/bin'), if(NEW.deleted = 0 and NEW.enable = 1 and NEW.status = 4, '1', '0'), NEW.status, 1,"
                + " if((select machine_name from machine_info where id = NEW.machine_id) = '" + MachineInfoManager.MASTER_NAME + "', 1, 0), now())"
                + " on duplicate key update machine_id = values(machine_id), server_name = values(server_name), server_type = values(server_type),"
                + " server_port = values(server_port), server_dir = values(server_dir), start_server_sh = values(start_server_sh),"
                + " start_server_sh_dir = values(start_server_sh_dir), stop_server_sh = values(stop_server_sh),"
                + " stop_server_sh_dir = values(stop_server_sh_dir), enable = values(enable), installStatus = values(installStatus),"
                + " isInstalled = values(isInstalled), is_master_node = values(is_master_node)";

        private static final String SYNC_SERVER_MACHINE_STATUS = " FOR EACH ROW update server_info"
                + " set enable = if(NEW.deleted = 0 and NEW.enable = 1 and NEW.status = 4, '1', '0'), installStatus = NEW.status where id = NEW.id";

        private static String create(String name, String event, String table, String mysqlBody) {
            String head = "create trigger " + name + " after " + event + " on " + table;
            if (JdbcTemplateUtil.DataBaseName.isH2()) {
                return head + " FOR EACH ROW call '" + ServerInfoTrigger.class.getName() + "'";
            }
            return head + mysqlBody;
        }

        public static String createInsertTrigger() {
            return create("server_machine_insert_trigger", "insert", "server_machine", SYNC_SERVER_MACHINE);
        }

        public static String createUpdateTrigger() {
            return create("server_machine_update_trigger", "update", "server_machine", SYNC_SERVER_MACHINE);
        }

        public static String createInsertContainerTrigger() {
            return create("server_machine_insert_container_trigger", "insert", "server_machine", SYNC_SERVER_MACHINE_STATUS);
        }

        public static String createUpdateContainerTrigger() {
            return create("server_machine_update_container_trigger", "update", "server_machine", SYNC_SERVER_MACHINE_STATUS);
        }

        public static String createUpdateServerInfoTrigger() {
            return create("server_info_status_trigger", "update", "server_info", " FOR EACH ROW insert into server_info_update_status_time(id, update_time)"
                    + " select NEW.id, now() from dual where not (NEW.server_status <=> OLD.server_status) on duplicate key update update_time = now()");
        }
    }
}
