package weaver.monitor.rule.common.ui.bean;

import java.util.Date;

import lombok.Data;

/**
 * sql 脚本文件的执行记录（表 sql_file_log_info）
 */
@Data
public class SqlFilelog {

    private String id;

    private String productName;

    private String sqlFileName;

    private String sqlFilePath;

    private Integer status;

    private String dbId;

    private String exectime;

    private String taskId;

    private Date createTime;

    private Date updateTime;

    private Integer deleted;

    private String dbName;
}
