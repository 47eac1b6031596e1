package weaver.monitor.rule.common.operationLog.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维平台操作日志（表 operationLog）
 */
@Data
@NoArgsConstructor
@TableName("operationLog")
public class OperationLog implements Serializable {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String ip;
    private String operationType;
    private String operationName;
    private String operationDetail;
    private String introduce;
    private String handler;
    private Long eventId;
    private Date operationTime;
    private Date logTime;

    public OperationLog(String operationType, String ip, String operationName, String operationDetail, String introduce, String handler) {
        this.operationType = operationType;
        this.ip = ip;
        this.operationName = operationName;
        this.operationDetail = operationDetail;
        this.introduce = introduce;
        this.handler = handler;
    }
}
