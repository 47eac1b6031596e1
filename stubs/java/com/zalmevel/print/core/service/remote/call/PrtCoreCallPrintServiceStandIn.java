// Stand-in for the print platform's remote print-log service (not served by a registry): the print log of an operation type is <monitor root>/print/log/<operateType>.log, one data id a line.
package com.zalmevel.print.core.service.remote.call;

import com.zalmevel.print.bean.dto.log.PrtLogParam;
import com.zalmevel.print.bean.vo.log.PrtLogResult;
import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import weaver.monitor.common.RuntimeUtil;

public class PrtCoreCallPrintServiceStandIn implements PrtCoreCallPrintService {

    /**
     * Counts the log lines of each requested data id; ids never logged are left out.
     */
    @Override
    public PrtLogResult batchQueryPrintCount(PrtLogParam param, SimpleEmployee employee) {
        Map<Long, Integer> counts = new HashMap<>();
        File log = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "print/log/" + param.getOperateType() + ".log");
        if (log.isFile()) {
            try {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty() && param.getDataIdList().contains(Long.valueOf(line.trim()))) {
                        counts.merge(Long.valueOf(line.trim()), 1, Integer::sum);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        PrtLogResult result = new PrtLogResult();
        result.setLogDataCountMap(counts);
        return result;
    }
}
