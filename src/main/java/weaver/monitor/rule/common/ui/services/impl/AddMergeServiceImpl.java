package weaver.monitor.rule.common.ui.services.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.services.AddMergeService;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.PropUtil;

/**
 * The merged service a package belongs to is the one whose recorded sub-services (merge_module)
 * include a sub-service of the package. A package may add sub-services but must keep every one
 * already merged.
 */
public class AddMergeServiceImpl implements AddMergeService {

    private static final String logName = "addMerge";

    private static final String WEB_INF = "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF";

    private static final String MERGE_METADATA = WEB_INF + File.separator + "classes" + File.separator + "allinone-merge-metadata.properties";

    /**
     * 包中没有后端服务（webapps/ROOT/WEB-INF），只补充前端
     */
    public static boolean onlyAddFront(String path) {
        return new File(path).isDirectory() && !new File(path, WEB_INF).isDirectory();
    }

    @Override
    public HttpResponse checkMergeAdd(String path, String pgId) {
        Set<String> packageServices = getPackageServices(path);
        if (packageServices.isEmpty()) {
            return HttpResponse.createInstance(path + "中没有合并服务信息（" + MERGE_METADATA + "）", "500");
        }
        String mergeService = findMergeService(packageServices);
        if (StringUtils.isBlank(mergeService)) {
            return HttpResponse.createInstance("没有找到包中服务" + String.join(",", packageServices) + "所属的合并服务", "500");
        }
        List<String> missing = new ArrayList<>();
        for (MergeModule mergeModule : MergeModuleManager.getInstance().queryByServiceName(mergeService)) {
            if (!packageServices.contains(mergeModule.getServiceInclude())) {
                missing.add(mergeModule.getServiceInclude());
            }
        }
        if (!missing.isEmpty()) {
            return HttpResponse.createInstance("包中缺少合并服务" + mergeService + "已合并的服务：" + String.join(",", missing), "500");
        }
        LogUtil.writeLog(logName, "", "pgId=" + pgId + "，包中服务可以加入合并服务" + mergeService);
        return HttpResponse.createInstance(mergeService, "200");
    }

    @Override
    public boolean addServiceToMerge(String path, String pgId) {
        HttpResponse check = checkMergeAdd(path, pgId);
        if (!"200".equals(check.getCode())) {
            LogUtil.writeLog(logName, "", "pgId=" + pgId + "，" + check.getMsg());
            return false;
        }
        String mergeService = check.getMsg();
        List<MergeModule> recorded = MergeModuleManager.getInstance().queryByServiceName(mergeService);
        Set<String> recordedServices = new LinkedHashSet<>();
        recorded.forEach(mergeModule -> recordedServices.add(mergeModule.getServiceInclude()));
        MergeModule template = recorded.get(0);
        List<MergeModule> added = new ArrayList<>();
        for (String service : getPackageServices(path)) {
            if (recordedServices.contains(service)) {
                continue;
            }
            MergeModule mergeModule = new MergeModule();
            mergeModule.setTaskId(template.getTaskId());
            mergeModule.setModuleName(template.getModuleName());
            mergeModule.setModuleInclude(template.getModuleInclude());
            mergeModule.setServiceName(mergeService);
            mergeModule.setServiceInclude(service);
            mergeModule.setServiceCount(template.getServiceCount());
            mergeModule.setDbName(template.getDbName());
            mergeModule.setDbInclude(template.getDbInclude());
            mergeModule.setMergeStatus(template.getMergeStatus());
            mergeModule.setMemory(template.getMemory());
            mergeModule.setMergeMemory(template.getMergeMemory());
            added.add(mergeModule);
        }
        if (added.isEmpty()) {
            return true;
        }
        LogUtil.writeLog(logName, "", "pgId=" + pgId + "，" + mergeService + "新增合并服务：" + added.size());
        return MergeModuleManager.getInstance().saveBatch(added);
    }

    private Set<String> getPackageServices(String path) {
        Set<String> services = new LinkedHashSet<>();
        File metadata = new File(path, MERGE_METADATA);
        if (!metadata.isFile()) {
            return services;
        }
        String value = PropUtil.getProperties(metadata.getPath(), "merge_metadata_services");
        if (StringUtils.isNotBlank(value)) {
            for (String service : value.split(",")) {
                if (StringUtils.isNotBlank(service)) {
                    services.add(service.trim());
                }
            }
        }
        return services;
    }

    private String findMergeService(Set<String> packageServices) {
        for (String service : packageServices) {
            List<Map<String, Object>> rows = MergeModuleManager.getInstance().queryByServiceInlude(service);
            if (!rows.isEmpty()) {
                return (String) rows.get(0).get("service_name");
            }
        }
        return null;
    }
}
