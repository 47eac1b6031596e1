package weaver.monitor.rule.common.mapper;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.h2.api.Trigger;

import weaver.monitor.manager.MachineInfoManager;

/**
 * H2 上 ServerInfoMapper 各触发器的工作（H2 的触发器由 Java 类执行）：
 * server_machine 的安装记录同步到 server_info，容器化部署时只同步已有服务的启用和安装状态；
 * server_info 的服务状态变化时记入 server_info_update_status_time。
 */
public class ServerInfoTrigger implements Trigger {

    private String triggerName;
    /** 列名（小写）到行数组下标 */
    private final Map<String, Integer> columns = new HashMap<>();

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException {
        this.triggerName = triggerName.toLowerCase();
        try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, null)) {
            while (rs.next()) {
                columns.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("ORDINAL_POSITION") - 1);
            }
        }
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        if (triggerName.startsWith("server_info")) {
            if (!Objects.equals(value(oldRow, "server_status"), value(newRow, "server_status"))) {
                String id = string(newRow, "id");
                Timestamp now = new Timestamp(System.currentTimeMillis());
                if (update(conn, "update server_info_update_status_time set update_time = ? where id = ?", now, id) == 0) {
                    update(conn, "insert into server_info_update_status_time(id, update_time) values(?, ?)", id, now);
                }
            }
            return;
        }
        String id = string(newRow, "id");
        Integer status = integer(newRow, "status");
        String enable = Objects.equals(integer(newRow, "deleted"), 0) && Objects.equals(integer(newRow, "enable"), 1)
                && Objects.equals(status, 4) ? "1" : "0";
        if (triggerName.contains("container")) {
            update(conn, "update server_info set enable = ?, installStatus = ? where id = ?", enable, status, id);
            return;
        }
        String machineId = string(newRow, "machine_id");
        String installPath = string(newRow, "install_path");
        String machineName = null;
        try (PreparedStatement ps = conn.prepareStatement("select machine_name from machine_info where id = ?")) {
            ps.setString(1, machineId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    machineName = rs.getString(1);
                }
            }
        }
        Object[] values = {machineId, string(newRow, "server_name"), string(newRow, "server_type"), string(newRow, "server_port"),
                installPath, path(installPath, "/bin/startup.sh"), path(installPath, "/bin"), path(installPath, "/bin/shutdown.sh"),
                path(installPath, "/bin"),
                enable, status, 1, MachineInfoManager.MASTER_NAME.equals(machineName) ? 1 : 0, id};
        String set = "machine_id = ?, server_name = ?, server_type = ?, server_port = ?, server_dir = ?, start_server_sh = ?,"
                + " start_server_sh_dir = ?, stop_server_sh = ?, stop_server_sh_dir = ?, enable = ?, installStatus = ?, isInstalled = ?,"
                + " is_master_node = ?";
        if (update(conn, "update server_info set " + set + " where id = ?", values) == 0) {
            Object[] insert = new Object[values.length + 1];
            System.arraycopy(values, 0, insert, 0, values.length);
            insert[values.length] = new Timestamp(System.currentTimeMillis());
            update(conn, "insert into server_info(machine_id, server_name, server_type, server_port, server_dir, start_server_sh,"
                    + " start_server_sh_dir, stop_server_sh, stop_server_sh_dir, enable, installStatus, isInstalled, is_master_node, id, create_time)"
                    + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", insert);
        }
    }

    private static String path(String installPath, String suffix) {
        return installPath == null ? null : installPath + suffix;
    }

    private Object value(Object[] row, String column) {
        Integer index = columns.get(column);
        return index == null ? null : row[index];
    }

    private String string(Object[] row, String column) throws SQLException {
        Object value = value(row, column);
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return value == null ? null : value.toString();
    }

    private Integer integer(Object[] row, String column) throws SQLException {
        String value = string(row, column);
        return value == null ? null : Integer.valueOf(value);
    }

    private static int update(Connection conn, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }
}
