// Stand-in for the print platform's remote data-source service interface (not served by a registry).
package com.zalmevel.print.core.remote.call;

import com.zalmevel.print.bean.domain.fill.PrtFillFieldDataOption;
import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.util.List;

public interface PrtCoreCallDataSourceService {

    /**
     * The option list of the field behind a form template.
     */
    List<PrtFillFieldDataOption> queryDetailsByValueKeysAndTemplateId(Long templateId, SimpleEmployee employee);
}
