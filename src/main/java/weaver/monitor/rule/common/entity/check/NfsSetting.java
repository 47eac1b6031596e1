package weaver.monitor.rule.common.entity.check;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 机器上一个目录的 NFS 挂载检查结果（表 nfs_setting）：status 1 已挂载、0 未挂载，
 * autoMountStatus 为 /etc/fstab 自动挂载的情况，lineContent 为 fstab 中对应的行；enable 2 的记录不再参与检查。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("nfs_setting")
public class NfsSetting {
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;
    private String localPath;
    private String localMachineId;
    private String nfsIp;
    private String nfsPath;
    private Integer status;
    private Integer autoMountStatus;
    private String lineContent;
    private Date createTime;
    private Date updateTime;
    private Integer enable;
}
