package weaver.monitor.manager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 代理（监控端）登记，表 monitoragent（ID, ip, port, code, monitorstatus, agenttype, alias, machine_id,
 * is_container_deploy）。主节点自身的代理 ID 为 LOCAL_AGENT_ID；monitorstatus 1 表示在线。
 */
public class MonitorAgentManager {
    private static final String LOCAL_AGENT_ID = "1";
    private static final String AGENT_TYPE = "e10";

    private static class MonitorAgentManagerHolder {
        private static final MonitorAgentManager HOLDER = new MonitorAgentManager();
    }

    public static MonitorAgentManager getInstance() {
        return MonitorAgentManagerHolder.HOLDER;
    }

    private MonitorAgentManager() {
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    private Map<String, Object> first(String sql, Object... args) {
        List<Map<String, Object>> agents = jdbcTemplate().queryForList(sql, args);
        return agents.isEmpty() ? null : agents.get(0);
    }

    public List<Map<String, Object>> getAllAgent() {
        return jdbcTemplate().queryForList("select * from monitoragent");
    }

    /**
     * 该 ip 上的代理，没有时为 null
     */
    public Map<String, Object> getAgentByIp(String ip) {
        return first("select * from monitoragent where ip=?", ip);
    }

    public Map<String, Object> getAgentByMachineId(String machineId) {
        return first("select * from monitoragent where machine_id=?", machineId);
    }

    public Map<String, Object> getLocalAgent() {
        return first("select * from monitoragent where ID=?", LOCAL_AGENT_ID);
    }

    /**
     * 登记（或更新）主节点自身的代理：主节点的 ip、主程序的端口，状态在线
     */
    public synchronized void setLocalAgent() {
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        if (machineInfoManager.getLocalMachine() == null) {
            machineInfoManager.setLocalMachine();
        }
        MachineInfo localMachine = machineInfoManager.getLocalMachine();
        String port = SpringContextUtil.getApplicationContext().getEnvironment().getProperty("server.port", "9081");
        if (jdbcTemplate().update("update monitoragent set ip=?,port=?,monitorstatus=1,machine_id=? where ID=?",
                localMachine.getIp(), port, localMachine.getId(), LOCAL_AGENT_ID) == 0) {
            jdbcTemplate().update("insert into monitoragent (ID,ip,port,monitorstatus,agenttype,alias,machine_id) values (?,?,?,1,?,?,?)",
                    LOCAL_AGENT_ID, localMachine.getIp(), port, AGENT_TYPE, localMachine.getMachineName(), localMachine.getId());
        }
    }

    /**
     * 登记容器环境中的 pod（以机器名关联机器），状态在线
     */
    public void registerInContainerEnv(String ip, String machineName, String code) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByMachineName(machineName);
        jdbcTemplate().update("insert into monitoragent (ID,ip,code,monitorstatus,agenttype,alias,machine_id,is_container_deploy) values (?,?,?,1,?,?,?,1)",
                UUID.randomUUID().toString(), ip, code, AGENT_TYPE, machineName, machineInfo == null ? null : machineInfo.getId());
    }

    public void updateStatusByIp(String ip, int status) {
        jdbcTemplate().update("update monitoragent set monitorstatus=? where ip=?", status, ip);
    }

    public void updateIpByMachineId(String machineId, String ip) {
        jdbcTemplate().update("update monitoragent set ip=? where machine_id=?", ip, machineId);
    }

    public void updateisContainerDeployByMachineId(String machineId, int isContainerDeploy) {
        jdbcTemplate().update("update monitoragent set is_container_deploy=? where machine_id=?", isContainerDeploy, machineId);
    }

    /**
     * 注销机器上的代理
     */
    public void unRegister(String machineId) {
        jdbcTemplate().update("delete from monitoragent where machine_id=? or ip in (select ip from machine_info where id=?)", machineId, machineId);
    }

    public void delAgentInContainerEnvByServerName(String serverName) {
        jdbcTemplate().update("delete from monitoragent where is_container_deploy=1 and machine_id in (select machine_id from server_info where server_name=?)", serverName);
    }

    public void delAgentInContainerEnvByServerId(String serverId) {
        jdbcTemplate().update("delete from monitoragent where is_container_deploy=1 and machine_id in (select machine_id from server_info where id=?)", serverId);
    }

    /**
     * 补全只按 ip 登记、没有 machine_id 的代理
     */
    public void repairData() {
        jdbcTemplate().update("update monitoragent set machine_id=(select min(m.id) from machine_info m where m.ip=monitoragent.ip) where machine_id is null or machine_id=''");
    }
}
