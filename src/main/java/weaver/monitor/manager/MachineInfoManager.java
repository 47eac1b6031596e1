package weaver.monitor.manager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务器（机器）信息，表 machine_info。运维平台所在的机器是主节点，固定 id 为 MASTER_ID，名称为“运维平台主节点”，
 * 由启动时的 setLocalMachine 登记。
 */
public class MachineInfoManager {
    private static final String MASTER_ID = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";
    public static final String MASTER_NAME = "运维平台主节点";

    private static final RowMapper<MachineInfo> MACHINE_INFO_ROW_MAPPER = (rs, i) -> MachineInfo.builder()
            .id(rs.getString("id"))
            .machineName(rs.getString("machine_name"))
            .machineType(rs.getString("machine_type"))
            .ip(rs.getString("ip"))
            .connectionPort((Integer) rs.getObject("connection_port"))
            .monitorDir(rs.getString("monitor_dir"))
            .sortOrder((Integer) rs.getObject("sort_order"))
            .enable(rs.getString("enable"))
            .deleted(rs.getObject("isDeleted") == null ? null : rs.getInt("isDeleted"))
            .jdkHome(rs.getString("jdk_home"))
            .isCentOs(rs.getString("is_centOs"))
            .isContainerDeploy((Integer) rs.getObject("is_container_deploy"))
            .build();

    private static class MachineInfoManagerHolder {
        private static final MachineInfoManager HOLDER = new MachineInfoManager();
    }

    public static MachineInfoManager getInstance() {
        return MachineInfoManagerHolder.HOLDER;
    }

    private MachineInfoManager() {
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private List<MachineInfo> query(String where, Object... args) {
        return jdbcTemplate().query("select * from machine_info " + where, MACHINE_INFO_ROW_MAPPER, args);
    }

    private MachineInfo first(List<MachineInfo> machineInfos) {
        return machineInfos.isEmpty() ? null : machineInfos.get(0);
    }

    public boolean isMasterMonitor(String machineId) {
        return MASTER_ID.equals(machineId);
    }

    public boolean isMasterMonitor_ByIp(String ip) {
        MachineInfo machineInfo = getMachineInfoByIp(ip);
        return machineInfo != null && isMasterMonitor(machineInfo.getId());
    }

    public MachineInfo getMachineInfoById(String machineId) {
        return machineId == null ? null : first(query("where id=?", machineId));
    }

    public MachineInfo getMachineInfoByIp(String ip) {
        return ip == null ? null : first(query("where ip=?", ip));
    }

    public MachineInfo getMachineInfoByMachineName(String machineName) {
        return first(query("where machine_name=?", machineName));
    }

    public String getMachineIdByIp(String ip) {
        MachineInfo machineInfo = getMachineInfoByIp(ip);
        return machineInfo == null ? null : machineInfo.getId();
    }

    /**
     * 机器上代理（主节点为主程序）所在目录
     */
    public String getMonitorDir(String ip) {
        MachineInfo machineInfo = getMachineInfoByIp(ip);
        return machineInfo == null ? null : machineInfo.getMonitorDir();
    }

    public String getMonitorDirById(String machineId) {
        MachineInfo machineInfo = getMachineInfoById(machineId);
        return machineInfo == null ? null : machineInfo.getMonitorDir();
    }

    /**
     * 重新安装代理前登记的代理目录；还没有代理的机器为空串（停止、备份旧代理的命令因此找不到目录，也不结束任何进程）
     */
    public String getOldMonitorDir(String ip) {
        return StringUtils.defaultString(getMonitorDir(ip));
    }

    public List<MachineInfo> getAllMachinInfo() {
        return query("order by sort_order");
    }

    public List<MachineInfo> getMachineInfos() {
        return query("where enable='1' order by sort_order");
    }

    public List<MachineInfo> getEnableMachineInfo() {
        return getMachineInfos();
    }

    /**
     * 启用且未删除的机器
     */
    public List<MachineInfo> getAllNormalMachineInfos() {
        return query("where enable='1' and (isDeleted is null or isDeleted=0) order by sort_order");
    }

    public MachineInfo getLocalMachine() {
        return getMachineInfoById(MASTER_ID);
    }

    /**
     * 把本机登记为主节点（已登记时不变）
     */
    public synchronized void setLocalMachine() {
        if (getLocalMachine() != null) {
            return;
        }
        insertMachineOrderMachineName(MachineInfo.builder()
                .id(MASTER_ID)
                .machineName(MASTER_NAME)
                .machineType(SystemUtils.IS_OS_WINDOWS ? "Windows" : "Linux")
                .ip(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())
                .monitorDir(RuntimeUtil.getMonitorPath())
                .sortOrder(0)
                .enable("1")
                .build());
    }

    /**
     * 新增机器，未给排序号时排在最后
     */
    public void insertMachineOrderMachineName(MachineInfo machineInfo) {
        Integer sortOrder = machineInfo.getSortOrder();
        if (sortOrder == null) {
            Integer max = jdbcTemplate().queryForObject("select max(sort_order) from machine_info", Integer.class);
            sortOrder = max == null ? 1 : max + 1;
        }
        jdbcTemplate().update("insert into machine_info (id,machine_name,machine_type,ip,connection_port,monitor_dir,sort_order,enable,jdk_home,is_container_deploy) values (?,?,?,?,?,?,?,?,?,?)",
                machineInfo.getId(), machineInfo.getMachineName(), machineInfo.getMachineType(), machineInfo.getIp(),
                machineInfo.getConnectionPort(), machineInfo.getMonitorDir(), sortOrder,
                machineInfo.getEnable() == null ? "1" : machineInfo.getEnable(),
                machineInfo.getJdkHome() == null ? "" : machineInfo.getJdkHome(), machineInfo.getIsContainerDeploy());
    }

    /**
     * 按 id 更新机器信息（为空的字段不变）
     */
    public void updateMachine(MachineInfo machineInfo) {
        jdbcTemplate().update("update machine_info set machine_name=coalesce(?,machine_name),machine_type=coalesce(?,machine_type),ip=coalesce(?,ip),"
                        + "connection_port=coalesce(?,connection_port),monitor_dir=coalesce(?,monitor_dir),sort_order=coalesce(?,sort_order),"
                        + "enable=coalesce(?,enable),jdk_home=coalesce(?,jdk_home),is_container_deploy=coalesce(?,is_container_deploy) where id=?",
                machineInfo.getMachineName(), machineInfo.getMachineType(), machineInfo.getIp(), machineInfo.getConnectionPort(),
                machineInfo.getMonitorDir(), machineInfo.getSortOrder(), machineInfo.getEnable(), machineInfo.getJdkHome(),
                machineInfo.getIsContainerDeploy(), machineInfo.getId());
    }

    /**
     * 删除容器环境中运行该服务的 pod 对应的机器
     */
    public void delMachineInContainerEnvByServerName(String serverName) {
        jdbcTemplate().update("delete from machine_info where is_container_deploy=1 and id in (select machine_id from server_info where server_name=?)", serverName);
    }

    /**
     * 删除容器环境中该服务所在 pod 对应的机器
     */
    public void delMachineInContainerEnvByServerId(String serverId) {
        jdbcTemplate().update("delete from machine_info where is_container_deploy=1 and id in (select machine_id from server_info where id=?)", serverId);
    }
}
