/*
 * Performs create, read, update and delete on jar_fix_info rows through a Spring JdbcTemplate
 * taken from the application context. Reads go through one row mapper that copies each row into a
 * map keyed by column name, and every select sorts newest created_time first. Writes report their
 * outcome as the string success or failed based on the affected row count. The batch insert simply
 * repeats the single insert once per entry.
 */
package weaver.monitor.rule.common.serviceInspection.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import weaver.monitor.util.SpringContextUtil;

/**
 * JAR包修复信息数据访问对象
 * 负责jar_fix_info表的CRUD操作
 */
public class JarFixInfoDao {
    
    /**
     * JAR修复信息行映射器
     */
    class JarFixInfoRowMapper implements RowMapper<Map<String, Object>> {
        @Override
        public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Keys equal the column names, so callers read fields as jar_name, fixed_version and
            // so on; values keep their JDBC types, with id as whatever object the driver returns.
            Map<String, Object> result = new HashMap<>();
            result.put("id", rs.getObject("id"));
            result.put("jar_name", rs.getString("jar_name"));
            result.put("baseline_version", rs.getString("baseline_version"));
            result.put("fixed_version", rs.getString("fixed_version"));
            result.put("responsible_person", rs.getString("responsible_person"));
            result.put("issue_description", rs.getString("issue_description"));
            result.put("remark", rs.getString("remark"));
            // created_time and updated_time are never written by this DAO, so their values are
            // whatever the database stores.
            result.put("created_time", rs.getTimestamp("created_time"));
            result.put("updated_time", rs.getTimestamp("updated_time"));
            return result;
        }
    }
    
    /**
     * Resolved from the Spring context at construction, so a JdbcTemplate must be available before
     * the DAO is created.
     */
    private JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    
    // SQL语句定义（基于JdbcTemplate）
    private final String SQL_INSERT_JARFIXINFO = "INSERT INTO jar_fix_info (jar_name, baseline_version, fixed_version, responsible_person, issue_description, remark) VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * No WHERE clause: returns the whole table, newest first.
     */
    private final String SQL_SELECT_ALL_JARFIXINFO = "SELECT id, jar_name, baseline_version, fixed_version, responsible_person, issue_description, remark, created_time, updated_time FROM jar_fix_info ORDER BY created_time DESC";
    private final String SQL_SELECT_JARFIXINFO_BY_JARNAME = "SELECT id, jar_name, baseline_version, fixed_version, responsible_person, issue_description, remark, created_time, updated_time FROM jar_fix_info WHERE jar_name = ? ORDER BY created_time DESC";
    private final String SQL_SELECT_JARFIXINFO_BY_BASELINE = "SELECT id, jar_name, baseline_version, fixed_version, responsible_person, issue_description, remark, created_time, updated_time FROM jar_fix_info WHERE baseline_version = ? ORDER BY created_time DESC";
    /**
     * Both filters must match exactly; an empty result means no row has that pair.
     */
    private final String SQL_SELECT_JARFIXINFO_BY_JARNAME_AND_BASELINE = "SELECT id, jar_name, baseline_version, fixed_version, responsible_person, issue_description, remark, created_time, updated_time FROM jar_fix_info WHERE jar_name = ? AND baseline_version = ? ORDER BY created_time DESC";
    private final String SQL_DELETE_JARFIXINFO_BY_ID = "DELETE FROM jar_fix_info WHERE id = ?";
    /**
     * Overwrites all six editable columns, so a null argument clears that column; id and
     * created_time stay unchanged.
     */
    private final String SQL_UPDATE_JARFIXINFO = "UPDATE jar_fix_info SET jar_name = ?, baseline_version = ?, fixed_version = ?, responsible_person = ?, issue_description = ?, remark = ? WHERE id = ?";
    
    /**
     * 插入JAR修复信息
     * @param jarName JAR包名称
     * @param baselineVersion 基线版本
     * @param fixedVersion 修复版本
     * @param responsiblePerson 修复负责人
     * @param issueDescription 问题描述
     * @param remark 备注
     * @return 操作结果
     */
    public Object insertJarFixInfo(String jarName, String baselineVersion, String fixedVersion, 
                                   String responsiblePerson, String issueDescription, String remark) {
        // Placeholder order runs from jar_name to remark; id and the two time columns are left to
        // the database.
        int result = jdbcTemplate.update(SQL_INSERT_JARFIXINFO, 
            jarName, baselineVersion, fixedVersion, responsiblePerson, issueDescription, remark);
        // failed is returned only when zero rows are reported; database errors propagate as
        // exceptions instead.
        return result > 0 ? "success" : "failed";
    }
    
    /**
     * 查询所有JAR修复信息
     * @return JAR修复信息列表
     */
    public List<Map<String, Object>> queryAllJarFixInfo() {
        return jdbcTemplate.query(SQL_SELECT_ALL_JARFIXINFO, new JarFixInfoRowMapper());
    }
    
    /**
     * 根据JAR包名称查询修复信息
     * @param jarName JAR包名称
     * @return JAR修复信息列表
     */
    public List<Map<String, Object>> queryJarFixInfoByJarName(String jarName) {
        // Passing null matches no row, since jar_name = NULL is never true in SQL.
        return jdbcTemplate.query(SQL_SELECT_JARFIXINFO_BY_JARNAME, new JarFixInfoRowMapper(), jarName);
    }
    
    /**
     * 根据基线版本查询修复信息
     * @param baselineVersion 基线版本
     * @return JAR修复信息列表
     */
    public List<Map<String, Object>> queryJarFixInfoByBaseline(String baselineVersion) {
        return jdbcTemplate.query(SQL_SELECT_JARFIXINFO_BY_BASELINE, new JarFixInfoRowMapper(), baselineVersion);
    }
    
    /**
     * 根据JAR包名称和基线版本查询修复信息
     * @param jarName JAR包名称
     * @param baselineVersion 基线版本
     * @return JAR修复信息列表
     */
    public List<Map<String, Object>> queryJarFixInfoByJarNameAndBaseline(String jarName, String baselineVersion) {
        return jdbcTemplate.query(SQL_SELECT_JARFIXINFO_BY_JARNAME_AND_BASELINE, 
            new JarFixInfoRowMapper(), jarName, baselineVersion);
    }
    
    /**
     * 根据ID删除JAR修复信息
     * @param id 记录ID
     * @return 操作结果
     */
    public Object deleteJarFixInfoById(Long id) {
        int result = jdbcTemplate.update(SQL_DELETE_JARFIXINFO_BY_ID, id);
        // failed means no row had that id, for example when it was already deleted.
        return result > 0 ? "success" : "failed";
    }
    
    /**
     * 更新JAR修复信息
     * @param id 记录ID
     * @param jarName JAR包名称
     * @param baselineVersion 基线版本
     * @param fixedVersion 修复版本
     * @param responsiblePerson 修复负责人
     * @param issueDescription 问题描述
     * @param remark 备注
     * @return 操作结果
     */
    public Object updateJarFixInfo(Long id, String jarName, String baselineVersion, String fixedVersion,
                                   String responsiblePerson, String issueDescription, String remark) {
        int result = jdbcTemplate.update(SQL_UPDATE_JARFIXINFO, 
            jarName, baselineVersion, fixedVersion, responsiblePerson, issueDescription, remark, id);
        // failed when no row has that id; the update never inserts a new row.
        return result > 0 ? "success" : "failed";
    }
    
    /**
     * 批量插入JAR修复信息
     * @param jarFixInfoList JAR修复信息列表
     * @return 操作结果
     */
    public Object batchInsertJarFixInfo(List<Map<String, Object>> jarFixInfoList) {
        // One separate insert per entry rather than a JDBC batch; an empty list writes nothing and
        // still returns success.
        for (Map<String, Object> jarFixInfo : jarFixInfoList) {
            // Missing keys give null columns, and a non-String value throws ClassCastException
            // before its insert runs.
            String jarName = (String) jarFixInfo.get("jar_name");
            String baselineVersion = (String) jarFixInfo.get("baseline_version");
            String fixedVersion = (String) jarFixInfo.get("fixed_version");
            String responsiblePerson = (String) jarFixInfo.get("responsible_person");
            String issueDescription = (String) jarFixInfo.get("issue_description");
            String remark = (String) jarFixInfo.get("remark");
            
            // The success or failed result is ignored, so the method reports success whenever no
            // exception is thrown.
            insertJarFixInfo(jarName, baselineVersion, fixedVersion, responsiblePerson, issueDescription, remark);
        }
        return "success";
    }
}
