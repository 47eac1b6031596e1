/*
 * Reads and writes micro-service installation data through one shared JdbcTemplate: the
 * micro_server catalogue of services, the server_machine table of per-machine placements, and a
 * few neighbouring tables such as server_install, merge_module, need_edit_prop and
 * server_install_task. The JdbcTemplate is pulled from the Spring context when the class loads, so
 * that context must be ready before getInstance is first called. The lazily built singleton's
 * constructor copies every live micro_server row into InstallConstant.SERVER_MAP; later calls read
 * and write the database directly. Most methods run one parameterized statement and return raw row
 * maps, counts, or a boolean built from the affected-row count, choosing SQL per platform database
 * (Oracle, PostgreSQL, H2 or the default backtick/group_concat dialect). Removal is mostly logical
 * (deleted = 1), but a few methods issue real DELETE statements.
 */
package weaver.monitor.rule.common.ui.manage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerRelation;
import weaver.monitor.rule.common.entity.install.MicroServerDetail;
import weaver.monitor.rule.common.entity.install.ServerInstallTask;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.bean.ServerMachine;
import weaver.monitor.rule.common.ui.services.MicroServerDetailService;
import weaver.monitor.rule.common.ui.services.impl.MicroServerDetailServiceImpl;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 这个类是指导微服务安装的运行逻辑。该类和其他Manager类似
 */
public class MicroServerManager {

    /**
     * Shared by every method of the singleton and assigned once by the static block below; every
     * query fails with a NullPointerException if it is still null.
     */
    private static JdbcTemplate jdbcTemplate;

    static {
        // Runs when the class is first loaded, which is normally the first getInstance call, so
        // the Spring context must already hold a JdbcTemplate bean at that point.
        jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
    }

    //这个类负责缓存初始化
    private MicroServerManager(){
        // A failure while loading the cache is logged and swallowed so the singleton is still
        // created; SERVER_MAP may then be empty or only partly filled, and nothing retries the
        // load.
        try{
            //实体缓存
            initCache();
        }catch (Exception e) {
            LogUtil.writeErrorLog("initCache异常，原因：", e);
        }
    }

    /**
     * Public and unguarded: calling it again re-reads micro_server and overwrites entries by
     * server name, but entries for services deleted since the last load stay in the map because
     * nothing clears it first.
     */
    public void initCache() {
        //1 获取所有的ServerRelation
        List<ServerRelation> serverRelations = getAll();
        //2 把所有的ServerRelation转换缓存中的Map<String,ServerRelation>
        for (ServerRelation serverRelation : serverRelations) {
            // The map is keyed by server name, so when several live rows share a name (for example
            // the same service under different tasks) the one returned last by getAll wins.
            InstallConstant.SERVER_MAP.put(serverRelation.getServerName(), serverRelation);
        }
    }

