/*
 * Keeps the bookkeeping for SQL script runs in a relational database through one shared Spring
 * JdbcTemplate: file rows in sql_file_log_info, statement rows in sql_script_log_info linked by a
 * file id, and the up_sqlfileloginfo and up_microserviceversion tables. Callers get a lazily built
 * single instance and pass task ids, database names and file names, which the queries filter on.
 * File rows carry a status integer that the methods select on and move between values. They also
 * carry a deleted flag that deletedByTaskId sets to 1 and that most file queries exclude by
 * requiring deleted = 0. savefile and saveSql return the generated id that the status updates and
 * statement rows later refer to.
 */
package weaver.monitor.rule.common.ui.manage;

import com.zalmevel.common.distribution.IdGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;

import weaver.monitor.rule.common.ui.bean.PageResult;
import weaver.monitor.rule.common.ui.bean.SqlFilelog;
import weaver.monitor.util.SpringContextUtil;

public class SqlFileLogInfoManager {

    /**
     * Shared by every method and assigned during class initialization, so the bean lookup runs the
     * first time this class is touched, for example by the first getInstance call.
     */
    private static JdbcTemplate jdbcTemplate = getJdbc();;
    private static JdbcTemplate getJdbc(){
        JdbcTemplate  jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        // JdbcTemplate takes this timeout in seconds, so each statement issued here may run for up
        // to 2000 seconds before JDBC cancels it.
        jdbcTemplate.setQueryTimeout(2000);
        return jdbcTemplate;
    }

    private SqlFileLogInfoManager(){}
    /**
     * The holder class is initialized only when getInstance first reads its field, so the single
     * instance is created lazily and the JVM's class initialization rules make that creation
     * happen once.
     */
    public static class SqlInitManagerInstance {
        private static final SqlFileLogInfoManager sqlInitManager = new SqlFileLogInfoManager();
    }
    public static SqlFileLogInfoManager getInstance() {
        return SqlInitManagerInstance.sqlInitManager;
    }

    /**
     * Puts the task's non-deleted rows whose status is 2 back to status 0, which makes them
     * visible again to queryByDB, queryByPath and the other status = 0 queries.
     */
    public void recovery(String taskId){
        String sql = "update sql_file_log_info set status = 0 where deleted = 0 and task_id = ? and status = 2";
        jdbcTemplate.update(sql,taskId);
    }

    /**
     * The id is a random UUID with its dashes removed, giving 32 hex characters. The dbUrl
     * argument is stored in the db_id column. The method returns null instead of the id when the
     * insert reports a row count other than 1.
     */
    public String savefile(String productName,String filePath,String fileName,String taskId,String dbUrl){
        String id = UUID.randomUUID().toString().replace("-", "");
        String sql = "insert into sql_file_log_info(id,product_name, sql_file_path,sql_file_name,task_id,db_id) values (?,?,?,?,?,?)";
        int update = jdbcTemplate.update(sql,id,productName,filePath,fileName,taskId,dbUrl);
        if(update == 1){
            return id;
        }
        return null;
    }

