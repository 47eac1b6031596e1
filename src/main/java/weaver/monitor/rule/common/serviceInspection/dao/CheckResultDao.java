/*
 * Stores and reads configuration inspection results and fix history through a Spring JdbcTemplate
 * taken from the application context. Each batch insert stamps every row of a call with one shared
 * create_time, and the read methods use that value as the key of a run. The time-list queries
 * return the distinct run times, and the detail queries fetch the rows of one run, of the newest
 * run, or of each group's newest run. Two row mappers rebuild ConfigCheckResult and
 * ConfigFixHistory objects around a StaticConfig from the selected columns. praseResult turns one
 * run's rows into HTML-coloured values grouped by project, with a count per project.
 */
package weaver.monitor.rule.common.serviceInspection.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.object.BatchSqlUpdate;

import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigFixHistory;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.util.SpringContextUtil;

public class CheckResultDao {
    /**
     * Reads columns by name, so every select it is used with must list ip, servername, filename,
     * itemname, itemvalue, groupname, project, recommendedvalue, msg, flag and color.
     */
    class ConfigCheckResultRowMapper implements RowMapper<ConfigCheckResult> {
        @Override
        public ConfigCheckResult mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            // The five config-identity columns go into a StaticConfig, which the result object
            // then wraps together with the remaining columns.
            StaticConfig sc = new StaticConfig(
                    resultSet.getString("ip"),
                    resultSet.getString("servername"),
                    resultSet.getString("filename"),
                    resultSet.getString("itemname"),
                    resultSet.getString("itemvalue")
            );
            ConfigCheckResult ccr = new ConfigCheckResult(
                    resultSet.getString("groupname"),
                    resultSet.getString("project"),
                    sc,
                    resultSet.getString("recommendedvalue"),
                    resultSet.getString("msg"),
                    resultSet.getString("flag"),
                    resultSet.getString("color")
            );
            return ccr;
        }
    }

    /**
     * Reads columns by name like the check-result mapper, but uses result in place of msg, flag
     * and color, matching the fix-history selects.
     */
    class ConfigFixHistoryRowMapper implements RowMapper<ConfigFixHistory> {
        @Override
        public ConfigFixHistory mapRow(ResultSet resultSet, int rowNum) throws SQLException {
            StaticConfig sc = new StaticConfig(
                    resultSet.getString("ip"),
                    resultSet.getString("servername"),
                    resultSet.getString("filename"),
                    resultSet.getString("itemname"),
                    resultSet.getString("itemvalue")
            );
            ConfigFixHistory ccr = new ConfigFixHistory(
                    resultSet.getString("groupname"),
                    resultSet.getString("project"),
                    sc,
                    resultSet.getString("recommendedvalue"),
                    resultSet.getString("result")
            );
            return ccr;
        }
    }
    /**
     * Fetched from the Spring context when the DAO is constructed, so the context must already
     * hold a JdbcTemplate before any instance is created.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * Twelve placeholders; their order must match both the argument array and the type array in
     * batchInsert, with create_time last.
     */
    private final String SQL_INSERT_CONFIGCHECKRESULT = "INSERT INTO config_check_result ( groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color,create_time )VALUES( ?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Ten placeholders, bound by batchInsertFixHistory in the same order, with create_time last.
     */
    private final String SQL_INSERT_CONFIGFIXHISTORY = "INSERT INTO config_fix_history ( groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, result ,create_time )VALUES( ?,?,?,?,?,?,?,?,?,?)";
    /**
     * Equality on create_time, so only the rows written by one batchInsert call, which all share
     * one timestamp, are returned.
     */
    private final String SQL_SELECT_CONFIGCHECKRESULT = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color from config_check_result where create_time = ?";
    private final String SQL_DELETE_CONFIGCHECKRESULT_BY_GROUPNAME = "delete from config_check_result where groupname = ?";
    private final String SQL_SELECT_CONFIGCHECKRESULTAll = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color from config_check_result";
    private final String SQL_SELECT_CONFIGFIXHISTORY = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, result from config_fix_history where create_time = ?";
    /**
     * Keeps only flag 'wrong' rows of the single newest run across all groups, so older runs of
     * other groups are left out.
     */
    private final String SQL_SELECT_CONFIGCHECK_NEEDFIX_RESULT = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color from config_check_result where create_time = (select max(create_time) from config_check_result) and flag='wrong' ";
    /**
     * A row qualifies when its create_time equals the newest time of any group, because the
     * subquery yields bare times without their groupname; flag must also be 'wrong'.
     */
    private final String SQL_SELECT_CONFIGCHECK_NEEDFIX_RESULT2 = "select groupname,project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg ,flag,color from config_check_result where create_time IN ( SELECT MAX( create_time ) FROM config_check_result GROUP BY groupname ) and flag='wrong' ";
    //检测时间
    private final String SQL_SELECT_CHECKTIMES = "select distinct DATE_FORMAT(create_time, '%Y-%m-%d %T') create_time from config_check_result order by create_time desc ";
    //修复时间
    private final String SQL_SELECT_FIXTIMES = "select distinct DATE_FORMAT(create_time, '%Y-%m-%d %T') create_time from config_fix_history order by create_time desc ";
    // 这里还是基于JdbcTemplate编写的sql
    public Object batchInsert(Timestamp create_time,final List<ConfigCheckResult> configCheckResultList){
        DataSource dataSource = jdbcTemplate.getDataSource();
        BatchSqlUpdate bsu = new BatchSqlUpdate(dataSource,SQL_INSERT_CONFIGCHECKRESULT);
        // Queued rows are sent automatically each time 1000 accumulate; for example, 2500 rows go
        // out as 1000 and 1000, then 500 at flush.
        bsu.setBatchSize(1000);
        // One SQL type per placeholder: eleven text columns, then TIMESTAMP for create_time.
        bsu.setTypes(new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.TIMESTAMP});
        // An empty list queues nothing, so no row is written but success is still returned.
        for (ConfigCheckResult ccr : configCheckResultList){
            bsu.update(new Object[]{ccr.getGroup(), ccr.getProject(),
                    ccr.getStaticConfig().getIp(), ccr.getStaticConfig().getServerName(),
                    ccr.getStaticConfig().getFileName(), ccr.getStaticConfig().getItemName(),
                    ccr.getStaticConfig().getItemValue(), ccr.getRecommendedValue(), ccr.getMsg(),
                    ccr.getFlag(), ccr.getColor(), create_time});
        }
        // Sends the last partial batch; without it, rows beyond the last multiple of 1000 would
        // never be written.
        bsu.flush();
        // Constant result; a database failure surfaces as an exception instead of a different
        // return value.
        return "success";
    }

    /**
     * Mirrors batchInsert for config_fix_history, with result in place of msg, flag and color and
     * ten bound values per row.
     */
    public Object batchInsertFixHistory(Timestamp create_time,final List<ConfigFixHistory> configCheckResultList){
        DataSource dataSource = jdbcTemplate.getDataSource();
        BatchSqlUpdate bsu = new BatchSqlUpdate(dataSource,SQL_INSERT_CONFIGFIXHISTORY);
        bsu.setBatchSize(1000);
        bsu.setTypes(new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.TIMESTAMP});
        for (ConfigFixHistory ccr : configCheckResultList){
            bsu.update(new Object[]{ccr.getGroup(), ccr.getProject(),
                    ccr.getStaticConfig().getIp(), ccr.getStaticConfig().getServerName(),
                    ccr.getStaticConfig().getFileName(), ccr.getStaticConfig().getItemName(),
                    ccr.getStaticConfig().getItemValue(), ccr.getRecommendedValue(), ccr.getResult(),
                    create_time});
        }
        // Flushes the remainder below the 1000-row batch size, as in batchInsert.
        bsu.flush();
        return "success";
    }
    // 这里还是基于JdbcTemplate编写的sql
    public List<ConfigCheckResult> queryForDetailList(String create_time) {
        // create_time is passed as a string and the database compares it with the stored
        // timestamp; no match yields an empty list.
        List<ConfigCheckResult> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGCHECKRESULT, new Object[]{create_time},
                new ConfigCheckResultRowMapper());
        return configCheckResultList;
    }

    /**
     * Every row of every run, with no filter or ordering.
     */
    public List<ConfigCheckResult> queryForDetailAllList() {
        List<ConfigCheckResult> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGCHECKRESULTAll,
                new ConfigCheckResultRowMapper());
        return configCheckResultList;
    }

    /**
     * 根据group_name删除检查结果记录
     * @param groupname 要删除的组名
     * @return 删除是否成功
     */
    public boolean deleteByGroupName(String groupname) {
        // Blank input is rejected before touching the database, so an empty name never reaches the
        // delete.
        if (groupname == null || groupname.isEmpty()) {
            return false;
        }
        
        try {
            // Removes that group's rows from every run, not just the latest one.
            int rowsAffected = jdbcTemplate.update(SQL_DELETE_CONFIGCHECKRESULT_BY_GROUPNAME, groupname);
            // False here means no row matched, which callers cannot tell apart from a rejected
            // name or a caught failure.
            return rowsAffected > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public List<ConfigFixHistory> queryForFixHistoryList(String create_time) {
        List<ConfigFixHistory> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGFIXHISTORY, new Object[]{create_time},
                new ConfigFixHistoryRowMapper());
        return configCheckResultList;
    }

    /**
     * 获取配置修复历史的时间列表
     */
    public List<Map<String,Object>> queryForFixHistoryTimeList() {
        // Each row is a map keyed create_time holding the formatted text, newest first, one entry
        // per distinct second.
        List<Map<String,Object>> listTimeMap = jdbcTemplate.queryForList(SQL_SELECT_FIXTIMES);
        return listTimeMap;
    }

    public List<ConfigCheckResult> queryForDetailFixList() {
        List<ConfigCheckResult> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGCHECK_NEEDFIX_RESULT,
                new ConfigCheckResultRowMapper());
        return configCheckResultList;
    }

    /**
     * Uses the per-group variant, so groups inspected at different times each contribute rows from
     * their own latest time.
     */
    public List<ConfigCheckResult> queryForDetailFixList2() {
        List<ConfigCheckResult> configCheckResultList = jdbcTemplate.query(SQL_SELECT_CONFIGCHECK_NEEDFIX_RESULT2,
                new ConfigCheckResultRowMapper());
        return configCheckResultList;
    }

    /**
     * 获取配置检查的时间列表
     */
    public List<Map<String,Object>> queryForTimeList() {
        List<Map<String,Object>> listTimeMap = jdbcTemplate.queryForList(SQL_SELECT_CHECKTIMES);
        return listTimeMap;
    }

    /**
     * 汇总配置检查结果
     */
    public Map<String,Object> queryForList(Map<String,Object> requestBody) {
        // An empty map is returned when no rows match; requestBody itself must be non-null, and
        // its create_time, if present, must be a String.
        Map resultMap = new HashMap<>();
        String create_time = (String)requestBody.get("create_time");
        List<ConfigCheckResult> results = queryForDetailList(create_time);
        if(results==null||results.isEmpty())
            return resultMap;

        // Works on freshly queried rows, so the in-place HTML rewrite in praseResult touches no
        // objects held by the caller.
        resultMap = praseResult(results);
        return resultMap;
    }

    public List<ConfigCheckResult> queryForCheckList(Map<String,Object> requestBody) {
        // 参数校验
        if (requestBody == null || !requestBody.containsKey("create_time")) {
            // A null body or a missing create_time key gives an empty list rather than null.
            return new ArrayList<>();
        }
        
        String createTime = (String) requestBody.get("create_time");
        // A blank value is also rejected; a non-blank value is queried untrimmed, so surrounding
        // spaces stay in the comparison.
        if (createTime == null || createTime.trim().isEmpty()) {
            return new ArrayList<>();
        }
        
        // 查询检测结果
        List<ConfigCheckResult> results = queryForDetailList(createTime);
        
        // 结果处理
        if (results == null || results.isEmpty()) {
            return new ArrayList<>();
        }
        
        return results;
    }

    public List<ConfigFixHistory> queryForFixHistoryList(Map<String,Object> requestBody) {
        // requestBody must be non-null; a missing key queries with a null time, which matches no
        // row under an equality test.
        String create_time = (String) requestBody.get("create_time");

        // 查询检测结果
        List<ConfigFixHistory> results = queryForFixHistoryList(create_time);

        // 结果处理
        if (results == null || results.isEmpty()) {
            // Unlike queryForCheckList, no rows gives null rather than an empty list, so callers
            // must check for null.
            return null;
        }
        return results;
    }

    /**
     * Rewrites each item value in place as an HTML span, then groups rows by project into
     * {"detail": rows, "cnt": row count}. For example, color red and value a<b become <span
     * style="color:red;">a&lt;b</span>.
     */
    public Map<String,Object> praseResult(List<ConfigCheckResult> results){
        Map resultMap = new HashMap<>();
        for (ConfigCheckResult cr : results) {
            StaticConfig sc = cr.getStaticConfig();
            // String.valueOf turns a null color or value into the text null before escaping, so no
            // row fails at this step.
            sc.setItemValue("<span style=\"color:" + escapeHtml(String.valueOf(cr.getColor()))+";\">"+escapeHtml(String.valueOf(sc.getItemValue())) + "</span>");
        }
        // groupingBy rejects null keys, so every row needs a non-null project or the call throws.
        Map<String, List<ConfigCheckResult>> map = results.stream().collect(Collectors.groupingBy(ConfigCheckResult::getProject));
        // For example, two P1 rows and one P2 row give {P1: {detail: [2 rows], cnt: 2}, P2:
        // {detail: [1 row], cnt: 1}}.
        map.forEach((k,v)->{
            Map ma = new HashMap<>();
            ma.put("detail", v);
            ma.put("cnt", v.size());
            resultMap.put(k, ma);
        });
        return resultMap;
    }

    /**
     * Replaces & < > " and ' with entities and copies every other character unchanged. Existing
     * entities are escaped again, so &amp; becomes &amp;amp;. The argument must be non-null.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
