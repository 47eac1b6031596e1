/*
 * Static helpers used while filling print templates. They pick image extensions and sizes from
 * file names and placeholder text, shape download and sheet names, and convert numeric, currency
 * and date field contents according to a FieldConversionConfig. They also sum sub-table values
 * held as JSON strings in a field map. Other helpers fetch Spring beans through
 * WeaverSpringContext to look up file metadata, approval comments, detail field options and print
 * counts, and one renders a QR code into the config's image bytes. The class keeps no instance
 * state; its shared state is two static tables filled in static initializers: the extension list
 * read by findImageType and the module-to-key map read by relevanceConversion.
 */
package com.zalmevel.teams.print.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.common.form.component.base.ComponentType;
import com.zalmevel.common.form.data.detail.FieldDescribeType;
import com.zalmevel.common.form.excel.validator.Validator;
import com.zalmevel.common.form.metadata.ModuleSource;
import com.zalmevel.common.i18n.label.SystemEnv;
import com.zalmevel.common.print.util.common.PrintUtil;
import com.zalmevel.common.print.util.common.file.FileUtil;
import com.zalmevel.common.print.util.common.json.JsonUtil;
import com.zalmevel.common.util.http.WeaHttpRequest;
import com.zalmevel.common.util.http.WeaHttpUtil;
import com.zalmevel.eteams.file.client.file.FileData;
import com.zalmevel.eteams.file.client.file.FileObj;
import com.zalmevel.framework.context.WeaverSpringContext;
import com.zalmevel.print.bean.domain.comment.PrtCommentData;
import com.zalmevel.print.bean.domain.fill.PrtFillFieldDataOption;
import com.zalmevel.print.bean.dto.log.PrtLogParam;
import com.zalmevel.print.bean.param.comment.PrtCommentConfig;
import com.zalmevel.print.bean.param.comment.PrtCommentParam;
import com.zalmevel.print.bean.result.comment.PrtCommentResult;
import com.zalmevel.print.bean.vo.log.PrtLogResult;
import com.zalmevel.print.core.api.comment.PrtCommentApiService;
import com.zalmevel.print.core.remote.call.PrtCoreCallDataSourceService;
import com.zalmevel.print.core.service.remote.call.PrtCoreCallPrintService;
import com.zalmevel.print.core.util.BeanInitUtil;
import com.zalmevel.print.core.util.fill.NumberUtil;
import com.zalmevel.teams.domain.relevance.SimpleRelevance;
import com.zalmevel.teams.domain.user.SimpleEmployee;
import com.zalmevel.teams.print.domain.FieldConversionConfig;
import com.zalmevel.teams.print.domain.log.PrintConversionType;
import com.zalmevel.teams.print.domain.zxing.CodeUtils;
import com.zalmevel.teams.print.domain.zxing.EncodeCode;
import com.zalmevel.teams.print.domain.zxing.ImageType;
import com.zalmevel.teams.print.excel.Encodes;
import com.zalmevel.teams.print.service.PrintDataService;
import com.zalmevel.teams.print.service.file.PrintFileService;
import com.zalmevel.teams.print.util.NumberToCN;
import com.zalmevel.teams.print.util.NumberToDecimal;
import com.zalmevel.teams.print.util.date.DateUtils;
import com.zalmevel.teams.print.util.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码块工具类
 *
 **/