    /**
     * Each Object[] must hold, in order, id, product_name, sql_file_path, sql_file_name, task_id,
     * db_id, db_name and status. The result compares how many update counts came back with how
     * many argument rows were passed; it does not inspect the counts themselves.
     */
    public boolean saveFileBatch(List<Object[]> batchArgs){
        String sql = "insert into sql_file_log_info(id,product_name, sql_file_path,sql_file_name,task_id,db_id,db_name,status) values (?,?,?,?,?,?,?,?)";
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        if (ints.length == batchArgs.size()) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Each Object[] must hold, in order, the new status, task_id, db_name and sql_file_name. One
     * argument row can change several file rows that share those three keys. The boolean is
     * decided the same way as in saveFileBatch.
     */
    public boolean updateFileBatch(List<Object[]> batchArgs){
        String sql = "update sql_file_log_info\n" +
                "set status = ?\n" +
                "where deleted = 0\n" +
                "  and task_id = ?\n" +
                "  and db_name = ?\n" +
                "  and sql_file_name = ?";
        int[] ints = jdbcTemplate.batchUpdate(sql, batchArgs);
        if (ints.length == batchArgs.size()) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * update_time is written as a "yyyy-MM-dd HH:mm:ss" string from the JVM's default time zone.
     * The method returns false when the id matches no non-deleted row.
     */
    public boolean updateFileStatus(String id,int status,long exectime){
        String sql = "update sql_file_log_info set status = ?,update_time = ?,exectime = ? where deleted = 0 and  id = ?";
        String updateTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        int update = jdbcTemplate.update(sql, status,updateTime,exectime,id);
        if(update == 1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Same as the three-argument form, but it also stores dbUrl in the db_url column, whereas
     * savefile put its dbUrl argument into db_id.
     */
    public boolean updateFileStatus(String id,int status,long exectime,String dbUrl){
        String sql = "update sql_file_log_info set status = ?,update_time = ?,exectime = ?,db_url=? where deleted = 0 and  id = ?";
        String updateTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        int update = jdbcTemplate.update(sql, status,updateTime,exectime,dbUrl,id);
        if(update == 1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The limit 1 means the list holds at most one map, carrying id, status and db_url. An empty
     * result is turned into null, so callers test for null rather than for an empty list.
     */
    public List<Map<String, Object>> checkExsits(String taskId){
        String sql = "select  id,status,db_url from  sql_file_log_info where deleted = 0 and  task_id = ? limit 1";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,taskId);
        if(maps == null || maps.size() == 0){
            return null;
        }else{
            return maps;
        }
    }

    /**
     * Physically removes every row in sql_file_log_info, with no task or deleted filter, unlike
     * deletedByTaskId, which only flags rows.
     */
    public void deleted(){
        String sql = "delete from sql_file_log_info   ";
        jdbcTemplate.update(sql);
    }

    /**
     * Sets deleted = 1 on all of the task's rows. The queries that require deleted = 0 then skip
     * them, but queryBySqlFileName, which has no such filter, still returns them.
     */
    public void deletedByTaskId(String taskId){
        String sql = "update sql_file_log_info set deleted = 1  where task_id = ?";
        jdbcTemplate.update(sql,taskId);
    }

    /**
     * BeanPropertyRowMapper maps underscore column names to camel-case SqlFilelog properties. An
     * unknown id yields an empty list.
     */
    public List<SqlFilelog> queryById(String id){
        String sql = "select * from sql_file_log_info where deleted = 0 and id = ?";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class),id);
    }

    /**
     * Only rows with status 1 count as a match. The method returns null instead of an empty list
     * when none exist.
     */
    public List<Map<String, Object>> queryByTidAndName(String sqlFileName,String taskId,String dbName){
        String sql = "select  id,status,db_id,db_name from  sql_file_log_info where deleted = 0 and sql_file_name = ? and task_id = ? and db_name = ? and status = 1";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, sqlFileName,taskId,dbName);
        if(maps == null || maps.size() == 0){
            return null;
        }else{
            return maps;
        }
    }

    /**
     * Rows come back ordered by sql_file_path, so several copies of one file name under different
     * paths appear in path order.
     */
    public List<SqlFilelog> queryByDBAndFileName(String sqlFileName,String taskId,String dbName,String dbId){
        String sql = "select  * from  sql_file_log_info where deleted = 0 and sql_file_name = ? and task_id = ? and db_name = ? and db_id = ? order by sql_file_path";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class),sqlFileName,taskId,dbName,dbId);
    }

    /**
     * If several rows share the path and task, the first row the database returns is used. No
     * order by is given, so which row that is is not fixed.
     */
    public Map<String, Object> queryByTidAndPath(String sqlFilePath,String taskId){
        String sql = "select  id,status from  sql_file_log_info where deleted = 0 and sql_file_path = ? and task_id = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, sqlFilePath,taskId);
        if(maps == null || maps.size() == 0){
            return null;
        }else{
            return maps.get(0);
        }
    }

