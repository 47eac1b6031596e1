package weaver.monitor.rule.common.entity.warn;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 告警推送所用的客户授权（表 warn_custom_license）：客户 id、客户名、到期日 yyyy-MM-dd 与授权码，
 * enable 为 1 的一行为当前使用的授权
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("warn_custom_license")
public class WarnCustomLicense {
    @TableId(type = IdType.INPUT)
    private String crmId;
    private String companyName;
    private String expireDate;
    private String licenseCode;
    private Date createTime;
    private Date updateTime;
    private Integer enable;
}
