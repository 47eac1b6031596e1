/*
 * Looks up the localized display name of one employee through the HRM batch conversion.
 */
package com.zalmevel.print.core.util;

import com.zalmevel.common.hrm.util.HrmI18nUtil;
import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 人员工具类
 */
public class PrtEmployeeUtil implements Serializable {
    private static final long serialVersionUID = 5735959734507683575L;

    /**
     * 获取国际化人员姓名
     *
     * @param employee 人员
     * @return 国际化名称
     */
    public static String getI18nUserName(SimpleEmployee employee) {
        if (employee == null) {
            return "";
        }
        // Wraps the single id-to-name pair in a map, converts it under the employee's tenant key,
        // and reads the name back by the same id; a null employee gives "".
        Map<Long, String> employeeNameMap = new HashMap<>(4);
        employeeNameMap.put(employee.getId(), employee.getName());
        Map<Long, String> i18NameMap = HrmI18nUtil.batchCovertEmployee(employeeNameMap, employee.getTenantKey());
        return i18NameMap.get(employee.getId());
    }
}
