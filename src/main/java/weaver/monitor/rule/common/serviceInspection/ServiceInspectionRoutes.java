package weaver.monitor.rule.common.serviceInspection;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSON;

import cn.hutool.core.date.DateUtil;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.serviceInspection.dao.H2Functions;
import weaver.monitor.rule.common.serviceInspection.dao.JarFixInfoDao;
import weaver.monitor.rule.common.serviceInspection.util.WordUtil;
import weaver.monitor.rule.ui.UIRule;
import weaver.monitor.util.JdbcTemplateUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 巡检页面的操作：全部巡检、按规则巡检、巡检历史、巡检报告（Word）与 Jar 包修复信息维护。
 * 平台库为 H2 时，启动时登记巡检历史查询所用的 DATE_FORMAT 函数。
 */
@Component
public class ServiceInspectionRoutes implements ApplicationRunner {

    /**
     * 巡检报告模板（类路径），填充后的报告写到 根目录/report 下
     */
    private static final String REPORT_TEMPLATE = "templates/inspection/inspectionReport.docx";

    @Override
    public void run(ApplicationArguments args) {
        if (JdbcTemplateUtil.DataBaseName.isH2()) {
            SpringContextUtil.getBean(JdbcTemplate.class).execute(H2Functions.CREATE_DATE_FORMAT);
        }
        UIRule.route("check.json", (request, response, params) -> new ConfigCheckService().check());
        UIRule.route("getExamineRules.json", (request, response, params) -> new ConfigCheckService().getExamineRules());
        UIRule.route("getExamineResults.json", (request, response, params) -> new ConfigCheckService().getExamineResults(ids(params)));
        UIRule.route("getExamineResultsException.json", (request, response, params) -> new ConfigCheckService().getExamineResultsException(ids(params)));
        UIRule.route("getExamineResults4Alarm.json", (request, response, params) -> new ConfigCheckService().getExamineResults4Alarm((String) params.get("id")));
        UIRule.route("queryForTimeList.json", (request, response, params) -> new ConfigCheckService().queryForTimeList());
        UIRule.route("queryForFixHistoryTimeList.json", (request, response, params) -> new ConfigCheckService().queryForFixHistoryTimeList());
        UIRule.route("queryForDetailList.json", (request, response, params) -> new ConfigCheckService().queryForDetailList((String) params.get("create_time")));
        UIRule.route("queryForDetailAllList.json", (request, response, params) -> new ConfigCheckService().queryForDetailAllList());
        UIRule.route("queryForDetailNeedFixList.json", (request, response, params) -> new ConfigCheckService().queryForDetailNeedFixList());
        UIRule.route("queryForDetailNeedFixList2.json", (request, response, params) -> new ConfigCheckService().queryForDetailNeedFixList2());
        UIRule.route("fixHistory.json", (request, response, params) -> new ConfigCheckService().fixHistory((String) params.get("create_time")));
        UIRule.route("queryForList.json", (request, response, params) -> new ConfigCheckService().queryForList(params));
        UIRule.route("queryForFixHistoryList.json", (request, response, params) -> new ConfigCheckService().queryForFixHistoryList(params));
        UIRule.route("queryForListReport.json", (request, response, params) -> report());

        UIRule.route("insertJarFixInfo.json", (request, response, params) -> new JarFixInfoDao().insertJarFixInfo((String) params.get("jar_name"),
                (String) params.get("baseline_version"), (String) params.get("fixed_version"), (String) params.get("responsible_person"),
                (String) params.get("issue_description"), (String) params.get("remark")));
        UIRule.route("queryAllJarFixInfo.json", (request, response, params) -> new JarFixInfoDao().queryAllJarFixInfo());
        UIRule.route("queryJarFixInfoByJarName.json", (request, response, params) -> new JarFixInfoDao().queryJarFixInfoByJarName((String) params.get("jar_name")));
        UIRule.route("queryJarFixInfoByBaseline.json", (request, response, params) -> new JarFixInfoDao().queryJarFixInfoByBaseline((String) params.get("baseline_version")));
        UIRule.route("queryJarFixInfoByJarNameAndBaseline.json", (request, response, params) -> new JarFixInfoDao()
                .queryJarFixInfoByJarNameAndBaseline((String) params.get("jar_name"), (String) params.get("baseline_version")));
        UIRule.route("deleteJarFixInfoById.json", (request, response, params) -> new JarFixInfoDao().deleteJarFixInfoById(Long.valueOf(String.valueOf(params.get("id")))));
        UIRule.route("updateJarFixInfo.json", (request, response, params) -> new JarFixInfoDao().updateJarFixInfo(Long.valueOf(String.valueOf(params.get("id"))),
                (String) params.get("jar_name"), (String) params.get("baseline_version"), (String) params.get("fixed_version"),
                (String) params.get("responsible_person"), (String) params.get("issue_description"), (String) params.get("remark")));
        UIRule.route("batchInsertJarFixInfo.json", (request, response, params) -> new JarFixInfoDao().batchInsertJarFixInfo((List<Map<String, Object>>) params.get("jarFixInfoList")));
    }

    /**
     * 页面传来的规则 id：数组，或以逗号分隔的文本
     */
    private static List<String> ids(Map<String, Object> params) {
        Object ids = params.get("ids");
        return ids instanceof List ? JSON.parseArray(JSON.toJSONString(ids), String.class) : List.of(String.valueOf(ids).split(","));
    }

    /**
     * 用保存的巡检结果填充报告模板，返回生成的 .docx 的路径
     */
    private String report() throws Exception {
        Map<String, String> convertParams = new ConfigCheckService().queryForListReport();
        File template = File.createTempFile("inspectionReport", ".docx");
        try (InputStream in = ServiceInspectionRoutes.class.getClassLoader().getResourceAsStream(REPORT_TEMPLATE)) {
            FileUtils.copyInputStreamToFile(in, template);
            XWPFDocument docx = WordUtil.fillWordDocument(convertParams, template.getPath());
            File out = new File(RuntimeUtil.getMonitorPath(), "report" + File.separator + "巡检报告_" + DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".docx");
            try {
                WordUtil.saveDocument(docx, out.getPath());
            } finally {
                WordUtil.closeDocument(docx);
            }
            return out.getAbsolutePath();
        } finally {
            FileUtils.deleteQuietly(template);
        }
    }
}
