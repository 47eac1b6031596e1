/*
 * Stores and reads the rows of the merge_module table, which record how modules, services and
 * databases are combined within an install task. Each row ties a merged service_name and db_name
 * to one original service_include and db_include, with memory figures and a merge_status. Every
 * method runs its SQL through a single JdbcTemplate taken from the Spring context, and most reads
 * skip rows whose deleted flag is 1. Removal is mixed: some methods set deleted to 1, and recovery
 * clears it, while others remove rows outright. Several statements pick SQL per database type:
 * Oracle, PostgreSQL, or a default that uses find_in_set and group_concat.
 */
package weaver.monitor.rule.common.ui.manage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.PlatformDBType;
import weaver.monitor.core.PlatformDBHelper;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.IncludeServer;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.constant.DeployEnum;
import weaver.monitor.rule.common.ui.services.NacosService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.util.SpringContextUtil;

public class MergeModuleManager {

    /**
     * Looked up once, when the class is initialised, so the Spring context must already hold a
     * JdbcTemplate at that moment; the result is shared by every method and every caller.
     */
    private static JdbcTemplate jdbcTemplate= (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Holder class: the singleton is built when getInstance first touches this class, and JVM
     * class initialisation makes that creation happen once.
     */
    public static class MergeModuleManagerInstance {
        private final static MergeModuleManager mergeModuleManager = new MergeModuleManager();

    }

    public static MergeModuleManager getInstance() {
        return MergeModuleManagerInstance.mergeModuleManager;
    }

    /**
     * Fills only the four given columns; task_id and the other columns are left to the table
     * defaults. Returns true when the insert reports at least one row.
     */
    public boolean save(String moduleName, String moduleInclude, String dbName, String dbInclude) {
        String sql = "insert into merge_module (module_name, module_include, db_name, db_include) values (?,?,?,?)";
        int update = jdbcTemplate.update(sql, moduleName, moduleInclude, dbName,dbInclude);
        return update>0;
    }

    /**
     * Each bean becomes one argument row whose value order must match the column list below. The
     * given taskId replaces whatever task id the beans carry, so every row lands in that task.
     */
    public boolean saveBatch(List<MergeModule> mergeModuleList, String taskId) {
        List<Object[]> batchArgs=new ArrayList<>();
        mergeModuleList.forEach(mergeModule -> {
            batchArgs.add(new Object[]{
                    taskId,
                    mergeModule.getModuleName(),
                    mergeModule.getModuleInclude(),
                    mergeModule.getServiceName(),
                    mergeModule.getServiceInclude(),
                    mergeModule.getServiceCount(),
                    mergeModule.getDbName(),
                    mergeModule.getDbInclude(),
                    mergeModule.getMemory(),
                    mergeModule.getMergeMemory(),
                    mergeModule.getMergeStatus()
            });
        });
        String sql="insert into merge_module (task_id, module_name, module_include, service_name, service_include, service_count, db_name,db_include,memory,merge_memory,merge_status)\n" +
                "values (?,?,?,?,?,?,?,?,?,?,?)";
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        // Compares the number of per-statement counts returned with the number of argument rows,
        // not the rows each insert affected.
        return ints.length==batchArgs.size();
    }


    /**
     * Same insert as the other saveBatch, but each row keeps the task id held in its own bean, so
     * one call may write to several tasks.
     */
    public boolean saveBatch(List<MergeModule> mergeModuleList) {
        List<Object[]> batchArgs=new ArrayList<>();
        mergeModuleList.forEach(mergeModule -> {
            batchArgs.add(new Object[]{
                    mergeModule.getTaskId(),
                    mergeModule.getModuleName(),
                    mergeModule.getModuleInclude(),
                    mergeModule.getServiceName(),
                    mergeModule.getServiceInclude(),
                    mergeModule.getServiceCount(),
                    mergeModule.getDbName(),
                    mergeModule.getDbInclude(),
                    mergeModule.getMemory(),
                    mergeModule.getMergeMemory(),
                    mergeModule.getMergeStatus()
            });
        });
        String sql="insert into merge_module (task_id, module_name, module_include, service_name, service_include, service_count, db_name,db_include,memory,merge_memory,merge_status)\n" +
                "values (?,?,?,?,?,?,?,?,?,?,?)";
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        return ints.length==batchArgs.size();
    }

    /**
     * Soft delete across every task: all rows with this module_name get deleted = 1, whatever
     * their task.
     */
    public boolean deleteByModule(String moduleName) {
        String sql="update merge_module set deleted = 1 where module_name = ?";
        int update = jdbcTemplate.update(sql, moduleName);
        return update>0;
    }

    /**
     * Despite the parameter name, rows are matched on service_include, and they are removed from
     * the table rather than flagged.
     */
    public boolean deleteByServicName(String taskId, String serviceName) {
        String sql="delete from merge_module where task_id = ? and service_include = ?";
        int update = jdbcTemplate.update(sql, taskId,serviceName);
        return update>0;
    }

    /**
     * Removes outright every row of the task whose merged service_name matches; deleteByTidAndName
     * flags the same rows instead.
     */
    public boolean deleteByName(String taskId, String serviceName) {
        String sql="delete from merge_module where task_id = ? and service_name = ?";
        int update = jdbcTemplate.update(sql, taskId,serviceName);
        return update>0;
    }

    /**
     * Flags the task's rows for this merged service_name as deleted, leaving them in the table so
     * the flag can later be cleared.
     */
    public boolean deleteByTidAndName(String taskId, String serviceName) {
        String sql="update merge_module set deleted = 1  where task_id = ? and service_name = ?;";
        int update = jdbcTemplate.update(sql, taskId,serviceName);
        return update>0;
    }

    /**
     * Flags rows by their original service_include and stamps update_time with the current time,
     * which the other soft deletes do not set.
     */
    public boolean deleteByTidAndIncludeName(String taskId, String includeName) {
        String sql="update merge_module set deleted = 1,update_time=?  where task_id = ? and service_include = ?;";
        int update = jdbcTemplate.update(sql,new Date(), taskId,includeName);
        return update>0;
    }

    /**
     * Flags this service_name's rows in every task except the given one, so only that task keeps
     * live rows for the merged service.
     */
    public boolean deleteOldByName(String taskId, String serviceName) {
        String sql="update merge_module set deleted = 1  where task_id <> ? and service_name = ?";
        int update = jdbcTemplate.update(sql, taskId,serviceName);
        return update > 0;
    }

    /**
     * ids is a comma-separated id list, such as "3,7,12", matched as whole items. Items must not
     * carry spaces, because each item is compared as it stands.
     */
    public boolean deleteByIds(String ids) {
        String sql="";
        // Each dialect wraps both the list and the id in commas before comparing. Example: ids
        // "3,7,12" becomes ",3,7,12,"; id 7 gives ",7,", which is found, while id 1 gives ",1,",
        // which is not, so 1 inside 12 never counts as a match.
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql="update merge_module set deleted = 1 where  instr(','||?||',', ','||id||',')>0";
        }else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql="update merge_module set deleted = 1 where  ','||cast(? as varchar)||',' like '%,'||id||',%'";
        }else {
            // find_in_set(id, ids) returns the 1-based position of id in the list, or 0 when it is
            // absent, and 0 counts as false in the where clause.
            sql="update merge_module set deleted = 1 where  find_in_set(id,?)";
        }
        int update = jdbcTemplate.update(sql, ids);
        return update>0;
    }
    /**
     * Clears the deleted flag for the module's rows in one task only, so flagged rows of the same
     * module in other tasks stay flagged.
     */
    public boolean recovery(String module, String taskId) {
        String sql="update merge_module set deleted = 0 where  module_name = ? and task_id = ?";
        int update = jdbcTemplate.update(sql, module,taskId);
        return update>0;
    }

    /**
     * Removes every row of the task outright, including rows already flagged as deleted.
     */
    public boolean deleteByTid(String taskId) {
        String sql="delete from merge_module  where task_id = ?";
        int update = jdbcTemplate.update(sql,taskId);
        return update>0;
    }
    /**
     * Hard delete of one row, whether or not it is flagged.
     */
    public boolean deleteById(String id) {
        String sql="delete from merge_module  where id = ?";
        int update = jdbcTemplate.update(sql,id);
        return update>0;
    }

    /**
     * Returns null, not an empty list, when nothing matches, so callers must check for null;
     * queryByServer behaves the same way.
     */
    public List<MergeModule> queryByModule(String taskId, String module) {
        String sql="select * from merge_module where deleted = 0  and task_id = ? and module_name = ?";
        List<MergeModule> query = jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), taskId, module);
        if (query == null || query.size() == 0) {
            return null;
        }
        return query;
    }
    public List<MergeModule> queryByServer(String taskId,String service_name) {
        String sql="select * from merge_module where deleted = 0  and task_id = ? and service_name = ?";
        List<MergeModule> query = jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), taskId, service_name);
        if (query == null || query.size() == 0) {
            return null;
        }
        return query;
    }

    /**
     * Unlike queryByModule, an empty result comes back as an empty list. The newest rows by
     * create_time come first.
     */
    public List<MergeModule> queryByTid(String taskId){
        String sql="select * from merge_module where deleted = 0 and task_id = ? order by create_time desc";
        List<MergeModule> mergeModuleList = jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), taskId);
        return mergeModuleList;
    }

    /**
     * Returns the first matching live row, or null; a flagged row is treated as absent.
     */
    public MergeModule queryById(Integer id){
        String sql="select * from merge_module where deleted = 0 and id = ?";
        List<MergeModule> query = jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class),  id);
        if (query == null || query.size() == 0) {
            return null;
        }
        return query.get(0);
    }
    /**
     * Uses the same comma-wrapped id matching as deleteByIds, but only live rows change, so
     * flagged ids in the list keep their status.
     */
    public boolean updateStatus(Integer mergeStatus, String ids) {
        String sql="";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql="update merge_module set merge_status = ? where deleted = 0 and instr(','||?||',', ','||id||',')>0";
        }else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql="update merge_module set merge_status = ? where deleted = 0 and ','||cast(? as varchar)||',' like '%,'||id||',%'";
        }else {
            sql="update merge_module set merge_status = ? where deleted = 0 and find_in_set(id,?)";
        }
        int update = jdbcTemplate.update(sql, mergeStatus,ids);
        return update>0;
    }

    /**
     * Moves the task's live rows from one merged database name to another; rows of other tasks
     * keep the old name.
     */
    public boolean updateDB(String newDB,String oldDB, String taskId) {
        String sql="update merge_module set db_name = ? where deleted = 0 and db_name = ? and task_id = ?";
        int update = jdbcTemplate.update(sql, newDB,oldDB,taskId);
        return update>0;
    }

    /**
     * Lists the task's live rows whose db_include is exactly 'eteams', leaving out the row with
     * the given id. Unlike the membership test in queryNoEteamsModule, the whole db_include value
     * must equal the word.
     */
    public List<MergeModule> queryEteamsModule(String taskId, int id,String keyword){
        StringBuffer sql = new StringBuffer();
        sql.append("select * from merge_module where deleted = 0 and task_id = ? and id<> ? and db_include = 'eteams' ");
        // args holds three values only when the like clause is appended, which keeps placeholders
        // and values in step.
        Object[] args=null;
        if(StringUtils.isNotBlank(keyword)){
            // The keyword is wrapped in % for a contains match on module_name, and any % or _
            // inside the keyword also act as wildcards. Example: "crm" matches "new crm module".
            String likeStr = "%" + keyword + "%";
            sql.append(" and module_name like ?");
            args=new Object[]{taskId, id,likeStr};
        }else{
            args=new Object[]{taskId, id};
        }
        return jdbcTemplate.query(sql.toString(),args,new BeanPropertyRowMapper(MergeModule.class));
    }

    /**
     * Besides the eteams exclusion, this drops rows with merge_status 2 and the row with the given
     * id; the keyword filter works as in queryEteamsModule.
     */
    public List<MergeModule> queryNoEteamsModule(String taskId, int id,String keyword){
        StringBuffer sql = new StringBuffer();
        // excludes rows whose comma-separated db_include contains "eteams", per database dialect
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql.append("select *\n" +
                    "from merge_module\n" +
                    "where deleted = 0\n" +
                    "  and merge_status <> 2\n" +
                    "  and task_id = ?\n" +
                    "  and id <> ?\n" +
                    "  and id not in (select id from merge_module where instr(','||db_include||',',',eteams,')>0)");

        }else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql.append("select *\n" +
                    "from merge_module\n" +
                    "where deleted = 0\n" +
                    "  and merge_status <> 2\n" +
                    "  and task_id = ?\n" +
                    "  and id <> ?\n" +
                    "  and id not in (select id from merge_module where ','||db_include||',' like '%,'||'eteams'||',%')");
        }else {
            sql.append("select *\n" +
                    "from merge_module\n" +
                    "where deleted = 0\n" +
                    "  and merge_status <> 2\n" +
                    "  and task_id = ?\n" +
                    "  and id <> ?\n" +
                    "  and id not in (select id from merge_module where find_in_set('eteams', db_include)) ");
        }
        Object[] args=null;
        if(StringUtils.isNotBlank(keyword)){
            String likeStr = "%" + keyword + "%";
            sql.append(" and module_name like ?");
            args=new Object[]{taskId, id,likeStr};
        }else{
            args=new Object[]{taskId, id};
        }
        return jdbcTemplate.query(sql.toString(),args,new BeanPropertyRowMapper(MergeModule.class));
    }

    /**
     * Folds all the live rows named in ids into one bean. Text columns are joined with commas,
     * counts and memory are summed, and db names are joined without repeats. Example: ids "3,7"
     * with service_count 2 and 1 and memory 512 and 256 give service_count 3 and memory 768, with
     * both module names joined in one string.
     */
    public MergeModule queryByIds(String ids){
        String sql="";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            // Oracle branch: to_char turns the include columns into text before wm_concat joins
            // them.
            sql="select wm_concat(module_name)                     module_name,\n" +
                "       wm_concat(to_char(module_include))          module_include,\n" +
                "       wm_concat(service_name)                    service_name,\n" +
                "       wm_concat(to_char(service_include))         service_include,\n" +
                "       sum(service_count)                         service_count,\n" +
                "       sum(memory)                                memory,\n" +
                "       sum(merge_memory)                          merge_memory,\n" +
                "       wm_concat(distinct db_name)                db_name,\n" +
                "       wm_concat(distinct to_char(db_include))     db_include\n" +
                "from merge_module\n" +
                "where deleted = 0\n" +
                "  and instr(','||?||',', ','||id||',')>0";
        }else if (PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql="select string_agg(module_name, ',')              module_name,\n" +
                "       string_agg(module_include, ',')           module_include,\n" +
                "       string_agg(service_name, ',')             service_name,\n" +
                "       string_agg(service_include, ',')          service_include,\n" +
                "       sum(service_count)                        service_count,\n" +
                "       sum(memory)                               memory,\n" +
                "       sum(merge_memory)                         merge_memory,\n" +
                "       string_agg(distinct db_name, ',')         db_name,\n" +
                "       string_agg(distinct db_include, ',')      db_include\n" +
                "from merge_module\n" +
                "where deleted = 0\n" +
                "  and ','||cast(? as varchar)||',' like '%,'||id||',%'";
        }else
        sql="select group_concat(module_name)         module_name,\n" +
                "       group_concat(module_include)      module_include,\n" +
                "       group_concat(service_name)        service_name,\n" +
                "       group_concat(service_include)     service_include,\n" +
                "       sum(service_count)                service_count,\n" +
                "       sum(memory)                       memory,\n" +
                "       sum(merge_memory)                 merge_memory,\n" +
                "       group_concat(distinct db_name)    db_name,\n" +
                "       group_concat(distinct db_include) db_include\n" +
                "from merge_module\n" +
                "where deleted = 0\n" +
                "  and find_in_set(id, ?)";
        // An aggregate without group by always yields exactly one row, so queryForObject gets a
        // row even when no id matches; its fields are then null. The aliases reach the bean's
        // properties through BeanPropertyRowMapper's underscore-to-camel-case mapping.
        return (MergeModule)jdbcTemplate.queryForObject(sql,new BeanPropertyRowMapper(MergeModule.class),ids);
    }

    /**
     * Maps an original database to the merged database it went into, using rows with merge_status
     * 1. If several rows match, the first returned wins; with no match, the input name comes back
     * unchanged. Example: db_include "crm" on a row with db_name "merge_db1" returns "merge_db1",
     * while an unknown "hr" returns "hr".
     */
    public String queryMergeDBByOldDB(String taskId,String dbName){
        String sql="";
        sql="select db_name from merge_module where deleted = 0 and merge_status = 1 and task_id = ? and db_include = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, taskId, dbName);
        if (maps == null || maps.size() == 0) {
            return dbName;
        }
        Map<String, Object> map = maps.get(0);
        return (String)map.get("db_name");
    }

    /**
     * A blank dbName drops the db_include filter, so all the task's live rows are listed;
     * otherwise the clause and its argument are added together.
     */
    public List<Map<String,Object>> queryMergeDB(String taskId,String dbName){
        String sql="select db_name,task_id,service_name from merge_module where deleted = 0 and task_id = ?";
        if(StringUtils.isNotBlank(dbName)){
            sql+=" and db_include = ?";
            return jdbcTemplate.queryForList(sql,taskId,dbName);
        }
        return jdbcTemplate.queryForList(sql,taskId);
    }
    /**
     * Takes the task id from ServerInstallTaskManager.getSuccessTaskId, then runs the two-argument
     * lookup.
     */
    public List<String> queryOldDB(String dbName){
        String lastSuccessTaskId = ServerInstallTaskManager.getInstance().getSuccessTaskId();
        return queryOldDB(lastSuccessTaskId,dbName);
    }
    /**
     * Reverse of queryMergeDBByOldDB: lists the distinct original databases that went into a
     * merged db_name. With no match, the result is a one-item list holding dbName itself, so
     * callers always get at least one name.
     */
    public List<String> queryOldDB(String taskId,String dbName){
        String sql="";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql="select distinct to_char(db_include) from merge_module where deleted = 0 and task_id = ? and db_name = ? and db_include is not null";
        }else {
            sql="select distinct db_include from merge_module where deleted = 0 and task_id = ? and db_name = ? and db_include is not null";
        }
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId, dbName);
        if (query == null || query.size() == 0) {
            query = new ArrayList<>();
            query.add(dbName);
        }
        return query;
    }

    /**
     * Lists the task's live rows with the given merge_status; an empty result is an empty list.
     */
    public List<MergeModule> queryMergeModule(String taskId, Integer status) {
        String sql = "select * from merge_module where deleted = 0 and task_id = ? and  merge_status = ?";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), taskId, status);
    }

    /**
     * Finds the task id that ServerMachineManager holds for the service. For a standalone task,
     * the result starts with the rows of the task returned by queryFinalyTaskId, then adds this
     * task's rows whose service_include is not yet present. Example: that task has includes A and
     * B and this task has A and C, giving A, B, then this task's C.
     */
    public List<MergeModule> queryByServiceName(String serviceName){
        String taskId = ServerMachineManager.getInstance().getTidBySname(serviceName);
        // standalone: combine the latest finished standalone task's modules with this task's ones not already included
        if (NacosService.isStandAlone(taskId)) {
            List<MergeModule> mergeModuleList = queryByServiceName(taskId,serviceName);
            String finalyTaskId = ServerInstallTaskManager.getInstance().queryFinalyTaskId(4,  DeployEnum.STANDALONE.getType());
            List<MergeModule> finalyMergeModuleList = queryByServiceName(finalyTaskId, serviceName);
            // Duplicates are judged only by service_include, so a row from this task is skipped
            // when its include is already listed, even if its other fields differ.
            List<String> serviceInclude = finalyMergeModuleList.stream().map(MergeModule::getServiceInclude).collect(Collectors.toList());
            if (mergeModuleList != null) {
                for (MergeModule mergeModule : mergeModuleList) {
                    if (serviceInclude.contains(mergeModule.getServiceInclude())) {
                        continue;
                    }
                    finalyMergeModuleList.add(mergeModule);
                }
                return finalyMergeModuleList;
            }
        }
        return queryByServiceName(taskId,serviceName);
    }

    /**
     * Rows are sorted by service_include, so callers get them in a fixed order.
     */
    public List<MergeModule> queryByServiceName(String taskId, String serviceName) {
        String sql = "select * from merge_module where deleted = 0 and task_id = ? and service_name = ? order by service_include";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), taskId, serviceName);
    }

    /**
     * Picks the greatest module_name, in text order, among the task's rows that contain the fixed
     * marker text. Flagged rows are included, since deleted is not checked. Returns an empty
     * string when no such row exists.
     */
    public String queryLastMerge(String taskId) {
        String sql="select module_name from merge_module where task_id=? and module_name like '%组合模块%' order by  module_name desc limit 1";
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            // Oracle does not accept limit, so the ordered query is wrapped and rownum = 1 keeps
            // its first row.
            sql="select module_name from (select module_name from merge_module where task_id=? and module_name like '%组合模块%' order by  module_name desc) where rownum = 1";
        }
        List<String> query = jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId);
        if(query == null || query.size() == 0) {
            return "";
        }
        return query.get(0);
    }

    /**
     * Groups confirmed rows (merge_status 1) by module, merged service and merged database.
     * service_count becomes the number of includes in the group and service_include their
     * comma-joined names. Example: service s with includes a and b gives service_count 2 and
     * service_include "a,b".
     */
    public List<MergeModule> queryConfirmModule(String taskId) {
        String sql;
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql="select module_name,service_name,count(CAST(service_include AS VARCHAR)) service_count,wm_concat(CAST(service_include AS VARCHAR)) service_include,db_name from merge_module where deleted =0 and merge_status = 1 and task_id = ? group by module_name,service_name,db_name";
        }else{
            sql="select module_name,service_name,count(service_include) service_count,group_concat(service_include) service_include,db_name from merge_module where deleted=0 and merge_status = 1 and  task_id = ? group by module_name,service_name,db_name";
        }
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), taskId);
    }

    /**
     * Matches the original service_include, not service_name, and returns the first live row of
     * the task, or null.
     */
    public MergeModule queryBySname(String taskId, String serviceName) {
        List<MergeModule> query =null;
        String sql = "select * from merge_module where deleted = 0 and task_id = ? and service_include = ?";
        query = jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), taskId, serviceName);
        if (query == null || query.size() == 0) {
            return null;
        }
        return query.get(0);
    }

    /**
     * Searches the live rows of every task and returns the first match, or null; with no order by,
     * which task's row comes first is not fixed.
     */
    public MergeModule queryBySnameWithOutTid(String serviceName) {
        List<MergeModule> query =null;
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            String sql = "select * from merge_module where deleted = 0 and service_include = ?";
            query = jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), serviceName);
        }else{
            String sql = "select * from merge_module where deleted = 0 and service_include = ?";
            query =jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class),  serviceName);
        }
        if (query == null || query.size() == 0) {
            return null;
        }
        return query.get(0);
    }

    /**
     * Same filter as queryByServer, but returns only the first row, or null.
     */
    public MergeModule queryMergeModule(String taskId, String serviceName) {
        List<MergeModule> query =null;
        String sql="select * from merge_module where deleted = 0 and task_id = ? and service_name = ?";
        query = jdbcTemplate.query(sql, new BeanPropertyRowMapper(MergeModule.class), taskId, serviceName);
        if (query == null || query.size() == 0) {
            return null;
        }
        return query.get(0);
    }

    /**
     * Renames the merged database in every row of every task, flagged rows included, and reports
     * nothing back.
     */
    public void updateDbName(String oldName, String newName) {
        String sql="update merge_module set db_name = ? where db_name = ?";
        jdbcTemplate.update(sql,newName, oldName);
    }

    /**
     * Gives one row per original database of the task, with the distinct merged database names it
     * maps to joined in dbs. Rows without db_include are skipped.
     */
    public List<Map<String, Object>> queryGroupByDBInclude(String taskId){
        String sql;
        if(PlatformDBHelper.getDbType() == PlatformDBType.ORACLE) {
            sql="select to_char(db_include),wm_concat(distinct db_name) dbs from merge_module where deleted = 0 and task_id =? and db_include is not null group by to_char(db_include)";
        }else{
            sql="select db_include,group_concat(distinct db_name) dbs from merge_module where deleted = 0 and task_id =? and db_include is not null group by db_include ";
        }
        return jdbcTemplate.queryForList(sql, taskId);
    }

    /**
     * group by collapses duplicates, so each merged service name appears once.
     */
    public List<String> queryAllMergeServiceByTid(String taskId) {
        String sql="select service_name from merge_module where deleted = 0 and task_id = ? group by service_name";
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId);
    }
    /**
     * Returns one entry per live row, so an include shared by several rows appears more than once.
     */
    public List<String> queryAllServiceIncludeByTid(String taskId) {
        String sql="select service_include from merge_module where deleted = 0 and task_id = ?";
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, taskId);
    }

    /**
     * Searches all tasks, so the same include may appear once for each task that lists it.
     */
    public List<String> queryServiceIncludeByServerName(String serviceName) {
        String sql="select service_include from merge_module where deleted = 0 and service_name = ? ";
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, serviceName);
    }

    /**
     * Keeps only tasks that server_install_task lists with status 4 and not deleted, and removes
     * duplicates with distinct.
     */
    public List<String> queryRealServiceIncludeByServerName(String serviceName) {
        String sql="select distinct service_include from merge_module where deleted = 0 and service_name = ? and task_id in (select task_id from server_install_task where status=4 and deleted=0);";
        return jdbcTemplate.query(sql, (resultSet, i) -> {
            return resultSet.getString(1);
        }, serviceName);
    }

    public List<IncludeServer> queryRealServiceIncludeInfoByServerName(String serviceName) {
        // desc is a reserved word: Oracle and PostgreSQL quote it with double quotes, the other
        // databases with backticks. Rows are joined to micro_server where server_name equals
        // service_include.
        String sql="select distinct mm.service_include,ms.chinese_name,ms.module,ms.`desc`\n" +
                "from merge_module mm ,micro_server ms\n" +
                "where mm.deleted = 0\n" +
                "  and mm.service_name = ?\n" +
                "  and mm.task_id in (select task_id from server_install_task where status = 4 and deleted = 0)\n" +
                "  and ms.deleted = 0\n" +
                "  and ms.server_name=mm.service_include";
        // Swaps the backtick form for double quotes only on Oracle and PostgreSQL; on other
        // databases the text runs as written.
        if (PlatformDBHelper.getDbType() == PlatformDBType.ORACLE || PlatformDBHelper.getDbType() == PlatformDBType.PG) {
            sql = sql.replace("ms.`desc`", "ms.\"desc\"");
        }
        // Each row becomes an IncludeServer built from its four columns in select order.
        return jdbcTemplate.query(sql, new Object[]{serviceName}, (rs, rowNum) -> new IncludeServer(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
    }

    /**
     * Logs and returns an empty string when no task id is known for the service. Otherwise the
     * path is PACKAGE_PATH followed by
     * e10-allinone-tools-latest/merge/<taskId>/<serviceName>/target/<serviceName>. No separator is
     * added after PACKAGE_PATH, so that constant must end with one.
     */
    public String getMergePathBySname(String serviceName) {
        String taskId = ServerMachineManager.getInstance().getTidBySname(serviceName);
        if(StringUtils.isBlank(taskId)){
            LogUtil.writeLog("getMergePath", "", "没有查到" + serviceName + "的taskId");
            return "";
        }
        String path = InstallConstant.PACKAGE_PATH
                + "e10-allinone-tools-latest"
                + File.separator
                +"merge"
                + File.separator
                + taskId
                + File.separator
                + serviceName
                + File.separator
                + "target"
                + File.separator
                + serviceName;
        File file=new File(path);
        // A missing path is only logged and is returned anyway, so callers must check that it
        // exists themselves.
        if(!file.exists()){
            LogUtil.writeLog("getMergePath","","文件路径："+path+"不存在");
        }

        return path;
    }

    /**
     * Returns live rows of every task as maps keyed by column name.
     */
    public List<Map<String, Object>> queryByServiceInlude(String serviceInclude) {
        String sql="select * from merge_module where deleted = 0  and service_include = ?";
        return jdbcTemplate.queryForList(sql,serviceInclude);
    }
    /**
     * Same as queryByServiceInlude, but limited to one task.
     */
    public List<Map<String, Object>> queryByServiceInludeAndTid(String serviceInclude,String taskId) {
        String sql="select * from merge_module where deleted = 0  and service_include = ? and task_id = ? ";
        return jdbcTemplate.queryForList(sql,serviceInclude,taskId);
    }

    /**
     * Exact match on db_include across all tasks, live rows only, returned as column maps.
     */
    public List<Map<String, Object>> queryByDbinclude(String dbInclude) {
        String sql="select * from merge_module where deleted = 0 and db_include = ?";
        return jdbcTemplate.queryForList(sql,dbInclude);
    }
}
