/*
 * Reads and writes the server_machine table, where each row is one service placed on a machine:
 * its type, name, machine, port, install path, status, enable flag, task id and bound database id.
 * Almost every method builds a fixed SQL string, binds its arguments by position through the one
 * static JdbcTemplate, and returns strings, mapped beans or column maps; several join
 * micro_server, machine_info, connection_db or micro_server_detail. Most reads skip soft-deleted
 * rows (deleted = 0), and status 4 is the value the existing comments call installed. Three
 * queries switch their SQL on PlatformDBHelper.getDbType(). The class keeps no state besides the
 * JdbcTemplate, so the methods can be called in any order.
 */
package weaver.monitor.rule.common.ui.manage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.ObjectUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ConnectionDb;
import weaver.monitor.rule.common.entity.ConnectionDbResp;
import weaver.monitor.rule.common.entity.ServerMachine;
import weaver.monitor.rule.common.entity.install.ServerInstallInfo;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.SpringContextUtil;

public class ServerMachineManager {
    /**
     * Filled in once, when the class is first initialized, by asking the Spring context for its
     * JdbcTemplate. That context must therefore already be running before this class is first
     * touched. Every method, and the single instance, shares this one template.
     */
    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);


    /**
     * Private, so the only instance is the one the nested holder builds.
     */
    private ServerMachineManager() {
    }


    /**
     * Holder idiom: the JVM initializes this nested class the first time getInstance reads it.
     * Class initialization runs once and is thread-safe, so the instance is built lazily with no
     * locking.
     */
    public static class ServerMachineManagerInstance {
        private static final ServerMachineManager serverMachineManager = new ServerMachineManager();
    }

    public static ServerMachineManager getInstance() {
        return ServerMachineManager.ServerMachineManagerInstance.serverMachineManager;
    }


    /**
     * Returns the distinct database ids that are marked bound (db_bind = 1) on live rows of the
     * task, with nulls left out. The result is an empty list when none match. The row mapper reads
     * only column 1.
     */
    public List<String> getBindDB(String taskId) {
        String sql = "select distinct db_id from server_machine where deleted = 0 and  task_id = ? and db_bind =1 and db_id is not null";

        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, new Object[]{taskId});
    }


    /**
     * Same as getBindDB but ignores db_bind, so bound and unbound ids both come back.
     */
    public List<String> getAllDBId(String taskId) {
        String sql = "select distinct db_id from server_machine where deleted = 0 and  task_id = ? and  db_id is not null";

        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, new Object[]{taskId});
    }


    /**
     * Same again, with the db_bind value passed in as a bound parameter; a null dbBind matches no
     * row, because "= null" is never true in SQL.
     */
    public List<String> getAllDBId(String taskId,Integer dbBind) {
        String sql = "select distinct db_id from server_machine where deleted = 0 and  task_id = ? and db_bind = ? and  db_id is not null";

        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, new Object[]{taskId,dbBind});
    }

    /**
     * 得到所有在用的数据
     */
    public List<ServerMachine> getAllEnableServerMachine() {
        // No status filter: rows in any install state come back, as long as they are live and
        // enabled.
        String sql = "select * from server_machine where deleted = 0 and enable = 1 ";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerMachine.class));
    }
    /**
     * 得到所有在用并且已安装的数据
     */
    public List<ServerMachine> getAllEnableAndInstalledData() {
        // BeanPropertyRowMapper maps each snake_case column onto the matching camelCase property
        // of ServerMachine; columns with no matching property are ignored.
        String sql = "select * from server_machine where deleted = 0 and enable = 1 and status=4";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerMachine.class));
    }

    /**
     * 按服务名获取所有在用并且已安装的状态的服务
     */
    public List<ServerMachine> getAllEnableByServerName(String serverName) {
        String sql = "select * from server_machine where deleted = 0 and enable = 1 and status=4 and server_name=?";
        // Uses the overload that takes the argument array before the row mapper, the reverse of
        // the order most other calls here use.
        return jdbcTemplate.query(sql,new Object[]{ serverName },new BeanPropertyRowMapper<>(ServerMachine.class));
    }



    /**
     * Links each service to micro_server by server_name and matches main_db against dbName, so the
     * result is the database id already given to any service of the task that uses that logical
     * database. The database id itself is not null-filtered here.
     */
    public String getDBIdByDBName(String taskId, String dbName) {
        String sql = "select distinct db_id\n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where ms.deleted = 0\n" +
                "  and sm.deleted = 0\n" +
                "  and sm.server_name = ms.server_name\n" +
                "  and sm.task_id = ?\n" +
                "  and main_db = ?";

        List<String> query = jdbcTemplate.query(sql,
                (resultSet, i) -> {
                    return resultSet.getString(1);
                }, new Object[]{taskId, dbName});
        // An empty result becomes "" rather than null. With several distinct ids, the first row
        // returned wins; there is no ORDER BY, so which one comes first is up to the database.
        if (query == null || query.size() == 0) {
            return "";
        }
        return query.get(0);
    }


    /**
     * 查询服务需要绑制的库
     */
    public List<Map<String, Object>> queryNeedBindDB(String taskId) {
        // Lists, per logical database (main_db), the services of the task that still have no
        // db_id. group_concat joins their chinese_name values into one string per database.
        // Example: two unbound services sharing main_db "x" give one row with main_db x and both
        // names, comma-joined. This join matches on product_name, unlike the server_name joins
        // used elsewhere.
        String sql = "select  main_db,group_concat(ms.chinese_name) chinese_name\n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where sm.product_name = ms.product_name\n" +
                "  and sm.deleted = 0\n" +
                "  and ms.deleted = 0\n" +
                "  and ms.main_db <> ''\n" +
                "  and sm.task_id = ?\n" +
                "  and db_id is null\n" +
                "group by main_db";

        return jdbcTemplate.queryForList(sql, new Object[]{taskId});
    }



    /**
     * 查询服务已经绑定库
     */
    public List<ConnectionDbResp> queryBindDB(String taskId) {
        // Returns one row per bound connection of the task, read from connection_db, including its
        // account and password columns.
        String sql = "";
        // Oracle and PostgreSQL get a GROUP BY listing every selected column. The default branch
        // groups only by ip and port, so it yields one row per ip/port pair.
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql = "select cdb.id,cdb.ip,cdb.port,cdb.db_type,cdb.account,cdb.password,cdb.db_instance \n" +
                    "from server_machine sm,\n" +
                    "     micro_server ms,\n" +
                    "     connection_db cdb\n" +
                    "where sm.server_name = ms.server_name\n" +
                    "  and sm.db_id = cdb.id\n" +
                    "  and sm.deleted = 0\n" +
                    "  and ms.deleted = 0\n" +
                    "  and sm.task_id = ?\n" +
                    "group by ip,cdb.port,cdb.id,cdb.db_type,cdb.account,cdb.password,cdb.db_instance ";
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            // The PostgreSQL variant casts cdb.id to VARCHAR so that the join with sm.db_id
            // compares text with text.
            sql = "select cdb.id,cdb.ip,cdb.port,cdb.db_type,cdb.account,cdb.password,cdb.db_instance \n" +
                    "from server_machine sm,\n" +
                    "     micro_server ms,\n" +
                    "     connection_db cdb\n" +
                    "where sm.server_name = ms.server_name\n" +
                    "  and sm.db_id = CAST(cdb.id AS VARCHAR)\n" +
                    "  and sm.deleted = 0\n" +
                    "  and ms.deleted = 0\n" +
                    "  and sm.task_id = ?\n" +
                    "group by ip,cdb.port,cdb.id,cdb.db_type,cdb.account,cdb.password,cdb.db_instance";
        }
        else {
            sql = "select cdb.id,cdb.ip,cdb.port,cdb.db_type,cdb.account,cdb.password,cdb.db_instance \n" +
                    "from server_machine sm,\n" +
                    "     micro_server ms,\n" +
                    "     connection_db cdb\n" +
                    "where sm.server_name = ms.server_name\n" +
                    "  and sm.db_id = cdb.id\n" +
                    "  and sm.deleted = 0\n" +
                    "  and ms.deleted = 0\n" +
                    "  and sm.task_id = ?\n" +
                    "group by ip,cdb.port";
        }
        // Columns such as db_type and db_instance fill the camelCase properties of
        // ConnectionDbResp.
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ConnectionDbResp.class), new Object[]{taskId});
    }

    /**
     * 得到所有在用的数据
     */
    public List<ServerMachine> getServerMachineByTypeAndServerName(String serverType,String serverName) {
        // Despite the javadoc, this narrows to installed (status 4), enabled rows of one server
        // type and name, across all tasks.
        String sql = "select * from server_machine where deleted = 0 and enable = 1 and status=4 and server_type = ? and server_name = ? ";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerMachine.class),new Object[]{serverType,serverName});
    }

    public List<ServerMachine> getServerMachineByTypeAndServerNameAndStatus(String serverType,String serverName,Integer status) {
        // Unlike the method above, there is no enable filter, and the status is supplied by the
        // caller.
        String sql = "select * from server_machine where deleted = 0 and server_type = ? and server_name = ? and status = ? ";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ServerMachine.class),new Object[]{serverType,serverName,status});
    }

    public void updateStatusByServerTypeAndServerName(String serverType,String serverName,Integer status) {
        // Changes every live row with this type and name, across all tasks and machines.
        String sql = "update server_machine set status = ? where deleted = 0 and server_type = ? and server_name = ?";
        jdbcTemplate.update(sql,status,serverType,serverName);
    }

    public boolean saveServerMachine(ServerMachine serverMachine) {
        // Writes only nine columns; every other column takes whatever default the table defines.
        String sql = "insert into server_machine(id,server_type,server_name,machine_id,status,enable,task_id,server_port,install_path) values(?,?,?,?,?,?,?,?,?)";
        int update = jdbcTemplate.update(sql, new Object[]{serverMachine.getId(),serverMachine.getServerType(),serverMachine.getServerName(),
                serverMachine.getMachineId(),serverMachine.getStatus(),serverMachine.getEnable(),serverMachine.getTaskId(),serverMachine.getServerPort(),serverMachine.getInstallPath()});

        // True only when exactly one row was inserted.
        if (update == 1) {
            return  true;
        } else {
            return false;
        }
    }


    /**
     * 查询服务已经绑定库
     */
    public List<Map<String, Object>> queryBindDBByIp(String taskId, String ip, Integer port) {
        // Finds the services whose bound connection matches the given host, within one task.
        String sql = "";
        // The Oracle and PostgreSQL variants filter on ip alone and ignore port; only the default
        // variant also matches cdb.port.
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql = "select ms.server_name, ms.chinese_name \n" +
                    "from server_machine sm,\n" +
                    "     micro_server ms,\n" +
                    "     connection_db cdb\n" +
                    "where sm.server_name = ms.server_name\n" +
                    "  and sm.db_id = cdb.id\n" +
                    "  and sm.deleted = 0\n" +
                    "  and ms.deleted = 0\n" +
                    "  and sm.task_id = ?\n" +
                    "  and ip = ?\n" +
                    "group by ms.server_name, ms.chinese_name";
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select ms.server_name, ms.chinese_name \n" +
                    "from server_machine sm,\n" +
                    "     micro_server ms,\n" +
                    "     connection_db cdb\n" +
                    "where sm.server_name = ms.server_name\n" +
                    "  and sm.db_id = CAST(cdb.id AS VARCHAR)\n" +
                    "  and sm.deleted = 0\n" +
                    "  and ms.deleted = 0\n" +
                    "  and sm.task_id = ?\n" +
                    "  and ip = ?\n" +
                    "group by ms.server_name, ms.chinese_name";
        } else {
            sql = "select ms.server_name, ms.chinese_name \n" +
                    "from server_machine sm,\n" +
                    "     micro_server ms,\n" +
                    "     connection_db cdb\n" +
                    "where sm.server_name = ms.server_name\n" +
                    "  and sm.db_id = cdb.id\n" +
                    "  and sm.deleted = 0\n" +
                    "  and ms.deleted = 0\n" +
                    "  and sm.task_id = ?\n" +
                    "  and cdb.ip = ?\n" +
                    "  and cdb.port = ?\n" +
                    "group by ms.server_name, ms.chinese_name";
        }


        return jdbcTemplate.queryForList(sql, PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG
                ? new Object[]{taskId, ip} : new Object[]{taskId, ip, port});
    }

    /**
     * 根据任务ID和服务类型查询服务
     */
    public List<Map<String, Object>> queryByTaskIdAndServerType(String taskId, String serverType) {
        // No enable or status filter, so disabled and not-yet-installed rows of that type are
        // included.
        String sql = "SELECT * FROM server_machine where task_id = ? and server_type =? and deleted = 0";
        return jdbcTemplate.queryForList(sql, new Object[]{taskId, serverType});
    }


    public List<Map<String, Object>> queryByDB(String taskId,String mainDB) {
        // Returns the full server_machine rows of the task whose micro_server main_db equals
        // mainDB, each with micro_server.is_merge added.
        String sql ="select sm.*,ms.is_merge\n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where sm.server_name = ms.server_name\n" +
                "  and sm.deleted = 0\n" +
                "  and ms.deleted = 0\n" +
                "  and sm.task_id = ?\n" +
                "  and ms.main_db = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{taskId,mainDB});
    }

    public boolean updateDBIdByService(String dbId, String taskId, String serverName) {
        // Has no deleted filter. It returns true only when exactly one row changed, so zero
        // matches and several matches both give false, even though several matched rows are still
        // updated.
        String sql = "update server_machine set  db_id=? where task_id = ? and server_name = ?";
        int update = jdbcTemplate.update(sql, new Object[]{dbId, taskId, serverName});
        if (update == 1) {
            return  true;
        } else {
            return false;
        }
    }

    public boolean updateDBIdByTid(String dbId, String taskId,Integer dbBind) {
        String sql = "update server_machine set  db_id=? where task_id = ? ";
        // When dbBind is given, it is concatenated into the SQL as a literal rather than bound.
        // When it is null, every row of the task, deleted or not, gets the new db_id.
        if (dbBind != null) {
            sql += " and db_bind = " + dbBind;
        }
        int update = jdbcTemplate.update(sql, new Object[]{dbId, taskId });
        // Any task with more than one affected row gets false here, even though all of those rows
        // were updated.
        if (update == 1) {
            return  true;
        } else {
            return false;
        }
    }


    public Boolean insertServerMachine(ServerMachine serverMachine) {
        // The values must follow the 17-column order exactly. product_name, dubbo_port, db_id,
        // db_url and db_bind are always written as null, whatever the bean holds.
        String insertSql = "INSERT INTO server_machine (id, server_type, server_name, machine_id, status, task_id, create_time, update_time, deleted, product_name, server_port, dubbo_port, db_id, db_url, install_path, db_bind, enable) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        int update = jdbcTemplate.update(insertSql, new Object[]{
                serverMachine.getId(),
                serverMachine.getServerType(),
                serverMachine.getServerName(),
                serverMachine.getMachineId(),
                serverMachine.getStatus(),
                serverMachine.getTaskId(),
                serverMachine.getCreateTime(),
                serverMachine.getUpdateTime(),
                serverMachine.getDeleted(),
                null,
                serverMachine.getServerPort(),
                null,
                null,
                null,
                serverMachine.getInstallPath(),
                null,
                serverMachine.getEnable()});
        // True only for exactly one inserted row.
        return update == 1 ? true : false;
    }

    public boolean updateDBId(String dbId, String taskId) {
        // Clears db_id (sets it to null) on the task's rows bound to dbId. The placeholders take
        // taskId first, then dbId, the reverse of the method's parameter order.
        String sql = "update server_machine set  db_id  = null where task_id = ? and db_id = ?";
        int update = jdbcTemplate.update(sql, new Object[]{taskId, dbId});
        if (update == 1) {
            return  true;
        } else {
            return false;
        }
    }

    public boolean updateDB_bind(String taskId) {
        // Resets db_bind to 0 on every row of the task, deleted rows included.
        String sql = "update server_machine set  db_bind  = 0 where task_id = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{taskId});
        if (update == 1) {
            return  true;
        } else {
            return false;
        }
    }

    public boolean delete_server_install_db_info(String taskId) {
        // Works on server_install_db_info, not server_machine, and removes the task's rows for
        // good. It returns true only when exactly one row was deleted.
        String sql = "delete from server_install_db_info where  task_id = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{taskId});
        if (update == 1) {
            return  true;
        } else {
            return false;
        }
    }


    public boolean updateTaskId(String taskId, String newTaskId) {
        // Moves only live, enabled rows to the new task id. Unlike the other updates here, it
        // returns true whenever at least one row moved.
        String sql = "update server_machine set task_id = ? where deleted = 0 and enable = 1 and task_id = ?";
        int update = jdbcTemplate.update(sql, new Object[]{newTaskId, taskId});
        return update > 0;
    }


    public List<Map<String, Object>> getServiceList(String taskId) {
        // Services of the task that still lack a db_id but whose micro_server entry names a
        // non-empty main_db. The GROUP BY collapses duplicates, so a service on several machines
        // appears once.
        String sql = "select sm.server_name, ms.chinese_name\n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where sm.server_name = ms.server_name\n" +
                "  and ms.deleted = 0\n" +
                "  and sm.deleted = 0\n" +
                "  and sm.task_id = ?\n" +
                "  and db_id is null\n" +
                " and main_db<>'' group by sm.server_name, ms.chinese_name";
        return jdbcTemplate.queryForList(sql, new Object[]{taskId});
    }

    public List<Map<String, Object>> getServerMachineList() {

        // Only the E10_MICRO server type, sorted by server_name, across all tasks.
        String sql = "SELECT * FROM server_machine where server_type= 'E10_MICRO' and  deleted =0 and enable=1 order by server_name";

        return jdbcTemplate.queryForList(sql);
    }
    public List<Map<String, Object>> getServerMachineListByMid(String machineId) {

        // Every server type on the machine, enabled rows only, across all tasks.
        String sql = "SELECT * FROM server_machine where   deleted =0 and machine_id = ? and enable=1 order by server_name";

        return jdbcTemplate.queryForList(sql,new Object[]{machineId});
    }

    public List<Map<String, Object>> getServerMachineList(String taskId) {

        // No enable or status filter: every live E10_MICRO row of the task.
        String sql = "SELECT * FROM server_machine where server_type= 'E10_MICRO' and  deleted =0 and task_id = ?";

        return jdbcTemplate.queryForList(sql,new Object[]{taskId});
    }

    public List<Map<String, Object>> getServerMachineList(String taskId,String machineId) {

        // Same as above, narrowed to one machine.
        String sql = "SELECT * FROM server_machine where server_type= 'E10_MICRO' and  deleted =0 and task_id = ? and machine_id = ?";

        return jdbcTemplate.queryForList(sql,new Object[]{taskId,machineId});
    }



    public List<Map<String, Object>> getServerMachineListNew(String taskId,String machineId) {

        // All server types on one machine in the task, sorted by type first and then by name.
        String sql = "SELECT * FROM server_machine where   deleted =0 and task_id = ? and machine_id = ? order by server_type,server_name";

        return jdbcTemplate.queryForList(sql,new Object[]{taskId,machineId});
    }

    public List<Map<String, Object>> getServerMachineListByDBId(String taskId,String dbId) {

        // The task's live E10_MICRO rows that point at the given database id.
        String sql = "SELECT * FROM server_machine where server_type= 'E10_MICRO' and  deleted =0 and task_id = ? and db_id = ?";

        return jdbcTemplate.queryForList(sql,new Object[]{taskId,dbId});
    }

    public boolean isExists(String taskId, String serverName) {
        // An existence check: LIMIT 1 stops at the first live row for this task and service name.
        String sql = "select id from server_machine where deleted = 0 and task_id = ? and server_name = ? limit 1";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, new Object[]{taskId, serverName});
        // An empty result means no such row, so the method returns false.
        if (query == null || query.size() == 0) {
            return false;
        }
        return true;
    }


    public boolean checkInstalled( String serverName) {
        // Checks every task, not just one: true if any live row of this service is at status 4.
        String sql = "select id from server_machine where deleted = 0 and status = 4 and   server_name = ? limit 1";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, new Object[]{  serverName});
        if (query == null || query.size() == 0) {
            return false;
        }
        return true;
    }


    public void updateFiledService(String taskId,String serverType) {
        // Puts the task's enabled rows of this server type that sit at status 5 back to status 0.
        // Rows at any other status are left unchanged.
        String sql = "update server_machine\n" +
                "set status = 0\n" +
                "where deleted = 0\n" +
                "  and enable = 1\n" +
                "  and status = 5\n" +
                "  and task_id = ?\n" +
                "  and server_type = ?";
        jdbcTemplate.update(sql,taskId,serverType);
    }


    public List<Map<String, Object>> queryByTypeAndName(String taskId,String serverType,String serverName) {
        // Requires enable = 1; queryByTypeAndName2 below is identical except that it also returns
        // disabled rows.
        String sql = "select * from server_machine where deleted = 0 and enable =1 and  task_id = ? and  server_type = ? and server_name = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{taskId,serverType,serverName});
    }
    public List<Map<String, Object>> queryByTypeAndName2(String taskId,String serverType,String serverName) {
        String sql = "select * from server_machine where deleted = 0 and task_id = ? and  server_type = ? and server_name = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{taskId,serverType,serverName});
    }


    public List<ServerInstallInfo> getAllInstallServer(String taskId) {

        // Joins each installed, enabled service of the task to its micro_server definition.
        // product_name is aliased project_name so that BeanPropertyRowMapper fills the projectName
        // property of ServerInstallInfo.
        String sql = "select sm.server_type,sm.install_path,ms.server_name,ms.product_name project_name,ms.chinese_name,ms.package_name,\n" +
                "       ms.is_merge,ms.main_db,ms.desc,ms.data_id,ms.init_xmx,ms.module,ms.is_need,ms.front_module,ms.dependent_service,\n" +
                "       ms.if_allinone,ms.if_merge,ms.task_id\n" +
                "from server_machine sm ,micro_server ms\n" +
                "where sm.deleted = 0\n" +
                "  and ms.deleted = 0\n" +
                "  and sm.server_name = ms.server_name\n" +
                "  and enable = 1\n" +
                "  and sm.task_id = ?\n" +
                "  and status = 4";

        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<>(ServerInstallInfo.class),new Object[]{taskId});
    }


    public int countByStatus(Integer status,String taskId) {
        // Returns a presence flag, not a count: LIMIT 1 caps the result at one row. Example: three
        // matching rows still give 1, and none gives 0.
        String sql = "select * from server_machine where deleted = 0 and   task_id = ? and status = ? limit 1";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{taskId, status});

        if (ObjectUtils.isEmpty(maps)) {
           return 0;
        } else {
           return 1;
        }
    }
    public List<Map<String, Object>> getAll(String taskId ) {

        // Adds the machine's ip from machine_info to each live row of the task and sorts by
        // status. Rows whose machine_id matches no machine_info row are dropped by the join.
        String sql = "select update_time, task_id, server_name, ip, server_port, server_type, sm.status, sm.enable \n" +
                "from server_machine sm,\n" +
                "     machine_info mi\n" +
                "where sm.deleted = 0\n" +
                "  and sm.machine_id = mi.id \n" +
                "  and task_id = ?\n" +
                "  order by sm.status";
        return jdbcTemplate.queryForList(sql,new Object[]{taskId});
    }

    public List<Map<String, Object>> getAllSuccess() {
        // Installed, enabled E10_MICRO rows across all tasks, with only five columns each.
        String sql = "select id,server_name,task_id,machine_id,install_path from server_machine where deleted = 0 and enable = 1 and status = 4 and server_type = 'E10_MICRO';";
        return jdbcTemplate.queryForList(sql);
    }
    public List<Map<String, Object>> getAllSuccessNew() {
        // Same as getAllSuccess without the server-type filter.
        String sql = "select id,server_name,task_id,machine_id,install_path from server_machine where deleted = 0 and enable = 1 and status = 4 ;";
        return jdbcTemplate.queryForList(sql);
    }



    public List<ServerMachine> getAllInUse() {
        // Despite the name, the only filter is deleted = 0, so disabled and uninstalled rows come
        // back too.
        String sql = "select * from server_machine where deleted = 0;";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<>(ServerMachine.class));
    }
    public List<Map<String, Object>> getServerNameDbidMap() {
        // One map per installed, enabled row; a service installed on several machines appears once
        // for each of them.
        String sql = "select server_name,db_id from server_machine where deleted = 0 and enable = 1 and status = 4";
        return jdbcTemplate.queryForList(sql);
    }

    public String getDbidByServerName(String serverName) {
        // Looks up the db_id of the first installed, enabled row with this service name; the
        // result is "" when there is none.
        String sql = "select db_id from server_machine where deleted = 0 and enable = 1 and status = 4 and server_name = ?";
        List<Map<String,Object>> maps = jdbcTemplate.queryForList(sql,new Object[]{serverName});
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        } else {
            // The cast expects the driver to return db_id as a String. The key lookup ignores
            // case, because Spring's queryForList builds case-insensitive maps.
            return (String)maps.get(0).get("db_id");
        }
    }


    /**
     * 得到已安装的E10_MICRO服务的端口
     */
    public List<Map<String,Object>> getUsedPort() {

        // Sorted highest first, so the largest port in use among installed E10_MICRO rows is
        // element 0.
        String sql = "select server_port from server_machine where deleted = 0 and server_type = 'E10_MICRO' and status = 4 order by server_port desc";
        return jdbcTemplate.queryForList(sql);
    }



    public List<Map<String,Object>> getAllUsedPort() {

        // Same as getUsedPort, but for installed rows of every server type.
        String sql = "select server_port from server_machine where deleted = 0 and status = 4 order by server_port desc";
        return jdbcTemplate.queryForList(sql);
    }


    public List<Map<String, Object>> getByMidAndTid(String machineId, String taskId) {
        // Name and type of every live row on the machine for this task.
        String sql = "select server_name,server_type from server_machine where deleted = 0  and machine_id = ? and task_id = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{machineId,taskId});
    }


    public ConnectionDb getConnByName(String taskId, String serviceName) {
        // db_url is aliased url so that it fills the url property of ConnectionDb; the other
        // columns come from the bound connection_db row.
        String sql = "select sm.db_url as url,cdb.ip,cdb.port,cdb.db_type,cdb.account,cdb.password,cdb.driver from server_machine sm,connection_db cdb where sm.deleted = 0 and sm.db_id = cdb.id and task_id = ? and server_name = ?";

        List<ConnectionDb> query = jdbcTemplate.query(sql,new BeanPropertyRowMapper<>(ConnectionDb.class),new Object[]{taskId,serviceName});

        // With no match, a new empty ConnectionDb is returned rather than null, so callers get a
        // bean with unset fields.
        if (ObjectUtils.isEmpty(query)) {
            return new ConnectionDb();
        }

        return query.get(0);
    }

    public ConnectionDb getConnByNameDel(String taskId, String serviceName) {
        // Same as getConnByName without the deleted filter, so soft-deleted rows are found too.
        String sql = "select sm.db_url as url,cdb.ip,cdb.port,cdb.db_type,cdb.account,cdb.password,cdb.driver from server_machine sm,connection_db cdb where sm.db_id = cdb.id and task_id = ? and server_name = ?";

        List<ConnectionDb> query = jdbcTemplate.query(sql,new BeanPropertyRowMapper<>(ConnectionDb.class),new Object[]{taskId,serviceName});

        if (ObjectUtils.isEmpty(query)) {
            return new ConnectionDb();
        }

        return query.get(0);
    }

    public List<Map<String, Object>> queryAllService() {
        // Installed, enabled E10_MICRO services across all tasks, sorted by name.
        String sql = "select id,server_name, task_id\n" +
                "from server_machine \n" +
                "where deleted = 0\n" +
                "  and enable = 1\n" +
                "  and status = 4\n" +
                "  and server_type = 'E10_MICRO'\n" +
                " order by server_name";
        return jdbcTemplate.queryForList(sql);
    }


    public String getTidBySname(String serviceName) {
        // DISTINCT can still leave several task ids when the service is installed under more than
        // one task. The method then returns the first one, or "" when there is none.
        String sql = "select distinct task_id from server_machine where deleted = 0 and server_name = ? and status = 4";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{serviceName});
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        } else {
            return (String)maps.get(0).get("task_id");
        }
    }


    public List<Map<String, Object>> getIpAndPortByPname(String taskId, String productName) {
        // product_name and task_id are left unqualified here and resolve to server_machine
        // columns. Note that productName binds first, ahead of taskId, the reverse of the
        // parameter order.
        String sql ="select sm.server_name, mi.ip, sm.server_port\n" +
                "from server_machine sm,\n" +
                "     machine_info mi\n" +
                "where sm.machine_id = mi.id\n" +
                "  and sm.deleted = 0\n" +
                "  and product_name = ?\n" +
                "  and task_id = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{productName, taskId});
    }

    public String getTidById(String id) {
        // A primary-key style lookup with no deleted filter, so it also resolves soft-deleted
        // rows; "" means the id is unknown.
        String sql = "select task_id from server_machine where id = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{id});
        if (ObjectUtils.isEmpty(maps)) {
            return "";
        } else {
            return (String)maps.get(0).get("task_id");
        }
    }

    public List<Map<String, Object>> getInstallPaths(String taskId, String machineId) {
        // Install paths of the task's E10_MICRO rows on one machine; no status or enable filter.
        String sql = "select install_path from server_machine where deleted = 0  and task_id = ?  and machine_id = ? and server_type = 'E10_MICRO'" ;

        return jdbcTemplate.queryForList(sql, new Object[]{taskId,machineId});
    }


    public List<Map<String, Object>> getByMidAndSname(String taskId, String machineId, String serverName) {
        // All live rows for one service on one machine within the task.
        String sql = "select * from server_machine where deleted = 0  and task_id = ?  and machine_id = ? and server_name = ?" ;
        return jdbcTemplate.queryForList(sql, new Object[]{taskId,machineId,serverName});
    }




    public void deleteOldByName(String taskId, String serverName) {
        // A soft delete of the same service name under every other task; the rows of the given
        // task stay. Example: service "a" under tasks t1 and t2, deleteOldByName("t2", "a") marks
        // t1's row deleted.
        String sql = "update server_machine set deleted = 1 where server_name = ? and task_id <> ?";
        jdbcTemplate.update(sql, new Object[]{serverName, taskId});
    }


    public void deleteOldByTid(String taskId) {
        // Marks every row of the task deleted and keeps the rows themselves.
        String sql = "update server_machine set deleted = 1 where  task_id = ?";
        jdbcTemplate.update(sql, new Object[]{taskId});
    }
    public void deleteByTid(String taskId) {
        // Unlike deleteOldByTid, this removes the task's rows permanently, deleted or not.
        String sql = "delete from server_machine  where  task_id = ?";
        jdbcTemplate.update(sql, new Object[]{taskId});
    }



    public List<Map<String, Object>> getInstalledByServerName(String serverName) {
        // Installed rows of the service on every machine and in every task, each with its machine
        // ip added.
        String sql = "select sm.*, mi.ip\n" +
                "from server_machine sm,\n" +
                "     machine_info mi\n" +
                "where sm.deleted = 0\n" +
                "  and sm.machine_id = mi.id\n" +
                "  and sm.server_name = ?\n" +
                "  and status = 4";
        return jdbcTemplate.queryForList(sql, new Object[]{serverName});
    }


    public List<Map<String, Object>> queryHostByTypeAndName(String type,String serverName,int status) {
        // The four queryHostByTypeAndName overloads differ only in their filters and columns. This
        // one matches type, name and a given status across all tasks.
        String sql = "select mi.ip,sm.server_port\n" +
                "from server_machine sm,\n" +
                "     machine_info mi\n" +
                "where sm.deleted = 0\n" +
                "  and sm.machine_id = mi.id\n" +
                "  and server_type =  ?\n" +
                "  and server_name = ? and status = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{type,serverName,status});
    }


    public List<Map<String, Object>> queryHostByTypeAndName(String type,String serverName,String taskId) {
        // Matches type and name within one task, at any status.
        String sql = "select mi.ip,sm.server_port\n" +
                "from server_machine sm,\n" +
                "     machine_info mi\n" +
                "where sm.deleted = 0\n" +
                "  and sm.machine_id = mi.id\n" +
                "  and server_type =  ?\n" +
                "  and server_name = ? and task_id = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{type,serverName,taskId});
    }



    public List<Map<String, Object>> queryHostByTypeAndName(String serverName,int status) {
        // No server_type filter despite the name. It also returns machine_id and install_path,
        // besides ip and port.
        String sql = "select mi.ip,sm.server_port,sm.machine_id,sm.install_path\n" +
                "from server_machine sm,\n" +
                "     machine_info mi\n" +
                "where sm.deleted = 0\n" +
                "  and sm.machine_id = mi.id\n" +
                "  and server_name = ? and status = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{serverName,status});
    }

    public List<Map<String, Object>> queryHostByTypeAndName(String serverName,String taskId) {
        // Matches name within one task, at any status and type.
        String sql = "select mi.ip,sm.server_port\n" +
                "from server_machine sm,\n" +
                "     machine_info mi\n" +
                "where sm.deleted = 0\n" +
                "  and sm.machine_id = mi.id\n" +
                "  and server_name = ? and task_id = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{serverName,taskId});
    }


    public List<Map<String, Object>> getDBIdByName(String dbName) {
        // Database ids already bound to any enabled E10_MICRO service, in any task, whose logical
        // database is dbName.
        String sql = "select distinct db_id\n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where sm.deleted = 0\n" +
                "  and ms.deleted = 0\n" +
                "  and enable = 1\n" +
                "  and sm.server_name = ms.server_name\n" +
                "  and server_type = 'E10_MICRO'\n" +
                "  and db_id is not null\n" +
                "and main_db = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{dbName});
    }

    public void updateStatus(Integer status) {
        // Sets the status of every live row in all tasks. Rows already at 4 are left unchanged.
        String sql = "update server_machine set status = ? where deleted = 0 and status <> 4";
        jdbcTemplate.update(sql, new Object[]{status});
    }

    public void updateStatusByTid(Integer status,String taskId) {
        // Same as updateStatus, limited to one task.
        String sql = "update server_machine set status = ? where deleted = 0  and task_id = ? and status <> 4";
        jdbcTemplate.update(sql, new Object[]{status, taskId});
    }

    public void updateStatusByMachineIdAndServerName(Integer status, String machineId, String serverName) {
        // Targets one service on one machine, but across all tasks.
        String sql = "update server_machine set status = ? where deleted = 0 and machine_id = ? and server_name = ?";
        jdbcTemplate.update(sql, new Object[]{status, machineId, serverName});
    }

    public void updateServerName(String id, String name) {
        // Sets server_name and product_name to the same new value on one live row.
        String sql = "update server_machine set server_name = ?,product_name=? where deleted = 0 and id =?";
        jdbcTemplate.update(sql, new Object[]{name,name, id});
    }

    /**
     * True when the task has at least one live micro_server_detail row linked through server_id. A
     * non-blank group also requires group_name to match.
     */
    public boolean haveGroup(String taskId,String group) {
        String sql = "select *\n" +
                "from server_machine sm,\n" +
                "     micro_server_detail msd\n" +
                "where sm.id = msd.server_id\n" +
                "  and sm.deleted = 0\n" +
                "  and msd.deleted = 0\n" +
                "  and sm.task_id = ?\n";
        List<Map<String,Object>> mapList = new ArrayList<>();
        if (StringUtils.isNotBlank(group)) {
            // Appended straight after the trailing newline of the base SQL. The argument array has
            // to grow to match the extra placeholder.
            sql += "and group_name = ?";
            mapList = jdbcTemplate.queryForList(sql,new Object[]{taskId,group});
        } else {
            mapList = jdbcTemplate.queryForList(sql,new Object[]{taskId});
        }
        // The fully qualified commons-lang3 ObjectUtils is used because Spring's ObjectUtils
        // already holds that simple name in this file.
        return org.apache.commons.lang3.ObjectUtils.isNotEmpty(mapList);
    }

    public List<Map<String, Object>> getOldEb() {
        // Installed services, across all tasks, whose micro_server entry has include_eb = 1.
        String sql = "select sm.id,sm.server_name,ms.is_merge,ms.main_db,ms.data_id \n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where sm.deleted = 0\n" +
                "  and ms.deleted = 0\n" +
                "  and sm.server_name = ms.server_name\n" +
                "  and sm.status = 4\n" +
                "  and ms.include_eb = 1";
        return jdbcTemplate.queryForList(sql);
    }
    public Map<String,Object> getByServerId(String serverId) {
        String sql = "select * from server_machine where deleted = 0 and id = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, new Object[]{serverId});

        // With no live row for this id, the result is null, not an empty map.
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        return mapList.get(0);
    }


    public Map<String,Object> getByServerName(String serverName) {
        // Several columns are aliased to camelCase keys (machineId, serverPort, dbId, ...), while
        // status and server_type keep their column names. Only installed, enabled, live rows are
        // matched. When the service sits on several machines, the first row returned wins.
        String sql = "select sm.id,sm.machine_id machineId,server_name serverName,mf.ip , sm.server_port serverPort,sm.install_path installPath,sm.status,sm.db_id dbId,sm.server_type from server_machine sm,  machine_info mf where sm.machine_id = mf.id and sm.server_name = ? and sm.status = 4 and sm.enable = 1 and sm.deleted = 0";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, new Object[]{serverName});

        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }
        return mapList.get(0);
    }

    public List<Map<String, Object>> getDeletedByTid(String taskId) {
        // The inverse of most queries here: only soft-deleted rows of the task.
        String sql = "select * from server_machine where deleted = 1 and task_id = ?";
        return jdbcTemplate.queryForList(sql, new Object[]{taskId});
    }

    public List<String> queryCrossDBService(String taskId) {
        // Services of the task whose micro_server entry has cross_db = 1. Only micro_server is
        // filtered on deleted, so soft-deleted server_machine rows still count.
        String sql = "select distinct ms.server_name\n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where ms.deleted = 0\n" +
                "  and sm.server_name = ms.server_name\n" +
                "  and sm.task_id = ?\n" +
                "  and ms.cross_db = 1";

        List<String> query = new ArrayList<>();
        // Any exception thrown by the query is caught, and the still-empty list is returned in its
        // place.
        try {
            query = jdbcTemplate.query(sql, (resultSet, i) -> {
                return resultSet.getString(1);
            }, new Object[]{taskId});
            return query;

        } catch (Exception e) {
            return query;
        }
    }


    public List<String> getAllMachine(String taskId) {
        // Distinct machine ids used by the task's live rows.
        String sql = "select distinct machine_id from server_machine where deleted = 0 and task_id =?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, new Object[]{taskId});
        // No rows gives null, not an empty list.
        if (ObjectUtils.isEmpty(mapList)) {
            return null;
        }

        List<String> installMachineIdList = mapList.stream().map(map -> (String) map.get("machine_id")).collect(Collectors.toList());

        MachineInfo localMachine = MachineInfoManager.getInstance().getLocalMachine();
        //本地主机始终放在列表末尾
        installMachineIdList.remove(localMachine.getId());
        // The local machine is appended even when the task has no row on it. Example: [m1, local,
        // m2] becomes [m1, m2, local], and [m1] becomes [m1, local].
        installMachineIdList.add(localMachine.getId());
        return installMachineIdList;
    }





    public List<Map<String, Object>> queryDetailByTid(String taskId) {
        // Live server_machine rows of the task joined with their live micro_server_detail rows.
        // There is one map per detail row, with the columns of both tables merged.
        String sql = "select *\n" +
                "from server_machine sm,\n" +
                "     micro_server_detail msd\n" +
                "where sm.deleted = 0\n" +
                "  and msd.deleted = 0\n" +
                "  and sm.id = msd.server_id\n" +
                "  and sm.task_id =? ";

        return jdbcTemplate.queryForList(sql, new Object[]{taskId});
    }

    public List<Map<String, Object>> queryByTidAndDb(String taskId, String mainDb) {
        // Full rows from both tables for the task's services whose main_db equals mainDb.
        String sql = "select *\n" +
                "from server_machine sm,\n" +
                "     micro_server ms\n" +
                "where sm.deleted = 0\n" +
                "  and ms.deleted = 0\n" +
                "  and sm.server_name = ms.server_name\n" +
                "  and sm.task_id = ?\n" +
                "and ms.main_db = ?;";
        return jdbcTemplate.queryForList(sql,new Object[]{taskId,mainDb});
    }

    public List<Map<String, Object>> queryByServerName(String serverName) {
        // Installed, enabled E10_MICRO rows of the service across all tasks; queryByServerNameNew
        // below drops the type filter.
        String sql = "select * from server_machine where deleted = 0 and server_type='E10_MICRO' AND server_name = ? AND status = 4 AND enable =1";
        return jdbcTemplate.queryForList(sql,new Object[]{serverName});
    }
    public List<Map<String, Object>> queryByServerNameNew(String serverName) {
        String sql = "select * from server_machine where deleted = 0  AND server_name = ? AND status = 4 AND enable =1";
        return jdbcTemplate.queryForList(sql,new Object[]{serverName});
    }


    public List<Map<String, Object>> queryByServerNameAndMid(String serverName, String machineId) {
        // Installed, enabled rows of the service on one machine, across tasks.
        String sql = "select * from server_machine where deleted = 0  AND server_name = ? AND machine_id= ? and status = 4 AND enable =1";
        return jdbcTemplate.queryForList(sql,new Object[]{serverName, machineId});
    }

    public List<Map<String, Object>> queryByTaskId(String taskId) {
        // Every installed, enabled row of the task, whatever its type.
        String sql = "select * from server_machine where deleted = 0 AND task_id = ? AND status = 4 AND enable =1";
        return jdbcTemplate.queryForList(sql,new Object[]{taskId});
    }

    /**
     * 关联MACHINE_INFO表，isDeleted is null，enable =1
     * 筛选已安装的主机资源：所有server_type = E10_MICRO 的主机资源 + e10-front 的主机资源 +
     * 排除 ecode-ide，weaver-serverless，weaver-im，weaver-im-leveldb，weaver-gateway，weaver-open-gateway 的主机资源
     * 之和
     */
    public List<String> getE10_MicroAndE10FrontMachineInfo(String taskId) {
        // The subquery picks the machines of the task; the outer query keeps only enabled
        // MACHINE_INFO rows whose isDeleted is null. Because of SELECT *, the row mapper's
        // getString(1) returns whichever column comes first in MACHINE_INFO.
        String sql = "select *\n" +
                "from MACHINE_INFO\n" +
                "where enable = '1'\n" +
                "  and isDeleted is null\n" +
                "  and id in (select distinct machine_id\n" +
                "             from server_machine\n" +
                "             where deleted = 0\n" +
                "               and task_id = ?\n" +
                "               and ((server_type = 'E10_MICRO' and\n" +
                "                     server_name not in\n" +
                "                     ('ecode-ide', 'weaver-serverless', 'weaver-im', 'weaver-im-leveldb', 'weaver-gateway',\n" +
                "                      'weaver-open-gateway')) or\n" +
                "                    server_name = 'e10-front'));";

        List<String> query = new ArrayList<>();
        // Failures are swallowed here, and an empty list is returned instead.
        try {
            query = jdbcTemplate.query(sql, (resultSet, i) -> {
                return resultSet.getString(1);
            }, new Object[]{taskId});
            return query;

        } catch (Exception e) {
            return query;
        }
    }
}
