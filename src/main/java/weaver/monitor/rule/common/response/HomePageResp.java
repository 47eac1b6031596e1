package weaver.monitor.rule.common.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 首页信息：OA 的版本（ec_version 表的 version）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HomePageResp {
    private String version;
}
