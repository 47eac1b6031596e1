package weaver.monitor.rule.common.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 批量启动、停止、重启代理的请求：server 为要操作的代理，targetPage 为接收进度消息的页面
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchAgentReq {
    private List<BatchAgentDTO> server;
    private String targetPage;
}
