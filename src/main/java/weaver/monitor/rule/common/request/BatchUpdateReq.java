package weaver.monitor.rule.common.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 批量升级代理的请求：fileName 为已上传的升级包，ipList 为要升级的代理 ip，
 * percentMax 不为 0 时进度多算一步（升级主程序）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchUpdateReq {
    private String fileName;
    private List<String> ipList;
    private double percentMax;
    private String targetPage;
}
