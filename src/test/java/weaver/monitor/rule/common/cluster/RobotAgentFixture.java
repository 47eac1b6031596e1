package weaver.monitor.rule.common.cluster;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.springframework.jdbc.core.JdbcTemplate;

import stub.robot.RobotAgent;
import weaver.monitor.common.RuntimeUtil;

/**
 * A second machine for tests: the agent stand-in (stubs/java/stub/robot) listening on 127.0.0.2 (a free port) in this
 * JVM, recorded as machine {@link #MACHINE_ID} (machine_info) with its agent row (monitoragent, code {@link #CODE}).
 * Its install directory (monitor_dir) is target/robot-agent.
 */
public final class RobotAgentFixture {
    public static final String IP = "127.0.0.2";
    public static final String CODE = "e_robot_code";
    public static final String MACHINE_ID = "e_robot_machine";
    public static final String AGENT_ID = "e_robot_agent";
    /**
     * the agent's port, known once it is started
     */
    public static int PORT;

    private static RobotAgent agent;

    private RobotAgentFixture() {
    }

    public static File root() {
        return new File(new File(RuntimeUtil.getMonitorPath()).getParentFile(), "robot-agent").getAbsoluteFile();
    }

    /**
     * Starts the agent (once) and records the machine and its agent as online
     */
    public static synchronized RobotAgent start(JdbcTemplate jdbcTemplate) throws IOException {
        if (agent == null) {
            int port;
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
                port = free.getLocalPort();
            }
            agent = RobotAgent.start(IP, port, CODE, root().getPath());
            PORT = port;
        }
        String port = String.valueOf(agent.port());
        if (jdbcTemplate.update("update machine_info set ip=?,monitor_dir=?,enable='1' where id=?", IP, root().getPath(), MACHINE_ID) == 0) {
            jdbcTemplate.update("insert into machine_info (id,machine_name,machine_type,ip,monitor_dir,sort_order,enable) values (?,?,?,?,?,?,?)",
                    MACHINE_ID, "e_robot", "Linux", IP, root().getPath(), 90, "1");
        }
        if (jdbcTemplate.update("update monitoragent set ip=?,port=?,code=?,monitorstatus=1,machine_id=? where ID=?", IP, port, CODE, MACHINE_ID, AGENT_ID) == 0) {
            jdbcTemplate.update("insert into monitoragent (ID,ip,port,code,monitorstatus,agenttype,alias,machine_id) values (?,?,?,?,1,'e10',?,?)",
                    AGENT_ID, IP, port, CODE, "e_robot", MACHINE_ID);
        }
        return agent;
    }
}
