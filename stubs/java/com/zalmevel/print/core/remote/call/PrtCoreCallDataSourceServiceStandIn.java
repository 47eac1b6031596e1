// Stand-in for the print platform's remote data-source service (not served by a registry): the options of a form template are read from <monitor root>/print/option/<templateId>.json.
package com.zalmevel.print.core.remote.call;

import com.alibaba.fastjson.JSON;
import com.zalmevel.print.bean.domain.fill.PrtFillFieldDataOption;
import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;

public class PrtCoreCallDataSourceServiceStandIn implements PrtCoreCallDataSourceService {

    /**
     * The file holds a JSON array of options {content, valueKey, checked}; no file, no options.
     */
    @Override
    public List<PrtFillFieldDataOption> queryDetailsByValueKeysAndTemplateId(Long templateId, SimpleEmployee employee) {
        File file = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "print/option/" + templateId + ".json");
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        try {
            return JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), PrtFillFieldDataOption.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