public class PrintsHelper implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(PrintsHelper.class);

    private static final long serialVersionUID = 3910882754994606174L;

    /**
     * 图片格式
     *
     * @param imageId
     * @param name
     * @return
     */
    public static String findImageType(String imageId, String name) {
        // It tries the extension after the last dot of name first, then the name of the stored
        // file looked up by imageId, and falls back to "png"; matching against imageTypeList is
        // exact, so "scan.JPG" yields "JPG", which is not listed, and control moves on to the
        // imageId lookup.
        log.info("findImageType   imageId == {}", imageId);
        log.info("findImageType   name == {}", name);
        // An empty name returns "png" at once, without consulting imageId at all.
        if (PrintUtil.isEmpty(name)) {
            return "png";
        }
        // It stays null when name has no dot; imageTypeList.contains(null) is false, so such names
        // go straight to the imageId lookup.
        String newType = null;
        String dot = ".";
        if (name.contains(dot)) {
            newType = name.substring(name.lastIndexOf(".") + 1);
        }
        if (imageTypeList.contains(newType)) {
            log.info("findImageType   newType == {}", newType);
            return newType;
        }
        // imageId must parse as a long, because Long.parseLong below is not inside any try block
        // and a NumberFormatException leaves this method.
        if (PrintUtil.isNotEmpty(imageId)) {
            PrintFileService printFileService = WeaverSpringContext.getBean(PrintFileService.class);
            if (printFileService != null) {
                FileObj fileObj = printFileService.findFileObjById(Long.parseLong(imageId), null);
                if (fileObj != null) {
                    name = fileObj.getName();
                    log.info("findImageType fileObj.name == {}", name);
                    // For a stored name without a dot, lastIndexOf gives -1 and substring(0)
                    // returns the whole name, which then fails the list check and ends in the
                    // "png" fallback.
                    newType = name.substring(name.lastIndexOf(".") + 1);
                    if (imageTypeList.contains(newType)) {
                        return newType;
                    }
                } else {
                    log.info("findImageType   fileObj is null");
                }
            }
        }
        return "png";
    }

    /**
     * 下载文件名格式
     *
     * @param fileName
     * @param userAgent
     * @return
     */
    public static String findFileName(String fileName, String userAgent) {
        // The agent markers are lower-case and contains is case-sensitive, so an agent string that
        // has not been lower-cased matches none of the named branches and ends in the final
        // Encodes.urlEncode.
        try {
            String agentIe = "msie";
            String agentGecko = "like gecko";
            String agentWebkit = "applewebkit";
            String agentChrome = "chrome";
            String agentSafari = "safari";
            String agentMozilla = "mozilla";
            //ie浏览器
            if (userAgent.contains(agentIe) || userAgent.contains(agentGecko)) {
                fileName = Encodes.urlEncode(fileName);
            } else if (userAgent.contains(agentWebkit) && userAgent.contains(agentChrome)) {
                //google浏览器
                fileName = new String(fileName.getBytes(StandardCharsets.UTF_8), "ISO8859-1");
            } else if (userAgent.contains(agentSafari) && !userAgent.contains(agentChrome)) {
                //Safari浏览器
                fileName = new String(fileName.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            } else if (userAgent.contains(agentMozilla)) {
                //纯粹的Mozilla浏览器
                fileName = URLEncoder.encode(fileName, "UTF-8");
            } else {
                fileName = Encodes.urlEncode(fileName);
            }
        } catch (Exception e) {
            // On any failure, including a null userAgent, the error is only logged and the name is
            // returned as it stood before the failing step.
            log.error("err", e);
        }
        return fileName;
    }

    /**
     * 工作表名规则
     *
     * @param sheetName
     * @return
     */
    public static String checkName(String sheetName) {
        // Null or empty input yields an empty string, never null.
        if (PrintUtil.isEmpty(sheetName)) {
            return "";
        }
        // Every occurrence of each listed character, including the space, is removed; for example
        // "Q1: Sales/North" loses ":" then "/" then the space, giving "Q1SalesNorth". The result's
        // length is not limited here.
        String[] str = new String[]{"\\", "/", ":", "*", "?", "\"", "<", ">", "|", " "};
        for (String s : str) {
            if (sheetName.contains(s)) {
                sheetName = sheetName.replace(s, "");
            }
        }
        return sheetName;
    }

    /**
     * 勿用
     * 模板所属模块
     *
     * @param module 模块源对象
     * @return 模板所属模块名
     */
    @Deprecated
    public static String findTemplateName(ModuleSource module) {
        // A null module is treated as formdatareport, so it maps to "biaoge".
        if (module == null) {
            module = ModuleSource.formdatareport;
        }
        String moduleStr = module.toString();
        // The switch works on the enum's toString; each listed name maps to itself, except that
        // formdatareport shares "biaoge", ebuildercard shares "ebuilderworkflow", and any unlisted
        // module yields "".
        switch (moduleStr) {
            case "workflow":
                return "workflow";
            case "document":
                return "document";
            case "orderform":
                return "orderform";
            case "quote":
                return "quote";
            case "contract":
                return "contract";
            case "saleChance":
                return "saleChance";
            case "ebuilderform":
                return "ebuilderform";
            case "biaoge":
            case "formdatareport":
                return "biaoge";
            case "ebuilderworkflow":
            case "ebuildercard":
                return "ebuilderworkflow";
            case "workreport":
                return "workreport";
            case "task":
                return "task";
            case "calendar":
                return "calendar";
            case "fna":
                return "fna";
            case "crm":
                return "crm";
            case "odoc":
                return "odoc";
            default:
                return "";
        }
    }

    /**
     * 勿用
     * 判断String是否json
     *
     * @param content
     * @return boolean
     */
    @Deprecated
    public static boolean isJsonObj(String content) {
        // Only whether parsing throws is checked; the parsed object itself is discarded.
        try {
            JSONObject.parseObject(content);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取fileObjUrl
     *
     * @param fileServer 文件中心地址
     * @param fileObjId  文件对象id
     * @param eteamsId   ETEAMSID参数值
     * @return
     */
    @Deprecated
    public static String getFileObjUrl(String fileServer, String fileObjId, String eteamsId) {
        // eteamsId appears twice, as a path segment and as the ETEAMSID query parameter; none of
        // the parts are URL-encoded before they are joined.
        return fileServer + "/api/file/remotedownload/" + fileObjId + "/" + eteamsId + "/true?type=remote&ETEAMSID=" + eteamsId;
    }

    /**
     * 是否金额组件、计算组件、数字组件
     *
     * @param componentKey
     * @return
     */
    public static boolean checkIsNumType(String componentKey) {
        if (PrintUtil.isEmpty(componentKey)) {
            return false;
        }
        // The match is exact and case-sensitive on three component keys; findDataTableSum uses
        // this to decide whether a sub-table column can be totalled.
        return "Money".equals(componentKey) || "NumberComponent".equals(componentKey) || "Monitor".equals(componentKey);
    }

    /**
     * 勿用
     *
     * @param url
     * @param type
     * @return
     */
    @Deprecated
    public static File httpPostFile(String url, String type) {
        try {
            // It sends a GET request with a 3000 ms connection timeout and follows redirects, then
            // streams the body into a temporary file with the "printDocument" prefix and the given
            // type as extension.
            WeaHttpRequest weaHttpRequest = WeaHttpUtil.createGet(url).setConnectionTimeout(3000).setFollowRedirects(true);
            InputStream inputStream = weaHttpRequest.execute().bodyStream();
            log.info("type {}", type);
            log.info("inputStream => {}", inputStream.toString());
            return FileUtils.createTmpFile(inputStream, "printDocument", type);
        } catch (IOException e) {
            log.error("err", e);
        }
        return null;
    }

    /**
     * 获取合计金额
     *
     * @param mapKey 当前子明细表字段的Key
     * @param map    所有的字段信息
     * @return 合计
     */
    public static String findDataTableSum(String mapKey, Map<String, String> map) {
        try {
            // mapKey is dot-separated and needs at least three parts; the first and third parts
            // form the key of the sub-table field in map, so "detail.3.amount" looks up
            // "detail.amount".
            String[] mapKeys = mapKey.split("\\.");
            long lengthSize = 2L;
            // Keys with one or two segments skip all work and the method returns "".
            if (mapKeys.length > lengthSize) {
                String content = map.get(mapKeys[0] + "." + mapKeys[2]);
                if (PrintUtil.isNotEmpty(content)) {
                    // This starting total is also the result when content is not a JSON object or
                    // is not flagged as a sub-form field.
                    String sum = "0";
                    if (JsonUtil.isJsonObj(content)) {
                        JSONObject dataJson = JSONObject.parseObject(content);
                        String componentKey = "";
                        String tempKey = "componentKey";
                        if (dataJson.containsKey(tempKey)) {
                            componentKey = dataJson.getString(tempKey);
                        }
                        // Only JSON with isSubFormField set to true is totalled; its contentList
                        // string holds one JSON object per row, each carrying the row's value
                        // under "content".
                        if (dataJson.containsKey("isSubFormField") && dataJson.getBoolean("isSubFormField")) {
                            JSONArray array = JSONArray.parseArray(dataJson.getString("contentList"));
                            for (Object o : array) {
                                JSONObject object = JSONObject.parseObject(o.toString());
                                // Rows are looked at only when componentKey is present; with no
                                // componentKey the loop adds nothing and "0" is returned.
                                if (PrintUtil.isNotEmpty(componentKey)) {
                                    // A non-numeric component returns the localized "not
                                    // supported" label as soon as the first row is reached; an
                                    // empty contentList never enters the loop and so returns "0".
                                    if (checkIsNumType(componentKey)) {
                                        if (object.containsKey("content") && PrintUtil.isNotEmpty(object.getString("content"))) {
                                            // Rows whose content is missing or empty are skipped;
                                            // each other row's string is passed to
                                            // NumberUtil.addNumber together with the running
                                            // total, which stays a string throughout.
                                            sum = NumberUtil.addNumber(sum, object.getString("content"));
                                        }
                                    } else {
                                        return SystemEnv.getHtmlLabelName(212430L, "该字段不支持合计");
                                    }
                                }
                            }
                            return sum;
                        }
                    }
                    return sum;
                }
            }
        } catch (Exception e) {
            // A malformed key, a null map or unparsable JSON ends here, and the caller receives
            // "".
            log.error("err", e);
        }
        return "";
    }

    /**
     * 将String转成String[]
     *
     * @param images
     * @return
     */
    public static String[] getArrayByString(String images) {
        // It expects a bracketed list. All double quotes are removed and then the first and last
        // characters are dropped before splitting on commas, so ["a","b"] becomes [a,b], then
        // "a,b", then {"a","b"}. Elements are not trimmed, "[]" gives an array holding one empty
        // string, and empty input gives null.
        if (PrintUtil.isNotEmpty(images)) {
            images = images.replace("\"", "");
            return images.substring(1, images.length() - 1).split(",");
        }
        return null;
    }

    /**
     * 获取图片大小
     *
     * @param placeholder 占位语
     * @param type        类型
     * @return 长宽集合
     */
    public static Map<String, Integer> findImageSize(String placeholder, String type) {
        // Defaults are 300x200 for WORD placeholders containing "image$[", 200x300 for other WORD
        // placeholders, and 320x165 for any other type; an explicit "$[W*H]$" inside the
        // placeholder can then override them. type must be non-null, since equals is called on it.
        Map<String, Integer> map = new HashMap<>(4);
        if (type.equals("WORD")) {
            String placeholderStr = "image$[";
            if (placeholder.contains(placeholderStr)) {
                map.put("width", 300);
                map.put("height", 200);
            } else {
                map.put("width", 200);
                map.put("height", 300);
            }
        } else {
            map.put("width", 320);
            map.put("height", 165);
        }
        int startIndex = placeholder.indexOf("$[");
        int endIndex = placeholder.indexOf("]$");
        // startIndex must be greater than zero, so a placeholder that begins with "$[" keeps the
        // defaults.
        if (startIndex > 0 && endIndex > startIndex) {
            String temp = placeholder.substring(startIndex + 2, endIndex);
            int ride = temp.indexOf("*");
            // ride must be greater than zero, so at least one character has to precede "*".
            if (ride > 0) {
                String widthStr = temp.substring(0, ride);
                try {
                    int width = Integer.parseInt(widthStr);
                    int defaultWidth = 800;
                    // Width is accepted from 1 to 800 inclusive, while height must be from 1 to
                    // 999 because its bound is exclusive; for WORD, "image$[400*1200]$" gives
                    // width 400 and leaves height at the default 200.
                    if (width > 0 && width <= defaultWidth) {
                        map.put("width", width);
                    }
                } catch (Exception e) {
                    // A non-numeric width only logs and keeps its default; the height is still
                    // parsed on its own.
                    log.error("err", e);
                }
                String heightStr = temp.substring(ride + 1);
                try {
                    int height = Integer.parseInt(heightStr);
                    int defaultHeight = 1000;
                    if (height > 0 && height < defaultHeight) {
                        map.put("height", height);
                    }
                } catch (Exception e) {
                    log.error("err", e);
                }
            }
        }
        return map;
    }

    /**
     * 数字转换成大写, 不加(元) (整）
     *
     * @param content
     * @param config
     * @return
     */
    public static String convertToNumberCapital(String content, FieldConversionConfig config, JSONObject dataJson) {
        // Every "元" and "整" is stripped from the converted text. An empty conversion result, as
        // findNumberCapital returns after any exception, falls back to the original content.
        String numberCapital = findNumberCapital(content, config, dataJson);
        if (PrintUtil.isEmpty(numberCapital)) {
            return content;
        }
        return numberCapital.replace("元", "").replace("整", "");
    }

    /**
     * 不带配置的数字转换, 不加(元) (整）
     *
     * @param content
     * @return
     */
    private static String convertToNumberCapital(String content) {
        String numberCapital = findNumberCapital(content, null, null);
        if (PrintUtil.isEmpty(numberCapital)) {
            return content;
        }
        return numberCapital.replace("元", "").replace("整", "");
    }

    /**
     * 查询金额 中文大写(小写、个数)
     * 例 : 壹仟陆佰圆伍角陆分
     * 例 : 1616.56(壹仟陆佰圆伍角陆分)
     * 例 : 1616.56
     *
     * @param content 内容
     * @param config  代码块配置
     * @return 内容
     */
    public static String findNumberCapital(String content, FieldConversionConfig config, JSONObject dataJson) {
        try {
            //中文大写最多支持16位数
            int defaultLength = 16;
            // Content longer than 16 characters skips rounding and case conversion but can still
            // receive the currency suffix below. The steps run in a fixed order: rounding through
            // Validator.formatNum, then either case conversion or plain thousands separators. A
            // caseType other than "capital" or "case" leaves the rounded number as it is.
            if (PrintUtil.isNotEmpty(content)) {
                if (content.length() <= defaultLength) {
                    // config must be non-null whenever content is non-empty and at most 16
                    // characters; otherwise the NullPointerException is caught and "" is returned.
                    if (config.getDecimal() != null) {
                        content = Validator.formatNum(content, config.getDecimal(), true, false);
                    }
                    if (PrintUtil.isNotEmpty(config.getCaseType())) {
                        if ("capital".equalsIgnoreCase(config.getCaseType())) {
                            //中文大写
                            content = NumberToCN.toChinese(content);
                        } else if ("case".equalsIgnoreCase(config.getCaseType())) {
                            //中文大写加原数值
                            if (config.isDelimiter()) {
                                // NumberToCN.toChinese receives the unseparated number, because
                                // content is reassigned only after the whole concatenation has
                                // been built.
                                content = NumberToDecimal.toDecimal(content) + "(" + NumberToCN.toChinese(content) + ")";
                            } else {
                                content = content + "(" + NumberToCN.toChinese(content) + ")";
                            }
                        }
                    } else {
                        if (config.isDelimiter()) {
                            //千分位
                            content = NumberToDecimal.toDecimal(content);
                        }
                    }
                }
            }
            // When the field JSON carries a non-empty "type" naming a FieldDescribeType constant,
            // the resolved unit is appended in parentheses after everything else. config is
            // dereferenced here even when content is empty.
            if (dataJson != null) {
                String tempKey = "type";
                if (dataJson.containsKey(tempKey)) {
                    String type = dataJson.getString(tempKey);
                    if (PrintUtil.isNotEmpty(type)) {
                        String moneyUnit = parseMoneyUnit(type, config.getUnit());
                        if (StringUtils.isNotEmpty(moneyUnit)) {
                            //附加币种
                            content = content + "(" + moneyUnit + ")";
                        }
                    }
                }
            }
            return content;
        } catch (Exception e) {
            // Any exception yields "" rather than the input; convertToNumberCapital relies on that
            // empty result to fall back to the original content.
            log.error("err", e);
        }
        return "";
    }

    //解析金额类型
    private static String parseMoneyUnit(String type, String unit) {
        // It returns "" for an empty type, for names that are not FieldDescribeType constants
        // (EnumUtils.getEnum gives null for those) and for NULLVAL. Unit "currencySymbol" selects
        // the constant's toString, and any other unit, including null, selects
        // getDescription(true).
        if (PrintUtil.isEmpty(type)) {
            return "";
        }
        FieldDescribeType moneyType = (FieldDescribeType) EnumUtils.getEnum(FieldDescribeType.class, type);
        if (moneyType == null) {
            return "";
        }
        if (FieldDescribeType.NULLVAL.equals(moneyType)) {
            return "";
        }
        if ("currencySymbol".equals(unit)) {
            return moneyType.toString();
        } else {
            return moneyType.getDescription(true);
        }
    }

    /**
     * 日期
     *
     * @param content 数值内容
     * @param config  代码块配置
     * @param object  字段信息Json
     * @return 日期字符串
     */
    public static String findDateContent(String content, FieldConversionConfig config, JSONObject object) {
        try {
            // Empty content is returned unchanged; for non-empty content, object must be non-null
            // because containsKey is called on it.
            if (PrintUtil.isNotEmpty(content)) {
                String fieldType = "";
                String tempKey = "fieldType";
                if (object.containsKey(tempKey)) {
                    fieldType = object.getString(tempKey);
                }
                String dateFormat = config.getDateFormat();
                if (PrintUtil.isNotEmpty(dateFormat)) {
                    // Fixed fields hold text in the java.util.Date.toString layout. Locale.US lets
                    // the English day and month names parse whatever the server locale is, and the
                    // text is rewritten as yyyy-MM-dd HH:mm:ss before DateUtils.format applies the
                    // configured pattern.
                    if ("fixed".equalsIgnoreCase(fieldType)) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                            Date date = sdf.parse(content);
                            content = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                        } catch (Exception e) {
                            // If parsing fails, content stays as received and still goes through
                            // DateUtils.format.
                            log.error("Weaver Print 固定字段解析异常{}", content, e);
                        }
                    }
                    content = DateUtils.format(content, dateFormat);
                } else {
                    // With no explicit format, the configured dateType and the field's fieldType
                    // together decide the output.
                    content = DateUtils.findDateContent(content, config.getDateType(), fieldType);
                }
            }
            return content;
        } catch (Exception e) {
            log.error("err", e);
        }
        return "";
    }

    /**
     * 由Map<String,String[]
     * >转换成Map<String,String></>
     *
     * @param mapTemp 字段对应的里面集合
     * @return 字段对应的里面集合转换后的集合
     */
    public static Map<String, String> conversionMap(Map<String, String[]> mapTemp) {
        // Only the first element of each array is kept; a null input gives an empty map rather
        // than null.
        Map<String, String> map = new HashMap<>(4);
        if (mapTemp != null) {
            for (String key : mapTemp.keySet()) {
                map.put(key, mapTemp.get(key)[0]);
            }
        }
        return map;
    }

    /**
     * 勿用，始终返回空集合
     *
     * @return 空集合
     */
    @Deprecated
    public static List<Map<String, String>> queryCommentByStep(Map<String, String> params, String stepName) {
        // Both arguments are ignored.
        return Collections.emptyList();
    }

    /**
     * 获取指定环节节点下的审批意见
     *
     * @param fieldConversionConfig 配置
     * @return 审批意见
     */
    public static List<PrtCommentData> queryNodeComment(Map<String, String> params, FieldConversionConfig fieldConversionConfig, SimpleEmployee employee) {
        try {
            // Either a userId parameter or an employee must be given. The exception thrown here is
            // caught below, so the caller only sees an empty list.
            if (!params.containsKey("userId") && employee == null) {
                throw new RuntimeException("userId以及employee参数缺失");
            }
            if (employee == null) {
                // An employee built from params carries only the id and tenant key; tenantKey
                // defaults to an empty string.
                employee = new SimpleEmployee();
                employee.setId(Long.parseLong(params.get("userId")));
                employee.setTenantKey(params.getOrDefault("tenantKey", ""));
            }
            String nodeName = fieldConversionConfig.getCellValue();
            // dataId must be present and numeric; otherwise parseLong throws and the method
            // returns an empty list.
            Long dataId = Long.parseLong(params.get("dataId"));
            String appId = params.getOrDefault("appId", null);
            String module = params.getOrDefault("module", "");
            log.info("queryNodeCommentByStep参数nodeName：" + nodeName + "flowId:" + dataId + "userId:" + employee.getId()
                    + "module:" + module);

            // These three values are forwarded unchanged to whichever backend answers, and are
            // null when absent from params.
            Map<String, Object> otherParams = new HashMap<>(4);
            otherParams.put("authStr", params.get("authStr"));
            otherParams.put("authSignatureStr", params.get("authSignatureStr"));
            otherParams.put("commentCacheKey", params.get("commentCacheKey"));

            String showRecorder = fieldConversionConfig.getShowRecorder();
            // The local comment API is used only when CommentInvokeType equals "Local" in any case
            // and the module is workflow or ebuildercard. Here showRecorder travels inside the
            // comment config and the service's list is returned as is.
            if ("Local".equalsIgnoreCase(params.get("CommentInvokeType")) && ("workflow".equalsIgnoreCase(module) || "ebuildercard".equalsIgnoreCase(module))) {
                PrtCommentApiService commentApiService = BeanInitUtil.getPrtCommentApiService(module);
                PrtCommentResult prtCommentResult = commentApiService.queryNodeComment(new PrtCommentParam.Builder()
                        .dataId(dataId).customParam(otherParams).module(module).commentConfigParam(new PrtCommentConfig.Builder()
                                .nodeName(nodeName).showRecorder(showRecorder).build()).build(), employee);
                if (prtCommentResult == null || prtCommentResult.getCommentDataList() == null) {
                    return Collections.emptyList();
                }
                return prtCommentResult.getCommentDataList();
            } else {
                // Every other case asks the print data service for raw row maps, and showRecorder
                // is applied here instead: with three rows, "last" keeps only the third, "first"
                // keeps only the first, and any other value keeps all three.
                PrintDataService printDataService = WeaverSpringContext.getBean(PrintDataService.class);
                List<Map<String, String>> maps = printDataService.queryCommentByPrintService(appId, dataId, nodeName,
                        module, otherParams, employee);
                if (PrintUtil.isEmpty(maps)) {
                    return Collections.emptyList();
                }
                List<PrtCommentData> prtCommentDataList = new ArrayList<>();
                if ("last".equalsIgnoreCase(showRecorder)) {
                    maps = Collections.singletonList(maps.get(maps.size() - 1));
                } else if ("first".equalsIgnoreCase(showRecorder)) {
                    maps = Collections.singletonList(maps.get(0));
                }

                for (Map<String, String> map : maps) {
                    // The row keys userName, commentTime, content and signatureId map onto the
                    // builder, and signatureId goes through PrintUtil.parseLong.
                    prtCommentDataList.add(new PrtCommentData.Builder().userName(map.get("userName")).time(map.get("commentTime"))
                            .content(map.get("content")).signatureId(PrintUtil.parseLong(map.get("signatureId"))).build());
                }

                return prtCommentDataList;
            }
        } catch (Exception e) {
            // Every failure, whether a missing parameter or a backend error, is logged and turned
            // into an empty list, so callers cannot tell a failure apart from a node with no
            // comments.
            log.error("err", e);
        }
        return Collections.emptyList();
    }


    /**
     * 获取模板下的明细字段集合
     *
     * @param templateId 模板Id
     * @param employee   用户信息
     * @return 字段集合
     */
    public static List<PrtFillFieldDataOption> queryDetailsByValueKeysAndTemplateId(Long templateId, SimpleEmployee employee) {
        // It delegates straight to the data source service bean; nothing is cached or filtered
        // here.
        PrtCoreCallDataSourceService service = WeaverSpringContext.getBean(PrtCoreCallDataSourceService.class);
        return service.queryDetailsByValueKeysAndTemplateId(templateId, employee);
    }

    /**
     * 查询打印次数
     *
     * @param isPrintOperation
     * @param params
     * @param employee
     * @return
     */
    public static Integer queryPrintCount(boolean isPrintOperation, Map<String, String> params, SimpleEmployee employee) {
        PrtCoreCallPrintService coreCallPrintService = WeaverSpringContext.getBean(PrtCoreCallPrintService.class);
        PrtLogParam logParam = new PrtLogParam();
        // dataId must be present and numeric; only PRINT-type log entries for that single id are
        // counted.
        long dataId = Long.parseLong(params.get("dataId"));
        logParam.setDataIdList(Collections.singletonList(dataId));
        logParam.setOperateType(PrintConversionType.PRINT.toString());
        PrtLogResult prtLogResult = coreCallPrintService.batchQueryPrintCount(logParam, employee);
        int print = 0;
        // A null result, an empty count map or no entry for this dataId all leave the count at 0.
        if (prtLogResult != null && PrintUtil.isNotEmpty(prtLogResult.getLogDataCountMap())) {
            print = prtLogResult.getLogDataCountMap().getOrDefault(dataId, 0);
        }
        // When isPrintOperation is true, the print now under way is included, so two logged prints
        // report 3.
        return isPrintOperation ? print + 1 : print;
    }

    /**
     * 获取内链/外链/字段二维码
     *
     * @param fieldConversionConfig
     * @param url
     * @throws IOException
     */
    public static void findChainData(FieldConversionConfig fieldConversionConfig, String url) throws IOException {
        log.info("获取内链/外链/字段二维码数据 url == > {}", url);
        // An empty url leaves the config untouched. Otherwise the url is encoded as a 300x300 PNG
        // QR code in a temp file, and the file's bytes and image type are stored on the config.
        if (PrintUtil.isNotEmpty(url)) {
            File imageFile = File.createTempFile(System.currentTimeMillis() + "", "." + ImageType.png);
            //生成二维码图片
            CodeUtils.encodeQrCode(url, 300, 300, imageFile.getPath(), EncodeCode.UTF8, ImageType.png);
            fieldConversionConfig.setImageType(ImageType.png);
            log.info("获取内链/外链/字段二维码数据 进入方法");
            // The bytes have to be read before the temp file is deleted on the next line.
            fieldConversionConfig.setImageByte(FileUtils.getByteByImageFile(imageFile, ImageType.png));
            FileUtil.deleteFile("printsHelper findChainData ", imageFile);
        }
    }

    /**
     * 转换
     *
     * @param object
     * @return
     */
    public static String conversionFixedDateMap(Object object) {
        // It builds the JSON shape that findDateContent reads: componentKey DateComponent, with
        // fieldType "fixed" selecting the Date.toString parsing branch there.
        Map<String, Object> fixedFieldMap = new HashMap<>(4);
        fixedFieldMap.put("content", object);
        fixedFieldMap.put("componentKey", "DateComponent");
        fixedFieldMap.put("fieldType", "fixed");
        return JSONObject.toJSONString(fixedFieldMap);
    }

    /**
     * 转换
     *
     * @param relevanceList
     * @return
     */
    public static Map<String, List<SimpleRelevance>> relevanceConversion(List<SimpleRelevance> relevanceList) {
        // Relevances are grouped under a key taken from RELEVANCE_NAME_MAP by target module; the
        // key function returns null for modules absent from the map.
        return PrintUtil.listToMap(relevanceList, simpleRelevance -> {
            String targetModule = simpleRelevance.getTargetModule();
            if (RELEVANCE_NAME_MAP.containsKey(targetModule)) {
                return RELEVANCE_NAME_MAP.get(targetModule);
            }
            return null;
        });
    }

    /**
     * The field is declared after the method that reads it, but the static initializer fills it
     * when the class loads, before any static method can run.
     */
    private static final Map<String, String> RELEVANCE_NAME_MAP = new HashMap<>(4);

    static {
        RELEVANCE_NAME_MAP.put("task", "linkTask");
        RELEVANCE_NAME_MAP.put("document", "linkDocument");
        RELEVANCE_NAME_MAP.put("customer", "linkCustomer");
        RELEVANCE_NAME_MAP.put("clue", "linkLead");
        RELEVANCE_NAME_MAP.put("saleChance", "linkOpportunity");
        RELEVANCE_NAME_MAP.put("contract", "linkContract");
        RELEVANCE_NAME_MAP.put("production", "linkProduct");
        RELEVANCE_NAME_MAP.put("competitor", "linkCompetitor");
        RELEVANCE_NAME_MAP.put("contact", "linkContact");
        RELEVANCE_NAME_MAP.put("marketactivity", "linkCampaign");
        RELEVANCE_NAME_MAP.put("workflow", "linkApproval");
        RELEVANCE_NAME_MAP.put("calendar", "linkEvent");
        RELEVANCE_NAME_MAP.put("formdatareport", "linkData");
        RELEVANCE_NAME_MAP.put("biaoge", "linkForm");
        RELEVANCE_NAME_MAP.put("kpiFlow", "linkPerformance");
        RELEVANCE_NAME_MAP.put("workreport", "linkReport");
        RELEVANCE_NAME_MAP.put("mainline", "linkProject");
    }

    /**
     * String 格式的文件类型
     */
    public static List<String> imageTypeList = new ArrayList<>();

    static {
        // Entries are lower-case only and findImageType tests them with List.contains, so matching
        // is exact and case-sensitive. The list is public and mutable, and anything added at
        // runtime changes what findImageType accepts.
        imageTypeList.add("png");
        imageTypeList.add("jpg");
        imageTypeList.add("jpeg");
        imageTypeList.add("emf");
        imageTypeList.add("pict");
        imageTypeList.add("dib");
    }

    /**
     * 勿用
     * 下载文件
     *
     * @param fileId
     * @return
     */
    @Deprecated
    public static FileData getFileData(String fileId) {
        // It returns null when the file service bean is absent; fileId must parse as a long, or a
        // NumberFormatException is thrown.
        PrintFileService printFileService = WeaverSpringContext.getBean(PrintFileService.class);
        if (printFileService == null) {
            return null;
        }
        return printFileService.downloadFile(Long.parseLong(fileId));
    }

    /**
     * 组件打印支持
     *
     * @param componentKey
     * @return
     */
    public static boolean supportPrintByComponentKey(String componentKey) {
        // It returns true for every key that is not one of the eight listed component types,
        // compared case-insensitively with their enum names; a null key also gives true, since
        // equalsIgnoreCase(null) is false.
        return !ComponentType.SubTableControl.toString().equalsIgnoreCase(componentKey)
                && !ComponentType.Paragraph.toString().equalsIgnoreCase(componentKey)
                && !ComponentType.DividingLine.toString().equalsIgnoreCase(componentKey)
                && !ComponentType.Button.toString().equalsIgnoreCase(componentKey)
                && !ComponentType.SliderComponent.toString().equalsIgnoreCase(componentKey)
                && !ComponentType.SubLayout.toString().equalsIgnoreCase(componentKey)
                && !ComponentType.ColorPicker.toString().equalsIgnoreCase(componentKey)
                && !ComponentType.Editor.toString().equalsIgnoreCase(componentKey);
    }
}
