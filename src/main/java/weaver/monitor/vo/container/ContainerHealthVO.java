package weaver.monitor.vo.container;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 容器部署清单中一个服务的健康状态：showName 为页面显示的状态文字，detail 为鼠标悬停时显示的明细（html）。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContainerHealthVO {
    private String showName;
    private String detail;

    public static ContainerHealthVO newHealth(String showName) {
        return new ContainerHealthVO(showName, null);
    }

    public static ContainerHealthVO NOT_DEPLOYED() {
        return newHealth("未部署");
    }

    public static ContainerHealthVO CHECKING() {
        return newHealth("检测中");
    }

    public static ContainerHealthVO UNKNOWN() {
        return newHealth("未知");
    }

    public static ContainerHealthVO NOT_STARTED() {
        return newHealth("未启动");
    }

    public static ContainerHealthVO STARTING() {
        return newHealth("正在启动");
    }

    public static ContainerHealthVO CHECK_ERROR() {
        return newHealth("检测异常");
    }

    public static ContainerHealthVO newNormalHealth(String detail) {
        return new ContainerHealthVO("正常", detail);
    }

    /**
     * 仍有节点在启动，显示文字含“正在启动”，页面据此继续观察启动过程
     */
    public static ContainerHealthVO newStartingHealth(int startingNum, String detail) {
        return new ContainerHealthVO("正在启动" + startingNum + "个节点", detail);
    }

    public static ContainerHealthVO newErrorHealth(String detail) {
        return new ContainerHealthVO("异常", detail);
    }

    public static ContainerHealthVO newPartHealth(String detail) {
        return new ContainerHealthVO("部分正常", detail);
    }
}
