/*
 * Serves the license pages and license checks by calling a security service over HTTP and
 * reshaping its JSON replies. Most public queries first test ContainerUtil.isContainerDeploy. When
 * it is true, the service address comes from dockerLicense.properties. Otherwise the service is
 * looked up by its resolved name in ServerInfoManager, preferring an instance with status 6, and
 * LicenseUtil.getIsMasterNode decides whether the call is relayed through
 * HttpClient.doPostSecurity or made directly to the getLicenseInfo, getLicenseCode or
 * getLicenseRemindInfo endpoints. Results come back as JSONObjects built by failed and successed,
 * or as plain message strings. Static fields cache the expiry date, the warning throttle time and
 * the baseline flag. Other helpers validate and store uploaded license files and map machines to
 * their services through JDBC.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.common.lndevops.util.LN;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerDetInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.license.LicenseUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.ui.util.ServiceUtil;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.Util;

/**
 * All state is static, so every instance shares the cached expiry date, the warning throttle and
 * the baseline flags, and an instance holds nothing of its own. The class can only load once
 * Spring beans can be fetched, because both the static initializer and the jdbcTemplate field call
 * SpringContextUtil.getBean while the class is being initialised.
 */
public class LicenseService {


    private static Logger logger = Logger.getLogger(LicenseService.class);

    // 默认存放路径license.license文件路径
    private static String licensePath;
    /**
     * Optional properties file in the external config directory. When it exists and has a
     * non-empty licensePath key, that value replaces the default WEB-INF/license location for
     * stored license files.
     */
    private static File manualEnvFile;
    private static LN ln;
    /**
     * Cached expiry date text shared by all callers. getLicenseExpireDate returns it without any
     * HTTP call once it is longer than one character. getLicenseInfoMsg and
     * getLicenseInfoMsgDocker overwrite it whenever they see an expireDate of that length. Nothing
     * in this class clears it, so a changed date is only picked up on one of those refresh paths.
     */
    public static String licenseExpireDate;
    /**
     * Epoch milliseconds of the last warning check that reached the end of licenseWarringMessage.
     * The starting value of 0 makes the very first check pass the ten-minute throttle.
     */
    private static Long lastCheckTime;
    /**
     * True only until the first getWarringFlag call. That call returns the stored warringFlag
     * without querying the version, then clears this flag.
     */
    private static boolean initFlag;
    /**
     * Outcome of the last baseline comparison in getWarringFlag: true when the running version is
     * at or above the fixed threshold. It is public, so other code can read it directly between
     * calls.
     */
    public static boolean warringFlag;

