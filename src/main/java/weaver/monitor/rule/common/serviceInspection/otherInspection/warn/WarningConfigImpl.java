/*
 * Inspection group that reports warning messages fetched from SentMessage, one StaticConfig for
 * each distinct message on the returned page. Messages are deduplicated by IP, server name and
 * title, keeping the first occurrence in page order.
 */
package weaver.monitor.rule.common.serviceInspection.otherInspection.warn;

import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weaver.monitor.rule.common.entity.warn.WarningMessage;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion.OperatorService;
import weaver.monitor.rule.common.weixinEvnent.util.SentMessage;

public class WarningConfigImpl implements Config {
    private OperatorService operatorService = new OperatorService();

    @Override
    public String groupName() {
        return "运维平台是否有服务高危告警检查";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        Set<String> uniqueKeys = new HashSet<>();
        IPage<WarningMessage> warningMessageIPage = SentMessage.getInstance().getNew10Msg(1, 100, 2, null, null, null, 0, null, null);
        // Records are read only when the reported total is positive; with zero the result is an
        // empty list.
        if (warningMessageIPage.getTotal() > 0) {
            warningMessageIPage.getRecords().forEach(warningMessage -> {
                String uniqueKey = warningMessage.getIp() + "_" + warningMessage.getServerName() + "_" + warningMessage.getTitle();
                if (uniqueKeys.contains(uniqueKey)) {
                    // Returning from the lambda skips just this message, acting as continue inside
                    // forEach.
                    return;
                } else {
                    uniqueKeys.add(uniqueKey);
                }
                // The title becomes the file name, the contacts the item name and the solution the
                // item value.
                resultList.add(StaticConfig.builder()
                        .ip(warningMessage.getIp())
                        .serverName(warningMessage.getServerName())
                        .fileName(warningMessage.getTitle())
                        .itemName(warningMessage.getContacts())
                        .itemValue(warningMessage.getSolution())
                        .build()
                );
            });
        }
        return resultList;
    }
}