    /**
     * 查询单机版的task_id，如果存在，因为单机不允许有两条记录，所以只能有一条
     * @return
     */
    public String selectAloneTaskIdForUp() {
        // Only finished standalone tasks (status 4, not deleted) are considered, newest
        // create_time first, so the first element is the most recent one.
        String sql = "select task_id from server_install_task where deploy='standalone' and status=4 and deleted=0 ORDER BY create_time desc";
        List<String> query1 = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));

        // With no matching task the list is empty and get(0) throws IndexOutOfBoundsException, so
        // callers must only use this when such a task is known to exist.
        return query1.get(0);
    }

    /**
     * 不同taskid 如果serverName存在此时实例tab，则false
     * 同一个taskid 如果serverName存在此时实例tab，则true
     * serverName不存在此时实例tab，则false
     * @param serverName
     * @param taskId
     * @return
     */
    public boolean HashAddServerInstallInfo(String serverName, String taskId) {
        String sql = "select count(server_name) from server_install where server_name=? and task_id=?";
        // A count query always returns exactly one row, so queryForObject yields a number; any
        // value above zero means server_install already holds this exact server name and task
        // pair.
        Integer count = jdbcTemplate.queryForObject(sql, new Object[]{serverName, taskId}, Integer.class);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     *首次新增表1记录
     * @param id
     * @param serverName
     * @param taskId
     * @return
     */
    public boolean saveAddServerInstallInfo(String id, String serverName,String taskId) {
        // module is fixed to 'E10' and merge_status to '1'; only id, server name and task vary. A
        // database error is thrown by JdbcTemplate as an exception instead of producing false, so
        // false only means the insert touched a row count other than one.
        String sql = "insert into server_install(id,server_name,module,merge_status,task_id) values(?,?,'E10','1',?)";
        int update = jdbcTemplate.update(sql, new Object[]{id,serverName,taskId});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     * 新增表2
     * @param taskId
     * @param moduleInclude
     * @param serverName
     * @param dbName
     * @param dbInclude
     * @return
     */
    public boolean saveAddMergeModule(String taskId, String moduleInclude, String serverName,String dbName,String dbInclude) {
            // module_name and service_name are fixed to 'E10', deleted to 0 and merge_status to 1;
            // the serverName argument lands in service_include, the column that
            // tombstoneMergeModuleByNameAndTaskId later matches on.
            String sql = "insert into merge_module(task_id,module_name,module_include,service_name,service_include,db_name,db_include,deleted,merge_status) values(?,'E10',?,'E10',?,?,?,0,1)";
            int update = jdbcTemplate.update(sql, new Object[]{taskId, moduleInclude, serverName,dbName,dbInclude});
            if (update == 1) {
                return true;
            }
            return false;
    }

    /**
     * 内部类
     */
    public static class MicroServerManagerInstance {
        /**
         * Holder idiom: the JVM initializes this nested class only when getInstance first reads
         * the field, which gives lazy construction that is thread-safe without explicit locking.
         */
        private final static MicroServerManager microServerManager = new MicroServerManager();
    }

    /**
     * 获取单例对象
     *
     * @return
     */
    public static MicroServerManager getInstance() {
        return MicroServerManagerInstance.microServerManager;
    }

    /**
     * 获取所有的ServerRelation
     * @return
     */
    public List<ServerRelation> getAll() {
        StringBuilder sql = new StringBuilder();
        // No ORDER BY, so the order of the returned relations, and therefore which duplicate name
        // wins in SERVER_MAP, depends on the database.
        sql.append("select * from micro_server where deleted = 0 ");

        List<Map<String, Object>> sqlRs = jdbcTemplate.queryForList(sql.toString());
        List<ServerRelation> rs = new ArrayList<>();
        // Each row is converted in its own try block: a row whose column values have unexpected
        // Java types throws ClassCastException, is printed and skipped, and the remaining rows are
        // still returned.
        for (Map<String, Object> ms : sqlRs) {
            try {
                ServerRelation serverRelation = new ServerRelation();
                serverRelation.setServerName((String) ms.get("server_name"));
                serverRelation.setChineseName((String) ms.get("chinese_name"));
                // A null data_id becomes an empty string before splitting, which yields a
                // one-element list holding "" rather than an empty list;
                // "a.properties,b.properties" gives two entries. The ArrayList copy makes the
                // fixed-size Arrays.asList result modifiable.
                serverRelation.setDataId(new ArrayList<>(Arrays.asList((ms.get("data_id") == null ? "" : (String) ms.get("data_id")).split(","))));
                serverRelation.setDesc((String) ms.get("desc"));
                // The cast only succeeds when the driver returns init_xmx as a Long; any other
                // numeric type throws ClassCastException and the whole row is dropped by the catch
                // below.
                serverRelation.setInitXmx((Long) ms.get("init_xmx"));
                serverRelation.setMainDBName(new ArrayList<>(Arrays.asList((ms.get("main_db") == null ? "" : (String) ms.get("main_db")).split(","))));
                serverRelation.setModuleName((String) ms.get("module"));
                // is_need can arrive as Integer (1 means true) or Boolean depending on the column
                // type and driver; any other type, such as Long or BigDecimal, matches neither
                // test and leaves the need flag at the bean's default.
                if (ms.get("is_need") instanceof Integer) {
                    serverRelation.setNeed(((Integer) ms.get("is_need")).intValue() == 1);
                }
                if (ms.get("is_need") instanceof Boolean) {
                    serverRelation.setNeed(((Boolean) ms.get("is_need")).booleanValue());
                }
                serverRelation.setPackageName((String) ms.get("package_name"));
                // The product_name column fills the projectName property; saveMicroServerBatch
                // writes getProjectName back into product_name, keeping the pair symmetric.
                serverRelation.setProjectName((String) ms.get("product_name"));
                rs.add(serverRelation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    /**
     * 保存ms和机器关联的数据
     * @param serverMachine
     * @return
     */
    public boolean saveServerAndMachine(ServerMachine serverMachine){
        // The caller must supply the id; columns not listed here, such as status, deleted, enable
        // and db_bind, take whatever the table definition gives them. True only when exactly one
        // row was inserted.
        String sql = "insert into server_machine(id,server_type,server_name,product_name,machine_id,task_id,server_port,install_path) values(?,?,?,?,?,?,?,?)";
        int update = jdbcTemplate.update(sql, new Object[]{
                serverMachine.getId(),
                serverMachine.getServerType(),
                serverMachine.getServerName(),
                serverMachine.getProductName(),
                serverMachine.getMachineId(),
                serverMachine.getTaskId(),
                serverMachine.getServerPort(),
                serverMachine.getInstallPath()
        });
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     * 批量保存保存ms和机器关联的数据
     * @param serverMachineList
     * @return
     */
    public boolean saveServerAndMachineBatch(List<ServerMachine> serverMachineList){
        // One argument array per machine, in the same column order as the insert statement below.
        List<Object[]> batchArgs = new ArrayList<>();
        for (ServerMachine serverMachine : serverMachineList) {
            batchArgs.add(new Object[]{
                    serverMachine.getId(),
                    serverMachine.getServerType(),
                    serverMachine.getServerName(),
                    serverMachine.getProductName(),
                    serverMachine.getMachineId(),
                    serverMachine.getTaskId(),
                    serverMachine.getServerPort(),
                    serverMachine.getInstallPath()
            });
        }
        String sql = "insert into server_machine(id,server_type,server_name,product_name,machine_id,task_id,server_port,install_path) values(?,?,?,?,?,?,?,?)";
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        // batchUpdate returns one entry per argument set, so this comparison holds whenever the
        // batch completes; the per-row counts are not inspected, and database errors surface as
        // exceptions instead of false.
        if (ints.length == batchArgs.size()) {
            return true;
        }
        return false;
    }


    /**
     * 根据服务名，墓碑掉一个micro_server记录
     * @param serviceName
     */
    public void tombstoneMicroServerByName(String serviceName){
        // Tombstones every micro_server row with this name, regardless of task, merge flag or
        // current deleted state.
        String sql = "update micro_server set deleted = 1 where server_name = ?";
        jdbcTemplate.update(sql,new Object[]{serviceName});
    }

    /**
     * 将指定task_id下包含该服务的merge_module记录的deleted设置为1
     * @param serviceName
     * @param taskId
     */
    public void tombstoneMergeModuleByNameAndTaskId(String serviceName,String taskId){
        // Only live merge_module rows of the given task whose service_include equals the name are
        // tombstoned; the same service included under other tasks is untouched.
        String sql = "update merge_module set deleted=1 where deleted=0 and service_include=? and task_id=?;";
        jdbcTemplate.update(sql,new Object[]{serviceName,taskId});
    }


    /**
     * 逻辑删除 ms 表中所有非合并的实例记录
     */
    public void deleteMicroServer() {
        // Only non-merged catalogue rows (is_merge = 0) are tombstoned, so merged rows written by
        // saveMicroServerBatch with isMerge 1 survive; rows whose is_merge is NULL are also left
        // alone because NULL = 0 is not true.
        String sql = "update micro_server set deleted = 1 where is_merge = 0";
        jdbcTemplate.update(sql);
    }

    /**
     * Same non-merged filter as the no-argument overload, narrowed to one service name.
     */
    public void deleteMicroServer( String serviceName) {
        String sql = "update micro_server set deleted = 1 where is_merge = 0 and server_name = ?";
        jdbcTemplate.update(sql, new Object[]{serviceName});
    }

    /**
     * 根据任务id删除除 taskId 之外，其余的 服务名相同 的ms记录
     *
     * @param taskId
     * @param serviceName
     */
    public void deleteMicroServerOther(String serviceName,String taskId) {
        // Keeps the rows of the given task and tombstones the same name under every other task,
        // merged or not; rows whose task_id is NULL are not matched because NULL <> ? is never
        // true in SQL.
        String sql = "update micro_server set deleted = 1 where  server_name = ? and task_id <> ?";
        jdbcTemplate.update(sql, new Object[]{serviceName, taskId});
    }

    /**
     * 根据任务id删除所有 taskId 包含的  服务名相同 的ms记录
     *
     * @param taskId
     * @param serviceName
     */
    public void deleteMicroServerByTid(String serviceName,String taskId) {
        // Both deleteMicroServerByTid overloads only set deleted = 1; deleteByTid and
        // deleteByServicName, by contrast, physically remove rows.
        String sql = "update micro_server set deleted = 1 where  server_name = ? and task_id = ?";
        jdbcTemplate.update(sql, new Object[]{serviceName, taskId});
    }

    /**
     * 根据任务id删除所有 taskId 包含的ms记录
     *
     * @param taskId
     */
    public void deleteMicroServerByTid(String taskId) {
        String sql = "update micro_server set deleted = 1 where   task_id = ?";
        // Tombstones every catalogue row of the task, merged and non-merged alike.
        jdbcTemplate.update(sql, new Object[]{taskId});
    }


    /**
     * 根据服务名删除
     *
     * @param serviceName
     */
    public void deleteMicroServerByName(String serviceName) {
        // Physical delete of every row with this name, including already tombstoned and merged
        // rows, so nothing of that service remains in micro_server afterwards.
        String sql = "delete from micro_server  where server_name = ?";
        jdbcTemplate.update(sql, new Object[]{serviceName});
    }

    /**
     * 根据任务id删除合并的记录
     *
     * @param taskId
     */
    public void deleteByTid(String taskId) {
        // Physically removes only the merged rows (is_merge = 1) of the task; its non-merged rows
        // stay in place.
        String sql = "delete from micro_server  where task_id = ? and is_merge = 1";
        jdbcTemplate.update(sql, new Object[]{taskId});
    }

    /**
     * 批量保存 micro_server 信息
     *
     * @param serverRelationList
     * @return
     */
    public boolean saveMicroServerBatch(List<ServerRelation> serverRelationList) {
        // Delegates with isMerge 0, so rows written through this overload count as ordinary
        // non-merged services.
        return saveMicroServerBatch(serverRelationList, 0);
    }

    /**
     * Builds one insert per relation, each with a fresh id, and runs them as a single batch whose
     * SQL differs by database only in how the desc column is quoted. It writes back defaults into
     * the caller's objects (isEBAlone and needCrossDb become "0" when null) and folds the public
     * and optional service dependencies into one comma-joined dependent_service value, public ones
     * first.
     */
    public boolean saveMicroServerBatch(List<ServerRelation> serverRelationList, Integer isMerge) {
        List<Object[]> batchArgs = new ArrayList<>();
        for (ServerRelation serverRelation : serverRelationList) {
            List<String> depentService = new ArrayList<>();
            List<String> publicServices = serverRelation.getRelianceOnPublicServices();
            // A list holding a single blank string counts as empty, matching the [""] that getAll
            // produces when it splits an empty column; ["a","b"] is added, [""] is skipped, while
            // [" ","x"] is kept whole because only the one-element case is tested.
            if (ObjectUtils.isNotEmpty(publicServices) && !(publicServices.size() == 1 && StringUtils.isBlank(publicServices.get(0)))) {
                depentService.addAll(publicServices);
            }
            List<String> optionalServices = serverRelation.getRelianceOnOptionalServices();
            if (ObjectUtils.isNotEmpty(optionalServices) && !(optionalServices.size() == 1 && StringUtils.isBlank(optionalServices.get(0)))) {
                depentService.addAll(optionalServices);
            }

            // The defaults are written into the caller's object and parsed with Integer.parseInt
            // further down; any non-numeric value, for example "Y", throws NumberFormatException
            // before the batch runs, so no row of the list is inserted.
            if(serverRelation.getIsEBAlone() == null){
                serverRelation.setIsEBAlone("0");
            }

            if(serverRelation.getNeedCrossDb() == null){
                serverRelation.setNeedCrossDb("0");
            }
            // A 32-character hex key: the random UUID text with its four hyphens removed.
            String id = UUID.randomUUID().toString().replace("-","");

            // Values follow the column list of the insert: projectName goes to product_name and
            // allinoneInstallationMode to if_merge. String.join throws NullPointerException when
            // getDataId, getMainDBName or getFrontModule returns null, so callers must supply
            // lists, possibly empty.
            batchArgs.add(new Object[]{
                    id,
                    serverRelation.getServerName(),
                    serverRelation.getProjectName(),
                    String.join(",", serverRelation.getDataId()),
                    serverRelation.getChineseName(),
                    serverRelation.getDesc(),
                    serverRelation.getInitXmx(),
                    serverRelation.getModuleName(),
                    serverRelation.getPackageName(),
                    serverRelation.isNeed(),
                    String.join(",", serverRelation.getMainDBName()),
                    String.join(",", depentService),
                    String.join(",", serverRelation.getFrontModule()),
                    isMerge,
                    serverRelation.getIfAllinone(),
                    serverRelation.getAllinoneInstallationMode(),
                    serverRelation.getTaskId(),
                    serverRelation.getProjectType(),
                    Integer.parseInt(serverRelation.getIsEBAlone()),
                    Integer.parseInt(serverRelation.getNeedCrossDb())
            });
        }

        String sql;
        // desc is a reserved word, so Oracle and PostgreSQL get double quotes and other databases
        // backticks; the 20 columns and 20 placeholders are otherwise identical in both
        // statements.
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG){
            sql = "insert into micro_server (id, server_name, product_name, data_id, chinese_name, \"desc\", init_xmx, module, package_name,is_need,main_db,dependent_service,front_module,is_merge,if_allinone,if_merge,task_id,project_type,is_eb_alone,cross_db) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }else{
            sql = "insert into micro_server (id, server_name, product_name, data_id, chinese_name, `desc`, init_xmx, module, package_name,is_need,main_db,dependent_service,front_module,is_merge,if_allinone,if_merge,task_id,project_type,is_eb_alone,cross_db) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
        // Same completion check as saveServerAndMachineBatch: the returned array length equals the
        // number of argument sets whenever the batch finishes.
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        if (ints.length == batchArgs.size()) {
            return true;
        }
        return false;
    }

    /**
     * 保存 micro_server 信息
     *
     * @param serverRelation
     * @param isMerge
     * @return
     */
    public boolean saveMicroServer(ServerRelation serverRelation, Integer isMerge) {
        // Wrapping the single relation in a list reuses the batch path, so the same defaults, id
        // generation and dialect choice apply to one-off inserts.
        List<ServerRelation> serverRelationList = new ArrayList<>();
        serverRelationList.add(serverRelation);
        return saveMicroServerBatch(serverRelationList, isMerge);
    }

    /**
     * 根据服务名和任务号查询，并真删除,确保不会重复
     */
    public void deleteByServicName(String taskId, String serviceName) {
        // The signature takes taskId first but the values are bound as server name then task,
        // matching the placeholder order; the delete is physical and covers tombstoned rows too.
        String sql = "delete from micro_server where server_name = ? and task_id=?";
        jdbcTemplate.update(sql, new Object[]{serviceName, taskId});
    }


    /**
     * 根据taskId 和 实例名 进行删除 ms_machine
     *
     * @param taskId
     * @param serverName
     */
    public void deleteByServerNameAndTid(String taskId, String serverName) {
        // Logical delete of every server_machine placement of this service in the task, whatever
        // its type or status.
        String sql = "update  server_machine set deleted = 1 where task_id = ? and server_name = ?";
        jdbcTemplate.update(sql, new Object[]{taskId, serverName});
    }

    /**
     * 根据taskId、实例名和类型逻辑删除 server_machine 记录
     * @param taskId
     * @param serverName
     * @param serverType
     */
    public void deleteByServerNameAndTidAndType(String taskId, String serverName,String serverType) {
        // Same as deleteByServerNameAndTid but limited to one server_type, so placements of other
        // types under the same name stay live.
        String sql = "update  server_machine set deleted = 1 where task_id = ? and server_name = ? and server_type = ?";
        jdbcTemplate.update(sql, new Object[]{taskId, serverName,serverType});
    }

    /**
     * 根据serviceName 删除指定task id以外的原数据
     *
     * @param taskId
     * @param serverName
     */
    public void deleteOldByName(String taskId, String serverName) {
        // server_machine counterpart of deleteMicroServerOther: keeps this task's placements of
        // the service and tombstones the rest; rows with a NULL task_id are not matched.
        String sql = "update  server_machine set deleted = 1 where task_id <> ? and server_name = ?";
        jdbcTemplate.update(sql, new Object[]{taskId, serverName});
    }

    /**
     * 根据taskId 和类型 物理删除server_machine记录
     *
     * @param taskId
     * @param serverType
     */
    public void physicalDeleteByServerTypeAndTid(String taskId, String serverType) {
        // Physical removal of every placement of the type in the task, including rows already
        // tombstoned.
        String sql = "delete from server_machine where task_id = ? and server_type = ?";
        jdbcTemplate.update(sql, new Object[]{taskId, serverType});
    }

    /**
     * im服务的dataId是： weaver-im.properties
     */
    public void updateIMDATAID(){
        // Fixed name and value; rewrites data_id on every row with that server name, deleted or
        // not, so it can also undo edits made through other methods.
        String sql = "update micro_server set data_id='weaver-im.properties' where server_name='weaver-im'";
        jdbcTemplate.update(sql);
    }

    /**
     * 根据task_id 查询 安装的 机器信息
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryByTaskId(String taskId, String serverType, int status) {
        // The inner join with machine_info supplies the ip and drops any placement whose machine
        // row is missing; only live placements with exactly the given status are returned.
        String sql = "select sm.id, sm.machine_id, sm.server_type, sm.server_name, sm.product_name, sm.server_port,sm.install_path, mf.ip\n" +
                "from server_machine sm,\n" +
                "     machine_info mf\n" +
                "where sm.deleted = 0\n" +
                "  and sm.machine_id = mf.id\n" +
                "  and task_id = ?\n" +
                "  and server_type = ?\n" +
                "  and status = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId, serverType, status);
        return maps;
    }

    public List<Map<String, Object>> queryByTaskIdAndServerName(String taskId, String serverType, int status,String serverName) {
        String sql = "select sm.id, sm.machine_id, sm.server_type, sm.server_name, sm.product_name, sm.server_port,sm.install_path, mf.ip\n" +
                "from server_machine sm,\n" +
                "     machine_info mf\n" +
                "where sm.deleted = 0\n" +
                "  and sm.machine_id = mf.id\n" +
                "  and task_id = ?\n" +
                "  and server_type = ?\n" +
                "  and sm.server_name = ?\n" +
                "  and status = ?";
        // Values are bound as task, type, name, status to follow the placeholders, which differs
        // from the method's parameter order.
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId, serverType, serverName,status);
        return maps;
    }

    /**
     * 根据taskid 和 type 查询所有服务器
     *
     * @return
     */
    public List<Map<String, Object>> queryAllByTaskIdAndType(String taskId, String serverType) {
        // Unlike queryByTaskId this returns every status and includes the status column; rows are
        // sorted by service name and then ip so that repeated calls list placements in the same
        // order.
        String sql = "select sm.id,sm.machine_id,sm.server_type,sm.server_name,sm.product_name,sm.status,sm.server_port,mf.ip,sm.install_path " +
                " from server_machine sm,machine_info mf where  sm.machine_id = mf.id and  sm.deleted = 0  and task_id = ? and server_type = ? order by sm.server_name,mf.ip";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId, serverType);
        return maps;
    }

    /**
     * 查询安装成功的微服务实例列表
     * @param serverName
     * @return
     */
    public List<Map<String, Object>> queryByLastTaskAndServerName(String serverName) {
        try {
            String sql = "";
            // enable needs backticks only in the default dialect. Any database error is printed
            // and turned into null, so callers must check for null as well as for an empty list.
            if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG){
                sql = "select sm.*,mi.ip,mi.machine_name from server_machine sm,machine_info mi where sm.machine_id=mi.id and sm.server_name=? and sm.status=4  and sm.enable=1 and sm.deleted=0";
            }else{
                sql = "select sm.*,mi.ip,mi.machine_name from server_machine sm,machine_info mi where sm.machine_id=mi.id and sm.server_name=? and sm.status=4  and sm.`enable`=1 and sm.deleted=0";
            }
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,  serverName);
            return maps;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据 taskId 查占用端口情况
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryIpAndPortByTaskIdGroupByServerName(String taskId) {
        String sql = "";
        // One row per service of the task, with every live placement joined as ip:port; two
        // instances give ips like "hostA:8080,hostB:8081". The aggregate differs per dialect:
        // wm_concat on Oracle, string_agg with a comma on PostgreSQL, group_concat otherwise.
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            sql = "select server_name, wm_concat(concat(mf.ip, ':', sm.server_port)) ips " +
                    "from server_machine sm," +
                    "     machine_info mf " +
                    "where sm.machine_id = mf.id " +
                    "  and sm.deleted = 0 " +
                    "  and task_id = ? " +
                    "group by server_name";
        }else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select server_name, string_agg(( concat ( mf.ip, ':', sm.server_port )) ,',') ips " +
                    "from server_machine sm," +
                    "     machine_info mf " +
                    "where sm.machine_id = mf.id " +
                    "  and sm.deleted = 0 " +
                    "  and task_id = ? " +
                    "group by server_name";
        }else {
            sql = "select server_name, group_concat(concat(mf.ip, ':', sm.server_port)) ips " +
                    "from server_machine sm," +
                    "     machine_info mf " +
                    "where sm.machine_id = mf.id " +
                    "  and sm.deleted = 0 " +
                    "  and task_id = ? " +
                    "group by server_name";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        return maps;
    }

    /**
     * 根据任务id和实例名查询实例信息
     * @param taskId
     * @param serverType
     * @return
     */
    public List<Map<String, Object>> queryByTaskIdAndServerName(String taskId, String serverType) {
        // The second argument, named serverType, is bound to server_name; rows come back ordered
        // by status.
        String sql = "select sm.id,sm.machine_id,sm.server_type,sm.server_name,sm.product_name,sm.status,sm.server_port,sm.install_path,mf.ip " +
                "from server_machine sm,machine_info mf where  sm.machine_id = mf.id and  sm.deleted = 0  and task_id = ? and server_name = ? order by status";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,taskId, serverType);
        return maps;
    }

    /**
     * 根据实例名 查所有的机器信息，跨taskID
     * @param serverType
     * @return
     */
    public List<Map<String, Object>> queryInfoByServerName(String serverType) {
        // Same columns as the task-scoped lookup but across every task, so a service installed in
        // several tasks yields placements from all of them.
        String sql = "select sm.id,sm.machine_id,sm.server_type,sm.server_name,sm.product_name,sm.status,sm.server_port,sm.install_path,mf.ip " +
                "from server_machine sm,machine_info mf where  sm.machine_id = mf.id and  sm.deleted = 0  and server_name = ? order by status";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,serverType);
        return maps;
    }

    /**
     * 根据 taskid 和type 查询微服务信息
     * 分组字段安装到了机器上，生成安装脚本使用
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryMicroByTaskId(String taskId, String serverType) {
        // Groups placements by machine so each row carries the comma-joined ids and product names
        // of everything on one machine, with no deleted filter. Oracle and PostgreSQL also group
        // by type and status, so a machine whose placements differ in status yields several rows
        // there, while the default dialect groups by machine alone.
        String sql = "";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            sql = "select wm_concat(id) ids, machine_id, server_type,status, wm_concat(product_name) product_name" +
                    " from server_machine where task_id = ? and server_type = ? group by machine_id,machine_id, server_type,status";
        }else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select string_agg(ID, ',') ids, machine_id, server_type,status, string_agg(product_name, ',') product_name" +
                    " from server_machine where task_id = ? and server_type = ? group by machine_id,machine_id, server_type,status";
        }else {
            sql = "select group_concat(id) ids, machine_id, server_type,status, group_concat(product_name) product_name" +
                    " from server_machine where task_id = ? and server_type = ? group by machine_id";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId, serverType);
        return maps;
    }

    /**
     * 根据 type 和逗号分隔的机器id 查询微服务信息
     *
     * @param serverType
     * @return
     */
    public List<Map<String, Object>> queryMicroByType(String serverType,String machineIds) {
        // Runs one query per id instead of an IN list; single quotes are stripped from each id, so
        // "'m1','m2'" and "m1,m2" give the same lookups. Results are appended in the order the ids
        // appear, and tombstoned placements are included.
        String sql = "select * from server_machine where server_type = ? and machine_id = ?";
        String[] split = machineIds.split(",");
        List<Map<String, Object>> resultMaps = new ArrayList<>();
        for (String s : split) {
            List<Map<String,Object>> maps = jdbcTemplate.queryForList(sql, serverType,s.replace("'",""));
            if (ObjectUtils.isNotEmpty(maps)) {
                resultMaps.addAll(maps);
            }
        }
        return resultMaps;
    }

    public List<Map<String, Object>> queryMicroByType(String serverType) {
        // Every placement of the type across all tasks, including deleted and disabled ones.
        String sql = "select * from server_machine where server_type = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, serverType);
        return maps;
    }

    /**
     * 根据sname 查询这个实例，只查询最新的这一条
     *
     * @param serverName
     * @return
     */
    public List<Map<String, Object>> queryByServerName(String serverName) {
        // Sorted by create_time descending with limit 1, so the list holds at most the newest
        // live, enabled placement of the service together with its machine's ip.
        String sql = "select s.*,m.ip ip from server_machine s,machine_info m where s.machine_id=m.id and server_name=? and s.deleted=0 and s.enable = 1 order by s.create_time desc limit 1";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{serverName});
        return maps;
    }

    public List<Map<String, Object>> queryAllByServerName(String serverName) {
        // Reads the micro_server catalogue, not server_machine, and returns every live row of that
        // name across tasks and merge states.
        String sql = "select * from micro_server where server_name=? and deleted=0";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{serverName});
        return maps;
    }

    /**
     * 根据机器id，查询已安装实例名称
     * @param machineId
     * @return
     */
    public List<Map<String, Object>> queryByMachineId(String machineId) {
        // The m.enable = 1 test sits in WHERE, so placements without a matching machine row are
        // removed even though the join is a left join. Results favour higher status, then type,
        // then newest, and at most six rows are returned.
        String sql = "select s.*,m.ip from server_machine s left join machine_info m on s.machine_id=m.id where  status>0 and s.deleted=0 and s.enable=1 " +
                "and m.enable=1 and machine_id=? order by status desc,server_type asc,create_time desc limit 6";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{machineId});
        return maps;
    }

    /**
     * 根据机器id和实例名称查询
     * @param machineId
     * @param serverName
     * @return
     */
    public List<Map<String, Object>> queryByMachineIdAndServerName(String machineId,String serverName) {
        // enable is compared with the string '1' and no deleted filter is applied, so tombstoned
        // placements on the machine are returned too.
        String sql = "SELECT * FROM server_machine where machine_id=? and server_name=? and enable='1'";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{machineId,serverName});
        return maps;
    }

    /**
     * 根据 task_id 查询server信息
     *
     * @param taskId
     * @return
     */
    public List<ServerMachine> queryAllServerByTaskId(String taskId) {
        // BeanPropertyRowMapper maps snake_case columns such as machine_id onto camelCase
        // properties like machineId; columns without a matching property are ignored.
        RowMapper<ServerMachine> rowMapper = BeanPropertyRowMapper.newInstance(ServerMachine.class);

        // 'E10_MICRO' marks micro-service instances; other rows in the same table, such as
        // 'around_server' tool entries, are excluded here.
        String sql = "SELECT * FROM server_machine where deleted = 0 and server_type ='E10_MICRO' and task_id = ?";

        List<ServerMachine> serverMachines = jdbcTemplate.query(sql, rowMapper, taskId);

        return serverMachines;
    }

    /**
     * 根据 status 获取 serverMachine 信息
     * @param status
     * @return
     */
    public List<ServerMachine> queryAllServerByStatus(Integer status) {
        RowMapper<ServerMachine> rowMapper = BeanPropertyRowMapper.newInstance(ServerMachine.class);

        String sql = "SELECT * FROM server_machine where status = ? and server_type ='E10_MICRO' " +
                "and deleted = 0 and enable = 1";

        // Only live, enabled micro-service instances with exactly the given status, across all
        // tasks.
        List<ServerMachine> serverMachines = jdbcTemplate.query(sql, rowMapper, status);

        return serverMachines;
    }

    /**
     * 查询某一状态的周边工具
     * @param status
     * @return
     */
    public List<ServerMachine> queryAllAroundServerByStatus(Integer status) {
        RowMapper<ServerMachine> rowMapper = BeanPropertyRowMapper.newInstance(ServerMachine.class);

        // Same filters as queryAllServerByStatus but for 'around_server' entries instead of
        // 'E10_MICRO' instances.
        String sql = "SELECT * FROM server_machine where status = ? and server_type ='around_server' " +
                "and deleted = 0 and enable = 1";

        List<ServerMachine> serverMachines = jdbcTemplate.query(sql, rowMapper, status);

        return serverMachines;
    }

    /**
     * 查询所有安装成功的微服务
     * @return
     */
    public List<ServerMachine> queryAllServerInUse() {
        RowMapper<ServerMachine> rowMapper = BeanPropertyRowMapper.newInstance(ServerMachine.class);

        // Status 4 is the value this class tests whenever it looks for successfully installed
        // placements; this query ignores enable, unlike queryAllServerByStatus.
        String sql = "SELECT * FROM server_machine where deleted = 0 and server_type ='E10_MICRO' and status = 4";

        List<ServerMachine> serverMachines = jdbcTemplate.query(sql, rowMapper);

        return serverMachines;
    }

    /**
     * 根据任务号和实例名获取所有实例
     */
    public List<Map<String, Object>> queryByTidAndSNameAndMid(String taskId, String serverName, String machineId) {
        // Narrows the task and service lookup to one machine, so several rows mean several ports
        // or paths of that service on the same host.
        String sql = "select sm.id,sm.machine_id,sm.server_type,sm.server_name,sm.install_path,sm.product_name,sm.status,sm.server_port,mf.ip " +
                "from server_machine sm,machine_info mf where  sm.machine_id = mf.id and  sm.deleted = 0  " +
                "and task_id = ? and server_name = ? and machine_id = ? order by status";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId, serverName, machineId);
        return maps;
    }

    /**
     * 获取ms_machine表中所有的机器id
     * @param serverType
     * @return
     */
    public List<String> quereyTypeMachineids(String serverType) {
        // Distinct machine ids that still hold at least one live, enabled placement of the type,
        // from any task.
        String sql = "select distinct machine_id from server_machine where server_type=? and `enable`=1 and deleted=0";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), serverType);
        return query;
    }

    /**
     * 根据 taskid 和 类型 查询所有的机器id
     *
     * @param taskId
     * @param serverType
     * @return
     */
    public List<String> queryAllMachine(String taskId, String serverType) {
        // Delegates with status 0.
        return queryAllMachine(taskId,serverType,0);
    }

    /**
     * 根据 taskid 和 类型 查询所有的机器id
     *
     * @param taskId
     * @param serverType
     * @return
     */
    public List<String> queryAllMachine(String taskId, String serverType,Integer status) {
        // GROUP BY machine_id gives one row per machine, so each id appears once even when a
        // machine hosts several placements.
        String sql = "select machine_id from server_machine where deleted =0 and status =? and task_id = ? and  server_type = ? group by machine_id";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), status, taskId, serverType);
        return query;
    }

    /**
     * 根据 taskid 和 类型 查询所有的机器id
     *
     * @param taskId
     * @return
     */
    public List<String> queryAllMachineByType(String taskId, String serverType) {
        // Same as queryAllMachine but without a status filter.
        String sql = "select machine_id from server_machine where deleted =0  and task_id = ? and  server_type = ? group by machine_id";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId,serverType);
        return query;
    }

    /**
     * 根据 taskid  查询所有的机器id
     *
     * @param taskId
     * @return
     */
    public List<String> queryAllMachineByTid(String taskId) {
        // Every machine used by the task, whatever the type or status of its placements.
        String sql = "select machine_id from server_machine where deleted =0 and task_id = ? group by machine_id";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId);
        return query;
    }

    /**
     * 按机器统计服务数量和服务名,包含实例和周边工具
     *
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryAllServerCountByTid(String taskId) {
        // Counts all live placements of the task per machine, instances and tools alike, and joins
        // their names; getMachinePage merges these values into the machine list.
        String sql = "select machine_id,count(*) count,GROUP_CONCAT(server_name) servers from server_machine where deleted =0 and task_id = ? group by machine_id";
        List<Map<String, Object>> query = jdbcTemplate.queryForList(sql, taskId);
        return query;
    }

    /**
     * 也就是那些安装了采集agent的机器
     * @return
     */
    public List<String> queryAllEnableMachine() {
        String sql = "";
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            // A machine counts when a monitoragent row with a code exists for its ip, or when it
            // carries the fixed main-node machine_name literal. Oracle tests code IS NOT NULL
            // because Oracle stores '' as NULL; the other branch uses code != '', which also
            // rejects NULL codes.
            sql = "select mi.id from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable=1 and (ma.code is not null or mi.machine_name='运维平台主节点')";
        }else {
            sql = "select mi.id from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable='1' and (ma.code !='' or mi.machine_name='运维平台主节点')";
        }
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return query;
    }

    /**
     * 根据 task_id  和 machine_id 和 type 查询所有的 server_name
     *
     * @param taskId
     * @param machineId
     * @param type
     * @return
     */
    public List<String> queryServerNamesByMid(String taskId, String machineId, String type) {
        String sql = "select server_name from server_machine where deleted=0 and  task_id = ? and machine_id = ? and server_type = ?";
        // Only live placements of the type on that machine in that task; names repeat if a service
        // has several placements there.
        List<String> query = jdbcTemplate.query(sql, new Object[]{taskId, machineId, type}, (resultSet, i) -> resultSet.getString(1));
        return query;
    }

    /**
     * 根据ip port 查询此时正安装的实例
     * @param ip
     * @param port
     * @return
     */
    public String queryIdByIpAndPort(String ip, Integer port) {
        String sql = "select sm.id  from server_machine sm,machine_info mf where " +
                "sm.machine_id = mf.id and sm.deleted = 0 and mf.ip = ? and sm.server_port = ? and status = 4 and sm.`enable`=1 and sm.deleted=0";
        // Only a unique match yields an id; zero matches also return null, so null does not tell
        // "not installed" apart from "ambiguous".
        List<String> strings = jdbcTemplate.queryForList(sql, new Object[]{ip, port}, String.class);
        if (strings != null && strings.size() == 1) {
            return strings.get(0);
        } else {
            //当出现一个微服务的多实例，共享配置服务时需要用install_path区分
            //此种条件下不做端口和id的关联
            return null;
        }
    }

    /**
     * 根据ip port 查询已有的实例信息
     * @param ip
     * @param port
     * @return
     */
    public List<Map<String, Object>> queryByIpAndPort(String ip, Integer port) {
        // Same filters as queryIdByIpAndPort but returns all matching rows; any database error is
        // printed and becomes null.
        try {
            String sql = "select sm.*  from server_machine sm,machine_info mf where " +
                    "sm.machine_id = mf.id and sm.deleted = 0 and sm.status=4 and mf.ip = ? and sm.server_port = ? and sm.`enable`=1";
            return jdbcTemplate.queryForList(sql, new Object[]{ip, port});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks the single installed, enabled placement on the ip and port whose install_path contains
     * the absolute form of path; this separates instances that share an ip and port but live in
     * different directories. A null or empty path returns null at once, as does zero or more than
     * one match.
     */
    public Map<String,Object> queryIdByIpAndPortAndPath(String ip, Integer port,String path) {
        if("".equals(path) || path==null){
            return null;
        }
        // Relative paths resolve against the JVM working directory, so "app" becomes "<working
        // dir>/app" before matching.
        path = new File(path).getAbsolutePath();
        if (SystemUtils.IS_OS_WINDOWS) {
            // On Windows each backslash is doubled and each colon gets a backslash in front, so
            // C:\w\app becomes C\:\\w\\app before it is wrapped in the LIKE pattern.
            path=path.replace("\\", "\\\\").replace(":","\\:");
        }
        if("".equals(path)){
            return null;
        }
        String sql1 = "select sm.*  from server_machine sm,machine_info mf where sm.machine_id = mf.id and sm.deleted = 0 and sm.status=4 and mf.ip = ? and sm.server_port = ? and sm.`enable`=1 and install_path like ?";
        // Wildcards on both sides give a substring match; any % or _ still inside path also acts
        // as a LIKE wildcard.
        String pathlike ="%"+path+"%" ;
        List<Map<String, Object>> strings = jdbcTemplate.queryForList(sql1, new Object[]{ip, port, pathlike});
        if (strings != null && strings.size() == 1) {
            return strings.get(0);
        } else {
            return null;
        }
    }

    /**
     * 根据 机器id 、任务id 和 type 查询机器上已安装这个type的所有微服务 并以产品名称分组
     *
     * @param taskId
     * @param machineId
     * @param serverType
     * @return
     */
    public List<Map<String, Object>> queryByMachineGroupByName(String taskId, String machineId, String serverType) {
        // Delegates with status 0.
        return queryByMachineGroupByName( taskId, machineId, serverType,0);
    }

    /**
     * One row per service and install path on the machine, with ports aggregated and a count; two
     * instances in one path on 8080 and 8081 give server_port "8080,8081" and count 2. The default
     * dialect groups by name and path only, while Oracle and PostgreSQL also group by
     * product_name.
     */
    public List<Map<String, Object>> queryByMachineGroupByName(String taskId, String machineId, String serverType,Integer status) {
        String sql = "";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE ){
            sql = "select server_name,product_name,install_path,wm_concat(server_port) server_port,count(*) count from server_machine " +
                    "where deleted = 0  and task_id = ? and machine_id = ? and server_type = ? and status = ? " +
                    "group by server_name,product_name,install_path";
        }else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select server_name,product_name,install_path,string_agg(server_port, ',') server_port,count(*) count from server_machine " +
                    "where deleted = 0  and task_id = ? and machine_id = ? and server_type = ? and status = ? " +
                    "group by server_name,product_name,install_path";
        }else {
            sql = "select server_name,product_name,install_path,group_concat(server_port) server_port,count(*) count from server_machine " +
                    "where deleted = 0  and task_id = ? and machine_id = ? and server_type = ? and status = ? " +
                    "group by server_name,install_path";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{taskId, machineId, serverType,status});
        return maps;
    }

    /**
     * 按实例名分组查询状态为0的实例集合
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryByTaskIdAndTypeGroupByName(String taskId,String serverType) {
        // Collects status-0 placements of the type in the task, one row per service, with ids, ips
        // and machine ids each joined by commas. Oracle and PostgreSQL also group by product, path
        // and port, so a service with several paths or ports yields several rows there, while the
        // default dialect yields one row per name.
        String sql = "";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE ){
            sql = "select wm_concat(sm.id) id,sm.server_name,sm.product_name, wm_concat(mf.ip) ip,wm_concat(sm.machine_id) machineId, sm.install_path,sm.server_port from server_machine sm,      machine_info mf where sm.machine_id = mf.id   and sm.deleted = 0  and status =0   and task_id = ?   and server_type = ? group by server_name,sm.server_name,sm.product_name, sm.install_path,sm.server_port  order by server_name desc";
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select string_agg( sm.id, ',')id,sm.server_name,sm.product_name, string_agg ( mf.ip,',' ) ip,string_agg ( sm.machine_id,',' ) machineId, sm.install_path,sm.server_port from server_machine sm,      machine_info mf where sm.machine_id = mf.id   and sm.deleted = 0  and status =0   and task_id = ?   and server_type = ? group by server_name,sm.server_name,sm.product_name, sm.install_path,sm.server_port  order by server_name desc";
        } else {
            sql = "select group_concat(sm.id) id,sm.server_name,sm.product_name, group_concat(mf.ip) ip,group_concat(sm.machine_id) machineId, sm.install_path,sm.server_port from server_machine sm,      machine_info mf where sm.machine_id = mf.id   and sm.deleted = 0  and status =0   and task_id = ?   and server_type = ? group by server_name order by server_name desc";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,  taskId,serverType);
        return maps;
    }

    /**
     * 按实例名分组查询状态为0的实例集合
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryByTaskIdAndTypeGroupByName(String taskId,String serverName,String serverType) {
        // Same as the two-argument overload narrowed to one service; here all dialects group by
        // name, product, path and port, so distinct ports or paths of that service come back as
        // separate rows.
        String sql = "";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql = "select wm_concat(sm.id) id,sm.server_name,sm.product_name, wm_concat(mf.ip) ip,wm_concat(sm.machine_id) machineId, sm.install_path,sm.server_port from server_machine sm,      machine_info mf where sm.machine_id = mf.id   and sm.deleted = 0  and status =0   and task_id = ?   and server_name = ?   and server_type = ? group by  server_name,sm.product_name, sm.install_path,sm.server_port order by server_name desc";
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select string_agg(sm.id, ',') id,sm.server_name,sm.product_name,string_agg ( mf.ip, ',' ) ip,string_agg ( sm.machine_id , ',' ) machineId, sm.install_path,sm.server_port from server_machine sm,      machine_info mf where sm.machine_id = mf.id   and sm.deleted = 0  and status =0   and task_id = ?   and server_name = ?   and server_type = ? group by  server_name,sm.product_name, sm.install_path,sm.server_port order by server_name desc";
        }else {
            sql = "select group_concat(sm.id) id,sm.server_name,sm.product_name, group_concat(mf.ip) ip,group_concat(sm.machine_id) machineId, sm.install_path,sm.server_port from server_machine sm,      machine_info mf where sm.machine_id = mf.id   and sm.deleted = 0  and status =0   and task_id = ?   and server_name = ?   and server_type = ? group by server_name,sm.product_name, sm.install_path,sm.server_port order by server_name desc";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,  taskId,serverName,serverType);
        return maps;
    }
    /**
     * 根据 taskid 查询 db 信息
     * @param taskId
     * @param serverType
     * @return
     */
    public List<Map<String, Object>> queryDbByTid(String taskId,String serverType) {
        // Joins placements to connection_db through db_id and returns each product's connection
        // details. The default statement groups by product_name alone; H2 also groups by sm.id;
        // Oracle lists every column in GROUP BY and applies TO_CHAR to db_url; PostgreSQL casts
        // cdb.id to VARCHAR to compare it with db_id. Only the Oracle and PostgreSQL variants add
        // enable = 1.
        String sql = "select sm.id, product_name, server_name,db_url,cdb.id dbId,cdb.ip,cdb.port,cdb.account,cdb.password,cdb.driver,cdb.db_type,cdb.db_instance from server_machine sm,"
            + "     connection_db cdb "
            + "where  sm.deleted = 0   "
            + " and  sm.db_id = cdb.id "
            + "  and task_id = ? "
            + "  and server_type = ? "
            + "group by product_name";
        // H2 is tested first, so its variant wins even where PlatformDBHelper would report another
        // type.
        if (JdbcTemplateUtil.DataBaseName.isH2()) {
            sql = "select sm.id, product_name, server_name,db_url,cdb.id dbId,cdb.ip,cdb.port,cdb.account,cdb.password,cdb.driver,cdb.db_type,cdb.db_instance from server_machine sm,"
                    + "     connection_db cdb "
                    + "where  sm.deleted = 0   "
                    + " and  sm.db_id = cdb.id "
                    + "  and task_id = ? "
                    + "  and server_type = ? "
                    + "group by product_name,sm.id ";

        } else if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            sql = "select sm.id, product_name, server_name, TO_CHAR(db_url) db_url, cdb.id dbId,cdb.ip   , cdb.port  , cdb.account, cdb.password, cdb.driver , cdb.db_type,cdb.db_instance  from server_machine sm, connection_db cdb  where sm.deleted   = 0    and sm.enable  = 1    and sm.db_id  = cdb.id    and task_id   = ?    and server_type = ?  group by product_name  , sm.id, product_name  , server_name , TO_CHAR(db_url), cdb.id, cdb.ip  , cdb.port , cdb.account , cdb.password  , cdb.driver , cdb.db_type, cdb.db_instance";
        } else if(PlatformDBHelper.getDbType() == PlatformDBType.PG){
            sql = "select sm.id, product_name, server_name,db_url, cdb.id dbId,cdb.ip, cdb.port, cdb.account, cdb.password, cdb.driver , cdb.db_type,cdb.db_instance  from server_machine sm, connection_db cdb  where sm.deleted   = 0    and sm.enable  = 1    and sm.db_id =  CAST(cdb.id AS VARCHAR) and task_id = ? and server_type = ? group by product_name, sm.id, product_name, server_name,  db_url,  cdb.id,  cdb.ip,  cdb.port,  cdb.account,  cdb.password,  cdb.driver,  cdb.db_type,  cdb.db_instance ";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,  taskId,serverType);
        return maps;
    }

    public boolean updateDB(String taskId, String serverName, String dbId, String url) {
        // Marks every placement of the service in the task as bound (db_bind = 1) with the given
        // database id and url. True only when exactly one row changed; a service with several
        // placements in the task is bound on all of them and returns false.
        String sql = "update server_machine set db_bind = 1 , db_id=?, db_url=? where task_id = ? and server_name = ?";
        int update = jdbcTemplate.update(sql, new Object[]{dbId, url, taskId, serverName});
        if (update == 1) {
            return true;
        }
        return false;
    }

    public boolean cancelDBBind(String taskId, String serverName) {
        // Clears the binding flag and db_id but keeps db_url; true only when exactly one row
        // changed.
        String sql = "update server_machine set db_bind = 0,db_id = null  where task_id = ? and server_name = ?";
        int update = jdbcTemplate.update(sql, new Object[]{taskId, serverName});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     * 根据taskId服务器 自动分配数据库
     * @param taskId
     * @param serverType
     * @param dbId
     * @param url
     * @return
     */
    public boolean updateDBByServerType(String taskId, String serverType, String dbId, String url) {
        // Binds every live placement of the type in the task to one database; any number of
        // updated rows above zero counts as success.
        String sql = "update server_machine set db_bind = 1 , db_id=?, db_url=? where deleted = 0 and task_id = ? and server_type = ?";
        int update = jdbcTemplate.update(sql, new Object[]{dbId, url, taskId, serverType});
        if (update > 0) {
            return true;
        }
        return false;
    }

    /**
     * 根据实例名称查询
     * @param name
     * @return
     */
    public Map<String, Object> queryMicroByName(String name) {
        String sql="";
        // group is a reserved word, quoted per dialect; only the first live row is returned, or
        // null when the service has none.
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG){
            sql= "select \"group\",data_id,product_name from micro_server where server_name = ? and deleted = 0";
        }else {
            sql= "select `group`,data_id,product_name from micro_server where server_name = ? and deleted = 0";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{name});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);
    }

    public List<Map<String, Object>> queryMicroByDbName(String dbname) {
        String sql="";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG){
            // main_db is compared as a whole string, so a row whose main_db holds a comma list (as
            // saveMicroServerBatch can write) matches only when dbname equals the entire list. No
            // rows gives null, not an empty list.
            sql= "select \"group\",data_id,product_name,server_name,task_id,is_merge from micro_server where main_db = ? and  deleted = 0 ";
        }else {
            sql= "select `group`,data_id,product_name,server_name,task_id,is_merge from micro_server where main_db = ? and  deleted = 0 ";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{dbname});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps;
    }

    /**
     * 根据产品名称 查询
     * @param name
     * @return
     */
    public Map<String, Object> queryMicroByProductName(String name) {
        // First live row of the product in database order, or null; several tasks holding the same
        // product are not distinguished.
        String sql= "select * from micro_server where deleted = 0 and  product_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{name});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);
    }

    /**
     * 根据服务名称 查询
     * @param name
     * @return
     */
    public Map<String, Object> queryMicroByServerName(String name) {
        // First live row with that service name, or null; getMicroByNames calls this once per
        // name.
        String sql= "select * from micro_server where deleted = 0 and  server_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{name});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);
    }

    /**
     * 根据服务名称 查询,查所有
     * @param name
     * @return
     */
    public Map<String, Object> queryAllMicroByServerName(String name) {
        // No deleted filter, so tombstoned rows can be returned; which row comes first among
        // several is up to the database.
        String sql= "select * from micro_server where server_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{name});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);
    }

    /**
     * 根据模块名称查询
     * @param module
     * @return
     */
    public List<Map<String, Object>> queryMicroByModuleAndNoMerge(String module) {
        String sql;
        // Live rows of the module whose if_merge is 'N' or 'X'; a NULL if_merge matches neither
        // value. No rows gives null.
        sql= "select * from micro_server where deleted = 0 and module = ? and (if_merge = 'N' OR if_merge = 'X')";

        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{module});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps;
    }

    /**
     * 获取所有服务名
     * @return
     */
    public List<String> queryAllMicroNames(){
        // A NULL is_merge is treated the same as 0, so services saved before the merge flag
        // existed still count as non-merged.
        String sql = "select server_name from micro_server where deleted =0 and (is_merge is null or is_merge=0)";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return query;
    }

    /**
     * 获取所有dataId
     * @return
     */
    public List<String> queryAllMicroDataId(){
        // data_id != '' also excludes NULL values, because any comparison with NULL is not true.
        String sql = "select data_id from micro_server where deleted =0 and (is_merge is null or is_merge=0) and data_id !=''";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return query;
    }

    /**
     * 获取可allinone的服务器集合
     * @return
     */
    public List<String> queryAllinoneMicroServer(){
        // is_merge <> 1 also excludes rows where is_merge is NULL, unlike queryAllMicroNames.
        String sql = "select server_name from micro_server where deleted =0 and is_merge <> 1 and if_allinone = 'Y'";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return query;
    }

    /**
     * 获取可allinone的服务器集合,不包含选择独立安装的
     * @return
     */
    public List<String> queryAllinoneMicroServerNoNerge(){
        // Adds if_merge <> 'Y' to queryAllinoneMicroServer; rows with a NULL if_merge are excluded
        // as well.
        String sql = "select server_name from micro_server where deleted =0 and is_merge <> 1 and if_allinone = 'Y' and if_merge <> 'Y'";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return query;
    }

    /**
     * 获取数据库名称， 包含 server name type product name
     * @return
     */
    public List<Map<String, Object>> queryAllDBNames(String taskId){
        // A null dbId makes the two-argument overload skip the database filter.
        return queryAllDBNames(taskId,null);
    }

    /**
     * 获取指定数据库 下的 数据库名称， 包含 server name type product name
     * @return
     */
    public List<Map<String, Object>> queryAllDBNames(String taskId,String dbId){
        // Joins placements to the catalogue by product_name and returns each placement's database
        // name and binding flag. Oracle tests main_db IS NOT NULL because it stores '' as NULL,
        // while the other dialects test main_db <> ''. A non-empty dbId adds one more predicate
        // and one more bound value.
        String sql;
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            sql = "select sm.id,ms.server_name,ms.product_name,main_db,db_bind from server_machine sm, " +
                    "micro_server ms where sm.product_name = ms.product_name and sm.deleted = 0 and ms.deleted = 0 and " +
                    " ms.main_db is not null and sm.task_id = ?";
        }else {
            sql = "select sm.id,ms.server_name,ms.product_name,main_db,db_bind from server_machine sm, " +
                    "micro_server ms where sm.product_name = ms.product_name and sm.deleted = 0 and ms.deleted = 0 and " +
                    " ms.main_db <> '' and sm.task_id = ?";
        }

        if (StringUtils.isNotEmpty(dbId)){
            sql = sql + " and db_id=? ";
            return jdbcTemplate.queryForList(sql, taskId ,dbId);
        }

        return jdbcTemplate.queryForList(sql, taskId);

    }

    /**
     * 返回所有数据库名称
     * @param taskId
     * @return
     */
    public List<String> queryDBNames(String taskId) {
        // DISTINCT removes repeats when several placements share a product, so each database name
        // appears once.
        String sql;
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            sql = "select distinct main_db from server_machine sm, " +
                    "micro_server ms where sm.product_name = ms.product_name and sm.deleted = 0 and ms.deleted = 0 and" +
                    " ms.main_db is not null and sm.task_id = ? ";
        }else {
            sql = "select distinct main_db from server_machine sm, " +
                    "micro_server ms where sm.product_name = ms.product_name and sm.deleted = 0 and ms.deleted = 0 and " +
                    " ms.main_db <> '' and sm.task_id = ? ";
        }
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId);
        return query;
    }

    /**
     * 返回所有数据库名称，区分是否合并
     * @param taskId
     * @param isMerge
     * @return
     */
    public List<String> queryDBNamesByTid(String taskId,boolean isMerge) {
        String sql;
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            sql = "select distinct main_db from server_machine sm, " +
                    "micro_server ms where sm.product_name = ms.product_name and sm.deleted = 0 " +
                    "and ms.deleted = 0 and  ms.main_db is not null and sm.task_id = ? ";
        }else {
            sql = "select distinct main_db from server_machine sm, " +
                    "micro_server ms where sm.product_name = ms.product_name and sm.deleted = 0 " +
                    "and ms.deleted = 0 and  ms.main_db <> '' and sm.task_id = ? ";
        }
        // For merged names the catalogue row must also be merged and belong to the same task, so
        // taskId is bound twice; otherwise only is_merge = 0 rows count, and the task filter
        // applies to the placement side alone.
        if ( isMerge == true ) {
            sql = sql + " and is_merge = 1 and ms.task_id = ?";
            return jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId ,taskId);
        }
            sql = sql + " and is_merge = 0 ";
            return jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId);
    }

    /**
     * 根据数据库id和任务id，查询数据库名称
     * @param taskId
     * @param dbId
     * @return
     */
    public List<String> queryDBNamesByDBId(String taskId,String dbId) {
        String sql = "";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql = "select distinct main_db from server_machine sm, " +
                            "micro_server ms where sm.product_name = ms.product_name and sm.deleted = 0 and ms.deleted = 0 and " +
                            " ms.main_db is not null and sm.task_id = ? and sm.db_id = ? ";

        } else {
            sql = "select distinct main_db from server_machine sm, " +
                            "micro_server ms where sm.product_name = ms.product_name and sm.deleted = 0 and ms.deleted = 0 and " +
                            " ms.main_db <> '' and sm.task_id = ? and sm.db_id = ? ";
        }

        // Restricts the database names to placements bound to one connection_db id.
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1), taskId,dbId);
        return query;
    }

    /**
     * 根据id获取serverName
     * @param id
     * @return
     */
    public String queryServerNameById(String id){
        String sql = "select server_name from server_machine where deleted =0 and id=?";
        // queryForObject throws EmptyResultDataAccessException when no live row has this id and
        // IncorrectResultSizeDataAccessException when more than one does.
        String query = jdbcTemplate.queryForObject(sql, new Object[]{id},String.class);
        return query;
    }

    public Map<String,Object> queryAllById(String id){
        // Null when the placement is missing, disabled, tombstoned or has no machine row;
        // otherwise the row plus its machine ip.
        String sql = "select s.*,m.ip from server_machine s,machine_info m where s.machine_id=m.id and s.enable=1 and s.deleted =0 and s.id=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{id});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);

    }

    /**
     * 根据服务名获取产品名
     * @param serverName
     * @return
     */
    public String getProductByServerName(String serverName) {
        // Falls back to the input whenever no product can be found, so an unknown "foo" returns
        // "foo"; database errors are printed and also fall back.
        String sql;
        try {
            sql = "select product_name,main_db from micro_server where server_name=? and deleted=0";
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, serverName);
            if (null == packageNameList || packageNameList.size() <= 0) {
                return  serverName;
            }
            Map<String, Object> mapMicro = packageNameList.get(0);
            if (null == mapMicro || mapMicro.size() <= 0) {
                return serverName;
            }
            // A null product becomes "", which the next check turns into the serverName fallback;
            // non-string values are converted through string concatenation.
            String product_name = mapMicro.get("product_name") == null ? "" : mapMicro.get("product_name") + "";
            if (null == product_name || product_name.length() <= 0) {
                return serverName;
            }
            return product_name;
        } catch (Exception e) {
            e.printStackTrace();
            return serverName;
        }
    }

    /**
     * 根据服务名，取包名
     * 问题：对于同一个service有多个产品的，该方法不适合
     * 处理：如果该方法传入的serverName是前端，则返回"build"
     *      如果该方法传入的serverName是eb，则返回  “serverName”
     * @param serverName
     * @return
     */
    public String getPackageName(String serverName) {
        // Returns the part of package_name before its first dot, so "weaver-demo-service.jar"
        // gives "weaver-demo-service". Missing rows, an empty package name or any error return "",
        // except for the two shortcuts below, which skip the database entirely.
        String sql;

        // The front-end service always maps to "build" without a query.
        if ("e10-front".equals(serverName)) {
            return  "build";
        }

        // Services that ServiceUtil classes as eb services return their own name unchanged.
        if(ServiceUtil.isEbService(serverName)){
            return serverName;
        }

        try {
            sql = "select package_name from micro_server where server_name=? and deleted=0";
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, serverName);
            if (CollectionUtils.isEmpty(packageNameList)) {
                return  "";
            }
            Map<String, Object> map = packageNameList.get(0);
            if (CollectionUtils.isEmpty(map)) {
                return "";
            }
            String package_name = (String)map.get("package_name");
            // The double negation makes this an isEmpty check: null or "" returns "".
            if (!StringUtils.isNotEmpty(package_name)) {
                return "";
            }
            String[] split = package_name.split("\\.");
            // split on an escaped dot; a name without a dot returns the whole value.
            return  split[0];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same lookup and truncation as getPackageName without its front-end and eb shortcuts, so
     * every name is resolved from micro_server.
     */
    public String getRealPackageName(String serverName){
        String sql;

        try {
            sql = "select package_name from micro_server where server_name=? and deleted=0";
            List<Map<String, Object>> packageNameList = jdbcTemplate.queryForList(sql, serverName);
            if (CollectionUtils.isEmpty(packageNameList)) {
                return  "";
            }
            Map<String, Object> map = packageNameList.get(0);
            if (CollectionUtils.isEmpty(map)) {
                return "";
            }
            String package_name = (String)map.get("package_name");
            if (!StringUtils.isNotEmpty(package_name)) {
                return "";
            }
            String[] split = package_name.split("\\.");
            return  split[0];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public Map<String,Object> queryMicroServerByDataId(String dataId){
        String sql;
        // Substring match: "weaver-a" also matches a data_id such as "weaver-a-b.properties"; the
        // first live match in database order is returned, or null.
        sql = "select * from micro_server where data_id like ? and deleted=0";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql,  "%" + dataId + "%");
        if(CollectionUtils.isEmpty(mapList)){
            return null;
        }
        return mapList.get(0);
    }

    /**
     * 根据dataId 模糊查询 group、data_id 和服务名
     * @param dataId
     * @return
     */
    public Map<String, Object> queryMicroByDataId(String dataId) {
        String sql="";
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG){
            // Unlike queryMicroServerByDataId there is no deleted filter, so tombstoned rows can
            // be returned.
            sql= "select \"group\",data_id,server_name from micro_server where data_id like ?";
        }else {
            sql= "select `group`,data_id,server_name from micro_server where data_id like ?";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{"%" + dataId + "%"});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);
    }

    /**
     * 根据任务id和类型分页查询实例及其数据库绑定情况
     * @param taskId
     * @param serverType
     * @param page
     * @param size
     * @return
     */
    public PageInfo<Object> queryServerAndDB(String taskId , String serverType, Integer page, Integer size) {
        // db_url and db_bind are exposed as url and status; paging is delegated to
        // JdbcTemplateUtil.queryListForPage with the page and size passed through unchanged.
        String sql = "select server_name name, ip, db_url as url, db_bind status from server_machine sm, " +
                " machine_info mf where sm.deleted = 0  " +
                " and sm.machine_id = mf.id  " +
                " and task_id = ?  " +
                " and server_type = ? order by status asc ";

        PageInfo<Object> pageInfo = JdbcTemplateUtil.queryListForPage(sql, new Object[]{taskId, serverType}, page, size);
        return pageInfo;
    }

    /**
     * 根据主键修改status
     * @param id
     * @param status
     * @return
     */
    public boolean updateStatus(String id, int status){
        // Also sets enable = 1, so any status change made here makes the placement visible to
        // every query that filters on enable.
        String sql = "update server_machine set status = ? ,enable = 1 where id = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{status, id});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     *  更新安装目录
     * @param id
     * @param path
     * @return
     */
    public boolean updateInstallPath( String id,String path){
        // True only when exactly one row has this id.
        String sql = "update server_machine set install_path = ?  where id = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{ path,id});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     * 更新安装目录，仅在install_path为null时进行更新
     * @param taskId
     * @param path
     * @return
     */
    public boolean updateInstallPathIfIsNull( String taskId,String path){
        // Fills in the path only where none is stored, leaving paths set earlier untouched; true
        // when at least one row changed.
        String sql = "update server_machine set install_path = ?  where task_id = ? and install_path is null";
        int update = jdbcTemplate.update(sql, new Object[]{ path,taskId});
        if (update > 0) {
            return true;
        }
        return false;
    }

    /**
     * 更新安装状态
     * @param status
     * @param serverName
     * @param taskId
     * @param serverType
     * @return
     */
    public boolean updateStatusByServerName(int status,String serverName,String taskId,String serverType){
        // Any number of changed rows counts as success here, unlike most single-row updates in
        // this class.
        String sql = "update server_machine set status = ?  where deleted= 0 and server_name = ? and task_id = ? and server_type = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{status, serverName,taskId,serverType});
      return update >= 1;
    }

    /**
     * 根据机器ID更新安装状态
     * @param machineId
     * @param serverType
     * @param newStatus
     * @param oldStatus
     * @return
     */
    public boolean updateStatusByMid(String machineId,String serverType,int newStatus,int oldStatus,String taskId){
        // Compare-and-set: a row changes only while it still holds oldStatus, so a concurrent
        // change of that status makes this update miss; true only when exactly one row changed.
        String sql = "update server_machine set status = ?  where machine_id = ? and server_type = ? and status = ? and task_id = ?";
        int update = jdbcTemplate.update(sql, new Object[]{newStatus, machineId,serverType,oldStatus,taskId});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     * 根据taskid更新安装状态,谨慎使用；谨慎调用
     * @param status
     * @param serverType
     * @param taskId
     * @return
     */
    public boolean updateStatusByTidAndType(int status,String serverType,String taskId){
        // Updates every live placement of the type in the task; true only when exactly one row
        // changed, so with several placements they are all updated and the result is false.
        String sql = "update server_machine set status = ?  where deleted= 0  and server_type = ? and task_id = ?";
        int update = jdbcTemplate.update(sql, new Object[]{status,serverType,taskId});
        if (update == 1) {
            return true;
        }
        return false;
    }


    /**
     * 给定旧状态更新新状态
     * @param status
     * @param serverType
     * @param taskId
     * @return
     */
    public boolean updateStatusByTidAndType(int status,String serverType,String taskId,int oldStatus){
        // Compare-and-set form: only placements still at oldStatus move to status; true only when
        // exactly one row changed.
        String sql = "update server_machine set status = ?  where deleted= 0  and server_type = ? and task_id = ? and status = ?";
        int update = jdbcTemplate.update(sql, new Object[]{status,serverType,taskId,oldStatus});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     *  更新安装目录。name + ip  唯一标识一个服务
     * @param  installPath  安装目录  machineId 机器id  procuctName产品名称   taskId 任务id
     * @return
     */
    public boolean updateInstallPath( String installPath,String machineId,String procuctName,String taskId,String serverPort ){
        // A placement is identified by machine, product, task and port; the port is bound as a
        // String.
        String sql = "update server_machine set install_path = ?  where machine_id = ? and product_name = ? and task_id = ? and server_port = ?";
        int update = jdbcTemplate.update(sql, new Object[]{installPath, machineId,procuctName,taskId,serverPort});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     *  更新安装目录。name唯一标识一个服务
     * @param  installPath  安装目录  procuctName产品名称   taskId 任务id
     * @return
     */
    public boolean updateInstallPath( String installPath,String procuctName,String taskId ){
        // Updates every placement of the product in the task, with no deleted filter; true only
        // when exactly one row changed.
        String sql = "update server_machine set install_path = ?  where  product_name = ? and task_id = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{installPath, procuctName,taskId});
        if (update == 1) {
            return true;
        }
        return false;
    }

    public boolean updateInstallPathByServerName( String installPath,String procuctName,String taskId ){
        // The second parameter, named procuctName, is bound to server_name.
        String sql = "update server_machine set install_path = ?  where  server_name = ? and task_id = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{installPath, procuctName,taskId});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /** 修改实例集合中的machineId信息
     * @param machineId
     * @param serverName
     * @param taskId 任务id
     * @return
     */
    public boolean updateMachineId( String machineId,String serverName,String taskId ){
        // Moves every placement of the service in the task to one machine; true only when exactly
        // one row changed.
        String sql = "update server_machine set machine_id = ?  where  server_name = ? and task_id = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{machineId, serverName,taskId});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     * 根据id修改端口信息
     *
     * @param serverPort
     * @param id
     * @return
     */
    public boolean updatePortById(Integer serverPort, String id) {
        // True only when exactly one row has this id.
        String sql = "update server_machine set server_port = ?  where id = ?";
        int update = jdbcTemplate.update(sql, new Object[]{serverPort, id});
        if (update == 1) {
            return true;
        }
        return false;
    }

    public boolean updatePortBySname(Integer serverPort, String serverName) {
        // No task or deleted filter: every placement with this name, in any task, gets the port.
        String sql = "update server_machine set server_port = ?  where server_name = ?";
        int update = jdbcTemplate.update(sql, new Object[]{serverPort, serverName});
        if (update == 1) {
            return true;
        }
        return false;
    }


    /**
     * 根据id修改安装路径
     * @param installPath
     * @param id
     * @return
     */
    public boolean updateInstallPathById(String installPath, String id) {
        String sql = "update server_machine set install_path = ?  where id = ?";
        int update = jdbcTemplate.update(sql, new Object[]{installPath, id});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     * 获取可能被修改的配置文件prop及变量类型
     * @return
     */
    public List<Map<String, Object>> getEditPropList(){
        // The whole need_edit_prop table with no filter.
        String sql = "select * from need_edit_prop";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        return maps;
    }

    /**
     * 根据key获取对应类型
     * @param key
     * @return
     */
    public List<Map<String, Object>> getNeedProp(String key){
        // key is a reserved word and is quoted with backticks here regardless of the platform
        // database.
        String sql = "select * from need_edit_prop where `key` = ? ";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,new Object[]{key});
        return maps;
    }

    /**
     * 保存需关注配置文件属性
     * @return
     */
    public boolean saveNeedProp(String key,String type) {
        // Inserts one key/type pair; the same backtick quoting applies.
        String sql = "insert into need_edit_prop (`key`, type) values (?,?)";
        int update = jdbcTemplate.update(sql, new Object[]{key, type});
        if (update == 1) {
            return true;
        }
        return false;
    }

    /**
     * 获取nacos config的列表
     * @return
     */
    public List<Map<String, Object>> getNacosPropList() {
        // The whole nacos_prop table with no filter.
        String sql = "select * from nacos_prop";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        return maps;
    }

    /**
     * 根据 taskid 删除所有实例数据
     * @param taskId
     * @param serverType
     * @return
     */
    public boolean deleteByTaskId(String taskId,String serverType) {
        // Logical delete of every placement of the type in the task; true when at least one row
        // changed.
        String sql = "update server_machine set deleted = 1 where  task_id = ? and server_type = ?";
        int update = jdbcTemplate.update(sql, new Object[]{taskId,serverType});
        if (update > 0) {
            return true;
        }
        return false;
    }

    /**
     * 删除所有非本次任务的微服务实例信息
     * @param taskId
     * @return
     */
    public boolean deleteOtherInfo(String taskId) {
        // success only records that no exception occurred; the number of rows changed is ignored,
        // and rows with a NULL task_id are untouched because != never matches NULL.
        boolean success = false;
        try {
            String sql = "update server_machine set deleted = 1 where  task_id != ?";
            jdbcTemplate.update(sql, new Object[]{ taskId});
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 根据 taskid 删除所有服务器数据，包括非实例的周边工具
     * @param taskId
     * @return
     */
    public boolean deleteByTaskId(String taskId) {
        // Covers every type in the task, tools included; true when at least one row changed.
        String sql = "update server_machine set deleted = 1 where  task_id = ? ";
        int update = jdbcTemplate.update(sql, new Object[]{taskId});
        if (update > 0) {
            return true;
        }
        return false;
    }

    /**
     * 根据服务名获取机器列表
     * @param serverName
     * @param taskId
     * @return
     */
    public List<Map<String, Object>>  queryByServerNameAndTid(String serverName,String taskId) {
        // Columns are aliased to camelCase keys such as machineId and installPath, unlike most
        // queries here that return snake_case keys.
        String sql = "select sm.id,sm.machine_id machineId,server_name serverName,mf.ip , sm.server_port serverPort,sm.install_path installPath,sm.status,sm.db_id dbId,sm.server_type serverType from server_machine sm, " +
                " machine_info mf where sm.machine_id = mf.id and server_name = ? and task_id = ? and sm.deleted = 0";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{serverName,taskId});
        return maps;
    }

    /**
     * 根据服务名获取机器列表(不分任务id)
     * @param serverName
     * @return
     */
    public List<Map<String, Object>>  queryByServerNameWithOutTid(String serverName) {
        // Same camelCase columns as queryByServerNameAndTid, across every task.
        String sql = "select sm.id,sm.machine_id machineId,server_name serverName,mf.ip , sm.server_port serverPort,sm.install_path installPath,sm.status,sm.db_id dbId,sm.server_type serverType from server_machine sm, " +
                " machine_info mf where sm.machine_id = mf.id and server_name = ? and sm.deleted = 0";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{serverName});
        return maps;
    }

    /**
     * 根据产品名称或实例名称获取机器列表
     * @param productName
     * @param taskId
     * @return
     */
    public List<Map<String, Object>>  queryByProductNameAndTid(String productName,String taskId) {
        // The single name argument is bound twice so a placement matches on either its
        // product_name or its server_name; serverType is not selected here.
        String sql = "select sm.id,sm.machine_id machineId,server_name serverName,mf.ip , sm.server_port serverPort,sm.install_path installPath,sm.status,sm.db_id dbId from server_machine sm, " +
                " machine_info mf where sm.machine_id = mf.id and task_id = ? and sm.deleted = 0 and (product_name = ? or server_name =?) ";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{taskId,productName,productName});
        return maps;
    }

    /**
     * Returns the ip list and ip:port host list of one service in a task. Oracle, PostgreSQL and
     * H2 also group by port and install path, so differing ports or paths give several rows, while
     * the default dialect groups by name alone and returns one row; the H2 variant wraps ip, colon
     * and port in CONCAT before group_concat.
     */
    public List<Map<String, Object>>  queryHostByServerName( String serverName,String taskId) {
        String sql = "";
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE ){
            sql = "select\n" +
                    "        sm.server_name    ,\n" +
                    "        wm_concat(mf.ip) ips                      ,\n" +
                    "        wm_concat(mf.ip|| ':'||sm.server_port) host,\n" +
                    "        sm.server_port    ,\n" +
                    "        sm.install_path\n" +
                    "from\n" +
                    "        server_machine sm,         machine_info mf where sm.deleted = 0 and sm.machine_id  = mf.id and task_id = ? and sm.server_name = ? group by sm.server_name, sm.server_port, sm.install_path";
        }
        else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "SELECT sm.server_name,string_agg(mf.ip, ',')ips,string_agg((mf.ip||':'|| sm.server_port ),',')HOST,sm.server_port,sm.install_path FROM server_machine sm,machine_info mf WHERE  sm.deleted = 0 AND sm.machine_id = mf.id AND task_id = ? AND sm.SERVER_NAME = ? GROUP BY sm.server_name,sm.server_port,sm.install_path";
        }
        else{
            sql = "select sm.server_name, group_concat(mf.ip) ips,group_concat(mf.ip, ':', sm.server_port) host, sm.server_port, sm.install_path\n" +
                    "from server_machine sm,\n" +
                    "     machine_info mf\n" +
                    "where sm.deleted = 0\n" +
                    "  and sm.machine_id = mf.id\n" +
                    "  and task_id = ?\n" +
                    "  and sm.server_name = ?\n" +
                    "group by sm.server_name;";
            if (JdbcTemplateUtil.DataBaseName.isH2()){
                sql = "select sm.server_name, group_concat(mf.ip) ips,group_concat(CONCAT(mf.ip, ':', sm.server_port)) host, sm.server_port, sm.install_path\n" +
                        "from server_machine sm,\n" +
                        "     machine_info mf\n" +
                        "where sm.deleted = 0\n" +
                        "  and sm.machine_id = mf.id\n" +
                        "  and task_id = ?\n" +
                        "  and sm.server_name = ?\n" +
                        "group by sm.server_name, sm.server_port, sm.install_path" ;
            }
        }
        // Bound as task then name, the reverse of the parameter order.
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{ taskId,serverName});
        return maps;
    }

    /**
     * Same per-dialect statements as queryHostByServerName with an extra server_type filter;
     * values are bound as task, type, name, differing from the parameter order.
     */
    public List<Map<String, Object>> queryHostByServerNameAndType(String serverName, String taskId,String serverType) {
        String sql = "";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql = "select\n" +
                    "        sm.server_name      ,\n" +
                    "        wm_concat(mf.ip) ips,\n" +
                    "        wm_concat(mf.ip || ':' ||sm.server_port) host,\n" +
                    "        sm.server_port        ,\n" +
                    "        sm.install_path\n" +
                    "from\n" +
                    "        server_machine sm,\n" +
                    "        machine_info mf\n" +
                    "where\n" +
                    "        sm.deleted        = 0\n" +
                    "    and sm.machine_id  = mf.id\n" +
                    "    and task_id        = ?\n" +
                    "    and sm.server_type = ?\n" +
                    "    and sm.server_name = ?\n" +
                    "group by\n" +
                    "        sm.server_name,\n" +
                    "        sm.server_port,\n" +
                    "        sm.install_path";
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select\n" +
                    "        sm.server_name      ,\n" +
                    "        string_agg(mf.ip,',') ips,\n" +
                    "        string_agg ( ( mf.ip || ':' || sm.server_port ), ',' ) host,\n" +
                    "        sm.server_port        ,\n" +
                    "        sm.install_path\n" +
                    "from\n" +
                    "        server_machine sm,\n" +
                    "        machine_info mf\n" +
                    "where\n" +
                    "        sm.deleted        = 0\n" +
                    "    and sm.machine_id  = mf.id\n" +
                    "    and task_id        = ?\n" +
                    "    and sm.server_type = ?\n" +
                    "    and sm.server_name = ?\n" +
                    "group by\n" +
                    "        sm.server_name,\n" +
                    "        sm.server_port,\n" +
                    "        sm.install_path;";
        }else {
            sql = "select sm.server_name, group_concat(mf.ip) ips,group_concat(mf.ip, ':', sm.server_port) host, sm.server_port, sm.install_path\n" +
                    "from server_machine sm,\n" +
                    "     machine_info mf\n" +
                    "where sm.deleted = 0\n" +
                    "  and sm.machine_id = mf.id\n" +
                    "  and task_id = ?\n" +
                    "  and sm.server_type = ?\n" +
                    "  and sm.server_name = ?\n" +
                    "group by sm.server_name;";
            if (JdbcTemplateUtil.DataBaseName.isH2()){
                sql = "select sm.server_name, group_concat(mf.ip) ips,group_concat(CONCAT(mf.ip, ':', sm.server_port)) host, sm.server_port, sm.install_path\n" +
                        "from server_machine sm,\n" +
                        "     machine_info mf\n" +
                        "where sm.deleted = 0\n" +
                        "  and sm.machine_id = mf.id\n" +
                        "  and task_id = ?\n" +
                        "  and sm.server_type = ?\n" +
                        "  and sm.server_name = ?\n" +
                        "group by\n" +
                        "        sm.server_name,\n" +
                        "        sm.server_port,\n" +
                        "        sm.install_path;";
            }
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{ taskId,serverType,serverName});
        return maps;
    }

    /**
     * 根据产品名获取ip组
     * @param serverName
     * @param taskId
     * @return
     */
    public List<Map<String, Object>>  queryHostByProductName( String serverName,String taskId) {
        // The parameter named serverName is matched against product_name; grouping differs by
        // dialect as in queryHostByServerName, with the default dialect grouping by product alone.
        String sql = "";
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE ){
            sql = "select sm.server_name,sm.product_name, wm_concat(mf.ip) ips, wm_concat(mf.ip|| ':'||sm.server_port) host, sm.server_port, sm.install_path\n" +
                    "                from server_machine sm,\n" +
                    "                     machine_info mf\n" +
                    "                where sm.deleted = 0\n" +
                    "                  and sm.machine_id = mf.id\n" +
                    "                  and task_id = ?\n" +
                    "                  and sm.product_name = ?\n" +
                    "                group by sm.product_name,sm.server_name,sm.server_port, sm.install_path";
        }

        else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "        SELECT sm.SERVER_NAME,sm.product_name,string_agg (mf.ip,',') ips,string_agg ((mf.ip || ':' || sm.server_port),',') HOST,sm.server_port,sm.install_path FROM server_machine sm,machine_info mf WHERE sm.deleted = 0 AND sm.machine_id = mf.ID and task_id = ? and sm.product_name = ? GROUP BY sm.product_name,sm.SERVER_NAME,sm.server_port,sm.install_path\n";
        }
        else{
            sql = "select sm.server_name,sm.product_name, group_concat(mf.ip) ips,group_concat(mf.ip, ':', sm.server_port) host, sm.server_port, sm.install_path\n" +
                    "from server_machine sm,\n" +
                    "     machine_info mf\n" +
                    "where sm.deleted = 0\n" +
                    "  and sm.machine_id = mf.id\n" +
                    "  and task_id = ?\n" +
                    "  and sm.product_name = ?\n" +
                    "group by sm.product_name;";
            if (JdbcTemplateUtil.DataBaseName.isH2()){
                sql = "select sm.server_name,sm.product_name, group_concat(mf.ip) ips,group_concat(CONCAT(mf.ip, ':', sm.server_port)) host, sm.server_port, sm.install_path\n" +
                        "from server_machine sm,\n" +
                        "     machine_info mf\n" +
                        "where sm.deleted = 0\n" +
                        "  and sm.machine_id = mf.id\n" +
                        "  and task_id = ?\n" +
                        "  and sm.product_name = ?\n" +
                        "group by sm.product_name,sm.server_name,sm.server_port,sm.install_path;" ;
            }
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{ taskId,serverName});
        return maps;
    }

    /**
     *根据实例获取端口和安装目录
     * @param serverName
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryMigrationAndPort( String serverName,String taskId){
        // machine_info is joined only to drop placements whose machine row is missing; nothing
        // from it is selected.
        String sql = "select  sm.server_port serverPort,sm.install_path installPath,sm.id from server_machine sm, " +
                " machine_info mf where sm.machine_id = mf.id and server_name = ? and task_id = ?and sm.deleted = 0 order by sm.server_name ";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{serverName,taskId});
        return maps;
    }

    /**
     * 根据实例名称查询服务器
     * @param serverName
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryIpAndPort( String serverName,String taskId){
        // Adds machine name and id to the ip, port and path of each live placement of the service
        // in the task, sorted by name and ip.
        String sql="select mf.ip ,mf.machine_name machineName,sm.machine_id machineId, sm.server_port serverPort,sm.install_path installPath,sm.id from server_machine sm, " +
                " machine_info mf where sm.machine_id = mf.id and server_name = ? and task_id = ?and sm.deleted = 0 order by sm.server_name ,mf.ip";

        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{serverName,taskId});
        return maps;
    }


    /***
     * 查询合并模块的列表
     * @param serverName
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryEbIpAndPort( String serverName,String taskId){
        // Links placements to micro_server_detail through server_id and filters on
        // server_name_parent, so the rows are the members grouped under the given service, each
        // with its group_name.
        String sql="select mf.ip ,mf.machine_name machineName, sm.server_port serverPort,sm.install_path installPath,msd.group_name,sm.id\n" +
                "from server_machine sm,\n" +
                "     machine_info mf,\n" +
                "     micro_server_detail msd\n" +
                "where sm.machine_id = mf.id\n" +
                "  and sm.id = msd.server_id\n" +
                "  and msd.server_name_parent = ?\n" +
                "  and task_id = ?\n" +
                "  and sm.deleted = 0\n" +
                "order by sm.server_name ,mf.ip";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{serverName,taskId});
        return maps;
    }

    /**
     * 修改安装的机器，服务器port 安装路径
     * @param serverMachine
     * @return
     */
    public boolean updateServerMachine(ServerMachine serverMachine){
        // Rewrites machine, port and path of one placement by id and leaves every other column as
        // it was; true only when exactly one row changed.
        String sql = "update server_machine set machine_id = ?,server_port=?,install_path=? where id = ?";
        int update = jdbcTemplate.update(sql, new Object[]{serverMachine.getMachineId(),serverMachine.getServerPort(),serverMachine.getInstallPath(), serverMachine.getId()});
        if (update == 1) {
            return true;
        }
        return false;
    }

    public Map<String,Object> selectById(String id){
        // No deleted or enable filter; null when the id does not exist.
        String sql = "select * from server_machine where id = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,new Object[]{id});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);
    }

    public Map<String,Object> selectServerMachineById(String id){
        // Adds ip and machine name but, unlike queryAllById, does not check deleted or enable.
        String sql = "select sm.*,mi.ip,mi.machine_name from server_machine sm,machine_info mi where sm.id = ? and sm.machine_id=mi.id";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{id});
        if (maps == null || maps.size() == 0) {
            return null;
        }
        return maps.get(0);
    }

    /**
     * 根据id删除 server_machine
     * @param id
     * @return
     */
    public boolean deleteById(String id) {
        // Physical delete by primary key; true only when one row was removed.
        String sql = "delete from server_machine  where id = ?";
        int update = jdbcTemplate.update(sql, new Object[]{id});
        if (update == 1) {
            return true;
        }
        return false;
    }


    /**
     * 根据任务号和类型更新安装路径
     * @param taskId
     * @param serverType
     * @param installPath
     * @return
     */
    public boolean updataInstallPath(String taskId, String serverType, String installPath) {
        // Sets one path on every live placement of the type in the task; true when at least one
        // row changed.
        String sql = "update server_machine set install_path = ? where task_id = ? and server_type = ? and deleted =0";
        int update = jdbcTemplate.update(sql, new Object[]{installPath, taskId, serverType});
        if (update > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断此机器上该服务的端口是否已存在
     * @param serverMachine
     * @return
     */
    public boolean checkPortIsExist(ServerMachine serverMachine) {
        // Counts live placements with the same task, service, machine and port; any count above
        // zero means the slot is taken.
        String sql = "select count(*) from server_machine where task_id = ? and server_name = ? and machine_id = ? and server_port =? and deleted =0";
        Integer count = jdbcTemplate.queryForObject(sql, new Object[]{serverMachine.getTaskId(), serverMachine.getServerName(), serverMachine.getMachineId(), serverMachine.getServerPort()}, Integer.class);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断此机器上端口是否重复，不分服务名
     * @param serverMachine
     * @return
     */
    public boolean checkPortIsExistByMic(ServerMachine serverMachine) {
        // Same test without the service name, so a port taken by any service on that machine in
        // the task counts.
        String sql = "select count(*) from server_machine where task_id = ? and machine_id = ? and server_port =? and deleted =0";
        Integer count = jdbcTemplate.queryForObject(sql, new Object[]{serverMachine.getTaskId(),serverMachine.getMachineId(), serverMachine.getServerPort()}, Integer.class);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * 判断微服务历史回滚记录
     * @return
     */
    public boolean hasMicroHistory() {
        // Any live install task at all counts as history.
        String sql = "select count(*) from server_install_task where deleted =0";
        int count = jdbcTemplate.queryForObject(sql, new Object[]{}, Integer.class);
        return count > 0;
    }

    /**
     * 判断是否有回滚记录，有两种，安装和新增
     * @return
     */
    public boolean hasMicroHistoryByInstallType(String installType) {
        String sql = "select count(*) from server_install_task where deleted = 0 and install_type=?";
        // For "add", tasks with status 0 or 4 are excluded, so only tasks in other states count;
        // every other install type counts all live tasks of that type.
        if ("add".equals(installType)) {
            sql = "select count(*) from server_install_task where deleted = 0 and status!=0 and status!=4 and install_type=?";
        }
        int count = jdbcTemplate.queryForObject(sql, new Object[]{installType}, Integer.class);
        return count > 0;
    }

    public int serverCount(ServerMachine serverMachine){
        // Counts live placements on one machine in the task that share the placement's type.
        String sql = "select count(*) from server_machine where task_id = ?  and machine_id = ? and server_type=? and deleted =0";
        int count = jdbcTemplate.queryForObject(sql, new Object[]{serverMachine.getTaskId(), serverMachine.getMachineId(), serverMachine.getServerType()}, Integer.class);
        return count;
    }

    public List<Map<String, Object>> queryByMidTidServername(String taskId,String machineId,String serverName){
        // No deleted filter, so tombstoned placements are included.
        String sql="select * from server_machine where task_id=? and machine_id=? and server_name=?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{taskId, machineId, serverName});
        return maps;
    }

    public List<Map<String, Object>> queryByMachineIdAndTid(String taskId, String machineId, String serverType) {
        // Live placements of one type on one machine in the task, each with its machine ip.
        String sql = "select sm.id,sm.server_name, sm.machine_id, mf.ip, sm.server_port, sm.status\n" +
                "from server_machine sm,\n" +
                "     machine_info mf\n" +
                "where sm.machine_id = mf.id\n" +
                "  and sm.deleted = 0\n" +
                "  and task_id = ?\n" +
                "  and machine_id = ?\n" +
                "  and server_type = ?;";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId, machineId, serverType);
        return maps;
    }

    public boolean haveInstalledService(String machineId){
        // True as soon as the machine has one live, enabled micro-service instance at status 4,
        // from any task.
        String sql = "select *\n" +
                "from server_machine\n" +
                "where deleted = 0\n" +
                "  and enable = 1\n" +
                "  and server_type = 'E10_MICRO'\n" +
                "  and machine_id = ?\n" +
                "  and status = 4";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,machineId);
        if(ObjectUtils.isEmpty(maps)){
            return false;
        }
        return true;
    }

    public PageInfo<Map<String,Object>> queryByMachineIdAndTid(String taskId, String machineId , Integer page, Integer size) {
        // All types on the machine, highest status first, paged through
        // JdbcTemplateUtil.queryListForPage.
        String sql = "select sm.server_name,sm.server_type, sm.machine_id, mf.ip, sm.server_port, sm.status\n" +
                "from server_machine sm,\n" +
                "     machine_info mf\n" +
                "where sm.machine_id = mf.id\n" +
                "  and sm.deleted = 0\n" +
                "  and task_id = ?\n" +
                "  and machine_id = ?\n" +
                "  order by sm.status desc";

        PageInfo<Map<String, Object>> objectPageInfo = JdbcTemplateUtil.queryListForPage(sql, new Object[]{taskId, machineId}, page, size);
        return objectPageInfo;
    }

    public List<Map<String, Object>> queryInstallStatus(String taskId, String machineId) {
        // Same columns as the paged query, restricted to status above 0 and returned without
        // paging.
        String sql = "select sm.server_name,sm.server_type, sm.machine_id, mf.ip, sm.server_port, sm.status\n" +
                "from server_machine sm,\n" +
                "     machine_info mf\n" +
                "where sm.machine_id = mf.id\n" +
                "  and sm.deleted = 0\n" +
                "  and task_id = ?\n" +
                "  and machine_id = ?\n" +
                " and status >0";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId, machineId);
        return maps;
    }

    public String getPackageNameByProductName(String productName){
        // First live row's package_name for the product; "" when none exists, but null when the
        // column itself is NULL.
        String sql="select package_name from micro_server where deleted = 0 and product_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,productName);
        if(ObjectUtils.isEmpty(maps)){
            return "";
        }
        return ((String)maps.get(0).get("package_name"));

    }

    public boolean verifyExist(String server_name,String taskId){
        // Any live placement of the service in the task makes this true.
        String sql="select count(*) from server_machine where deleted = 0 and server_name=? and task_id=?";
        Integer s = jdbcTemplate.queryForObject(sql, new Object[]{server_name, taskId}, Integer.class);
        return s > 0;
    }

    /**
     * 根据实例名和taskId是否存在记录
     * @param server_name
     * @param taskId
     * @return
     */
    public boolean verifyExistServerName(String server_name,String taskId){
        // Checks the micro_server catalogue rather than server_machine.
        String sql="select count(*) from micro_server where deleted = 0 and server_name=? and task_id=?";
        Integer s = jdbcTemplate.queryForObject(sql, new Object[]{server_name, taskId}, Integer.class);
        return s > 0;
    }

    /**
     * 根据产品名 是否存在历史记录
     * @param server_name
     * @return
     */
    public boolean verifyExistHistoryProductName(String server_name){
        // Only live non-merged catalogue rows are counted; the parameter named server_name is
        // matched against product_name.
        String sql="select count(*) from micro_server where deleted = 0 and product_name=? and is_merge=0";
        Integer s = jdbcTemplate.queryForObject(sql, new Object[]{server_name}, Integer.class);
        return s > 0;
    }

    /**
     * 根据服务名 是否存在历史记录
     * @param server_name
     * @return
     */
    public boolean verifyExistHistoryServerName(String server_name){
        String sql="select count(*) from micro_server where deleted = 0 and server_name=? and is_merge=0";
        Integer s = jdbcTemplate.queryForObject(sql, new Object[]{server_name}, Integer.class);
        return s > 0;
    }

    /**
     * 没有对应应用库的服务
     * @return
     */
    public List<String> getNotHaveDB(){
        String sql="";
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            // Oracle stores '' as NULL, so that branch also tests IS NULL; the other branch
            // matches only an empty string and skips NULL values.
            sql="select server_name from micro_server where deleted = 0 and (main_db ='' or main_db is null)";
        }else {
            sql="select server_name from micro_server where deleted = 0 and main_db =''";
        }
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return query;
    }

    public void updateEnable(String taskId) {
        // Enables every placement of the task, including tombstoned ones.
        String sql = "update server_machine set enable= 1 where  task_id = ?";
        jdbcTemplate.update(sql, new Object[]{taskId});
    }

    public void updateEnable(String taskId,String serverType) {
        String sql = "update server_machine set enable= 1 where  task_id = ? and server_type=?";
        jdbcTemplate.update(sql, new Object[]{taskId,serverType});
    }

    public void updateEnableByName(String taskId,String serverName) {
        String sql = "update server_machine set enable= 1 where  task_id = ? and server_name=?";
        jdbcTemplate.update(sql, new Object[]{taskId,serverName});
    }

    public int countDbNoBind(String taskId) {
        // Counts live micro-service instances of the task that have no database bound yet.
        String sql = "select count(*) from server_machine where deleted = 0 and server_type = 'E10_MICRO'  and task_id = ? and db_bind = 0";
        Integer count = jdbcTemplate.queryForObject(sql, new Object[]{taskId}, Integer.class);
        return count;
    }

    /**
     * 统计普通部署安装实例的记录数
     * @return
     */
    public int selectNormalInstallRecord(){
        // Counts finished normal-type install tasks that are not deleted.
        String sql="select count(*) from server_install_task where install_type='normal' and status=4 and deleted=0";
        Integer count = jdbcTemplate.queryForObject(sql,Integer.class);
        return count;
    }

    /**
     * Lists the monitored machines by name and adds to each the number and names of placements it
     * holds in the given task. Only the PostgreSQL branch compares enable with the string '1'.
     */
    public Object getMachinePage(String taskId) {
        StringBuffer sqlStr = new StringBuffer();
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable=1 and (ma.code is not null or mi.machine_name='运维平台主节点')");
        }else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable='1' and (ma.code !='' or mi.machine_name='运维平台主节点')");
        }else {
            sqlStr.append("select mi.* from MACHINE_INFO mi left join monitoragent ma on mi.ip=ma.ip where mi.enable=1 and (ma.code !='' or mi.machine_name='运维平台主节点')");
        }
        // A null argument array makes queryForList run the statement without bound values.
        Object[] param = null;
        sqlStr.append(" order by machine_name");
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sqlStr.toString(), param);
        // Matches each machine against the per-machine counts with a nested loop; the break stops
        // at the first count row for that machine.
        List<Map<String, Object>> serverCount = MicroServerManager.getInstance().queryAllServerCountByTid(taskId);
        for(Map<String, Object> map : maps){
            for(Map<String, Object> count: serverCount){
                // Spring returns each row as a case-insensitive map, so "id" also finds an
                // upper-case ID label.
                if(map.get("id").equals(count.get("machine_id"))){
                    map.put("server_count",count.get("count"));
                    map.put("servers", count.get("servers"));
                    break;
                }
            }
            // Machines with no placement in the task still get server_count 0 and an empty servers
            // string.
            map.putIfAbsent("server_count",0);
            map.putIfAbsent("servers","");
            // Renames the key machine_name to machineName in each row.
            map.put("machineName",map.get("machine_name"));
            map.remove("machine_name");
        }
        return maps;
    }

    /**
     * 根据模块名查询实例名
     * @param module
     * @param isMerge
     * @param taskId
     * @return
     */
    public String getServerNameByModule(String module,boolean isMerge,String taskId){
        // Returns the first live service of the module in the task; isMerge narrows to merged
        // rows, otherwise merged and non-merged rows both qualify. Any error, like no match,
        // leaves the result null.
        String sql="select server_name from micro_server where deleted=0 and module=? and task_id = ?";
        if (isMerge) {
            sql += " and is_merge=1";
        }
        String server_name=null;
        try {
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{module, taskId});
            if (ObjectUtils.isNotEmpty(maps)) {
                server_name=(String)maps.get(0).get("server_name");
            }
        }catch (Exception e){}


        return server_name;
    }

    /**
     * 根据服务名查询desc描述信息
     * @param server_name
     * @param isMerge
     * @return
     */
    public String getServerDescByServerName(String server_name,boolean isMerge,String taskId){
        // The column is quoted with backticks whatever the platform database; the result is read
        // back under the key "desc", and errors are swallowed so null comes back.
        String sql="select `desc` from micro_server where deleted=0 and server_name=? and task_id = ?";
        if (isMerge) {
            sql += " and is_merge=1";
        }
        String desc=null;
        try {
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, new Object[]{server_name, taskId});
            if (ObjectUtils.isNotEmpty(maps)) {
                desc=(String)maps.get(0).get("desc");
            }
        }catch (Exception e){}
        return desc;
    }

    /**
     * 获取安装记录中最后一条的taskId
     * @return
     */
    public String getLastTaskId() {
        // Task of the newest live, enabled placement, or null when there is none.
        String sql = "select task_id from server_machine where deleted = 0  and  enable = 1 order by create_time desc limit 1";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        if(ObjectUtils.isEmpty(maps)){
            return null;
        }
        Map<String, Object> map = maps.get(0);
        String taskId = (String)map.get("task_id");
        return taskId;
    }

    /**
     * 获取安装成功的最后一条记录的taskId
     * @return
     */
    public String getLastSuccessTaskId() {
        // Same as getLastTaskId with status = 4 added, so only successfully installed placements
        // count.
        String sql = "select task_id from server_machine where deleted = 0  and  enable = 1 and status = 4 order by create_time desc limit 1";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql);
        if(ObjectUtils.isEmpty(maps)){
            return null;
        }
        Map<String, Object> map = maps.get(0);
        String taskId = (String)map.get("task_id");
        return taskId;
    }

    public String getCurrentTaskId(){
        String sql = "select task_id from server_machine where deleted = 0  order by create_time desc limit 1";
        // No enable filter, and queryForObject throws EmptyResultDataAccessException when no live
        // placement exists.
        String s = jdbcTemplate.queryForObject(sql, String.class);
        return s;
    }

    /**
     * 获取数据库信息
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> getDBInfo(String taskId){
        String sql = "";
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE){
            // One row per bound database of the task with its connection details; PostgreSQL casts
            // cdb.id to VARCHAR, and the default dialect groups by db_id alone.
            sql= "select sm.db_id,cdb.ip,cdb.port,cdb.driver,cdb.url,cdb.account as username,cdb.password,cdb.db_type from server_machine sm,connection_db cdb where sm.db_id = cdb.id and sm.deleted = 0  and task_id = ? and db_id  is not null group by sm.db_id,cdb.ip,cdb.port,cdb.driver,cdb.url,cdb.account,cdb.password,cdb.db_type";
        } else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = "select sm.db_id, cdb.ip  , cdb.port, cdb.driver,cdb.url,cdb.account as username, cdb.password,cdb.db_type from server_machine sm, connection_db cdb where sm.db_id = CAST(cdb.id AS VARCHAR) and sm.deleted = 0 and task_id = ? and db_id is not null group by sm.db_id, cdb.ip,cdb.port, cdb.driver, cdb.url , cdb.account, cdb.password, cdb.db_type";
        }else {
            sql = "select sm.db_id,cdb.ip,cdb.port,cdb.driver,cdb.url,cdb.account username,cdb.password,cdb.db_type from server_machine sm,\n" +
                    "     connection_db cdb\n" +
                    "where sm.db_id = cdb.id\n" +
                    "  and sm.deleted = 0\n" +
                    "  and task_id = ?\n" +
                    "  and db_id is not null\n" +
                    "group by db_id";
        }
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId);
        return maps;
    }

    public boolean isCanMerge(String module){
        // True when the module has no live service marked if_allinone = 'N', so an unknown module
        // also counts as mergeable.
        String sql="select * from micro_server where deleted = 0 and module = ? and if_allinone = 'N' limit 1";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, module);
        if(mapList==null || mapList.size()==0){
            return true;
        }
        return false;
    }

    /**
     * 根据服务名 集合 查询信息
     * @param names
     * @return
     */
    public List<Map<String, Object>> getMicroByNames(String names){
        // Names are not trimmed, so "a, b" looks up " b"; names with no live row are skipped, and
        // the result keeps the input order.
        String[] split = names.split(",");
        if(split == null){
            return null;
        }

        List<Map<String,Object>> result = new ArrayList<>();

        for(String s : split){
            Map<String, Object> stringObjectMap = queryMicroByServerName(s);
            if(stringObjectMap!=null){
                result.add(stringObjectMap);
            }
        }

        return result;
    }

    /**
     * 将应用库 oldDB 更新为 newDB
     * @param newDB
     * @param oldDB
     */
    public void updateMainDB(String newDB, String oldDB) {
        // A blank oldDB returns early, so an empty or NULL old value never rewrites rows that have
        // no database.
        if (StringUtils.isBlank(oldDB)) {
            return;
        }
        String sql = "update micro_server set main_db = ? where deleted = 0 and main_db = ?";
        jdbcTemplate.update(sql, new Object[]{newDB, oldDB});
    }

    /**
     * 将应用库 oldDB 更新为 newDB，限定本任务或非合并的记录
     * @param newDB
     * @param oldDB
     */
    public void updateMainDBByTid(String newDB, String oldDB, String taskId) {
        if (StringUtils.isBlank(oldDB)) {
            return;
        }
        // Only rows of this task or non-merged rows change; a NULL is_merge is excluded because <>
        // never matches NULL.
        String sql = "update micro_server set main_db = ? where deleted = 0 and main_db = ? and (task_id = ? or is_merge <> 1)";
        jdbcTemplate.update(sql, new Object[]{newDB, oldDB,taskId});
    }

    /**
     * 根据服务名更新应用库
     * @param newDB
     * @param serverName
     */
    public void updateMainDBByName(String newDB, String serverName) {
        // Affects every live catalogue row with the name, in any task.
        String sql = "update micro_server set main_db = ? where deleted = 0 and server_name = ?";
        jdbcTemplate.update(sql, new Object[]{newDB, serverName});
    }

    /**
     * 根据服务名更新应用库
     * @param newDB
     * @param serverName
     */
    public void updateMainDBByNameAndTid(String newDB, String serverName,String taskId) {
        // Limits the change to the row of one task.
        String sql = "update micro_server set main_db = ? where deleted = 0 and server_name = ? and task_id = ?";
        jdbcTemplate.update(sql, new Object[]{newDB, serverName,taskId});
    }

    /**
     * Each map must carry "newDb" and "server_name" keys; a missing key binds NULL. True when the
     * batch completes with one entry per map.
     */
    public boolean updateMainDBBatch(List<Map<String, String>> updateDB) {
        String sql = "update micro_server set main_db = ? where deleted = 0 and server_name = ?;";
        List<Object[]> batchArgs = new ArrayList<>();
        for(Map<String, String> map : updateDB){
             batchArgs.add(new Object[]{map.get("newDb"),map.get("server_name")});
        }
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        return ints.length == updateDB.size();
    }

    /**
     * 返回模块名或者实例名，返回合并后的服务名
     * @param serviceName  模块名或者实例名
     * @return
     */
    public String  getFinalServiceName(String serviceName){
        // Rebuilds the mapping over every finished task on each call, so this runs several queries
        // per task and caches nothing.
        Map<String, Object> serviceMapping  = getServiceMapping();
        String fianlName = (String)serviceMapping.get(serviceName);
        // A blank or missing mapping returns the input unchanged.
        if(StringUtils.isBlank(fianlName)){
            fianlName = serviceName;
        }
        return fianlName;
    }
    /**
     * 返回模块名或者实例名，返回 构造方案后的服务名(合服名称)
     * @param serviceName
     * @param taskId
     * @return
     */
    public String getFinalServiceName(String serviceName, String taskId) {
        // Asks MergeModuleManager about one task only and returns the merged service name when one
        // is recorded there.
        MergeModule mergeModule = MergeModuleManager.getInstance().queryBySname(taskId, serviceName);
        if (mergeModule != null) {
            return mergeModule.getServiceName();
        }
        return serviceName;
    }

    /**
     * 不管任务号
     * @param serviceName
     * @return
     */
    public String getFinalServiceNameWithOutTid(String serviceName){
        // Same resolution as getFinalServiceName(serviceName, taskId) without a task filter.
        MergeModule mergeModule = MergeModuleManager.getInstance().queryBySnameWithOutTid(serviceName);
        if(mergeModule != null){
            return mergeModule.getServiceName();
        }
        return serviceName;
    }

    public Map<String, Object> queryByTidAndSName(String taskId,String serverName){
        // taskId matters only when the name has several live rows: a single row is returned
        // whatever its task; among several, rows with a blank task_id are skipped and null comes
        // back when none matches.
        String sql = "select * from micro_server where deleted = 0  and server_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, serverName);
        if(ObjectUtils.isEmpty(maps)){
            return null;
        }
        if(maps.size() == 1 ){
            return maps.get(0);
        }
        for(Map<String, Object> map: maps){
            String task_id = (String)map.get("task_id");
            if(StringUtils.isBlank(task_id)){
                continue;
            }
            if(task_id.equals(taskId)){
                return map;
            }

        }
        return null;
    }


    public Map<String, Object> queryByTidAndPName(String taskId,String serverName){
        // Same selection as queryByTidAndSName, but the parameter named serverName is matched
        // against product_name.
        String sql = "select * from micro_server where deleted = 0  and product_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, serverName);
        if(ObjectUtils.isEmpty(maps)){
            return null;
        }
        if(maps.size() == 1 ){
            return maps.get(0);
        }
        for(Map<String, Object> map: maps){
            String task_id = (String)map.get("task_id");
            if(StringUtils.isBlank(task_id)){
                continue;
            }
            if(task_id.equals(taskId)){
                return map;
            }

        }
        return null;
    }

    public Map<String, Object> getServiceMapping(){
        // Maps from all status-4 tasks are merged in the order the tasks are returned, so a later
        // task's entry replaces an earlier one for the same name.
        List<ServerInstallTask> serverInstallTasks = ServerInstallTaskManager.getInstance().queryByStatus(4);
        Map<String, Object> allServiceMapping = new HashMap<>();
        for(ServerInstallTask serverInstallTask: serverInstallTasks){
            Map<String, Object> serviceMapping = getServiceMapping(serverInstallTask.getTaskId());
            if(ObjectUtils.isNotEmpty(serviceMapping)){
                allServiceMapping.putAll(serviceMapping);
            }
        }
        return allServiceMapping;
    }

    /**
     * Builds, for one task, a map from each service name to the placement name that hosts it, in
     * placement order.
     */
    private Map<String, Object> getServiceMapping(String taskId){
        Map<String, Object> serviceMap = new LinkedHashMap<>();
        //获取当前taskID下的实例集合
        List<Map<String, Object>> maps = ServerMachineManager.getInstance().getServerMachineList(taskId);
        if(ObjectUtils.isEmpty(maps)){
            return serviceMap;
        }
        for(Map<String,Object> map : maps){
            String serverName = (String)map.get("server_name");
            String id         = (String)map.get("id");
            // A new service object is created for each placement to look up its detail row.
            MicroServerDetailService detailService = new MicroServerDetailServiceImpl();
            MicroServerDetail detail = detailService.selectByServerId(id);
            // Placements with a detail whose group is anything other than "0" are skipped;
            // placements without a detail row, or in group "0", are mapped.
            if(detail != null && "0".equals(detail.getGroupName()) == false){
                continue;
            }

            List<MergeModule> mergeModuleList = MergeModuleManager.getInstance().queryByServiceName(taskId,serverName);
            // A service with no merge_module rows maps to itself; otherwise every included service
            // maps to the host, so rows including "a" and "b" under placement "m" give a→m and
            // b→m.
            if(ObjectUtils.isEmpty(mergeModuleList)){
                serviceMap.put(serverName,serverName);
            }else {
                for (MergeModule mergeModule : mergeModuleList) {
                    serviceMap.put(mergeModule.getServiceInclude(), serverName);
                }
            }
        }

        return serviceMap;
    }


    /**
     * Tries jarName plus ".jar" first and then ".war", so "weaver-x" matches "weaver-x.jar" before
     * "weaver-x.war"; the first live match wins, and errors leave null.
     */
    public String getServerNameByPackageName(String jarName){
        String packageName = jarName+ ".jar";
        String sql="select server_name from micro_server where deleted=0 and package_name = ?";
        String server_name=null;
        try {
            List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, packageName);
            if (ObjectUtils.isNotEmpty(maps)) {
                server_name=(String)maps.get(0).get("server_name");
            }else{
                packageName = jarName + ".war";
                maps = jdbcTemplate.queryForList(sql, packageName);
                if (ObjectUtils.isNotEmpty(maps)) {
                    server_name=(String)maps.get(0).get("server_name");
                }
            }
        }catch (Exception e){}

        return server_name;
    }

    public void updateEB(String serverName){
        // Affects every row with the name, deleted or not; cancelEB clears the same flag.
        String sql = "update micro_server set include_eb = 1 where server_name = ?";
        jdbcTemplate.update(sql, new Object[]{serverName});
    }

    public void updateEBAlone() {
        // Flags one fixed service as running alone and as including eb; getEbServiceList later
        // selects rows with is_eb_alone = 1.
        String sql = "update micro_server set is_eb_alone = 1,include_eb =1 where deleted = 0 and server_name  ='weaver-ebuilder-runtime-service';";
        jdbcTemplate.update(sql);
    }


    public void updateSecondevAlone() {
        // Same flags as updateEBAlone for a second fixed service name.
        String sql = "update micro_server set is_eb_alone = 1,include_eb =1 where deleted = 0 and server_name  ='weaver-secondev-service';";
        jdbcTemplate.update(sql);
    }

    public void cancelEB(String serverName) {
        String sql = "update micro_server set include_eb = 0 where server_name = ?";
        jdbcTemplate.update(sql, new Object[]{serverName});
    }

    /**
     * 获取hr等一些特殊项目实例名称 package_name
     * @return
     */
    public List<Map<String, Object>> getSpecialList(String taskId){
        // Links the task's server_install rows to live catalogue rows by name and keeps those
        // whose project_type is 'special'.
        String sql="select si.server_name,ms.package_name\n" +
                "from server_install si,\n" +
                "     micro_server ms\n" +
                "where ms.deleted = 0\n" +
                "  and si.server_name = ms.server_name\n" +
                "  and si.task_id = ?\n" +
                "  and project_type = 'special'";
        return jdbcTemplate.queryForList(sql, new Object[]{taskId});
    }


    public List<String> getSpecialList() {
        // Task-independent form: every live catalogue service whose project_type is 'special'.
        String sql="select server_name from micro_server where deleted = 0 and project_type = 'special'";
                List<String> serverNameList = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return serverNameList;
    }

    public List<Map<String, Object>> getEbServiceList(){
        // Live non-merged services flagged as running alone.
        String sql="select * from micro_server where deleted = 0 and is_eb_alone =1 and is_merge = 0";
        return jdbcTemplate.queryForList(sql);
    }

    public List<Map<String, Object>> getIncludeEbServiceList(){
        // Live services with include_eb = 1, whether merged or not.
        String sql="select * from micro_server where deleted = 0 and include_eb =1";
        return jdbcTemplate.queryForList(sql);
    }

    public boolean isExsits(String serverName) {
        // Existence test: a single live row with the name is enough.
        String sql = "select server_name from micro_server where deleted = 0 and server_name = ? limit 1";
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1),serverName);
        if(query!=null && query.size()!=0){
            return true;
        }
        return false;
    }

    /**
     * 获取不允许allinone安装的服务，应与脚本生成一致
     * @return
     */
    public List<String> getNotAllinoneService(){
        // Live non-merged services that are not allowed in an all-in-one install.
        String sql="select server_name from micro_server where deleted = 0 and is_merge =  0 and if_allinone = 'N'";
        List<String> serverNameList = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return serverNameList;
    }

    public List<String> getAllinoneService(){
        // Live non-merged services marked both all-in-one capable and if_merge = 'Y'; rows with
        // NULL in either column are excluded.
        String sql="select server_name from micro_server where deleted = 0 and is_merge =  0 and if_allinone = 'Y' and if_merge = 'Y'";
        List<String> serverNameList = jdbcTemplate.query(sql, (resultSet, i) -> resultSet.getString(1));
        return serverNameList;
    }
}
