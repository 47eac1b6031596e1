package weaver.monitor.rule.common.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 生成预安装说明的请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckModelReq {
    private List<MachineInfoDTO> machineInfos;
}
