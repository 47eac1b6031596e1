package hotswap.nginx;

import cn.hutool.core.util.StrUtil;

import hotswap.nginx.model.NginxRuleSet;
import hotswap.nginx.rule.NginxRuleHookSupport;
import hotswap.nginx.rule.NginxRulePresets;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * nginx 规则集的页面操作：按版本号执行规则（规则资源优先，内置规则兜底），以及同步用户填写的 location。
 */
@Component
public class NginxRuleRoutes {

    /**
     * 版本号对应的内置规则
     */
    private static final Map<String, Supplier<NginxRuleSet>> PRESETS = new HashMap<>();

    static {
        PRESETS.put("250301", NginxRulePresets::rule250301);
        PRESETS.put("250320", NginxRulePresets::rule250320);
        PRESETS.put("250901", NginxRulePresets::rule250901);
        PRESETS.put("251201", NginxRulePresets::rule251201);
    }

    public NginxRuleRoutes() {
        // code：版本号；resourcePath：规则资源，没有时执行内置规则
        UIRule.route("executeNginxRule.json", (request, response, params) -> {
            String code = (String) params.get("code");
            String resourcePath = (String) params.get("resourcePath");
            Supplier<NginxRuleSet> preset = code == null ? null : PRESETS.get(code);
            if (StrUtil.isNotBlank(resourcePath)) {
                if (preset == null) {
                    NginxRuleHookSupport.execute(resourcePath);
                } else {
                    NginxRuleHookSupport.execute(resourcePath, preset.get());
                }
            } else if (preset != null) {
                NginxRuleHookSupport.execute(preset.get());
            } else {
                throw new IllegalArgumentException("未知的规则版本：" + code);
            }
            return code;
        });
        UIRule.route("syncNginxLocation.json", (request, response, params) -> {
            String code = (String) params.get("code");
            NginxRuleHookSupport.execute(NginxRulePresets.buildLocationSyncRuleSet(code, (String) params.get("locationBlocksConfig")));
            return code;
        });
    }
}