    static {
        // Default directory, built from the web application root plus WEB-INF and license joined
        // with the platform separator. The manualEnv.properties override below can replace it.
        licensePath = RuntimeUtil.getWebAppRootPath() + File.separator + "WEB-INF" + File.separator + "license";
        manualEnvFile = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "manualEnv.properties");
        // 如果配置了文件存放路径,那么用配置的路径,没有配置,用默认WEB-INF/license路径
        if (manualEnvFile.exists()) {
            // The override is used only when the key is present and non-empty. Its value is
            // trimmed, so surrounding spaces in the file are ignored. Any exception while reading
            // the key is logged at info level and the default path is kept.
            Properties properties = PropUtil.getProperties(manualEnvFile);
            try {
                String path = properties.getProperty("licensePath");
                if (null != path && path.length() > 0) {
                    licensePath = path.trim();
                }
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
        // The directory and any missing parents are created up front, so later uploads into
        // licensePath find the folder. The result of mkdirs is not checked, and a failure here
        // shows up only when a file is written.
        File file = new File(licensePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        ln = (LN) SpringContextUtil.getBean(LN.class);
        // Starting values: no cached expiry date, no earlier warning check, and the first
        // getWarringFlag call suppressed.
        licenseExpireDate = "";
        lastCheckTime = 0L;
        initFlag = true;
        warringFlag = false;
    }

    /**
     * Static initialisers run in textual order, so this bean is fetched after the static block
     * above. Only getMachineIPTags and getMachineServerInfo use it.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);
    /**
     * Reads the id and ip of every machine with no filter. getMachineIPTags turns the rows into an
     * id-to-ip map.
     */
    private final static String QUERYIP_ID_SQL = "select id ,ip from machine_info ";

    /**
     * @param absoluteFilePath
     * @param allowFileTypes
     * @description:上传文件检查
     * @return: boolean
     */
    public boolean licenseFileCheck(String absoluteFilePath, List<String> allowFileTypes) {
        // Returns true only when the name passes the path checks and ends, ignoring case, with one
        // of the allowed extensions. A null name, or a name without a dot, returns false. A null
        // or empty allowFileTypes means only .license is accepted. Examples: "a/b.LICENSE" passes;
        // "x.license.jsp" fails because only the end of the text is tested; "../x.license" fails
        // before any extension test.
        logger.info("---------licenseFileCheck:-----文件名absoluteFilePath：" + absoluteFilePath);
        // 默认允许上传的文件类型
        final List<String> FILE_TYPE_LIST = new ArrayList<>();
        FILE_TYPE_LIST.add(".license");

        // This check and the repeated one inside the null test below both swap a null or empty
        // list for the default. The second one only ever runs with a non-null path.
        if (allowFileTypes == null || allowFileTypes.isEmpty()) {
            allowFileTypes = FILE_TYPE_LIST;
        }
        if (absoluteFilePath != null) {
            // The raw name is rejected if it holds a parent-directory step with either slash
            // style, or a NUL character. This test runs before any URL decoding.
            if (absoluteFilePath.indexOf("../") != -1 || absoluteFilePath.indexOf("\0") != -1 || absoluteFilePath.indexOf("..\\") != -1) {
                logger.info("fileCheck failed ! file path is invalid! [contains .. or \\\0]");
                return false;
            }
            if (allowFileTypes == null || allowFileTypes.size() == 0) {
                allowFileTypes = FILE_TYPE_LIST;
            }
            // Percent sequences are decoded with the one-argument URLDecoder.decode, which uses
            // the platform default charset and also turns '+' into a space. A malformed sequence
            // such as '%zz' throws IllegalArgumentException, which this method does not catch, so
            // it reaches the caller.
            if (absoluteFilePath.indexOf("%") != -1) {
                absoluteFilePath = URLDecoder.decode(absoluteFilePath);
            }
            // After decoding, a NUL is allowed only as the very last character and anywhere else
            // fails the check. Example: 'a.license%00' decodes to 'a.license' followed by NUL,
            // which passes this test.
            if (absoluteFilePath.indexOf("\0") != -1 && absoluteFilePath.indexOf("\0") != (absoluteFilePath.length() - 1)) {
                logger.info("fileCheck failed ! file path is invalid! [contains \\\0]");
                return false;
            }
            // Removes any remaining percent signs and cuts the text at the first NUL. Example:
            // 'a.license' followed by NUL becomes 'a.license' for the extension test.
            absoluteFilePath = absoluteFilePath.replace("%", "").replaceAll("\0.*$", "");

            // Only names containing a dot reach the extension loop; any other name falls through
            // to the final false.
            if (absoluteFilePath.indexOf(".") != -1) {
                if (absoluteFilePath != null && allowFileTypes != null) {
                    for (int i = 0; i < allowFileTypes.size(); i++) {
                        // Both sides are lowercased, so an entry '.License' in the list also
                        // matches 'file.LICENSE'. The first matching entry returns true at once.
                        if (absoluteFilePath.toLowerCase().endsWith(allowFileTypes.get(i).toLowerCase())) {
                            return true;
                        }
                    }
                    logger.info("fileCheck failed ! file extend name is invalid!");
                    return false;
                } else {
                    logger.info("fileCheck failed ! file extend name is invalid! allowFileTypes is empty!");
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * @description:容器化获取license的方法
     * @return: java.lang.String
     */
    private String getLicenseCodeByServiceDocker() throws Exception {
    	Map<String, String> mapConfig = getDockerlicenseMsg();
        if (null == mapConfig || mapConfig.size() < 1) {
            logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            throw new Exception("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
        }
        String ip = mapConfig.get("securityIP");
        String port = mapConfig.get("securityPort");
        // The same base-address rule appears in every method that reads dockerLicense.properties:
        // ip and port by default, and the configured url when it is longer than one character. A
        // single-character url is ignored.
        String securityUrl = "http://" + ip + ":" + port;
        if (mapConfig.containsKey("url")) {
            if (mapConfig.get("url").length() > 1) {
                securityUrl = mapConfig.get("url");
            }
        }
        try {
            logger.info("getLicenseCodeByServiceDocker--->"+securityUrl + "/sapi/bs/license/getLicenseCode");
            // The reply must be a JSON object with a Boolean 'result'. A missing 'result' throws
            // NullPointerException on unboxing. Like every other failure in this try, it is
            // replaced by a generic exception whose message drops the cause; the cause is only
            // logged.
            String resMsg = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseCode").entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            boolean resultBoo = (Boolean) jsonObject.get("result");
            if (!resultBoo) {
                throw new Exception("容器环境，未获取到licensecode，安全接口返回信息为:" + resMsg);
            }
            String licenseCode = jsonObject.getString("licenseCode");
            return licenseCode;
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("获取容器环境的LicenseCode异常:" + e.toString());
            throw new Exception("获取容器环境的LicenseCode异常");
        }
    }

    /**
     * @return java.lang.String
     * @description:根据服务获取license
     */
    public String getLicenseCodeByService() {
        // Never throws. On failure it returns the exception message in place of a code, so callers
        // cannot tell a code from an error text by type. uploadLicense passes this value straight
        // on as the stored file's name.
        try {
            return getLicenseCode();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * @return java.lang.String
     * @description:根据服务获取license
     */
    public String getLicenseCode() throws Exception {
        // Returns the license code or throws; the outer catch prefixes every error message. When
        // isContainerDeploy is true it delegates to getLicenseCodeByServiceDocker. Otherwise the
        // security service is looked up by its resolved name, and the first instance with status 6
        // is used, or else the first listed one. When getIsMasterNode is false the call is relayed
        // and data.licenseCode is read. Otherwise the endpoint is called on the instance's
        // recorded ip, and licenseCode is read from the top level.
        if(ContainerUtil.isContainerDeploy()){
            return getLicenseCodeByServiceDocker();
        }else{
            String resMsg = "";
            try {
                ServerInfo serverInfo = null;
                try {
                    String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                    logger.info("real_security_name--->:" + real_security_name);
                    // The lookup goes through ServerInfoManager with ActionType.OTHER. An empty or
                    // null list throws right here, so later code can rely on serverInfo being set.
                    List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                    logger.info("securityInfoList:" + securityInfoList);
                    if (null != securityInfoList && securityInfoList.size() > 0) {
                        for (ServerInfo securityInfo : securityInfoList) {
                            int serverStatus = securityInfo.getServerstatus();
                            if (6 == serverStatus) {
                                serverInfo = securityInfo;
                                break;
                            }
                        }
                        // Falling back to entry 0 lets the call go ahead even when no instance has
                        // status 6. Below, the status only chooses which error message is thrown.
                        if (null == serverInfo) {
                            serverInfo = securityInfoList.get(0);
                        }
                    } else {
                        throw new Exception("未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常");
                    }
                } catch (Exception e) {
                    // Any lookup failure, including the empty-list exception thrown just above, is
                    // replaced by a message that no longer names the service.
                    e.printStackTrace();
                    throw new Exception("未获取到安全服务信息，请检查安全服务状态是否正常");
                }

                String port = serverInfo.getServerport();
                String ip = serverInfo.getMachineInfo().getIp();
                // When getIsMasterNode is false, the call is relayed. The full endpoint URL goes
                // into the 'url' map entry, and doPostSecurity runs its 'getLicenseCodeByService'
                // action against the instance ip. This branch always returns or throws, so the
                // direct GET below runs only when getIsMasterNode is true.
                if (!LicenseUtil.getIsMasterNode()) {
                    logger.info("getLicenseCodeByService--->调用代理节点获取license信息");
                    Map<String, Object> map = new HashMap<>();
                    String url = "http://" + ip + ":" + port + "/sapi/bs/license/getLicenseCode";
                    map.put("url", url);
                    String respon = "";
                    try {
                        respon = HttpClient.doPostSecurity("getLicenseCodeByService", "e-monitor-robot-e10", ip, map);

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (serverInfo.getServerstatus() != 6) {
                            throw new Exception("服务" + serverInfo.getServerName() + "未启动，服务启动正常后重试！");
                        } else {
                            throw new Exception("调用sapi/bs/license/getLicenseCode接口失败，未获取到licenseCode！");
                        }
                    }
                    // The relay wraps the service reply in 'data'. A missing 'data' or a blank
                    // licenseCode falls through to the exceptions below, whose text depends on
                    // whether the chosen instance has status 6.
                    JSONObject jsonObject = JSON.parseObject(respon);
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (null != data) {
                        if (!Util.isBlank(data.getString("licenseCode"))) {
                            String licenseCode = data.getString("licenseCode");
                            logger.info("getLicenseCodeByService调用代理节点获取Licesne信息:" + licenseCode);
                            return licenseCode;
                        }
                    }

                    logger.info("调用代理节点获取license接口异常,无返回值");
                    if (serverInfo.getServerstatus() != 6) {
                        throw new Exception("服务" + serverInfo.getServerName() + "未启动，服务启动正常后重试！");
                    } else {
                        throw new Exception("调用sapi/bs/license/getLicenseCode接口失败，未获取到licenseCode！");
                    }
                }
                try {
                    // Direct GET on the instance's recorded ip and port. A transport error becomes
                    // one of two messages, chosen by the instance status.
                    resMsg = HttpClient.doGetForLicense("http://" + ip + ":" + port + "/sapi/bs/license/getLicenseCode").entity;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (serverInfo.getServerstatus() != 6) {
                        throw new Exception("服务" + serverInfo.getServerName() + "未启动，服务启动正常后重试！");
                    } else {
                        throw new Exception("调用sapi/bs/license/getLicenseCode接口失败，未获取到licenseCode！");
                    }
                }
                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                // When the service reports result=false, the raw response text is returned as if
                // it were the code, not thrown, so callers receive JSON text in that case. A
                // missing 'result' throws on unboxing and is wrapped by the outer catch.
                boolean resultBoo = (Boolean) jsonObject.get("result");
                if (!resultBoo) {
                    return resMsg;
                }
                String licenseCode = jsonObject.getString("licenseCode");
                // A true result with a blank code is still an error; again the instance status
                // picks the message.
                if (Util.isBlank(licenseCode)) {
                    if (serverInfo.getServerstatus() != 6) {
                        throw new Exception("服务" + serverInfo.getServerName() + "状态异常，请修复服务后重试！");
                    } else {
                        throw new Exception("调用sapi/bs/license/getLicenseCode接口失败，未获取到licenseCode！");
                    }
                }
                return licenseCode;
            } catch (Exception e) {
                logger.error("getLicenseCode------>:" + e.getMessage());
                // Every exception in this branch is rethrown here with this prefix added. Messages
                // thrown by the inner blocks therefore reach the caller wrapped once more.
                throw new Exception("获取license接口异常：" + e.getMessage());
            }
        }

    }


    /**
     * Builds the standard reply {status: 0, data, total}. A String payload is stored after passing
     * through HttpResponse.gjhStringBuilder. Any other payload is first passed to
     * HttpResponse.getResponseGjh, and then the same object is stored. If either helper throws,
     * the error is printed and the reply goes out without 'data' but still with status and total.
     * Being static synchronized, it shares its lock with successed.
     */
    public synchronized static JSONObject failed(Object temp, int total) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 0);
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("total", total);
        return resObj;
    }

    /**
     * Same shape as failed but with status 1. Callers such as getLicenseExpireDate compare
     * getString("status") with "1", which matches this integer value.
     */
    public synchronized static JSONObject successed(Object temp, int total) {
        JSONObject resObj = new JSONObject();
        resObj.put("status", 1);
        try {
            if (temp instanceof String) {
                resObj.put("data", HttpResponse.gjhStringBuilder((String) temp));
            } else {
                HttpResponse.getResponseGjh(temp);
                resObj.put("data", temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resObj.put("total", total);
        return resObj;
    }

    /**
     * @description:更新web给外接发送的信息
     * @return: com.alibaba.fastjson.JSONObject json，包含status、message和licenseInfo（baseInfo、special、module、nonstandardFunc）
     */

        public JSONObject exportLicenseMsgForWec() {
            // Builds the license summary for an external consumer as {status, message,
            // licenseInfo}. It first requires checkLicenseInfo to report status "1". It then
            // fetches getLicenseInfo, either from the configured address when isContainerDeploy is
            // true or from the first status-6 instance, and passes the reply to
            // getJsonObjectForWec. This lookup has no fallback to an instance with another status.
            // Exceptions in either branch are logged and end in the shared failure reply at the
            // bottom.
            JSONObject resultWecObj = new JSONObject();

            JSONObject object = checkLicenseInfo();
            String status = object.getString("status");
            // Each failure path returns status 0, a message and an empty licenseInfo object, so
            // consumers always receive the same three keys.
            if (!"1".equals(status)) {
                resultWecObj.put("status", 0);
                resultWecObj.put("message", "安全服务状态监测不通过");
                resultWecObj.put("licenseInfo", new JSONObject());
                return resultWecObj;
            }
            if(ContainerUtil.isContainerDeploy()){
                // A null map from getDockerlicenseMsg means the file is missing, empty or lacks
                // securityIP or securityPort, so the reply is a failure before any HTTP call.
                Map<String, String> mapConfig = getDockerlicenseMsg();
                if (null == mapConfig || mapConfig.size() < 1) {
                    logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
                    resultWecObj.put("status", 0);
                    resultWecObj.put("message", "容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
                    resultWecObj.put("licenseInfo", new JSONObject());
                    return resultWecObj;
                }
                String ip = mapConfig.get("securityIP");
                String port = mapConfig.get("securityPort");
                String securityUrl = "http://" + ip + ":" + port;
                if (mapConfig.containsKey("url")) {
                    if (mapConfig.get("url").length() > 1) {
                        securityUrl = mapConfig.get("url");
                    }
                }
                try {
                    String resMsg = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseInfo").entity;
                    // An empty body is reported without parsing. Any non-empty text goes to
                    // getJsonObjectForWec, whose parse or cast errors land in the catch below.
                    if (null == resMsg || resMsg.length() < 1) {
                        resultWecObj.put("status", 0);
                        resultWecObj.put("message", "E10服务异常，getLicenseInfo接口未返回过期时间");
                        resultWecObj.put("licenseInfo", new JSONObject());
                        return resultWecObj;
                    }
                    return getJsonObjectForWec(resultWecObj, resMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("容器环境getLicenseInfo获取过期时间异常");
                }
            }else{
                try {
                    ServerInfo serverInfo = null;
                    String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                    logger.info("real_security_name--->:" + real_security_name);
                    // Only an instance with status 6 is accepted here; a null or empty list leaves
                    // serverInfo null and triggers the reply just below.
                    List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                    logger.info("securityInfoList:" + securityInfoList);
                    if (null != securityInfoList && securityInfoList.size() > 0) {
                        for (ServerInfo securityInfo : securityInfoList) {
                            int serverStatus = securityInfo.getServerstatus();
                            if (6 == serverStatus) {
                                serverInfo = securityInfo;
                                break;
                            }
                        }
                    }

                    if (null == serverInfo) {
                        resultWecObj.put("status", 0);
                        resultWecObj.put("message", "找不到安全服务信息");
                        resultWecObj.put("licenseInfo", new JSONObject());
                        return resultWecObj;
                    }
                    // The URL uses the instance's recorded machine ip, not the loopback address,
                    // whichever value getIsMasterNode has.
                    String url = "http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + "/sapi/bs/license/getLicenseInfo";
                    logger.info("url:" + url);
                    String resMsg = HttpClient.doGetForLicense(url).entity;
                    if (null == resMsg || resMsg.length() < 1) {
                        resultWecObj.put("status", 0);
                        resultWecObj.put("message", "getLicenseInfo返回结果为空");
                        resultWecObj.put("licenseInfo", new JSONObject());
                        return resultWecObj;
                    }
                    return getJsonObjectForWec(resultWecObj, resMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("获取授权过期时间异常");
                }
            }

            // Reached only when one of the try blocks above threw. Both branches share this
            // generic failure reply.
            resultWecObj.put("status", 0);
            resultWecObj.put("message", "获取不到安全服务信息，联系赵四排查");
            resultWecObj.put("licenseInfo", new JSONObject());
            return resultWecObj;
        }

    /**
     * @description:构造外接发送信息
     */
    private static JSONObject getJsonObjectForWec(JSONObject resultWecObj, String resMsg) {
        // Reshapes a getLicenseInfo reply into licenseInfo with four parts. baseInfo holds a fixed
        // set of copied fields and special holds specialModules. module holds enabled modules
        // whose moduleFlag does not start with FB, and nonstandardFunc holds the enabled FB
        // modules. When result is false, licenseInfo stays empty, yet status is still 1 with the
        // completion message, so callers must inspect licenseInfo to tell the cases apart. A
        // missing 'result' throws on unboxing and is handled by the caller's catch.
        JSONObject jsonObject = JSONObject.parseObject(resMsg);
        boolean resultBoo = (Boolean) jsonObject.get("result");
        JSONObject licenseInfoJson = new JSONObject();
        if (resultBoo) {
            JSONObject restObj = new JSONObject();
            try {
                restObj.put("concurrentFlagDesc", jsonObject.get("concurrentFlagDesc"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each field is copied by key with no conversion, so its type is whatever the service
            // sent, and an absent key is put as null.
            restObj.put("companyName", jsonObject.get("companyName"));
            restObj.put("hrmNum", jsonObject.get("hrmNum"));
            restObj.put("usedAppHrmNum", jsonObject.get("usedAppHrmNum"));
            restObj.put("supplierNum", jsonObject.get("supplierNum"));
            restObj.put("appHrmNum", jsonObject.get("appHrmNum"));
            restObj.put("scCount", jsonObject.get("scCount"));
            restObj.put("expireDate", jsonObject.get("expireDate"));
            restObj.put("tenantType", jsonObject.get("tenantType"));
            restObj.put("tenantCount", jsonObject.get("tenantCount"));
            restObj.put("usedHrmNum", jsonObject.get("usedHrmNum"));
            restObj.put("unUsedHrmNum", jsonObject.get("unUsedHrmNum"));
            restObj.put("usedTenantCount", jsonObject.get("usedTenantCount"));
            restObj.put("unUsedTenantCount", jsonObject.get("unUsedTenantCount"));
            licenseInfoJson.put("baseInfo", restObj);
            try {
                // specialModules counts as absent when its text form has at most five characters.
                // Example: '[]' (2 characters) or '[{}]' (4) both yield an empty 'special' array.
                // A value that is present but not a JSONArray throws ClassCastException, which is
                // caught and leaves 'special' unset.
                if (null == jsonObject.get("specialModules") || jsonObject.get("specialModules").toString().length() <= 5) {
                    licenseInfoJson.put("special", new JSONArray());
                    logger.info("无法获取specialModules信息，getLinceseInfo信息中不存在specialModules：");
                } else {
                    JSONArray array = (JSONArray) jsonObject.get("specialModules");
                    licenseInfoJson.put("special", array);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("解析获取专项数据抛出异常:" + e.toString());
            }
            JSONArray jsonFbArray = new JSONArray();
            JSONArray jsonNormalturnArray = new JSONArray();

            // 处理普通参数和fb参数
            if (null != jsonObject.get("availableModuleList")) {
                JSONArray array = (JSONArray) jsonObject.get("availableModuleList");
                if (null != array && array.size() > 0) {
                    // Example: entries FB01 and HR with isEnable "1" and FB02 with isEnable "0"
                    // give nonstandardFunc [FB01] and module [HR]; FB02 is dropped. An enabled
                    // entry without moduleFlag throws on startsWith. This loop has no catch, so
                    // the caller's catch ends the whole reply.
                    for (Object obj : array) {
                        JSONObject moduleObject = (JSONObject) obj;
                        String moduleFlag = moduleObject.getString("moduleFlag");
                        String isEnable = moduleObject.getString("isEnable");
                        //未采购的不返回
                        if (!"1".equals(isEnable)) {
                            logger.info("未采购的不返回");
                            continue;
                        }
                        if (moduleFlag.startsWith("FB")) {
                            jsonFbArray.add(moduleObject);
                        } else {
                            jsonNormalturnArray.add(moduleObject);
                        }
                    }
                }
            } else {
                logger.info("getLicenseInfo接口获取不到availableModuleList：");
            }
            licenseInfoJson.put("module", jsonNormalturnArray);
            licenseInfoJson.put("nonstandardFunc", jsonFbArray);

        }
        resultWecObj.put("licenseInfo", licenseInfoJson);
        resultWecObj.put("status", 1);
        resultWecObj.put("message", "获取授权信息完成");
        return resultWecObj;
    }


    /**
     * @description:获取过期时间
     * @return: java.lang.String
     */
    public String getLicenseExpireDate() {
        // Returns the expiry date, served from the static cache once it is longer than one
        // character. On a cache miss it checks the service with checkLicenseInfo, fetches
        // getLicenseInfo, stores the expireDate text in the cache and returns it. Failures come
        // back as message strings rather than exceptions, so the result is either a date or a
        // message. Only a fetched date is ever written to the cache; messages never are.
        if (null != licenseExpireDate && licenseExpireDate.length() > 1) {
            return licenseExpireDate;
        }

        // A failed service check returns a fixed message and leaves the cache empty, so the next
        // call tries again.
        JSONObject object = checkLicenseInfo();
        String status = object.getString("status");
        if (!"1".equals(status)) {
            return "安全服务异常，接口获取不到过期时间。";
        }
        if(ContainerUtil.isContainerDeploy()){
 	    	Map<String, String> mapConfig = getDockerlicenseMsg();
            JSONObject restObj = new JSONObject();
            if (null == mapConfig || mapConfig.size() < 1) {
                logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
                restObj.put("errorMsg", "容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            }
            String ip = mapConfig.get("securityIP");
            String port = mapConfig.get("securityPort");
            String securityUrl = "http://" + ip + ":" + port;
            if (mapConfig.containsKey("url")) {
                if (mapConfig.get("url").length() > 1) {
                    securityUrl = mapConfig.get("url");
                }
            }
            try {
                // The whole fetch and parse sit inside this try. An empty body, a false result or
                // any exception each return a message instead of a date.
                String resMsg = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseInfo").entity;
                if (null == resMsg || resMsg.length() < 1) {
                    return "E10服务异常，getLicenseInfo接口未返回过期时间";
                }
                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                boolean resultBoo = (Boolean) jsonObject.get("result");
                if (!resultBoo) {
                    return "获取过期时间异常，联系赵四";
                }
                // expireDate is read through toString, so a missing key throws
                // NullPointerException and ends in the catch with the generic message. A value of
                // one character or less is also rejected.
                String date = jsonObject.get("expireDate").toString();
                if (null == date || date.length() <= 1) {
                    logger.info("获取过期时间异常，请检查getlicenseInfo返回值:" + resMsg);
                    return "获取过期时间异常，联系赵四";
                }
                licenseExpireDate = date;
                return licenseExpireDate;
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("容器环境getLicenseInfo获取过期时间异常");
                return "获取过期时间异常，联系赵四";
            }
 	    }else{
            try {
                ServerInfo serverInfo = null;
                String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                logger.info("real_security_name--->:" + real_security_name);
                List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                logger.info("securityInfoList:" + securityInfoList);
                // This lookup insists on status 6, with no fallback to entry 0, so a service whose
                // instances all report another status gets the not-found message.
                if (null != securityInfoList && securityInfoList.size() > 0) {
                    for (ServerInfo securityInfo : securityInfoList) {
                        int serverStatus = securityInfo.getServerstatus();
                        if (6 == serverStatus) {
                            serverInfo = securityInfo;
                            break;
                        }
                    }
                }

                if (null == serverInfo) {
                    return "找不到安全服务信息，联系赵四";
                }
                // URL from the instance's recorded ip and port, the same endpoint as the branch
                // where isContainerDeploy is true.
                String url = "http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + "/sapi/bs/license/getLicenseInfo";
                logger.info("url:" + url);
                String resMsg = HttpClient.doGetForLicense(url).entity;

                if (null == resMsg || resMsg.length() < 1) {
                    return "E10服务异常，getLicenseInfo接口未返回过期时间";
                }
                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                boolean resultBoo = (Boolean) jsonObject.get("result");
                if (!resultBoo) {
                    return "获取过期时间异常，联系赵四";
                }
                String date = jsonObject.get("expireDate").toString();
                if (null == date || date.length() <= 1) {
                    logger.info("获取过期时间异常，请检查getlicenseInfo返回值:");
                    return "获取过期时间异常，联系赵四";
                }
                licenseExpireDate = date;
                return licenseExpireDate;

            } catch (Exception e) {
                e.printStackTrace();
                logger.info("获取授权过期时间异常");
                return "获取过期时间异常，联系赵四";
            }
        }
    }


    /**
     * 根据模块名模糊查询普通模块并分页返回
     * @param currentPageStr
     * @param pageSizeStr
     * @param moduleName
     * @return
     */
    public Object fuzzySearchLicenseModuleForNormalDocker(String currentPageStr, String pageSizeStr, String moduleName) {
        // Normal-module search used when isContainerDeploy is true. It fetches getLicenseInfo from
        // the configured address and keeps modules whose moduleFlag does not start with FB and
        // whose moduleName contains the search text. It returns one page of them through
        // successed, with the total match count. Matching is a case-sensitive substring test. The
        // page inputs are parsed before anything else, so null or non-numeric values throw
        // NumberFormatException to the caller; this method has no blank-parameter check of its
        // own.
        JSONArray jsonReturnArray = new JSONArray();
        // 当前页
        int currentPage = Integer.parseInt(currentPageStr);
        // Pages are 1-based: start = (currentPage - 1) * pageSize and end = currentPage *
        // pageSize. Example: page 2 of size 10 gives start 10 and end 20. With 15 matches the
        // slice below is subList(10, 15), five items. A start beyond the match count makes subList
        // throw IndexOutOfBoundsException.
        int pageSize = Integer.parseInt(pageSizeStr);
        // 分页的起始下标
        int start = (currentPage - 1) * pageSize;
        // 分页的结束下标
        int end = currentPage * pageSize;
        int total = 0;

        logger.info("容器环境的License检测走配置文件");
        Map<String, String> map = getDockerlicenseMsg();
        if (null == map || map.size() < 1) {
            logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            return failed("容器环境license功能异常，请联系张三配置dockerLicense.properties", 0);
        } else {
            String ip = map.get("securityIP");
            String port = map.get("securityPort");
            String securityUrl = "http://" + ip + ":" + port;
            if (map.containsKey("url")) {
                if (map.get("url").length() > 1) {
                    securityUrl = map.get("url");
                }
            }

            // This fetch has no try/catch. HTTP or parse errors, or a reply without 'result',
            // propagate to the caller. A false result simply leaves the list empty.
            String resMsg = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseInfo").entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            boolean resultBoo = (Boolean) jsonObject.get("result");
            if (resultBoo) {
                JSONArray array = (JSONArray) jsonObject.get("availableModuleList");
                for (Object obj : array) {
                    JSONObject moduleObject = (JSONObject) obj;
                    String moduleFlag = moduleObject.getString("moduleFlag");
                    String moduleNameAPI = moduleObject.getString("moduleName");
                    if (!moduleFlag.startsWith("FB")) {
                        // A module with a null moduleFlag or moduleName throws here. contains("")
                        // is true, so an empty search text matches every normal module.
                        if (moduleNameAPI.contains(moduleName)) {
                            jsonReturnArray.add(moduleObject);
                        }
                    }
                }
            }

            logger.info("---获取到的jsonReturnArray数量为:" + jsonReturnArray.size() + "///开始分页");
            // An empty match list is reported as a failure with total 0, not as an empty
            // successful page.
            if (null == jsonReturnArray || jsonReturnArray.size() <= 0) {
                return failed("获取信息失败", 0);
            } else {
                total = jsonReturnArray.size();
                // end is clamped to total, so the last page can hold fewer than pageSize items.
                // total is always the full match count, not the page size.
                Object returnObj = jsonReturnArray.subList(start, end > total ? total : end);
                logger.info("获取到指定类型服务");
                return successed(returnObj, total);
            }
        }
    }

    public Object fuzzySearchLicenseModuleForNormal(String currentPageStr, String pageSizeStr, String moduleName) {
        if(ContainerUtil.isContainerDeploy()){
            return fuzzySearchLicenseModuleForNormalDocker(currentPageStr, pageSizeStr, moduleName);
        }else{
            ServerInfo serverInfo = null;
            String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
            logger.info("real_security_name--->:" + real_security_name);
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
            logger.info("securityInfoList:" + securityInfoList);
            if (null != securityInfoList && securityInfoList.size() > 0) {
                for (ServerInfo securityInfo : securityInfoList) {
                    int serverStatus = securityInfo.getServerstatus();
                    if (6 == serverStatus) {
                        serverInfo = securityInfo;
                        break;
                    }
                }
                if (null == serverInfo) {
                    serverInfo = securityInfoList.get(0);
                }

                if (null == serverInfo) {
                    return failed("未找到license服务,获取失败", 0);
                }
            } else {
                return failed("未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常", 0);
            }
            // The parameters are validated only here, after the service lookup, so a missing
            // service is reported even when the parameters are also bad.
            if (null == currentPageStr || currentPageStr.length() < 1 || null == pageSizeStr || pageSizeStr.length() < 1 || null == moduleName || moduleName.length() < 1) {
                return failed("未传入正确参数", 0);
            } else {
                String port = serverInfo.getServerport();
                JSONArray jsonReturnArray = new JSONArray();
                // 当前页
                int currentPage = Integer.parseInt(currentPageStr);
                int pageSize = Integer.parseInt(pageSizeStr);
                // 分页的起始下标
                int start = (currentPage - 1) * pageSize;
                // 分页的结束下标
                int end = currentPage * pageSize;
                int total = 0;
                if (LicenseUtil.getIsMasterNode()) {
                    // When getIsMasterNode is true the service is reached on the loopback address
                    // with the instance's port, not on its recorded ip. The fetch is not wrapped
                    // in a try.
                    String ip = "127.0.0.1";
                    String resMsg = HttpClient.doGetForLicense("http://" + ip + ":" + port + "/sapi/bs/license/getLicenseInfo").entity;

                    JSONObject jsonObject = JSONObject.parseObject(resMsg);
                    boolean resultBoo = (Boolean) jsonObject.get("result");
                    if (resultBoo) {
                        JSONArray array = (JSONArray) jsonObject.get("availableModuleList");
                        for (Object obj : array) {
                            JSONObject moduleObject = (JSONObject) obj;
                            String moduleFlag = moduleObject.getString("moduleFlag");
                            String moduleNameAPI = moduleObject.getString("moduleName");
                            if (!moduleFlag.startsWith("FB")) {
                                if (moduleNameAPI.contains(moduleName)) {
                                    jsonReturnArray.add(moduleObject);
                                }
                            }
                        }
                    }
                } else {
                    // The relay is given only the port and is asked for its
                    // 'getAvailableModuleList' action on the instance ip. This search reads
                    // data.normal, and the FB search reads data.FB from the same action.
                    Map<String, Object> map = new HashMap<>();
                    map.put("port", port);
                    String ip = serverInfo.getMachineInfo().getIp();
                    String respon = HttpClient.doPostSecurity("getAvailableModuleList", "e-monitor-robot-e10", ip, map);
                    if (null != respon && respon.length() > 0) {
                        // The reply must carry a 'data' object. Without one, jsonObject is null
                        // and the next line throws NullPointerException straight to the caller.
                        JSONObject jsonObject = (JSONObject) JSON.parseObject(respon).get("data");
                        Object object = jsonObject.get("normal");
                        if (null != object) {
                            JSONArray checkArr = (JSONArray) object;
                            if (null != checkArr && checkArr.size() > 0) {
                                for (Object checkObj : checkArr) {
                                    JSONObject object1 = (JSONObject) checkObj;
                                    String moduleFlag = object1.getString("moduleFlag");
                                    String moduleNameAPI = object1.getString("moduleName");
                                    // The relay's list is filtered again by flag prefix and name,
                                    // so its content need not already be split by kind.
                                    if (!moduleFlag.startsWith("FB")) {
                                        if (moduleNameAPI.contains(moduleName)) {
                                            jsonReturnArray.add(object1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                logger.info("---获取到的jsonReturnArray数量为:" + jsonReturnArray.size() + "///开始分页");
                if (null == jsonReturnArray || jsonReturnArray.size() <= 0) {
                    return failed("获取信息失败", 0);
                } else {
                    total = jsonReturnArray.size();
                    Object returnObj = jsonReturnArray.subList(start, end > total ? total : end);
                    logger.info("获取到指定类型服务");
                    return successed(returnObj, total);
                }
            }
        }

    }


    /**
     * FB-module search used when isContainerDeploy is true. It keeps modules whose moduleFlag
     * starts with FB and whose moduleFlag or moduleName contains the search text, then pages them
     * as in the normal search. Example: with search text '12', module FB12 matches through its
     * flag even if its name lacks '12'. Page inputs are parsed first, and HTTP or parse errors are
     * not caught.
     */
    public Object fuzzySearchLicenseModuleForFBDocker(String currentPageStr, String pageSizeStr, String moduleFlag) {
        JSONArray jsonReturnArray = new JSONArray();
        // 当前页
        int currentPage = Integer.parseInt(currentPageStr);
        int pageSize = Integer.parseInt(pageSizeStr);
        // 分页的起始下标
        int start = (currentPage - 1) * pageSize;
        // 分页的结束下标
        int end = currentPage * pageSize;
        int total = 0;
        logger.info("容器环境的License检测走配置文件");
        Map<String, String> map = getDockerlicenseMsg();
        if (null == map || map.size() < 1) {
            logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            return failed("容器环境license功能异常，请联系张三配置dockerLicense.properties", 0);
        } else {
            String ip = map.get("securityIP");
            String port = map.get("securityPort");
            String securityUrl = "http://" + ip + ":" + port;
            if (map.containsKey("url")) {
                if (map.get("url").length() > 1) {
                    securityUrl = map.get("url");
                }
            }
            String resMsg = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseInfo").entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            boolean resultBoo = (Boolean) jsonObject.get("result");
            if (resultBoo) {
                JSONArray array = (JSONArray) jsonObject.get("availableModuleList");
                for (Object obj : array) {
                    JSONObject moduleObject = (JSONObject) obj;
                    String moduleFlagAPI = moduleObject.getString("moduleFlag");
                    String moduleNameAPI = moduleObject.getString("moduleName");
                    if (moduleFlagAPI.startsWith("FB")) {
                        // Either field may match, unlike the normal search, which only looks at
                        // moduleName.
                        if (moduleFlagAPI.contains(moduleFlag) || moduleNameAPI.contains(moduleFlag)) {
                            jsonReturnArray.add(moduleObject);
                        }
                    }
                }
            }
            logger.info("---获取到的jsonReturnArray数量为:" + jsonReturnArray.size() + "///开始分页");
            if (null == jsonReturnArray || jsonReturnArray.size() <= 0) {
                return failed("获取信息失败", 0);
            } else {
                total = jsonReturnArray.size();
                Object returnObj = jsonReturnArray.subList(start, end > total ? total : end);
                logger.info("获取到指定类型服务");
                return successed(returnObj, total);
            }
        }


    }

    /**
     * FB counterpart of fuzzySearchLicenseModuleForNormal, with the same instance choice,
     * validation and split on getIsMasterNode. The relay branch reads data.FB, and a match in
     * either the flag or the name is accepted.
     */
    public Object fuzzySearchLicenseModuleForFB(String currentPageStr, String pageSizeStr, String moduleFlag) {
        if(ContainerUtil.isContainerDeploy()){
            return fuzzySearchLicenseModuleForFBDocker(currentPageStr, pageSizeStr, moduleFlag);
        }else{
            ServerInfo serverInfo = null;
            String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
            logger.info("real_security_name--->:" + real_security_name);
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
            logger.info("securityInfoList:" + securityInfoList);
            if (null != securityInfoList && securityInfoList.size() > 0) {
                for (ServerInfo securityInfo : securityInfoList) {
                    int serverStatus = securityInfo.getServerstatus();
                    if (6 == serverStatus) {
                        serverInfo = securityInfo;
                        break;
                    }
                }
                if (null == serverInfo) {
                    serverInfo = securityInfoList.get(0);
                }

                if (null == serverInfo) {
                    return failed("未找到license服务,获取失败", 0);
                }
            } else {
                return failed("未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常", 0);
            }
            if (null == currentPageStr || currentPageStr.length() < 1 || null == pageSizeStr || pageSizeStr.length() < 1 || null == moduleFlag || moduleFlag.length() < 1) {
                return failed("未传入正确参数", 0);
            } else {
                String port = serverInfo.getServerport();
                JSONArray jsonReturnArray = new JSONArray();
                // 当前页
                int currentPage = Integer.parseInt(currentPageStr);
                int pageSize = Integer.parseInt(pageSizeStr);
                // 分页的起始下标
                int start = (currentPage - 1) * pageSize;
                // 分页的结束下标
                int end = currentPage * pageSize;
                int total = 0;
                // The direct branch reads availableModuleList from getLicenseInfo on the loopback
                // address; the relay branch gets a pre-grouped array from the
                // 'getAvailableModuleList' action.
                if (LicenseUtil.getIsMasterNode()) {
                    String ip = "127.0.0.1";
                    String resMsg = HttpClient.doGetForLicense("http://" + ip + ":" + port + "/sapi/bs/license/getLicenseInfo").entity;
                    JSONObject jsonObject = JSONObject.parseObject(resMsg);
                    boolean resultBoo = (Boolean) jsonObject.get("result");
                    if (resultBoo) {
                        JSONArray array = (JSONArray) jsonObject.get("availableModuleList");
                        for (Object obj : array) {
                            JSONObject moduleObject = (JSONObject) obj;
                            String moduleFlagAPI = moduleObject.getString("moduleFlag");
                            String moduleNameAPI = moduleObject.getString("moduleName");
                            if (moduleFlagAPI.startsWith("FB")) {
                                if (moduleFlagAPI.contains(moduleFlag) || moduleNameAPI.contains(moduleFlag)) {
                                    jsonReturnArray.add(moduleObject);
                                }
                            }
                        }
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("port", port);
                    String ip = serverInfo.getMachineInfo().getIp();
                    String respon = HttpClient.doPostSecurity("getAvailableModuleList", "e-monitor-robot-e10", ip, map);
                    if (null != respon && respon.length() > 0) {
                        JSONObject jsonObject = (JSONObject) JSON.parseObject(respon).get("data");
                        // Only the 'FB' array of the relay reply is read; a missing key leaves the
                        // list empty and the failure below is returned.
                        Object object = jsonObject.get("FB");
                        if (null != object) {
                            JSONArray checkArr = (JSONArray) object;
                            if (null != checkArr && checkArr.size() > 0) {
                                for (Object checkObj : checkArr) {
                                    JSONObject object1 = (JSONObject) checkObj;
                                    String moduleFlagAPI = object1.getString("moduleFlag");
                                    String moduleNameAPI = object1.getString("moduleName");
                                    if (moduleFlagAPI.startsWith("FB")) {
                                        if (moduleNameAPI.contains(moduleFlag) || moduleFlagAPI.contains(moduleFlag)) {
                                            jsonReturnArray.add(object1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                logger.info("---获取到的jsonReturnArray数量为:" + jsonReturnArray.size() + "///开始分页");
                if (null == jsonReturnArray || jsonReturnArray.size() <= 0) {
                    return failed("获取信息失败", 0);
                } else {
                    total = jsonReturnArray.size();
                    Object returnObj = jsonReturnArray.subList(start, end > total ? total : end);
                    logger.info("获取到指定类型服务");
                    return successed(returnObj, total);
                }
            }
        }


    }

    /**
     * 根据传入的type类型获取已授权模块信息
     *
     * @param currentPageStr
     * @param pageSizeStr
     * @param type
     * @return
     */
    private Object getModulelLicenseMsgDocker(String currentPageStr, String pageSizeStr, String type) {
        // Lists all licensed modules of one kind when isContainerDeploy is true and returns a page
        // of them. type 'FB' keeps moduleFlag values starting with FB and 'normal' keeps the rest.
        // Any other type matches nothing and ends in the failure reply. Every HTTP and parse step
        // sits inside a try. Each kind of bad reply (empty body, unparseable JSON, code 500,
        // missing result with an 'error' field) gets its own failure message.
        logger.info("容器环境的License检测走配置文件");
        Map<String, String> map = getDockerlicenseMsg();
        if (null == map || map.size() < 1) {
            logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            return failed("容器环境license功能异常，请联系张三配置dockerLicense.properties", 0);
        }
        String ip = map.get("securityIP");
        String port = map.get("securityPort");
        String securityUrl = "http://" + ip + ":" + port;
        if (map.containsKey("url")) {
            if (map.get("url").length() > 1) {
                securityUrl = map.get("url");
            }
        }
        JSONArray jsonReturnArray = new JSONArray();
        // 当前页
        int currentPage = Integer.parseInt(currentPageStr);
        // The page inputs are parsed outside the try, so null or non-numeric values throw
        // NumberFormatException to the caller.
        int pageSize = Integer.parseInt(pageSizeStr);
        // 分页的起始下标
        int start = (currentPage - 1) * pageSize;
        // 分页的结束下标
        int end = currentPage * pageSize;
        int total = 0;
        try {
            String url = securityUrl + "/sapi/bs/license/getLicenseInfo";
            logger.info("getModulelLicenseMsgDocker--->url:" + url);
            String resMsg = HttpClient.doGetForLicense(url).entity;
            if (null == resMsg || resMsg.length() < 1) {
                return failed("容器环境license功能异常,安全服务异常,接口响应数据为空,请检查安全服务接口是否正常" + resMsg, 0);
            }
            JSONObject jsonObject = null;
            try {
                jsonObject = JSONObject.parseObject(resMsg);
            }catch (Exception e){
                e.printStackTrace();
                return failed("容器环境license功能异常,安全服务接口返回信息异常，请检查该接口返回数据:"+url, 0);
            }

            // A code of 500 in the body is treated as a service error, and its 'msg' is put into
            // the failure text.
            if (null != jsonObject.get("code") && jsonObject.get("code").toString().equals("500")) {
                return failed("容器环境license功能异常,安全服务接口返回信息异常：" + jsonObject.get("msg"), 0);
            }
            boolean resultBoo = false;
            // A missing or non-Boolean 'result' throws here. If the reply has an 'error' field,
            // the method fails with it. Otherwise resultBoo stays false, nothing is collected, and
            // the empty-list failure below is returned.
            try {
                resultBoo = (Boolean) jsonObject.get("result");
            }catch (Exception e){
                if( null != jsonObject.get("error")){
                    return failed("容器环境license功能异常，安全服务接口异常，联系周五处理："+jsonObject.get("error"), 0);
                }
            }

            if (resultBoo && null != jsonObject.get("availableModuleList")) {
                JSONArray array = (JSONArray) jsonObject.get("availableModuleList");
                if (null != array && array.size() > 0) {
                    for (Object obj : array) {
                        JSONObject moduleObject = (JSONObject) obj;
                        String moduleFlag = moduleObject.getString("moduleFlag");
                        // type is compared with equals on the type object, so a null type throws
                        // NullPointerException inside the try and becomes the parsing failure
                        // reply.
                        if (type.equals("FB")) {
                            if (moduleFlag.startsWith("FB")) {
                                jsonReturnArray.add(moduleObject);
                            }
                        } else {
                            //普通模块，不以FB开头
                            if ("normal".equals(type) && !moduleFlag.startsWith("FB")) {
                                jsonReturnArray.add(moduleObject);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return failed("容器环境license功能异常，解析获取接口模块数据异常", 0);
        }
        logger.info("---获取到的jsonReturnArray数量为:" + jsonReturnArray.size() + "///开始分页");
        if (null == jsonReturnArray || jsonReturnArray.size() <= 0) {
            return failed("容器环境，获取信息失败，请联系管理员排查getLicenseInfo接口解析数据过程", 0);
        } else {
            total = jsonReturnArray.size();
            Object returnObj = jsonReturnArray.subList(start, end > total ? total : end);
            logger.info("获取到指定类型服务");
            return successed(returnObj, total);
        }

    }

    /**
     * Non-container counterpart of getModulelLicenseMsgDocker. The instance is the first with
     * status 6, or else entry 0, and any lookup exception becomes one failure reply. When
     * getIsMasterNode is true, the getLicenseInfo reply is filtered by type as in the Docker
     * variant. Otherwise the relay's data is indexed by type directly, so 'normal' and 'FB' select
     * arrays that the relay has already grouped, with no further filtering.
     */
    public Object getModulelLicenseMsg(String currentPageStr, String pageSizeStr, String type) {
        if(ContainerUtil.isContainerDeploy()){
            return getModulelLicenseMsgDocker(currentPageStr, pageSizeStr, type);
        }else{
                ServerInfo serverInfo = null;
                String real_security_name = null;
                try {
                    real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                    logger.info("real_security_name--->:" + real_security_name);
                    List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                    logger.info("securityInfoList:" + securityInfoList);
                    // An empty list returns straight away; the catch below only handles exceptions
                    // from the name resolution or the lookup itself.
                    if (null == securityInfoList || securityInfoList.size() <= 0) {
                        return failed("未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常", 0);
                    }
                    for (ServerInfo securityInfo : securityInfoList) {
                        int serverStatus = securityInfo.getServerstatus();
                        if (6 == serverStatus) {
                            serverInfo = securityInfo;
                            break;
                        }
                    }
                    if (null == serverInfo) {
                        serverInfo = securityInfoList.get(0);
                    }
                } catch (Exception e) {
                    return failed("根据服务名获取不到安全信息" , 0);
                }

                if (null == serverInfo) {
                    return failed("未找到license服务,获取失败", 0);
                }
                // Blank page inputs or a blank type are rejected before parsing, so on this path
                // parseInt only sees non-empty text; non-numeric text still throws.
                if (null == currentPageStr || currentPageStr.length() < 1 || null == pageSizeStr || pageSizeStr.length() < 1 || null == type || type.length() < 1) {
                    return failed("未传入正确参数", 0);
                } else {
                    String port = serverInfo.getServerport();
                    JSONArray jsonReturnArray = new JSONArray();
                    // 当前页
                    int currentPage = Integer.parseInt(currentPageStr);
                    int pageSize = Integer.parseInt(pageSizeStr);
                    // 分页的起始下标
                    int start = (currentPage - 1) * pageSize;
                    // 分页的结束下标
                    int end = currentPage * pageSize;
                    int total = 0;
                    if (LicenseUtil.getIsMasterNode()) {
                        String ip = "127.0.0.1";
                        String resMsg = HttpClient.doGetForLicense("http://" + ip + ":" + port + "/sapi/bs/license/getLicenseInfo").entity;
                        // An empty reply is reported with the raw reply text appended, which is
                        // empty or null in this case.
                        if (null == resMsg || resMsg.length() < 1) {
                            return failed("安全服务异常,接口响应数据为空,请先修复安全服务" + resMsg, 0);
                        }
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = JSONObject.parseObject(resMsg);
                        }catch (Exception e){
                            e.printStackTrace();
                            return failed("安全服务" + real_security_name + "接口返回信息异常,请修复安全服务接口", 0);
                        }

                        if (null != jsonObject.get("code") && jsonObject.get("code").toString().equals("500")) {
                            return failed("安全服务" + real_security_name + "接口返回信息异" + jsonObject.get("msg"), 0);
                        }
                        boolean resultBoo = false;
                        try {
                            resultBoo = (Boolean) jsonObject.get("result");
                        }catch (Exception e){
                            if( null != jsonObject.get("error")){
                                return failed("安全服务"+real_security_name+"接口异常，联系周五处理："+jsonObject.get("error"), 0);
                            }
                        }
                        if (resultBoo && null != jsonObject.get("availableModuleList")) {
                            JSONArray array = (JSONArray) jsonObject.get("availableModuleList");
                            if (null != array && array.size() > 0) {
                                for (Object obj : array) {
                                    JSONObject moduleObject = (JSONObject) obj;
                                    String moduleFlag = moduleObject.getString("moduleFlag");
                                    if (type.equals("FB")) {
                                        if (moduleFlag.startsWith("FB")) {
                                            jsonReturnArray.add(moduleObject);
                                        }
                                    } else {
                                        //普通模块，不以FB开头
                                        if ("normal".equals(type) && !moduleFlag.startsWith("FB")) {
                                            jsonReturnArray.add(moduleObject);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Map<String, Object> map = new HashMap<>();
                        map.put("port", port);
                        String ip = serverInfo.getMachineInfo().getIp();
                        String respon = HttpClient.doPostSecurity("getAvailableModuleList", "e-monitor-robot-e10", ip, map);
                        if (null != respon && respon.length() > 0) {
                            // The reply is parsed twice, once to test 'data' and once to read it.
                            // A 'data' value that is not a JSON object throws ClassCastException
                            // and becomes a failure reply.
                            if (null != JSON.parseObject(respon).get("data")) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = (JSONObject) JSON.parseObject(respon).get("data");
                                }catch (Exception e){
                                    e.printStackTrace();
                                    return failed("安全服务"+real_security_name+"接口返回信息异常,请联系周五修复安全服务接口", 0);
                                }

                                // A code of 500 inside 'data' is reported as a service failure
                                // without its 'msg'.
                                if (null != jsonObject.get("code") && jsonObject.get("code").toString().equals("500")) {
                                    return failed("安全服务"+real_security_name+"接口返回信息异常,请联系周五修复安全服务接口", 0);
                                }
                                try {
                                    // The array under the type key replaces jsonReturnArray whole.
                                    // A value that is not a JSONArray is reported as a failure. A
                                    // missing key leaves the list empty and leads to the 'no data'
                                    // failure.
                                    Object object = jsonObject.get(type);
                                    if (null != object) {
                                        jsonReturnArray = (JSONArray) object;
                                    }
                                } catch (Exception e) {
                                    logger.error("--解析获取已授权模块异常....");
                                    return failed("安全服务接口返回信息异常,请修复安全服务接口", 0);
                                }
                            }
                        }

                    }
                    logger.info("---获取到的jsonReturnArray数量为:" + jsonReturnArray.size() + "///开始分页");
                    if (null == jsonReturnArray || jsonReturnArray.size() <= 0) {
                        return failed("获取信息失败", 0);
                    } else {
                        total = jsonReturnArray.size();
                        Object returnObj = jsonReturnArray.subList(start, end > total ? total : end);
                        logger.info("获取到指定类型服务");
                        return successed(returnObj, total);
                    }
                }
        }
    }

    /**
     * Reads the service address used when isContainerDeploy is true from dockerLicense.properties
     * in the external config directory. It returns a map with securityIP and securityPort, plus
     * url when that key is non-empty. It returns null when either required key is blank or reading
     * fails. When the file does not exist, it creates it with empty securityIP, securityPort and
     * url entries and still returns null, so nothing works until those values are filled in.
     */
    public static Map<String, String> getDockerlicenseMsg() {
        File file = new File(RuntimeUtil.getExtConfigFilePath() + File.separator + "dockerLicense.properties");
        // A path that exists but is a directory skips both branches below and returns null without
        // creating anything.
        if (file.exists() && file.isFile()) {
            Properties properties = PropUtil.getProperties(file);
            try {
                String securityIP = properties.getProperty("securityIP");
                String securityPort = properties.getProperty("securityPort");
                // Both keys must be non-empty. The values are not trimmed here, so spaces in the
                // file end up inside the built URL.
                if (null == securityIP || securityIP.length() <= 0 || null == securityPort || securityPort.length() <= 0) {
                    return null;
                }
                Map<String, String> map = new HashMap<>();
                map.put("securityIP", securityIP);
                map.put("securityPort", securityPort);
                try {
                    // url is optional. Callers use it in place of the ip:port base only when it is
                    // longer than one character.
                    String url = properties.getProperty("url");
                    if (null != url && url.length() > 0) {
                        map.put("url", url);
                    }
                }catch (Exception es){
                    es.printStackTrace();
                    logger.info("当前环境dockerLicense.properties中未配置url参数");
                }
                return map;
            } catch (Exception e) {
                e.printStackTrace();
                logger.info(e.getMessage());
                return null;
            }
        } else {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.info("创建dockerLicense.properties失败");
                    return null;
                }
                try {
                    // The new empty file is loaded, given the three keys with empty values, and
                    // written back through PropUtil.putSafeObjectProperties. Failures here are
                    // printed and ignored, and null is returned either way.
                    Properties properties = PropUtil.getProperties(file);
                    properties.setProperty("securityIP", "");
                    properties.setProperty("securityPort", "");
                    properties.setProperty("url", "");
                    PropUtil.putSafeObjectProperties(file.getAbsolutePath(), new HashMap(properties));
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            return null;
        }
    }


    /**
     * Health check used when isContainerDeploy is true. It needs a configured address, then calls
     * /remote/health.jsp with a 5000 timeout and accepts only code 200. After a 200 it also calls
     * getLicenseInfo and reports success ('检查通过', total 1) as long as that call returns without
     * throwing. Any exception becomes the generic failure reply, including a missing or
     * non-Integer 'code' in the helper's result map.
     */
    public JSONObject checkLicenseInfoDocker() {
        logger.info("容器环境的License检测走配置文件");
        Map<String, String> map = getDockerlicenseMsg();
        if (null == map || map.size() < 1) {
            logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            return failed("容器环境license功能异常，请联系张三配置dockerLicense.properties", 0);
        } else {
            String ip = map.get("securityIP");
            String port = map.get("securityPort");
            String securityUrl = "http://" + ip + ":" + port;
            if (map.containsKey("url")) {
                if (map.get("url").length() > 1) {
                    securityUrl = map.get("url");
                }
            }
            logger.info("securityUrl:"+securityUrl);
            try {
                // The cast to int unboxes the map value, so a null 'code' throws
                // NullPointerException and is caught below.
                int code = (int) HttpClient.doGetAndTimeOut(securityUrl + "/remote/health.jsp", "utf-8", null, 5000).get("code");
                logger.info("检测安全服务健康页信息返回的code:"+code);
                if (code != 200) {
                    return failed(securityUrl + "/remote/health.jsp，健康页面检查不通过code为:" + code + "，请联系张三确认dockerLicense.properties中配置的地址是否网络正常", 0);
                } else {
                    String resCode = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseInfo").entity;
                    logger.info("调用getLicenseInfo接口返回值:");
                    return successed("检查通过", 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return failed("容器环境检测安全服务状态异常，请联系管理员修复", 0);
            }
        }
    }

    private static String normalizeVersion(String version) {
        String[] parts = version.split("\\.");
        while (parts.length < 4) {
            version += ".0";
            parts = version.split("\\.");
        }
        return version;
    }

    /**
     * Decides whether license warnings apply. The first call after class load returns the stored
     * warringFlag (initially false) without querying anything, and clears initFlag. Each later
     * call asks ServiceUtil.getE10Version and stores whether it is at least 10.0.2601.01. If the
     * version lookup or comparison throws, the previous value is returned. Example: '10.0.2601.2'
     * gives [10,0,2601,2] against [10,0,2601,1] and sets true. '10.0.2512' pads to [10,0,2512,0]
     * and sets false.
     */
    public boolean getWarringFlag(){
        if(initFlag){
            initFlag = false;
            return warringFlag;
        }
        try{
            String  versionEcNow =  ServiceUtil.getE10Version();
            logger.info("获取当前环境E10基线:"+versionEcNow);
            warringFlag = isVersionGreaterThanOrEqual(versionEcNow,"10.0.2601.01");
        }catch (Exception e){
            e.printStackTrace();
        }
        return warringFlag;
    }

    /**
     * Parses exactly the first four dot-separated parts as integers. Parts after the fourth are
     * ignored, and a non-numeric part throws NumberFormatException. Leading zeros drop out, so
     * '01' and '1' compare equal. Callers must normalise first, because fewer than four parts
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int[] splitVersion(String version) {
        String[] parts = version.split("\\.");
        int[] versionParts = new int[4];
        for (int i = 0; i < 4; i++) {
            versionParts[i] = Integer.parseInt(parts[i]);
        }
        return versionParts;
    }

    /**
     * Compares part by part from the left and stops at the first difference; equal versions return
     * true. Example: '10.1' against '10.0.2601.01' pads to [10,1,0,0] and [10,0,2601,1], and the
     * second part, 1 > 0, returns true at once. A null version throws from split.
     */
    public static boolean isVersionGreaterThanOrEqual(String version, String targetVersion) {
        // 规范化版本号格式，确保所有版本号都有4个部分
        version = normalizeVersion(version);
        targetVersion = normalizeVersion(targetVersion);
        int[] versionParts = splitVersion(version);
        int[] targetVersionParts = splitVersion(targetVersion);

        for (int i = 0; i < 4; i++) {
            if (versionParts[i] > targetVersionParts[i]) {
                return true;
            } else if (versionParts[i] < targetVersionParts[i]) {
                return false;
            }
        }
        return true;
    }



    /**
     * @description:检测授权告警信息
     */
    public ServerDetInfo licenseWarringMessage() {
        // Returns a ServerDetInfo alert when the security service says the license needs
        // attention, and null otherwise. It returns null early when the baseline flag is off, when
        // the last completed check was under ten minutes ago, or when checkLicenseInfo does not
        // report status "1". lastCheckTime is set only when the method reaches its end. A run that
        // returns an alert or stops early leaves the throttle unchanged, so the next call checks
        // again.
        if(!getWarringFlag()){
            logger.info("基线过低，不进行授权告警");
            return null;
        }
        // 10 * 60 * 1000 is ten minutes in milliseconds. With lastCheckTime at 0, the difference
        // from the current time is far larger, so the first check always goes ahead.
        if(System.currentTimeMillis() - lastCheckTime <  (10 * 60 * 1000)){
            logger.info("授权告警信息，十分钟内检测过，不再检测");
            return null;
        }

        JSONObject object = checkLicenseInfo();
        String status = object.getString("status");
        if (!"1".equals(status)) {
            logger.info("授权告警信息，安全服务状态不正常，无法检测");
            return null;
        }
        // The reply can hold only an errorMsg. That has no licenseRemindCheck key and ends without
        // an alert, reaching the throttle update below.
        JSONObject resObj = getLicenseInfoMsgWarringMessage();
        logger.info("licenseWarringMessage授权告警信息："+resObj.toJSONString());
        if(resObj.containsKey("licenseRemindCheck")){
            // Only the text "true" raises an alert; getString renders a Boolean true as that text.
            String checkFlag = resObj.getString("licenseRemindCheck");
            if("true".equals(checkFlag)){
                logger.info("licenseWarringMessage--->licenseRemindCheckTips:"+checkFlag);
                if(resObj.containsKey("licenseRemindCheckTips")){
                    String tips = resObj.getString("licenseRemindCheckTips");
                    // The alert puts the service's tip in the serverName field, followed by a
                    // fixed instruction text. The ip field holds a fixed label rather than an
                    // address.
                    ServerDetInfo detInfo = new ServerDetInfo();
                    detInfo.setIp("当前环境");
                    detInfo.setMsg("E10授权告警");
                    detInfo.setServerName(tips + "，请及时提交授权，或联系吴六、周五处理（非上班时间直接拨打值班电话 400-000-0000）。");
                    return detInfo;
                }else{
                    logger.info("licenseWarringMessage吴六接口异常，licenseRemindCheck为true，但是没有返回licenseRemindCheckTips信息，请联系周五处理");
                    return null;
                }
            }
        }
        // 记录本次检测时间
        lastCheckTime = System.currentTimeMillis();
        return null;
    }
    

    /**
     * Checks that the security service can answer license calls and returns successed('检查通过', 1)
     * or a failed reply. When isContainerDeploy is true it uses checkLicenseInfoDocker. Otherwise
     * the service name is resolved and an instance with status 6 is required, with no fallback.
     * When getIsMasterNode is false, the relay's 'getLicenseCheck' action tries the getLicenseCode
     * URL, and a 'data' of "failed" or any exception fails the check. Otherwise a direct GET only
     * has to complete without throwing.
     */
    public JSONObject checkLicenseInfo() {
        if(ContainerUtil.isContainerDeploy()){
    	    return checkLicenseInfoDocker();
        }else{
            ServerInfo serverInfo = null;
            String real_security_name = null;
            //查找到安全信息的服务，如果找不到就说明服务器部署有问题
            try {
                // Name resolution has its own try so that its failure gets a distinct message
                // before any instance lookup runs.
                real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("无法根据 LicenseUtil.getFinalSecurityServiceName(InstallConstant.LICENSE_SERVER)获取安全服务名:");
                return failed("未获取到安全服务真实名称信息，请检查运维平台基础数据", 0);
            }
            logger.info("real_security_name:" + real_security_name);
            try {
                logger.info("real_security_name--->:" + real_security_name);
                List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                logger.info("securityInfoList:" + securityInfoList);
                if (null != securityInfoList && securityInfoList.size() > 0) {
                    for (ServerInfo securityInfo : securityInfoList) {
                        int serverStatus = securityInfo.getServerstatus();
                        if (6 == serverStatus) {
                            serverInfo = securityInfo;
                            break;
                        }
                    }
                    // Unlike getLicenseCode, no instance other than one with status 6 is accepted;
                    // a list with none fails the check.
                    if (null == serverInfo) {
                        return failed("服务" + real_security_name + "启动状态异常，请修复安全服务", 0);
                    }
                } else {
                    return failed("未获取到安全服务信息，请检查服务" + real_security_name + "状态是否正常", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("无法根据real_security_name:" + real_security_name + "获取serverInfo");
                return failed("未获取到安全服务信息，请检查服务" + real_security_name + "状态是否正常", 0);
            }
            //组织安全服务接口参数
            String licenseCode_url = "http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + "/sapi/bs/license/getLicenseCode";
            if (!LicenseUtil.getIsMasterNode()) {
                logger.info("检查代理节点安全服务内容");
                Map<String, Object> map = new HashMap<>();
                String ip = serverInfo.getMachineInfo().getIp();
                map.put("url", licenseCode_url);
                try {
                    String respon = HttpClient.doPostSecurity("getLicenseCheck", "e-monitor-robot-e10", ip, map);
                    JSONObject jsonObject = JSON.parseObject(respon);
                    // 'data' is read through toString, so a reply without it throws and is caught
                    // as a failure, just like an explicit "failed".
                    String data = jsonObject.get("data").toString();
                    if (null != data && data.equals("failed")) {
                        return failed("安全服务" + real_security_name + "接口异常，请联系周五修复License接口异常情况" + licenseCode_url, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return failed("安全服务" + real_security_name + "接口异常，请联系周五修复License接口异常情况" + licenseCode_url, 0);
                }
            } else {
                try {
                    // The body is not examined; success depends only on the GET returning without
                    // an exception.
                    String entity = HttpClient.doGetForLicense(licenseCode_url).entity;
                } catch (Exception e) {
                    return failed("安全服务" + real_security_name + "接口异常,请联系周五修复License接口异常情况:" + licenseCode_url, 0);
                }
            }

        }

        // Reached by the non-container branch after both routes have passed. The container branch
        // has already returned.
        return successed("检查通过", 1);
    }

    //是否有专项标识
    public static boolean checkZxbsExist() {
        // Reports whether the license has a non-empty zxbs value and Nacos has a non-empty
        // weaver.cas.base.host.url in weaver-common-cas-core.properties; both must hold for true.
        // A status-6 instance is required. The route depends on whether the instance's machine id
        // equals a fixed id literal. For any other id the relay's 'zxbsMsg' action is used;
        // otherwise getLicenseInfo is fetched from 127.0.0.1. Failures on the relay route return
        // false.
        logger.info("handlerZxbs处理License专项标识传递问题");
        ServerInfo serverInfo = null;
        String real_security_name = null;
        //查找到安全信息的服务,如果找不到就说明服务器部署有问题
        try {
            real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("无法根据handlerZxbs" + LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service") + "获取安全服务名，联系郑七处理");
            return false;
        }
        logger.info("handlerZxbsreal_security_name:" + real_security_name);
        try {
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
            // An empty list or no instance with status 6 both return false after logging; no
            // fallback to entry 0 exists here.
            if (null == securityInfoList || securityInfoList.size() <= 0) {
                logger.error("handlerZxbs错误!，数据库中获取不到安全服务信息,联系郑七处理");
                return false;
            }
            for (ServerInfo securityInfo : securityInfoList) {
                int serverStatus = securityInfo.getServerstatus();
                if (6 == serverStatus) {
                    serverInfo = securityInfo;
                    break;
                }
            }
            if (null == serverInfo) {
                logger.error("handlerZxbs安全服务启动状态异常，请修复安全服务,联系郑七处理");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("无handlerZxbs法根据real_security_name:" + real_security_name + "获取serverInfo,联系郑七处理");
            return false;
        }
        // The machine id is compared as text with the literal, and getId must not be null because
        // equals is called on it.
        if (!serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            Map<String, Object> map = new HashMap<>();
            String ip = serverInfo.getMachineInfo().getIp();
            // The relay receives the shared prefix ending in /sapi/bs/license/ rather than a full
            // endpoint, and picks the endpoint itself.
            String urlPrefix = "http://" + ip + ":" + serverInfo.getServerport() + "/sapi/bs/license/";
            map.put("url", urlPrefix);
            String respon = HttpClient.doPostSecurity("zxbsMsg", "e-monitor-robot-e10", ip, map);
            try {
                // A null relay reply returns false. A reply without a 'data' object throws inside
                // this try and also returns false.
                if (null == respon) {
                    return false;
                }
                JSONObject jsonObject = JSON.parseObject(respon);
                JSONObject data = jsonObject.getJSONObject("data");
                String zxbs = data.getString("zxbs");
                if (null != zxbs && zxbs.length() > 0) {
                    String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver-common-cas-core.properties", "weaver.cas.base.host.url");
                    if (null != oaPrivateURL && oaPrivateURL.length() > 0) {
                        return true;
                    }
                    return false;
                } else {
                    logger.error("从代理节点未获取到专项标识字段");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("zxbs获取抛出异常，代理节点解析代理节点数据" + e.toString());
                return false;
            }
        } else {
            String ip = "127.0.0.1";
            // This branch is outside any try. An HTTP failure, an unparseable reply or a missing
            // 'result' propagates to the caller instead of returning false.
            String resMsg = HttpClient.doGetForLicense("http://" + ip + ":" + serverInfo.getServerport() + "/sapi/bs/license/getLicenseInfo").entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            boolean resultBoo = (Boolean) jsonObject.get("result");
            if (resultBoo) {
                try {
                    // zxbs is read through toString, so a missing key throws, is caught, and the
                    // full reply is logged before falling through to false.
                    String zxbs = jsonObject.get("zxbs").toString();
                    if (null != zxbs && zxbs.length() > 0) {
                        String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver-common-cas-core.properties", "weaver.cas.base.host.url");
                        if (null != oaPrivateURL && oaPrivateURL.length() > 0) {
                            return true;
                        }
                        logger.info("不需要调用专项标识初始化处理");
                    } else {
                        logger.error("获取不到对应专项标识或者获取不到E10内网访问地址，无法调用公共组件模块接口");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("zxbs获取zxbs字段失败，getLinceseInfo返回信息如下:" + resMsg);
                }
            } else {
                return false;
            }
        }
        return false;
    }


    /**
     * 负责专项快速安装，直接调用init接口，进行专项初始化
     * @return
     */
    public static String zxFastInstallInitStart() {
       // Calls the initSpecial endpoint and returns "success" or a message. The base is the
       // primary.domain value from weaver.properties in Nacos; without it, a message is returned
       // and no HTTP call is made. The zxbs query parameter is the fixed text written below, not a
       // value from the license. Success needs the reply's 'data' text to contain "success". Any
       // other reply, including one without 'data', returns a failure message that includes the
       // raw reply.
       logger.info("专项快速安装，直接调用冯八接口进行初始化安装动作");
        String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver.properties", "primary.domain");
        try {
            if (null != oaPrivateURL && oaPrivateURL.length() > 0) {
                String httpUrl = oaPrivateURL + "/papi/basicserver/loginSkin/initSpecial?zxbs=" + "xxxx";
                logger.info("zxFastInstallInitStart始调用zxbsRes---httpUrl：" + httpUrl);
                String zxbsRes = HttpClient.doGetForLicense(httpUrl).entity;
                logger.info("startInitZxbsModuleDocker调用公共组件模块接口完成" + httpUrl + "，接口返回值:zxbsRes:" + zxbsRes);
                try {
                    // Parsing problems are printed and fall through to the failure message below
                    // rather than to the outer catch.
                    String data = JSONObject.parseObject(zxbsRes).get("data").toString();
                    if (data.contains("success")) {
                        logger.info("专项快速安装初始化专项成功,调用冯八接口返回值为:"+data);
                        return "success";
                    }
                } catch (Exception es) {
                    es.printStackTrace();
                }
                return "专项快速安装初始化专项失败，接口返回值" + zxbsRes + "，如有疑问联系周五、冯八咨询（非上班时间直接拨打值班电话 400-000-0000）";
            } else {
                return "专项快速安装初始化专项失败，weaver.properties中未获取到primary.domain信息，请联系褚九，赵四（非上班时间直接拨打值班电话 400-000-0000）";
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("专项快速安装,调用E10模块接口进行初始化安装动作初始化失败，请联系赵四处理");
            return "专项快速安装,调用E10模块接口进行初始化安装动作初始化抛出异常" + e.getMessage() + "，请联系赵四处理";
        }
    }

    /**
     *
     * @param smId  专项标识
     * @return
     */
    public String startInitZxbsModuleDocker(String smId) {
        // Same initSpecial call as zxFastInstallInitStart, but with the caller's smId as the zxbs
        // parameter, appended to the query string as given. No security-service lookup is made. A
        // reply whose 'data' text contains "success" gives the success message; every outcome is
        // returned as a message string.
        logger.info("startInitZxbsModuleDocker开始调用冯八处理专项标识初始化接口");
        String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver.properties", "primary.domain");
        try {
            if (null != oaPrivateURL && oaPrivateURL.length() > 0) {
                String httpUrl = oaPrivateURL + "/papi/basicserver/loginSkin/initSpecial?zxbs=" + smId;
                logger.info("startInitZxbsModuleDocker始调用zxbsRes---httpUrl：" + httpUrl);
                String zxbsRes = HttpClient.doGetForLicense(httpUrl).entity;
                logger.info("startInitZxbsModuleDocker调用公共组件模块接口完成" + httpUrl + "，接口返回值:zxbsRes:" + zxbsRes);
                try {
                    String data = JSONObject.parseObject(zxbsRes).get("data").toString();
                    // The test is a substring match on the text of 'data', so any 'data'
                    // containing "success" counts as success.
                    if (data.contains("success")) {
                        return "授权提交成功！如有授权相关疑问，咨询赵四，吴六（非上班时间直接拨打值班电话 400-000-0000）";
                    }
                } catch (Exception es) {
                    es.printStackTrace();
                }
                return "调用公共组件初始化专项接口失败，接口返回值" + zxbsRes + "，如有疑问联系周五、冯八咨询（非上班时间直接拨打值班电话 400-000-0000）";
            } else {
                return "初始化专项失败，未获取到primary.domain信息，请联系周五，冯八（非上班时间直接拨打值班电话 400-000-0000）";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "调用初始化专项接口异常，请联系赵四处理：" + e.toString();
        }
    }

    /**
     *
     * @param smId  专项标识
     * @return
     */
    public String startInitZxbsModule(String smId) {
        // Non-container variant of startInitZxbsModuleDocker. It first requires the security
        // service name to resolve and an instance with status 6 to exist, returning a distinct
        // message for each failure. Only then does it make the same primary.domain initSpecial
        // call with smId. The instance found acts only as a gate; the HTTP call goes to the
        // primary.domain base.
        ServerInfo serverInfo = null;
        String real_security_name = null;
        //查找到安全信息的服务,如果找不到就说明服务器部署有问题
        try {
            real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("无法根据handlerZxbs" + LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service") + "获取安全服务名，联系郑七处理");
            return "获取不到安全服务信息，请联系赵四处理";
        }
        logger.info("handlerZxbsreal_security_name:" + real_security_name);
        try {
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
            if (null == securityInfoList || securityInfoList.size() <= 0) {
                logger.error("handlerZxbs错误!，数据库中获取不到安全服务信息,联系郑七处理");
                return "运维平台获取不到安全服务信息,请联系赵四处理";
            }
            for (ServerInfo securityInfo : securityInfoList) {
                int serverStatus = securityInfo.getServerstatus();
                if (6 == serverStatus) {
                    serverInfo = securityInfo;
                    break;
                }
            }
            if (null == serverInfo) {
                logger.error("handlerZxbs安全服务启动状态异常，请修复安全服务,联系郑七处理");
                return "安全服务启动状态异常，请先处理服务器启动问题";
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("无handlerZxbs法根据real_security_name:" + real_security_name + "获取serverInfo,联系郑七处理");
            return "获取安全信息异常，请联系赵四处理";
        }
        logger.info("开始调用冯八处理专项标识初始化接口");
        // The base URL comes from Nacos on every call; nothing here caches it.
        String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver.properties", "primary.domain");
        try {
            if (null != oaPrivateURL && oaPrivateURL.length() > 0) {
                String httpUrl = oaPrivateURL + "/papi/basicserver/loginSkin/initSpecial?zxbs=" + smId;
                logger.info("始调用zxbsRes---httpUrl：" + httpUrl);
                String zxbsRes = HttpClient.doGetForLicense(httpUrl).entity;
                logger.info("调用公共组件模块接口完成" + httpUrl + "，接口返回值:zxbsRes:" + zxbsRes);
                try {
                    String data = JSONObject.parseObject(zxbsRes).get("data").toString();
                    if (data.contains("success")) {
                        return "授权提交成功！如有授权相关疑问，咨询赵四，吴六（非上班时间直接拨打值班电话 400-000-0000）";
                    }
                } catch (Exception es) {
                    es.printStackTrace();
                }
                return "调用公共组件初始化专项接口失败，接口返回值" + zxbsRes + "，如有疑问联系周五、冯八咨询（非上班时间直接拨打值班电话 400-000-0000）";
            } else {
                return "初始化专项失败，未获取到primary.domain信息，请联系周五，冯八（非上班时间直接拨打值班电话 400-000-0000）";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "调用初始化专项接口异常，请联系赵四处理：" + e.toString();
        }
    }

    /**
     * Returns the specialModules array from the getLicenseInfo reply when isContainerDeploy is
     * true, or null. The array is returned whole as soon as one entry has non-null smId, smLabelId
     * and smName, so incomplete entries before or after it stay in the result. Example: [{smId:
     * null}, {smId: 'a', smLabelId: 'b', smName: 'c'}] returns both entries, and an array where
     * every entry lacks a field returns null. A text form of at most five characters counts as no
     * modules.
     */
    public JSONArray getZxbsArrayDocker(){
        Map<String, String> mapConfig = getDockerlicenseMsg();
        JSONObject restObj = new JSONObject();
        if (null == mapConfig || mapConfig.size() < 1) {
            logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            restObj.put("errorMsg", "容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            return null;
        }
        String ip = mapConfig.get("securityIP");
        String port = mapConfig.get("securityPort");
        String securityUrl = "http://" + ip + ":" + port;
        if (mapConfig.containsKey("url")) {
            if (mapConfig.get("url").length() > 1) {
                securityUrl = mapConfig.get("url");
            }
        }
        String resMsg = "";
        try {
            String httpUrl = securityUrl + "/sapi/bs/license/getLicenseInfo";
            // Any HTTP, parse or cast error in this try is logged with the raw reply and turned
            // into null.
            resMsg = HttpClient.doGetForLicense(httpUrl).entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            if (null == jsonObject.get("specialModules") || jsonObject.get("specialModules").toString().length() <= 5) {
                logger.info("无法获取specialModules信息，getLinceseInfo信息中不存在specialModules：" + httpUrl);
                return null;
            } else {
                JSONArray array = (JSONArray) jsonObject.get("specialModules");
                if (null != array && array.size() > 0) {
                    for (Object object : array) {
                        JSONObject jsonObj = (JSONObject) object;
                        String smId = jsonObj.getString("smId");
                        String smLabelId = jsonObj.getString("smLabelId");
                        String smName = jsonObj.getString("smName");
                        if (null == smId || null == smLabelId || null == smName) {
                            continue;
                        }
                        return array;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("解析获取专项标识返回值抛出异常:" + resMsg);
            return null;
        }
    }


    /**
     * Non-container counterpart of getZxbsArrayDocker. It requires a status-6 instance, reads
     * getLicenseInfo from that instance's recorded ip and port, and applies the same whole-array
     * rule; every failure returns null.
     */
    public JSONArray getZxbsArray() {
        ServerInfo serverInfo = null;
        String real_security_name = null;
        //查找到安全信息的服务,如果找不到就说明服务器部署有问题
        try {
            real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("无法根据handlerZxbs" + LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service") + "获取安全服务名，联系郑七处理");
            return null;
        }
        logger.info("handlerZxbsreal_security_name:" + real_security_name);
        try {
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
            if (null == securityInfoList || securityInfoList.size() <= 0) {
                logger.error("handlerZxbs错误!，数据库中获取不到安全服务信息,联系郑七处理");
                return null;
            }
            for (ServerInfo securityInfo : securityInfoList) {
                int serverStatus = securityInfo.getServerstatus();
                if (6 == serverStatus) {
                    serverInfo = securityInfo;
                    break;
                }
            }
            if (null == serverInfo) {
                logger.error("handlerZxbs安全服务启动状态异常，请修复安全服务,联系郑七处理");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("无handlerZxbs法根据real_security_name:" + real_security_name + "获取serverInfo,联系郑七处理");
            return null;
        }
        String resMsg = "";
        try {
            String httpUrl = "http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + "/sapi/bs/license/getLicenseInfo";
            resMsg = HttpClient.doGetForLicense(httpUrl).entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            // The five-character threshold treats '[]' and similar short texts as no modules, as
            // in the Docker variant.
            if (null == jsonObject.get("specialModules") || jsonObject.get("specialModules").toString().length() <= 5) {
                logger.info("无法获取specialModules信息，getLinceseInfo信息中不存在specialModules：" + httpUrl);
                return null;
            } else {
                JSONArray array = (JSONArray) jsonObject.get("specialModules");
                if (null != array && array.size() > 0) {
                    for (Object object : array) {
                        JSONObject jsonObj = (JSONObject) object;
                        String smId = jsonObj.getString("smId");
                        String smLabelId = jsonObj.getString("smLabelId");
                        String smName = jsonObj.getString("smName");
                        if (null == smId || null == smLabelId || null == smName) {
                            continue;
                        }
                        return array;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("解析获取专项标识返回值抛出异常:" + resMsg);
            return null;
        }
    }


    /**
     * Works like checkZxbsExist, with the same machine-id test and routes. When zxbs and the CAS
     * base URL are both present, it also calls initSpecial on that CAS base without a zxbs
     * parameter. It returns true as soon as that call returns, whatever the reply says. Every
     * other outcome logs and returns false, and on the local route an HTTP or parse failure before
     * the try propagates to the caller.
     */
    public static boolean handlerZxbs() {
        logger.info("handlerZxbs处理License专项标识传递问题");
        ServerInfo serverInfo = null;
        String real_security_name = null;
        //查找到安全信息的服务,如果找不到就说明服务器部署有问题
        try {
            real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("无法根据handlerZxbs" + LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service") + "获取安全服务名，联系郑七处理");
            return false;
        }
        logger.info("handlerZxbsreal_security_name:" + real_security_name);
        try {
            List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
            if (null == securityInfoList || securityInfoList.size() <= 0) {
                logger.error("handlerZxbs错误!，数据库中获取不到安全服务信息,联系郑七处理");
                return false;
            }
            for (ServerInfo securityInfo : securityInfoList) {
                int serverStatus = securityInfo.getServerstatus();
                if (6 == serverStatus) {
                    serverInfo = securityInfo;
                    break;
                }
            }
            if (null == serverInfo) {
                logger.error("handlerZxbs安全服务启动状态异常，请修复安全服务,联系郑七处理");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("无handlerZxbs法根据real_security_name:" + real_security_name + "获取serverInfo,联系郑七处理");
            return false;
        }
        if (!serverInfo.getMachineInfo().getId().equals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5")) {
            logger.info("---getLicenseInfoMsg 调用代理节点获取");
            Map<String, Object> map = new HashMap<>();
            String ip = serverInfo.getMachineInfo().getIp();
            String urlPrefix = "http://" + ip + ":" + serverInfo.getServerport() + "/sapi/bs/license/";
            map.put("url", urlPrefix);
            String respon = HttpClient.doPostSecurity("zxbsMsg", "e-monitor-robot-e10", ip, map);
            try {
                // A null relay reply skips the body and falls through to the final false. A reply
                // whose 'data' is missing throws inside this try and returns false.
                if (null != respon) {
                    JSONObject jsonObject = JSON.parseObject(respon);
                    JSONObject data = jsonObject.getJSONObject("data");
                    String zxbs = data.getString("zxbs");
                    if (null != zxbs && zxbs.length() > 0) {
                        String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver-common-cas-core.properties", "weaver.cas.base.host.url");
                        if (null != oaPrivateURL && oaPrivateURL.length() > 0) {
                            String httpUrl = oaPrivateURL + "/papi/basicserver/loginSkin/initSpecial";
                            logger.info("开始调用zxbsRes--->httpUrl：" + httpUrl);
                            // The reply is only logged; returning true means the call completed,
                            // not that initialisation succeeded.
                            String zxbsRes = HttpClient.doGetForLicense(httpUrl).entity;
                            logger.info("调用公共组件模块接口完成" + "，接口返回值:zxbsRes:" + zxbsRes);
                            return true;
                        }
                    } else {
                        logger.error("从代理节点未获取到专项标识字段");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("zxbs获取抛出异常，代理节点解析代理节点数据" + e.toString());
                return false;
            }
        } else {
            String ip = "127.0.0.1";
            // The local fetch and its 'result' unboxing sit outside the try below, so their
            // failures propagate.
            String resMsg = HttpClient.doGetForLicense("http://" + ip + ":" + serverInfo.getServerport() + "/sapi/bs/license/getLicenseInfo").entity;
            JSONObject jsonObject = JSONObject.parseObject(resMsg);
            boolean resultBoo = (Boolean) jsonObject.get("result");
            if (resultBoo) {
                try {
                    String zxbs = jsonObject.get("zxbs").toString();
                    if (null != zxbs && zxbs.length() > 0) {
                        String oaPrivateURL = NacosUtil.getSingleConfigByDataId("weaver-common-cas-core.properties", "weaver.cas.base.host.url");
                        if (null != oaPrivateURL && oaPrivateURL.length() > 0) {
                            String httpUrl = oaPrivateURL + "/papi/basicserver/loginSkin/initSpecial";
                            logger.info("始调用zxbsRes---httpUrl：" + httpUrl);
                            String zxbsRes = HttpClient.doGetForLicense(httpUrl).entity;
                            logger.info("调用公共组件模块接口完成" + "，接口返回值:zxbsRes:" + zxbsRes);
                            return true;
                        }
                    }
                    // Reached when zxbs is empty or the CAS URL is missing; the method then falls
                    // through to the final false.
                    logger.error("获取不到对应专项标识或者获取不到E10内网访问地址，无法调用公共组件模块接口");
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.error("zxbs获取zxbs字段失败，getLinceseInfo返回信息如下:" + resMsg);
                    return false;
                }
            }
        }
        logger.info("zxbs问题处理结束，未传递成功，请根据日志核查");
        return false;
    }

    /**
     * @description:容器环境获取授权告警信息
     * @return: com.alibaba.fastjson.JSONObject json
     */

    public JSONObject getLicenseInfoMsgDockerForWarring() {
        // Source for the warning check when isContainerDeploy is true. It reads licenseRemindCheck
        // from the getLicenseInfo reply and, when that is true and present,
        // licenseRemindCheckTips, returning them in a new object. Missing configuration, an empty
        // body or any error is reported in errorMsg instead. A reply without licenseRemindCheck
        // throws on unboxing and yields only errorMsg, which licenseWarringMessage treats as no
        // warning.
        Map<String, String> mapConfig = getDockerlicenseMsg();
        JSONObject restObj = new JSONObject();
        if (null == mapConfig || mapConfig.size() < 1) {
            logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            restObj.put("errorMsg", "容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            return restObj;
        }
        String ip = mapConfig.get("securityIP");
        String port = mapConfig.get("securityPort");
        String securityUrl = "http://" + ip + ":" + port;
        if (mapConfig.containsKey("url")) {
            if (mapConfig.get("url").length() > 1) {
                securityUrl = mapConfig.get("url");
            }
        }

        try {
            String resMsg = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseInfo").entity;
            if (null == resMsg || resMsg.length() < 1) {
                restObj.put("errorMsg", "容器环境license功能，安全服务异常,getLicenseInfo接口响应数据为空，请联系张三或者卫十配置正确的安全服务地址信息" + resMsg);
                return restObj;
            }
            try {
                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                // Unboxing a missing licenseRemindCheck throws NullPointerException, caught just
                // below; restObj then carries errorMsg and no flag.
                boolean resultBoo = (Boolean) jsonObject.get("licenseRemindCheck");
                logger.info("安全服务返回是否有告警内容licenseRemindCheck:"+resultBoo);
                restObj.put("licenseRemindCheck",resultBoo);
                if(resultBoo){
                    if(jsonObject.containsKey("licenseRemindCheckTips")){
                        String licenseRemindCheckTips = jsonObject.get("licenseRemindCheckTips").toString();
                        logger.info("返回了授权告警信息展示licenseRemindCheckTips："+licenseRemindCheckTips);
                        restObj.put("licenseRemindCheckTips",jsonObject.get("licenseRemindCheckTips"));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                logger.info("---getLicenseInfo接口信息异常" + e.toString());
                restObj.put("errorMsg", "容器环境，解析getLicenseInfo接口信息异常");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("容器环境，获取安全服务LicenseInfo抛出异常:" + e.toString());
            restObj.put("errorMsg", "容器环境，获取安全服务LicenseInfo异常，请检查getLicenseInfo接口返回值是否正常");
            restObj.put("errorMsg","容器环境，解析getLicenseInfo接口获取不到数据，请联系管理员");
        }
        return restObj;
    }

    /**
     * Source for the license page when isContainerDeploy is true. It combines getLicenseCode and
     * getLicenseInfo from the configured address into one object. licenseCode is the service's
     * code when the code reply's 'result' is true, and an empty string otherwise. Info fields are
     * copied only when the info reply's 'result' is true, and an expireDate longer than one
     * character also refreshes the static cache. Errors are reported in errorMsg, which may sit
     * beside fields already filled.
     */
    public JSONObject getLicenseInfoMsgDocker() {
        Map<String, String> mapConfig = getDockerlicenseMsg();
        JSONObject restObj = new JSONObject();
        if (null == mapConfig || mapConfig.size() < 1) {
            logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            restObj.put("errorMsg", "容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
            return restObj;
        }
        String ip = mapConfig.get("securityIP");
        String port = mapConfig.get("securityPort");
        String securityUrl = "http://" + ip + ":" + port;
        if (mapConfig.containsKey("url")) {
            if (mapConfig.get("url").length() > 1) {
                securityUrl = mapConfig.get("url");
            }
        }

        try {
            String resMsg = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseInfo").entity;
            if (null == resMsg || resMsg.length() < 1) {
                restObj.put("errorMsg", "容器环境license功能，安全服务异常,getLicenseInfo接口响应数据为空，请联系张三或者卫十配置正确的安全服务地址信息" + resMsg);
                return restObj;
            }
            // The code endpoint is called only after the info body has come back non-empty. A code
            // reply whose 'code' is 500 stops before any info field is copied.
            String resCode = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseCode").entity;
            if (null == resCode || resCode.length() < 1) {
                restObj.put("errorMsg", "容器环境license功能，安全服务异常,getLicenseCode接口响应数据为空,请联系张三或者卫十配置正确的安全服务地址信息" + resCode);
                return restObj;
            }
            JSONObject jsonObjectCode = JSONObject.parseObject(resCode);
            if (null != jsonObjectCode.get("code") && jsonObjectCode.get("code").toString().equals("500")) {
                restObj.put("errorMsg", "容器环境license功能,安全服务接口数据异常：" + jsonObjectCode.get("msg"));
                return restObj;
            }
            boolean resultBooCode = false;
            // A missing 'result' leaves licenseCode empty instead of throwing. A value that is not
            // a Boolean throws into the outer catch.
            if (null != jsonObjectCode.get("result")) {
                resultBooCode = (Boolean) jsonObjectCode.get("result");
            }
            String licenseCode = "";
            if (resultBooCode) {
                licenseCode = jsonObjectCode.getString("licenseCode");
            }
            restObj.put("licenseCode", licenseCode);
            try {
                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                boolean resultBoo = (Boolean) jsonObject.get("result");
                if (resultBoo) {
                    restObj.put("companyName", jsonObject.get("companyName"));
                    restObj.put("hrmNum", jsonObject.get("hrmNum"));
                    try {
                        restObj.put("concurrentFlagDesc", jsonObject.get("concurrentFlagDesc"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    restObj.put("usedAppHrmNum", jsonObject.get("usedAppHrmNum"));
                    restObj.put("supplierNum", jsonObject.get("supplierNum"));
                    restObj.put("appHrmNum", jsonObject.get("appHrmNum"));
                    restObj.put("scCount", jsonObject.get("scCount"));
                    restObj.put("expireDate", jsonObject.get("expireDate"));
                    // The cache is refreshed only with a date longer than one character, matching
                    // the test getLicenseExpireDate uses to serve from the cache.
                    if (null != jsonObject.get("expireDate") && jsonObject.get("expireDate").toString().length() > 1) {
                        licenseExpireDate = jsonObject.get("expireDate").toString();
                    }
                    restObj.put("tenantType", jsonObject.get("tenantType"));
                    restObj.put("tenantCount", jsonObject.get("tenantCount"));
                    restObj.put("usedHrmNum", jsonObject.get("usedHrmNum"));
                    restObj.put("unUsedHrmNum", jsonObject.get("unUsedHrmNum"));
                    restObj.put("usedTenantCount", jsonObject.get("usedTenantCount"));
                    restObj.put("unUsedTenantCount", jsonObject.get("unUsedTenantCount"));
                }
                try {
                    // cloudAppLicenses is kept as an array when the service sends one. When the
                    // key is absent, or the value is not an array, it becomes an empty JSON
                    // object, so consumers must accept both shapes.
                    if (jsonObject.containsKey("cloudAppLicenses")) {
                        JSONArray obj = (JSONArray) jsonObject.get("cloudAppLicenses");
                        restObj.put("cloudAppLicenses", obj);
                    } else {
                        restObj.put("cloudAppLicenses", new JSONObject());
                    }
                } catch (Exception e) {
                    logger.info("获取云商店信息异常:" + e.toString());
                    restObj.put("cloudAppLicenses", new JSONObject());
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.info("---getLicenseInfo接口信息异常" + e.toString());
                restObj.put("errorMsg", "容器环境，解析getLicenseInfo接口信息异常");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("容器环境，获取安全服务LicenseInfo抛出异常:" + e.toString());
            restObj.put("errorMsg", "容器环境，获取安全服务LicenseInfo异常，请检查getLicenseInfo接口返回值是否正常");
            restObj.put("errorMsg","容器环境，解析getLicenseInfo接口获取不到数据，请联系管理员");
        }
        return restObj;
    }

    /**
     * Returns the cloudAppLicenses entries whose name contains the given text, under
     * 'cloudAppLicenses', with errorMsg on failure. When isContainerDeploy is true it reads the
     * configured address; otherwise it calls the status-6-first instance with
     * callFrom=operationPlatform. Matching is a case-sensitive substring test. An entry without
     * 'name' throws, and the whole list is replaced by an empty object; an absent key also gives
     * an empty object rather than an empty array.
     */
    public JSONObject cloudStoreLicenseFuzzy(String name){
        if (ContainerUtil.isContainerDeploy()) {
            Map<String, String> mapConfig = getDockerlicenseMsg();
            JSONObject restObj = new JSONObject();
            if (null == mapConfig || mapConfig.size() < 1) {
                logger.info("容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
                restObj.put("errorMsg", "容器环境license功能异常，未配置license信息，请联系张三配置dockerLicense.properties");
                return restObj;
            }
            String ip = mapConfig.get("securityIP");
            String port = mapConfig.get("securityPort");
            String securityUrl = "http://" + ip + ":" + port;
            if (mapConfig.containsKey("url")) {
                if (mapConfig.get("url").length() > 1) {
                    securityUrl = mapConfig.get("url");
                }
            }
            try {
                String resMsg = HttpClient.doGetForLicense(securityUrl + "/sapi/bs/license/getLicenseInfo").entity;
                if (null == resMsg || resMsg.length() < 1) {
                    restObj.put("errorMsg", "容器环境license功能，安全服务异常,getLicenseInfo接口响应数据为空，请联系张三或者卫十配置正确的安全服务地址信息" + resMsg);
                    return restObj;
                }
                try {
                    JSONObject jsonObject = JSONObject.parseObject(resMsg);
                    try {
                        if (jsonObject.containsKey("cloudAppLicenses")) {
                            JSONArray obj = (JSONArray) jsonObject.get("cloudAppLicenses");
                            JSONArray arrRes = new JSONArray();
                            if(null != obj && obj.size() > 0){
                                for(Object object : obj){
                                    JSONObject cloudObj = (JSONObject)object;
                                    // A null search text makes contains throw
                                    // NullPointerException, which the inner catch turns into an
                                    // empty result.
                                    String cludName = cloudObj.get("name").toString();
                                    if(null != cludName && cludName.contains(name)){
                                        arrRes.add(cloudObj);
                                    }
                                }
                            }
                            restObj.put("cloudAppLicenses", arrRes);
                        } else {
                            restObj.put("cloudAppLicenses", new JSONObject());
                        }
                    } catch (Exception e) {
                        logger.info("获取云商店信息异常:" + e.toString());
                        restObj.put("cloudAppLicenses", new JSONObject());
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.info("---getLicenseInfo接口信息异常" + e.toString());
                    restObj.put("errorMsg", "容器环境，解析getLicenseInfo接口信息异常");
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("容器环境，获取安全服务LicenseInfo抛出异常:" + e.toString());
                restObj.put("errorMsg", "容器环境，获取安全服务LicenseInfo异常，请检查getLicenseInfo接口返回值是否正常");
                restObj.put("errorMsg","容器环境，解析getLicenseInfo接口获取不到数据，请联系管理员");
            }
            return restObj;
        } else {
            String exceptionStr = "";
            ServerInfo serverInfo = null;
            try {
                String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                logger.info("real_security_name--->:" + real_security_name);
                List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                logger.info("securityInfoList:" + securityInfoList);
                if (null != securityInfoList && securityInfoList.size() > 0) {
                    for (ServerInfo securityInfo : securityInfoList) {
                        int serverStatus = securityInfo.getServerstatus();
                        if (6 == serverStatus) {
                            serverInfo = securityInfo;
                            break;
                        }
                    }
                    // Falls back to entry 0 when no instance has status 6, so the call below may
                    // go to an instance with another status.
                    if (null == serverInfo) {
                        serverInfo = securityInfoList.get(0);
                    }
                } else {
                    JSONObject restObj = new JSONObject();
                    restObj.put("cloudAppLicenses", new JSONObject());
                    String errorMsg = "未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常";
                    logger.info("cloudStoreLicenseFuzzy--->:" + "未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常");
                    restObj.put("errorMsg", errorMsg);
                    return restObj;
                }
            } catch (Exception e) {
                exceptionStr = "根据服务名获取不到安全服务信息";
                JSONObject restObj = new JSONObject();
                restObj.put("cloudAppLicenses", new JSONObject());
                logger.info("cloudStoreLicenseFuzzy-->:" + exceptionStr);
                restObj.put("errorMsg", exceptionStr);
                return restObj;
            }
            // The fetch is outside any try, so HTTP errors propagate to the caller; only the
            // parsing below is guarded.
            String url = "http://" + serverInfo.getMachineInfo().getIp() + ":" + serverInfo.getServerport() + "/sapi/bs/license/getLicenseInfo?callFrom=operationPlatform";
            String resMsg = HttpClient.doGetForLicense(url).entity;
            if (null == resMsg || resMsg.length() < 1) {
                JSONObject restObj = new JSONObject();
                restObj.put("cloudAppLicenses", new JSONObject());
                String errorMsg = "安全服务异常,接口响应数据为空,请先修复安全服务" + resMsg;
                restObj.put("errorMsg", errorMsg);
                logger.info("cloudAppLicenses-->安全服务异常,接口响应数据为空,请先修复安全服务");
                return restObj;
            } else {
                try {
                    JSONObject restObj = new JSONObject();
                    JSONObject jsonObject = JSONObject.parseObject(resMsg);
                    try {
                        if (jsonObject.containsKey("cloudAppLicenses")) {
                            JSONArray obj = (JSONArray) jsonObject.get("cloudAppLicenses");
                            JSONArray arrRes = new JSONArray();
                            if(null != obj && obj.size() > 0){
                                for(Object object : obj){
                                    JSONObject cloudObj = (JSONObject)object;
                                    String cludName = cloudObj.get("name").toString();
                                    if(null != cludName && cludName.contains(name)){
                                        arrRes.add(cloudObj);
                                    }
                                }
                            }
                            restObj.put("cloudAppLicenses", arrRes);
                        } else {
                            restObj.put("cloudAppLicenses", new JSONObject());
                        }
                    } catch (Exception e) {
                        logger.info("获取云商店信息异常:" + e.toString());
                        restObj.put("cloudAppLicenses", new JSONObject());
                        e.printStackTrace();
                    }
                    // On success the reply holds only cloudAppLicenses; no errorMsg is added.
                    return restObj;
                } catch (Exception e) {
                    logger.info("---getLicenseInfo接口信息异常");
                    JSONObject restObj = new JSONObject();
                    restObj.put("cloudAppLicenses", new JSONObject());
                    logger.info("cloudAppLicenses-->未获取到接口信息");
                    return restObj;
                }
            }
        }
    }


    //获取告警信息
    public JSONObject getLicenseInfoMsgWarringMessage() {
        // Gathers licenseRemindCheck and licenseRemindCheckTips for licenseWarringMessage. When
        // isContainerDeploy is true it uses getLicenseInfoMsgDockerForWarring; otherwise it picks
        // the status-6-first instance and calls getLicenseRemindInfo. When getIsMasterNode is
        // false the call goes to the instance's recorded ip. If that reply lacks
        // licenseRemindCheck or cannot be parsed, the relay's 'getLicenseInfoMsgForWarring' action
        // is tried and its 'data' is returned as is. When getIsMasterNode is true, the loopback
        // address is used, and a reply without the flag yields an empty object.
        if(ContainerUtil.isContainerDeploy()){
            return getLicenseInfoMsgDockerForWarring();
        }else{
            String exceptionStr = "";
            ServerInfo serverInfo = null;
            try {
                try {
                    String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                    logger.info("real_security_name--->:" + real_security_name);
                    List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                    logger.info("securityInfoList:" + securityInfoList);
                    if (null != securityInfoList && securityInfoList.size() > 0) {
                        for (ServerInfo securityInfo : securityInfoList) {
                            int serverStatus = securityInfo.getServerstatus();
                            if (6 == serverStatus) {
                                serverInfo = securityInfo;
                                break;
                            }
                        }
                        if (null == serverInfo) {
                            serverInfo = securityInfoList.get(0);
                        }
                    } else {
                        JSONObject restObj = new JSONObject();
                        String errorMsg = "未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常";
                        restObj.put("errorMsg", errorMsg);
                        return restObj;
                    }
                } catch (Exception e) {
                    exceptionStr = "根据服务名获取不到安全服务信息";
                    JSONObject restObj = new JSONObject();
                    restObj.put("errorMsg", exceptionStr);
                    return restObj;
                }
                String port = serverInfo.getServerport();
                // Note the direction here: when getIsMasterNode is false the instance is called
                // directly first, unlike the other methods, which relay straight away on that node
                // type.
                if (!LicenseUtil.getIsMasterNode()) {
                    String resMsg = HttpClient.doGetForLicense("http://" + serverInfo.getMachineInfo().getIp() + ":" + port + "/sapi/bs/license/getLicenseRemindInfo").entity;
                    if (null == resMsg || resMsg.length() < 1) {
                        JSONObject restObj = new JSONObject();
                        String errorMsg = "安全服务异常,接口响应数据为空,请先修复安全服务" + resMsg;
                        restObj.put("errorMsg", errorMsg);
                        return restObj;
                    }
                    JSONObject restObj = new JSONObject();
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(resMsg);
                        if (jsonObject.containsKey("licenseRemindCheck")) {
                            boolean resultBoo = (Boolean) jsonObject.get("licenseRemindCheck");
                            logger.info("安全服务返回是否有告警内容licenseRemindCheck:"+resultBoo);
                            restObj.put("licenseRemindCheck",resultBoo);
                            if(resultBoo){
                                if(jsonObject.containsKey("licenseRemindCheckTips")){
                                    String licenseRemindCheckTips = jsonObject.get("licenseRemindCheckTips").toString();
                                    logger.info("返回了授权告警信息展示licenseRemindCheckTips："+licenseRemindCheckTips);
                                    restObj.put("licenseRemindCheckTips",jsonObject.get("licenseRemindCheckTips"));
                                }
                            }
                            // Returning here skips the relay, which is used only when the direct
                            // reply lacks the flag or fails to parse.
                            return restObj;
                        }
                    } catch (Exception e) {
                        logger.info("---getLicenseInfo接口信息异常");
                    }
                    // 提醒接口未返回告警字段时，改由代理节点获取
                    Map<String, Object> map = new HashMap<>();
                    String ip = serverInfo.getMachineInfo().getIp();
                    String urlPrefix = "http://" + ip + ":" + port + "/sapi/bs/license/";
                    map.put("url", urlPrefix);
                    String respon = HttpClient.doPostSecurity("getLicenseInfoMsgForWarring", "e-monitor-robot-e10", ip, map);
                    if (null == respon || respon.length() < 1) {
                        String errorMsg = "安全服务异常,接口响应数据为空,请先修复安全服务" + respon;
                        restObj.put("errorMsg", errorMsg);
                        return restObj;
                    } else {
                        // The reply must contain 'data'. Without it, data is null and data.get
                        // throws, which the outermost catch turns into an errorMsg holding the
                        // exception text.
                        JSONObject jsonObject = JSON.parseObject(respon);
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (null != data.get("code") && data.get("code").toString().equals("500")) {
                            String errorMsg = "安全服务" + data.get("msg");
                            restObj.put("errorMsg", errorMsg);
                            return restObj;
                        }
                        // The relay's 'data' object is returned unchanged, so its keys are
                        // whatever the relay sends.
                        return data;
                    }
                } else {
                    String ip = "127.0.0.1";
                    String resMsg = HttpClient.doGetForLicense("http://" + ip + ":" + port + "/sapi/bs/license/getLicenseRemindInfo").entity;
                    if (null == resMsg || resMsg.length() < 1) {
                        JSONObject restObj = new JSONObject();
                        String errorMsg = "安全服务异常,接口响应数据为空,请先修复安全服务" + resMsg;
                        restObj.put("errorMsg", errorMsg);
                        return restObj;
                    } else {
                        JSONObject restObj = new JSONObject();
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(resMsg);
                            if (jsonObject.containsKey("licenseRemindCheck")) {
                                boolean resultBoo = (Boolean) jsonObject.get("licenseRemindCheck");
                                logger.info("安全服务返回是否有告警内容licenseRemindCheck:"+resultBoo);
                                restObj.put("licenseRemindCheck",resultBoo);
                                if(resultBoo){
                                    if(jsonObject.containsKey("licenseRemindCheckTips")){
                                        String licenseRemindCheckTips = jsonObject.get("licenseRemindCheckTips").toString();
                                        logger.info("返回了授权告警信息展示licenseRemindCheckTips："+licenseRemindCheckTips);
                                        restObj.put("licenseRemindCheckTips",jsonObject.get("licenseRemindCheckTips"));
                                    }
                                }
                            }
                            // A reply without licenseRemindCheck returns an empty object, which
                            // licenseWarringMessage treats as no warning.
                            return restObj;
                        } catch (Exception e) {
                            logger.info("---getLicenseInfo接口信息异常");
                            return restObj;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception that escapes the inner handlers, such as an HTTP error from
                // doGetForLicense, is returned as errorMsg holding its toString text.
                exceptionStr = e.toString();
                JSONObject restObj = new JSONObject();
                restObj.put("errorMsg", exceptionStr);
                return restObj;
            }
        }

    }

    //获取授权信息
    public JSONObject getLicenseInfoMsg() {
        // Builds the license page data. When isContainerDeploy is true it uses
        // getLicenseInfoMsgDocker. Otherwise it picks the status-6-first instance. When
        // getIsMasterNode is false, the relay's 'getLicenseInfoMsg' action returns a prepared
        // 'data' object, which is passed through after refreshing the expiry cache. When it is
        // true, getLicenseInfo (with callFrom=operationPlatform) and getLicenseCode are both
        // fetched from the loopback address and merged as in the container variant.
        if(ContainerUtil.isContainerDeploy()){
            return getLicenseInfoMsgDocker();
        }else{
            String exceptionStr = "";
            ServerInfo serverInfo = null;
            try {
                try {
                    String real_security_name = LicenseUtil.getFinalSecurityServiceName("weaver-security-framework-service");
                    logger.info("real_security_name--->:" + real_security_name);
                    List<ServerInfo> securityInfoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName(real_security_name);
                    logger.info("securityInfoList:" + securityInfoList);
                    if (null != securityInfoList && securityInfoList.size() > 0) {
                        for (ServerInfo securityInfo : securityInfoList) {
                            int serverStatus = securityInfo.getServerstatus();
                            if (6 == serverStatus) {
                                serverInfo = securityInfo;
                                break;
                            }
                        }
                        if (null == serverInfo) {
                            serverInfo = securityInfoList.get(0);
                        }
                    } else {
                        JSONObject restObj = new JSONObject();
                        String errorMsg = "未获取到安全服务信息，请检查安全服务" + real_security_name + "状态是否正常";
                        restObj.put("errorMsg", errorMsg);
                        return restObj;
                    }
                } catch (Exception e) {
                    exceptionStr = "根据服务名获取不到安全服务信息";
                    JSONObject restObj = new JSONObject();
                    restObj.put("errorMsg", exceptionStr);
                    return restObj;
                }
                String port = serverInfo.getServerport();
                if (!LicenseUtil.getIsMasterNode()) {
                    logger.info("---getLicenseInfoMsg 调用代理节点获取");
                    Map<String, Object> map = new HashMap<>();
                    String ip = serverInfo.getMachineInfo().getIp();
                    String urlPrefix = "http://" + ip + ":" + port + "/sapi/bs/license/";
                    map.put("url", urlPrefix);
                    String respon = HttpClient.doPostSecurity("getLicenseInfoMsg", "e-monitor-robot-e10", ip, map);
                    if (null == respon || respon.length() < 1) {
                        JSONObject restObj = new JSONObject();
                        String errorMsg = "安全服务异常,接口响应数据为空,请先修复安全服务" + respon;
                        restObj.put("errorMsg", errorMsg);
                        return restObj;
                    } else {
                        JSONObject jsonObject = JSON.parseObject(respon);
                        JSONObject data = jsonObject.getJSONObject("data");
                        // A code of 500 inside the relay's data becomes an errorMsg built from its
                        // 'msg'; any other data is returned whole.
                        if (null != data.get("code") && data.get("code").toString().equals("500")) {
                            JSONObject restObj = new JSONObject();
                            String errorMsg = "安全服务" + data.get("msg");
                            restObj.put("errorMsg", errorMsg);
                            return restObj;
                        }
                        try {
                            // The expiry cache is refreshed from the relay data under the same
                            // more-than-one-character rule; a failure here is logged and the data
                            // is still returned.
                            if (null != data.get("expireDate") && data.get("expireDate").toString().length() > 1) {
                                licenseExpireDate = data.get("expireDate").toString();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.info("获取国球时间异常");
                        }
                        return data;
                    }
                } else {
                    String ip = "127.0.0.1";
                    // Both replies must be non-empty before anything is copied. The info call runs
                    // first, so an empty info body returns without calling the code endpoint.
                    String resMsg = HttpClient.doGetForLicense("http://" + ip + ":" + port + "/sapi/bs/license/getLicenseInfo?callFrom=operationPlatform").entity;
                    if (null == resMsg || resMsg.length() < 1) {
                        JSONObject restObj = new JSONObject();
                        String errorMsg = "安全服务异常,接口响应数据为空,请先修复安全服务" + resMsg;
                        restObj.put("errorMsg", errorMsg);
                        return restObj;
                    } else {
                        String resCode = HttpClient.doGetForLicense("http://" + ip + ":" + port + "/sapi/bs/license/getLicenseCode").entity;
                        if (null == resCode || resCode.length() < 1) {
                            JSONObject restObj = new JSONObject();
                            String errorMsg = "安全服务异常,接口响应数据为空,请先修复安全服务" + resCode;
                            restObj.put("errorMsg", errorMsg);
                            return restObj;
                        } else {
                            JSONObject jsonObjectCode = JSONObject.parseObject(resCode);
                            if (null != jsonObjectCode.get("code") && jsonObjectCode.get("code").toString().equals("500")) {
                                JSONObject restObj = new JSONObject();
                                String errorMsg = "安全服务" + jsonObjectCode.get("msg");
                                restObj.put("errorMsg", errorMsg);
                                return restObj;
                            }
                            boolean resultBooCode = false;
                            // A missing 'result' leaves licenseCode empty instead of throwing; a
                            // value that is not a Boolean throws into the outermost catch.
                            if (null != jsonObjectCode.get("result")) {
                                resultBooCode = (Boolean) jsonObjectCode.get("result");
                            }
                            String licenseCode = "";
                            if (resultBooCode) {
                                licenseCode = jsonObjectCode.getString("licenseCode");
                            }
                            JSONObject restObj = new JSONObject();
                            restObj.put("licenseCode", licenseCode);
                            try {
                                JSONObject jsonObject = JSONObject.parseObject(resMsg);
                                boolean resultBoo = (Boolean) jsonObject.get("result");
                                if (resultBoo) {
                                    restObj.put("companyName", jsonObject.get("companyName"));
                                    restObj.put("hrmNum", jsonObject.get("hrmNum"));
                                    restObj.put("usedAppHrmNum", jsonObject.get("usedAppHrmNum"));
                                    try {
                                        restObj.put("concurrentFlagDesc", jsonObject.get("concurrentFlagDesc"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    restObj.put("supplierNum", jsonObject.get("supplierNum"));
                                    restObj.put("appHrmNum", jsonObject.get("appHrmNum"));
                                    restObj.put("scCount", jsonObject.get("scCount"));
                                    // expireDate is copied into the reply whatever its length, but
                                    // the cache only takes a value longer than one character.
                                    restObj.put("expireDate", jsonObject.get("expireDate"));
                                    if (null != jsonObject.get("expireDate") && jsonObject.get("expireDate").toString().length() > 1) {
                                        licenseExpireDate = jsonObject.get("expireDate").toString();
                                    }
                                    restObj.put("tenantType", jsonObject.get("tenantType"));
                                    restObj.put("tenantCount", jsonObject.get("tenantCount"));
                                    restObj.put("usedHrmNum", jsonObject.get("usedHrmNum"));
                                    restObj.put("unUsedHrmNum", jsonObject.get("unUsedHrmNum"));
                                    restObj.put("usedTenantCount", jsonObject.get("usedTenantCount"));
                                    restObj.put("unUsedTenantCount", jsonObject.get("unUsedTenantCount"));
                                }
                                try {
                                    if (jsonObject.containsKey("cloudAppLicenses")) {
                                        JSONArray obj = (JSONArray) jsonObject.get("cloudAppLicenses");
                                        restObj.put("cloudAppLicenses", obj);
                                    } else {
                                        restObj.put("cloudAppLicenses", new JSONObject());
                                    }
                                } catch (Exception e) {
                                    logger.info("获取云商店信息异常:" + e.toString());
                                    restObj.put("cloudAppLicenses", new JSONObject());
                                    e.printStackTrace();
                                }
                                return restObj;
                            } catch (Exception e) {
                                // A failure while parsing or copying the info still returns what
                                // was set so far, at least licenseCode.
                                logger.info("---getLicenseInfo接口信息异常");
                            }
                            return restObj;
                        }
                    }
                }
            } catch (Exception e) {
                // The exception text goes to the caller in errorMsg; the log line uses the same
                // label as getLicenseCode.
                exceptionStr = e.toString();
                logger.error("getLicenseCode------>:" + e.getMessage());
                JSONObject restObj = new JSONObject();
                restObj.put("errorMsg", exceptionStr);
                return restObj;
            }
        }
    }

    /**
     * True when Nacos has a non-empty weaver.install.special.app value in weaver.properties; a
     * null or empty value gives false.
     */
    public static boolean zxFastInstallFlag(){
        String specialAppId =  NacosUtil.getSingleConfigByDataId("weaver.properties", "weaver.install.special.app");
        logger.info("获取是否是专项快速安装环境specialAppId:"+specialAppId);
        if(null != specialAppId && specialAppId.length() >= 1){
            return true;
        }
        return false;
    }

    /**
     * @param request
     * @description:处理上传文件
     * @return: java.lang.String
     */
    public String uploadLicense(HttpServletRequest request) {
        // 将上传文件保存到指定上传目录
        MultipartFile files = null;
        // Stores an uploaded license file under licensePath and returns "Success" or "Error". The
        // MultipartFile is read from the request attribute 'file', not from a request parameter,
        // so earlier request handling must have placed it there. Its original name must pass
        // licenseFileCheck with only .license allowed. The stored name comes from
        // getLicenseCodeByService, which returns either the code or an error message text, and
        // FileUtil.uploadFileSingle's boolean decides the result.
        try {
            // 获取文件
            files = (MultipartFile) request.getAttribute("file");
            // A missing attribute returns "Error". A value of another type throws
            // ClassCastException inside the try and also returns "Error".
            if (files == null) {
                return "Error";
            }
        } catch (Exception e) {
            logger.info("获取上传文件信息失败：e.getMsg" + e.getMessage());
            return "Error";
        }
        //校验文件格式
        final List<String> FILE_TYPE_LIST = new ArrayList<>();
        FILE_TYPE_LIST.add(".license");
        String fileName = files.getOriginalFilename();
        //初始校验
        if (!licenseFileCheck(fileName, FILE_TYPE_LIST)) {
            logger.info("----licesne文件格式不对，禁止上传");
            return "Error";
        }
        //License用licenncecode做文件名
        boolean uploadFlag = FileUtil.uploadFileSingle(request, licensePath, getLicenseCodeByService());
        if (!uploadFlag) {
            return "Error";
        }
        return "Success";
    }


    // 获取机器id和ip的映射map
    public Map<String, String> getMachineIPTags() {
        // Maps each machine id to its ip from machine_info. Both columns are made into text by
        // concatenation with an empty string, so a null value becomes "null". Rows are kept only
        // when both texts are longer than one character. A later row with the same id overwrites
        // the earlier one. Database errors are logged, and the map built so far is returned,
        // possibly empty.
        List<Map<String, Object>> list = null;
        Map<String, String> mapMachineInfo = new HashMap<>();
        try {
            list = jdbcTemplate.queryForList(QUERYIP_ID_SQL);
            // The test on list.get(0) skips the loop when the first row is null; later rows are
            // not checked one by one.
            if (null != list && list.size() > 0 && null != list.get(0)) {
                for (Map<String, Object> map : list) {
                    String id = map.get("id") + "";
                    String ip = map.get("ip") + "";
                    if (id.length() > 1 && ip.length() > 1) {
                        mapMachineInfo.put(id, ip);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("--getMachineIPTags异常:" + e.getMessage());
        }
        return mapMachineInfo;
    }

    // 获取E10有哪些机器和服务对外
    public List<Object> getAllServerIpAndServicesName() {
        // Returns one single-entry map per machine, keyed by its ip, whose value maps service
        // names to ports from getMachineServerInfo. A machine with no enabled E10_MICRO service,
        // or whose lookup failed, gets {"e-monitor": 9081} instead. Two machines with the same ip
        // give two separate list entries. List order follows the HashMap key set and is not fixed.
        Map<String, String> machineMap = getMachineIPTags();
        List<Object> resultList = new ArrayList<>();
        if (null != machineMap && machineMap.size() > 0) {
            Set<String> machineIdSet = machineMap.keySet();
            for (String machine_id : machineIdSet) {
                // {"ip":{"server_name":"server_port"}}
                Map<String, Object> resuMap = new HashMap<>();
                // getMachineServerInfo never returns null and catches its own errors, so an empty
                // map here covers both "no services" and "lookup failed".
                Map<String, Integer> serverMap = getMachineServerInfo(machine_id);
                if (null != serverMap && serverMap.size() > 0) {
                    resuMap.put(machineMap.get(machine_id), serverMap);
                } else {
                    serverMap = new HashMap<>();
                    serverMap.put("e-monitor", 9081);
                    resuMap.put(machineMap.get(machine_id), serverMap);
                }
                if (resuMap.size() > 0) {
                    resultList.add(resuMap);
                }
            }
        }
        return resultList;
    }

    // 通过机器,获取E10服务信息map serviceName+port
    public Map<String, Integer> getMachineServerInfo(String machine_id) {
        // Returns service name to port for the enabled E10_MICRO services on one machine. Each
        // server_info id is resolved through ServerInfoManager, and only the first ServerInfo
        // returned is used. A repeated name is stored again with one trailing space. Example: two
        // instances of 'svc' on ports 1001 and 1002 give {'svc': 1001, 'svc ': 1002}, and a third
        // instance overwrites 'svc '. Any error, such as a non-numeric port, ends the loop and
        // returns the entries collected so far.
        Map<String, Integer> resultMap = new HashMap<>();
        try {
            // 根据机器id找到这台机器下的所有虚拟服务id
            String query_server_infoSql = " select id from server_info where  machine_id=?"
                    + "  and ENABLE=1 and server_type ='E10_MICRO' ";
            // machine_id is bound as a query parameter rather than concatenated into the SQL.
            List<Map<String, Object>> listInfo = jdbcTemplate.queryForList(query_server_infoSql, machine_id);
            if (null != listInfo && listInfo.size() > 0 && null != listInfo.get(0)) {
                for (Map<String, Object> map : listInfo) {
                    String serverId = map.get("id") + "";
                    // 获取到了服务id,那么就可以根据服务id去拿到他的信息
                    ServerInfo info = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId)
                            .get(0);
                    String server_port = info.getServerport();
                    String serverName = info.getServerName();
                    if (null != serverName && serverName.length() > 0) {
                        if (resultMap.containsKey(serverName)) {
                            // The trailing-space key is the only way a second instance with the
                            // same name is kept; a third or later instance overwrites it.
                            resultMap.put(serverName + " ", Integer.parseInt(server_port));
                        } else {
                            resultMap.put(serverName, Integer.parseInt(server_port));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getMachineServerInfo---->:" + e.getMessage());
        }
        return resultMap;
    }

}
