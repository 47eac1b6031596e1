package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 添加服务器时的一台机器及其检测结果：连接信息（ip、端口、账号、密码、安装目录、系统类型）由页面或导入的 csv 给出；
 * name、desc、pass 为一项检测的名称、说明和是否通过，checkFailReason 为连接检测失败的原因，
 * display 为页面上的序号
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MachineCheckInfo {
    private String serverName;
    private String ip;
    private Integer port;
    private String account;
    private String password;
    private String path;
    private String machineType;
    private String jdkHome;
    private String targetPage;
    private String shellName;
    private Integer count;
    private String name;
    private String desc;
    private Boolean pass;
    private String checkFailReason;
    private Integer display;
}
