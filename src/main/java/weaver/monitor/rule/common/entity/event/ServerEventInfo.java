package weaver.monitor.rule.common.entity.event;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务事件的详情，以 json 存在 event_server.info 中
 */
public class ServerEventInfo {

    /**
     * 启动、停止服务事件：operation 为操作，status 为当前结果，opStartTime、opEndTime 为操作开始、结束时间，runtime 为耗时（毫秒）
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ServerStartStopEventInfo {
        private String operation;
        private String status;
        private Date opStartTime;
        private Date opEndTime;
        private Long runtime;

        /**
         * 停止服务事件的详情
         */
        public static ServerStartStopEventInfoBuilder getNewStopEventInfoBuilder() {
            return builder().operation("停止服务");
        }
    }
}