    /**
     * Unlike its neighbours, this returns the list as queryForList gives it, so no match produces
     * an empty list rather than null.
     */
    public List<Map<String, Object>> queryFilesByTidAndPName(String taskId,String productName,String dbName){
        String sql = "select  id,sql_file_path,sql_file_name,status,db_url from  sql_file_log_info where deleted = 0 and  task_id = ? and product_name = ? and db_name = ? order by sql_file_name ";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,taskId,productName,dbName);
        return maps;
    }

    /**
     * Statement rows are linked to a file through sql_file_id, which is the id returned by
     * savefile. A null return means the insert did not report exactly one row.
     */
    public String saveSql(String fileId,String sqlContent){
        String id = UUID.randomUUID().toString().replace("-", "");
        String sql = "insert into sql_script_log_info(id,sql_file_id,sql_content ) values (?,?,?)";
        int update = jdbcTemplate.update(sql,id,fileId,sqlContent);
        if(update == 1){
            return id;
        }
        return null;
    }

    /**
     * Statement rows have no deleted column filter, so only the id selects the row. The timestamp
     * has the same format as in the file updates.
     */
    public boolean updateSqlStatus(String id,int status,long exectime){
        String sql = "update sql_script_log_info set status = ?,update_time = ?,exectime = ? where   id = ?";
        String updateTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        int update = jdbcTemplate.update(sql, status,updateTime,exectime,id);
        if(update == 1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Same as updateSqlStatus but also stores msg in the same row.
     */
    public boolean updateSqlStatusMsg(String id,int status,long exectime,String msg){
        String sql = "update sql_script_log_info set status = ?,update_time = ?,exectime = ?,msg=? where id = ?";
        String updateTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        int update = jdbcTemplate.update(sql, status,updateTime,exectime,msg,id);
        if(update == 1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Looks up a statement by file id and exact text. With duplicates, an arbitrary first row is
     * returned, and null when nothing matches.
     */
    public Map<String, Object> queryByFidAndContent(String sqlFileId,String content){
        String sql = "select  id,status from sql_script_log_info where sql_file_id = ? and sql_content = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, sqlFileId,content);
        if(maps == null || maps.size() == 0){
            return null;
        }else{
            return maps.get(0);
        }
    }

    /**
     * Matches names anywhere in the text: "init" becomes the pattern "%init%". This query has no
     * deleted filter, so flagged rows are included. Without both page and size, every match is
     * returned in one list.
     */
    public PageResult queryBySqlFileName(String sqlFileName,Integer page, Integer size){
        String sql = "select * from sql_file_log_info where sql_file_name like ? order by create_time desc";
        // Counting over the same select as a subquery keeps the total consistent with the filter
        // used for the page itself.
        String countSql = "select count(*) from (" + sql + ") count_table";
        int totalSize = jdbcTemplate.queryForObject(countSql,Integer.class,"%"+sqlFileName+"%");
        // No matches gives null, not an empty PageResult.
        if (totalSize == 0) {
            return null;
        }
        if (page != null && size != null){
            Integer totalPage = 0;
            // Rounds up: 25 rows with size 10 gives 25 / 10 + 1 = 3 pages, while 20 rows gives
            // exactly 2.
            if (totalSize % size == 0) {
                totalPage = totalSize / size;
            } else {
                totalPage = totalSize / size + 1;
            }
            // a page past the end falls back to the last page
            if (page > totalPage){
                page = totalPage;
            }
            // Continuing the example, page 5 is clamped to 3, so offset = (3 - 1) * 10 = 20 and
            // limit = 10, which returns rows 21 to 25.
            int offset = (page - 1) * size;
            int limit = size;
            // Only integers are appended here, while the name pattern stays a bound parameter.
            sql += " limit " + limit + " offset " + offset;
        }
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, "%"+sqlFileName+"%");
        PageResult pageResult = new PageResult();
        // An empty page also yields null, so a null result does not by itself mean the count was
        // zero.
        if (!CollectionUtils.isEmpty(list)){
            pageResult.setList(list);
            pageResult.setTotalSize(totalSize);
            return pageResult;
        }
        return null;
    }

    /**
     * Searches all files for a statement with this exact text and status 1, and returns the first
     * such row or null.
     */
    public Map<String, Object> queryByContent(String content){
        String sql = "select  id,status from sql_script_log_info where  sql_content = ? and status = 1";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql,content);
        if(maps == null || maps.size() == 0){
            return null;
        }else{
            return maps.get(0);
        }
    }

    /**
     * Answers whether the file has at least one statement with the given status; limit 1 stops the
     * scan at the first hit.
     */
    public boolean queryByStatusAndFid(String fileId,Integer status){
        String sql = "select id from sql_script_log_info where sql_file_id = ? and status = ? limit 1";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, fileId, status);
        if(maps == null || maps.size() == 0){
            return false;
        }else{
            return true;
        }
    }

     /**
      * Distinct database names for the product across all tasks, in alphabetical order. The row
      * mapper reads the first column as a string.
      */
     public List<String> queryDBnamesByPName(String productName){
         String sql = "select distinct db_name from sql_file_log_info where deleted = 0 and  product_name = ? order by db_name";
         List<String> query = jdbcTemplate.query(sql,new Object[]{productName},((resultSet, i) -> {
             return resultSet.getString(1);
         }));
         return query;
     }

    /**
     * A null status counts all of the task's non-deleted file rows; otherwise only rows with that
     * status are counted. count(*) returns one row, so queryForObject does not fail on an empty
     * table.
     */
    public Integer count(Integer status,String taskId){
        String sql = "";
        Integer count = null;
        if(status==null){
            sql = "select count(*) from sql_file_log_info where deleted = 0 and task_id=? ";
            count= jdbcTemplate.queryForObject(sql, Integer.class,taskId);
        }else{
            sql="select count(*) from sql_file_log_info where deleted = 0 and task_id=? and  status = ?";
            count = jdbcTemplate.queryForObject(sql, Integer.class,taskId,status);
        }
        return count;
    }

    /**
     * Grouping on both columns gives each distinct name and id pair once, for example two pairs
     * when one name is tied to two db_id values.
     */
    public List<Map<String,Object>> queryAllDB(String taskId,int status){
        String sql="select db_name,db_id from sql_file_log_info where deleted = 0 and status = ? and task_id = ? group by db_name,db_id";
        return  jdbcTemplate.queryForList(sql,status,taskId);
    }

    /**
     * Returns the db_id values recorded under one database name for the task, one row per pair.
     */
    public List<Map<String,Object>> queryDBIdByName(String taskId,String dbName){
        String sql="select db_name,db_id from sql_file_log_info where deleted = 0 and task_id = ? and db_name = ? group by db_name,db_id";
        return  jdbcTemplate.queryForList(sql,taskId,dbName);
    }

    /**
     * Only status 0 files, ordered by name, which is the order callers receive them in.
     */
    public List<SqlFilelog> queryByDB(String taskId,String dbName,String dbId){
        String sql="select * from sql_file_log_info where deleted = 0 and task_id = ? and db_name = ? and db_id = ? and status = 0 order by sql_file_name";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class), taskId,dbName,dbId);
    }

    /**
     * The path is a prefix match: "/a/b" becomes "/a/b%", so it also matches "/a/bc/x.sql", not
     * only files under the /a/b directory.
     */
    public List<SqlFilelog> queryByPath(String taskId,String dbName,String dbId,String path){
        String sql="select * from sql_file_log_info where deleted = 0 and task_id = ? and db_name = ? and db_id = ? and status = 0 and sql_file_path like ? order by sql_file_name";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class), taskId,dbName,dbId,path+"%");
    }

    /**
     * Both conditions must hold, so a file is dropped if its path contains "languagepack" or its
     * name matches sql%.sql; "sql100.sql" is therefore excluded even outside that path.
     */
    public List<SqlFilelog> queryNoI18n(String taskId,String dbName,String dbId){
        String sql="select * from sql_file_log_info where deleted = 0 and task_id = ? and db_name = ? and db_id = ? and " +
                "status = 0 and (sql_file_path not like '%languagepack%' and sql_file_name not like 'sql%.sql') order by sql_file_name";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class), taskId,dbName,dbId);
    }

    /**
     * The complement of queryNoI18n's name test: only status 0 files whose names start with "sql"
     * and end with ".sql", for example "sql100.sql", sorted by name.
     */
    public List<SqlFilelog> queryIncrementSql(String taskId,String dbName,String dbId){
        String sql="select * from sql_file_log_info where deleted = 0 and task_id = ? and db_name = ? and db_id = ? and " +
                "status = 0 and sql_file_name like 'sql%.sql' order by sql_file_name";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class), taskId,dbName,dbId);
    }

    /**
     * Covers every task, unlike recovery, which works on one task.
     */
    public List<SqlFilelog> queryErrSqllog(){
        String sql="select * from sql_file_log_info where deleted = 0  and status = 2 order by sql_file_name";
        return jdbcTemplate.query(sql,new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class));
    }

    /**
     * Reads the up_sqlfileloginfo table, which is keyed by db_name and the column sqlfilename,
     * written without an underscore, unlike sql_file_log_info.
     */
    public List<Map<String, Object>> queryUpSqlFileLog(String dbName,String sqlfileName){
        String sql = "select * from up_sqlfileloginfo where db_name = ? and sqlfilename = ?";
        return jdbcTemplate.queryForList(sql,dbName,sqlfileName);
    }

    /**
     * Only rows whose task_id is null count, and saveUpSqlFileLogBatch inserts rows without a
     * task_id.
     */
    public boolean checkUpSqlFileIsExsits(String dbName){
        String sql = "select * from up_sqlfileloginfo where db_name = ? and task_id is null limit 1";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, dbName);
        if (ObjectUtils.isEmpty(mapList)){
            return false;
        }
        return true;
    }

    /**
     * Each file name gets a new id from IdGenerator and the same db_name. Other fields of
     * SqlFilelog are not stored, and the batch counts are not checked.
     */
    public void saveUpSqlFileLogBatch(String dbName, List<SqlFilelog> sqlFilelogs){
        List<Object[]> args = new ArrayList<>();
        for (SqlFilelog sqlFilelog : sqlFilelogs) {
            args.add(new Object[]{IdGenerator.generate(), dbName, sqlFilelog.getSqlFileName()});
        }

        String sql = "insert into up_sqlfileloginfo (id,db_name,sqlfilename) values (?,?,?)";
        jdbcTemplate.batchUpdate(sql, args);
    }

    /**
     * Empties up_sqlfileloginfo completely, with no database or task filter.
     */
    public void deleteUpSqlFileLog(){
        String sql = "delete from up_sqlfileloginfo";
        jdbcTemplate.update(sql);
    }

    /**
     * Each Object[] must hold id, service name, version, project name and operation time, in that
     * order.
     */
    public void saveInstallVersion(List<Object[]> args){
        String sql = "insert into up_microserviceversion ( id,single_service_name, single_service_version, single_project_name,operation_time) values (?,?,?,?,?)";
        jdbcTemplate.batchUpdate(sql, args);
    }

    /**
     * Removes every version row, so a full reload is usually a delete followed by
     * saveInstallVersion.
     */
    public void deleteInstallVersion(){
        String sql = "delete from up_microserviceversion";
        jdbcTemplate.update(sql);
    }

    /**
     * Returns the first row for the service name, or null when there is none.
     */
    public Map<String, Object> queryInstallVersion(String serviceName){
        String sql = "select * from up_microserviceversion where single_service_name = ?";
        List<Map<String, Object>> maps = jdbcTemplate.queryForList(sql, serviceName);
        if (ObjectUtils.isEmpty(maps)){
            return null;
        }
        return maps.get(0);
    }

    /**
     * The return value is true when at least one row was changed, so it is false for a service
     * that was never saved; this method does not insert.
     */
    public boolean updateInstallVersion(String serviceName,String version){
        String time = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        String sql = "update up_microserviceversion set single_service_version = ?,operation_time = ? where single_service_name = ?;";
        int update = jdbcTemplate.update(sql, version, time, serviceName);
        return update > 0;
    }

    /**
     * Returns the task's files for one database whose status is anything other than 0.
     */
    public List<SqlFilelog> queryFileByDBName(String taskId,String dbName){
        String sql = "select * from sql_file_log_info where deleted = 0 and task_id = ? and db_name = ? and status <> 0";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class),taskId,dbName);
    }

    /**
     * One name per database that has non-deleted rows for the task.
     */
    public List<String> queryExsitsDB(String taskId){
        String sql = "select db_name from sql_file_log_info where deleted = 0 and task_id = ? group by  db_name";
        return jdbcTemplate.query(sql, new Object[]{taskId}, (resultSet, i)->{
            return resultSet.getString(1);
        });
    }

    /**
     * Paths are returned without distinct, so a path stored twice appears twice.
     */
    public List<String> queryExsitsFile(String taskId,String dbName){
        String sql = "select sql_file_path from sql_file_log_info where deleted = 0 and task_id = ? and db_name = ?";
        return jdbcTemplate.query(sql, new Object[]{taskId,dbName}, (resultSet, i)->{
            return resultSet.getString(1);
        });
    }

    /**
     * Returns all matching ids, which can be several when the same file name was recorded more
     * than once.
     */
    public List<String> queryIdByFileNameAndDb(String fileName,String dbName,String taskId){
        String sql = "select id from sql_file_log_info where deleted = 0 and sql_file_name = ? and db_name = ? and task_id = ?";
        return jdbcTemplate.query(sql, new Object[]{fileName,dbName,taskId},(resultSet, i) -> {
            return resultSet.getString(1);
        });
    }

    /**
     * This overload checks up_sqlfileloginfo, while the one-argument checkExsits reads
     * sql_file_log_info by task.
     */
    public boolean checkExsits(String dbName, String fileName){
        String sql = "select * from up_sqlfileloginfo where db_name = ? and sqlfilename = ?";
        List<Map<String, Object>> mapList = jdbcTemplate.queryForList(sql, dbName,fileName);
        return ObjectUtils.isNotEmpty(mapList);
    }

    /**
     * Moves every status 0 file of the task to status 1 in one statement; the status 0 queries
     * above then return nothing for that task.
     */
    public void updateAll(String taskId){
        String sql = "update sql_file_log_info set status = 1 where deleted = 0 and status = 0 and task_id = ?";
        jdbcTemplate.update(sql,taskId);
    }

    /**
     * Spans all tasks for the database and is not de-duplicated, so a name recorded under several
     * tasks repeats.
     */
    public List<String> getSqlFileByDb(String dbName){
        String sql = "select sql_file_name from sql_file_log_info where deleted = 0 and status <> 0 and db_name = ?";
        return jdbcTemplate.query(sql, new Object[]{dbName},(resultSet, i)->{
            return resultSet.getString(1);
        });
    }

    /**
     * group_concat joins a file's distinct statuses with commas, and the pattern needs ",5"
     * somewhere in it. So a file whose only status is 5 gives "5", which has no comma, and is not
     * returned; a file with statuses 0 and 5 in that order gives "0,5" and is returned.
     */
    public List<String> getIgnoreSql(String dbName){
        String sql = "select sql_file_name  from sql_file_log_info where deleted = 0 and db_name=?  group by sql_file_name having group_concat(distinct status) like '%,5%'";
        return jdbcTemplate.query(sql, new Object[]{dbName},(resultSet, i)->{
            return resultSet.getString(1);
        });
    }

    /**
     * Finds names that have more than one status 0 row in the same database for the task. Only
     * sql_file_name and db_name are selected, so the other SqlFilelog properties stay at their
     * defaults.
     */
    public List<SqlFilelog> getNeedCheckFile(String taskId){
        String sql="select\n" +
                "        sql_file_name,db_name\n" +
                "        from sql_file_log_info where deleted = 0 and task_id = ? and status=0 group by db_name,sql_file_name\n" +
                "        having\n" +
                "        count(*)>1";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class), taskId);
    }

    /**
     * Like getNeedCheckFile but also grouped by db_id, so two copies count as duplicates only when
     * they share the database id as well.
     */
    public List<SqlFilelog> getDuplicateFile(String taskId){
        String sql="select sql_file_name,\n" +
                "       db_name,\n" +
                "       db_id\n" +
                "from sql_file_log_info\n" +
                "where deleted = 0\n" +
                "  and task_id = ?\n" +
                "  and status = 0\n" +
                "group by db_name, sql_file_name, db_id\n" +
                "having count(*) > 1";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class), taskId);
    }

    /**
     * The pattern needs names that begin with "sql" and end with "12.sql", for example
     * "sql0112.sql", among the task's status 0 rows.
     */
    public List<SqlFilelog> getRightFile(String taskId){
        String sql="select *\n" +
                "from sql_file_log_info\n" +
                "where deleted = 0\n" +
                "  and task_id = ?\n" +
                "  and status = 0\n" +
                "  and sql_file_name like 'sql%12.sql'";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class), taskId);
    }

    /**
     * Exact name match, so only files named "8grant.sql" are returned.
     */
    public List<SqlFilelog> getGrantFile(String taskId){
        String sql="select *\n" +
                "from sql_file_log_info\n" +
                "where deleted = 0\n" +
                "  and task_id = ?\n" +
                "  and status = 0\n" +
                "  and sql_file_name = '8grant.sql'";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<SqlFilelog>(SqlFilelog.class), taskId);
    }

    /**
     * Moves the non-deleted rows of the old task to the new id. Flagged rows keep the old id.
     */
    public void updateTaskId(String oldTaskId,String newTaskId){
        String sql="update sql_file_log_info set task_id = ? where deleted = 0 and task_id = ?";
        jdbcTemplate.update(sql,newTaskId,oldTaskId);
    }
}
