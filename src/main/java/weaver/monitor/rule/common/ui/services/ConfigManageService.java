/*
 * Loads configuration-option definitions from a properties file into a static map of ConfigOption,
 * then reads and writes each option's value for monitored servers. A value can live in a local
 * file, in a file on another machine reached over HTTP through a robot service, or in Nacos. The
 * constructor reloads the definitions whenever the file is newer than the last load, and every
 * instance shares the same static state. Read paths filter options by a server's type and name,
 * sort them by descending sort value, and resolve each value. Write paths check canModify, pass
 * ciphertext values through RsaUtil.doFinal, then dispatch on storage way and on whether the
 * target machine is the master monitor. Local file writes are backed up first and restored if the
 * write fails.
 */
package weaver.monitor.rule.common.ui.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.bean.ConfigFile;
import weaver.monitor.rule.common.ui.bean.ConfigOption;
import weaver.monitor.rule.common.ui.bean.MergeModule;
import weaver.monitor.rule.common.ui.manage.MergeModuleManager;
import weaver.monitor.rule.common.ui.util.ModifyConfigUtil;
import weaver.monitor.rule.common.ui.util.NacosUtil;
import weaver.monitor.rule.common.util.FileUtil;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.RsaUtil;
import weaver.monitor.util.YamlUtil;

public class ConfigManageService {

    private static final Logger logger = Logger.getLogger(ConfigManageService.class);
    /**
     * Only property keys that begin with this marker describe options; parseProperties skips every
     * other key.
     */
    private static final String OPTIONS_CONFIG_MARK = "configOptions.";
    /**
     * Static, so every instance made by getInstance sees the same parsed properties; it is only
     * replaced when the constructor detects a newer file.
     */
    private static Properties optionsProperties = null;
    /**
     * Modification time of the options file at the last parse. The constructor compares it with
     * the file's current time to decide whether to re-parse.
     */
    private static Long propLastModify = 0L;
    /**
     * Maps an option name (the segment after the marker) to its definition. parseProperties builds
     * a new map and swaps it in, so a map obtained earlier from getAllConfigOption keeps the old
     * definitions.
     */
    private static ConcurrentHashMap<String, ConfigOption> configOptions = null;

    /**
     * Each call builds a new object, but all state is static, so the only work done is the reload
     * check in the constructor: one file stat per call, plus a parse when the file changed.
     */
    public static ConfigManageService getInstance() {
        return new ConfigManageService();
    }

    private ConfigManageService() {
        // The file name is the ServicesMidType value followed by ".configOptions.properties",
        // inside the monitor app conf directory.
        File propFile = new File(RuntimeUtil.getMonitorAppConf() + File.separator + PlatformConfigHelper.ServicesMidType() + ".configOptions.properties");
        Long realLastModify = propFile.lastModified();
        // Parses on first use (either static field still null) or when the file's timestamp is
        // greater than the one recorded at the last parse.
        if (configOptions == null || optionsProperties == null || realLastModify > propLastModify) {
            propLastModify = realLastModify;
            optionsProperties = PropUtil.getOrderedProperties(propFile);
            parseProperties();
        }
    }

    /**
     * Parses keys shaped as configOptions.<name>.<field> or
     * configOptions.<name>.configFile.<subfield> in two passes. The first pass registers an empty
     * ConfigOption for every distinct name. The second pass fills in fields, so keys may appear in
     * any order. For example, "configOptions.dbUrl.configFile.configPath" yields keyChar
     * ["dbUrl","configFile","configPath"].
     */
    private void parseProperties() {
        Set<Object> keys = optionsProperties.keySet();
        // A fresh map is built here rather than cleared, so options removed from the file
        // disappear after a reload.
        configOptions = new ConcurrentHashMap<>();
        for (Object keyObj : keys) {
            String key = (String) keyObj;
            if (!key.startsWith(OPTIONS_CONFIG_MARK)) {
                continue;
            }
            String tmpKey = key.replace(OPTIONS_CONFIG_MARK, "");
            // The dot split gives the option name at index 0, the field at index 1 and, for
            // configFile keys only, the subfield at index 2.
            String[] keyChar = tmpKey.split("\\.");
            ConfigOption configOption = new ConfigOption();
            configOptions.put(keyChar[0], configOption);
        }
        // Second pass: fills the ConfigOption objects registered above, one property key at a
        // time.
        for (Object keyObj : keys) {
            String key = (String) keyObj;
            if (!key.startsWith(OPTIONS_CONFIG_MARK)) {
                continue;
            }
            String tmpKey = key.replace(OPTIONS_CONFIG_MARK, "");
            String[] keyChar = tmpKey.split("\\.");
            ConfigOption cfgOpt = new ConfigOption();
            // True for every name from the first pass, unless an earlier key of the same name
            // failed and removed it. In that case all remaining keys of that option are skipped
            // too.
            if (configOptions.containsKey(keyChar[0])) {
                cfgOpt = configOptions.get(keyChar[0]);
                cfgOpt.setConfigName(keyChar[0]);
                try {
                    // A key with no field segment (for example "configOptions.x") throws here,
                    // which removes option "x" in the catch below. Field names not listed in the
                    // switch are ignored.
                    switch (keyChar[1]) {
                        case "configShowName":
                            cfgOpt.setConfigShowName(optionsProperties.getProperty(key));
                            break;
                        case "configDesc":
                            cfgOpt.setConfigDesc(optionsProperties.getProperty(key));
                            break;
                        case "sort":
                            // Numeric fields go through Integer.parseInt. A non-numeric value
                            // throws and drops the whole option.
                            cfgOpt.setSort(Integer.parseInt(optionsProperties.getProperty(key)));
                            break;
                        case "configType":
                            cfgOpt.setConfigType(optionsProperties.getProperty(key));
                            break;
                        case "bindServerInfo":
                            cfgOpt.setBindServerInfo(optionsProperties.getProperty(key));
                            break;
                        case "bindServerName":
                            cfgOpt.setBindServerName(optionsProperties.getProperty(key));
                            break;
                        case "configMatch":
                            cfgOpt.setConfigMatch(optionsProperties.getProperty(key));
                            break;

                        case "canShow":
                            cfgOpt.setCanShow(Integer.parseInt(optionsProperties.getProperty(key)));
                            break;
                        case "canModify":
                            cfgOpt.setCanModify(Integer.parseInt(optionsProperties.getProperty(key)));
                            break;
                        case "cannotSimModify":
                            cfgOpt.setCannotSimModify(Integer.parseInt(optionsProperties.getProperty(key)));
                            break;

                        case "ciphertext":
                            cfgOpt.setCiphertext(Integer.parseInt(optionsProperties.getProperty(key)));
                            break;
                        case "oldPassVerifyInterface":
                            cfgOpt.setOldPassVerifyInterface(optionsProperties.getProperty(key));
                            break;
                        case "chooseRestart":
                            cfgOpt.setChooseRestart(Integer.parseInt(optionsProperties.getProperty(key)));
                            break;
                        case "configMatchReplace":
                            // The value holds "match|replacement", so "a|b" maps a to b, while a
                            // bare "a" maps a to the empty string.
                            String[] cmr = optionsProperties.getProperty(key).split("\\|");
                            // A value made only of pipes splits to an empty array. The continue
                            // then skips this key, but the option stays in the map unchanged.
                            if (cmr.length < 1) {
                                continue;
                            }
                            cfgOpt.putConfigMatchReplace(cmr[0], cmr.length == 1 ? "" : cmr[1]);
                            break;
                        case "configMatchSplit":
                            // Needs both halves of "match|split". A value with no pipe throws at
                            // index 1, and the option is dropped.
                            String[] cms = optionsProperties.getProperty(key).split("\\|");
                            cfgOpt.putConfigMatchSplit(cms[0], cms[1]);
                            break;

                        case "configValuesVerify":
                            cfgOpt.setConfigValuesVerify(optionsProperties.getProperty(key));
                            break;
                        case "allinoneNacos":
                            cfgOpt.setAllinoneNacos(optionsProperties.getProperty(key));
                            break;
                        case "configFile":
                            // All configFile.<subfield> keys of one option build up a single
                            // ConfigFile, reusing the one already attached by an earlier key.
                            ConfigFile configFile = new ConfigFile();
                            if (cfgOpt.getConfigFile() != null) {
                                configFile = cfgOpt.getConfigFile();
                            }
                            // Unknown subfields are ignored, but a key ending at "configFile" has
                            // no index 2 and throws, dropping the option.
                            switch (keyChar[2]) {
                                case "configPathType":
                                    configFile.setConfigPathType(Integer.parseInt(optionsProperties.getProperty(key)));
                                    break;
                                case "configPath":
                                    configFile.setConfigPath(optionsProperties.getProperty(key));
                                    break;
                                case "fileType":
                                    configFile.setFileType(Integer.parseInt(optionsProperties.getProperty(key)));
                                    break;
                                case "fileStorageWay":
                                    configFile.setFileStorageWay(Integer.parseInt(optionsProperties.getProperty(key)));
                                    break;
                            }
                            cfgOpt.setConfigFile(configFile);
                            break;

                    }
                } catch (Exception e) {
                    // Any failure while parsing one key discards the whole option, including
                    // fields already applied, so it never shows up half-configured.
                    configOptions.remove(keyChar[0]);
                    continue;
                }
                // Puts back the same object fetched above; the map entry is unchanged.
                configOptions.put(keyChar[0], cfgOpt);
            }

        }

    }


    /**
     * Reads the comma-separated serverIds from the request body and returns the options shared by
     * all of those servers, through getOptionsByServers.
     */
    public List<Map<String, String>> getCommonOptions(Map<String, Object> requestBody) {
        List<Map<String, String>> rs = new ArrayList<Map<String, String>>();
        String serverIds = (String) requestBody.get("serverIds");
        return getInstance().getOptionsByServers(serverIds);
    }

    /**
     * Checks a submitted username and old password against datasource credentials stored in Nacos
     * for the chosen server. It tries the key pairs in a fixed order: spring.datasource, then
     * weaver-im.spring.datasource (weaver-im servers only), commondb.spring.datasource,
     * weaver.datasource.ds0 and ds1. For a server named E10 it finally tries the weaver.properties
     * data id. It returns true on the first pair where both stored values are non-empty and equal
     * the inputs.
     */
    public boolean oldPassVerify(Map<String, Object> requestBody) {
        String username = (String) requestBody.get("username");
        String serverIds = (String) requestBody.get("serverIds");
        String oldPass = (String) requestBody.get("oldPass");

        // The submitted password is passed through RsaUtil.doFinal before any comparison, so
        // callers send it in the form that call expects.
        oldPass = RsaUtil.doFinal(oldPass);

        // A username containing "imapp" or "db_im" replaces the given ids with the first server
        // named weaver-im. The trailing comma keeps the split below yielding exactly that id. At
        // least one such server must exist.
        if (null != username && username.contains("imapp")) {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            serverIds = infoList.get(0).getId() + ",";
        }
        if (null != username && username.contains("db_im")) {
            List<ServerInfo> infoList = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("weaver-im");
            serverIds = infoList.get(0).getId() + ",";
        }

        // Only the first id is used, unless the weaver-im case below switches to the second.
        String serverId = serverIds.split(",")[0];
        ServerInfo serverInfo = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);

        try {
            // With ids "A,B", where A's name contains weaver-im and B's name upper-cased contains
            // E10, the checks run against B. Any lookup failure here is printed and A is kept.
            if (serverIds.split(",").length > 1 && serverInfo.getServerName().toLowerCase().contains("weaver-im")) {
                String id = serverIds.split(",")[1];
                ServerInfo info2 = (ServerInfo) ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(id).get(0);
                if (serverInfo.getServerName().toLowerCase().contains("weaver-im") && info2.getServerName().toUpperCase().contains("E10")) {
                    serverInfo = info2;
                    serverId = id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All Nacos lookups below are keyed by the chosen server's name, except the final E10
        // branch.
        String usernameByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "spring.datasource.username");
        String passwordByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "spring.datasource.password");
        logger.info("oldPassVerify---->username: " + username);
        logger.info("oldPassVerify---->serverName:{},usernameByNacos:{}" + serverInfo.getServerName() + "---" + usernameByNacos);

        // Each check requires both stored values to be non-empty. A missing Nacos key can never
        // match, even when the inputs are empty.
        if (null != usernameByNacos && usernameByNacos.length() > 0 && null != passwordByNacos && passwordByNacos.length() > 0 &&
                usernameByNacos.equals(username) && passwordByNacos.equals(oldPass)) {
            return true;
        } else {
            // Only for servers whose name contains weaver-im, try the prefixed datasource keys
            // before the common ones.
            if (serverInfo.getServerName().contains("weaver-im")) {
                usernameByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "weaver-im.spring.datasource.username");
                passwordByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "weaver-im.spring.datasource.password");
                if (null != usernameByNacos && usernameByNacos.length() > 0 && null != passwordByNacos && passwordByNacos.length() > 0 &&
                        usernameByNacos.equals(username) && passwordByNacos.equals(oldPass)) {
                    return true;
                }
            }

            // Fallback chain: commondb keys first, then the ds0 keys, then the ds1 keys. Each is
            // tried only if the previous one did not match.
            usernameByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "commondb.spring.datasource.username");
            passwordByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "commondb.spring.datasource.password");

            if (null != usernameByNacos && usernameByNacos.length() > 0 && null != passwordByNacos && passwordByNacos.length() > 0 &&
                    usernameByNacos.equals(username) && passwordByNacos.equals(oldPass)) {
                return true;
            } else {
                usernameByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "weaver.datasource.ds0.username");
                passwordByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "weaver.datasource.ds0.password");

                if (null != usernameByNacos && usernameByNacos.length() > 0 && null != passwordByNacos && passwordByNacos.length() > 0 &&
                        usernameByNacos.equals(username) && passwordByNacos.equals(oldPass)) {
                    return true;
                } else {
                    usernameByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "weaver.datasource.ds1.username");
                    passwordByNacos = NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), "weaver.datasource.ds1.password");

                    if (null != usernameByNacos && usernameByNacos.length() > 0 && null != passwordByNacos && passwordByNacos.length() > 0 &&
                            usernameByNacos.equals(username) && passwordByNacos.equals(oldPass)) {
                        return true;
                    }
                }
            }

            // The E10 fallback needs the server name to equal E10 ignoring case, not just contain
            // it. Any other server ends with false here.
            if (serverInfo.getServerName().equalsIgnoreCase("E10")) {
                usernameByNacos = NacosUtil.getSingleConfigByDataId("weaver.properties", "commondb.spring.datasource.username");
                passwordByNacos = NacosUtil.getSingleConfigByDataId("weaver.properties", "commondb.spring.datasource.password");

                if (null != usernameByNacos && usernameByNacos.length() > 0 && null != passwordByNacos && passwordByNacos.length() > 0 &&
                        usernameByNacos.equals(username) && passwordByNacos.equals(oldPass)) {
                    return true;
                } else {
                    usernameByNacos = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.datasource.username");
                    passwordByNacos = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.datasource.password");

                    if (null != usernameByNacos && usernameByNacos.length() > 0 && null != passwordByNacos && passwordByNacos.length() > 0 &&
                            usernameByNacos.equals(username) && passwordByNacos.equals(oldPass)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Keeps options whose bindServerInfo equals serverType exactly. Unbound options are kept only
     * when serverType is null, which is how getValueNoServer selects options that belong to no
     * server type. A bound option is never returned for a null type.
     */
    public List<ConfigOption> getOptionsByServerType(String serverType, Collection<ConfigOption> configOptionList) {
        List<ConfigOption> configOptionsOfServer = new ArrayList<>();
        try {
            for (ConfigOption configOption : configOptionList) {
                // With serverType "X", an option bound to "X" is kept, an option bound to "Y" is
                // dropped, and an unbound option is also dropped.
                if (configOption.getBindServerInfo() == null) {
                    if (serverType == null) {
                        configOptionsOfServer.add(configOption);
                    }
                    continue;
                }
                if (configOption.getBindServerInfo().equals(serverType)) {
                    configOptionsOfServer.add(configOption);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configOptionsOfServer;
    }

    /**
     * Unbound options always pass. A bound option passes when its bindServerName text contains the
     * server's name, so bindServerName "weaver-im,weaver-base" keeps options for the server
     * "weaver-im".
     */
    private List<ConfigOption> getOptionsByServerName(String serverName, Collection<ConfigOption> configOptionList) {
        List<ConfigOption> configOptionsOfServer = new ArrayList<>();
        try {
            for (ConfigOption configOption : configOptionList) {
                if (configOption.getBindServerName() == null) {
                    configOptionsOfServer.add(configOption);
                    continue;
                }
                // This is a substring test on the bound text: a server named "im" would also match
                // "weaver-im".
                if (configOption.getBindServerName().contains(serverName)) {
                    configOptionsOfServer.add(configOption);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configOptionsOfServer;
    }

    /**
     * Uses the first ServerInfo found for the id. It filters options by type, then by name, so
     * both bindings must fit, and orders them before resolving their values.
     */
    public List<Map<String, String>> getValueByServer(String serverId) {
        ServerInfo serverInfo = (ServerInfo)
                ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        List<ConfigOption> configOptionsOfServer = getOptionsByServerType(serverInfo.getServertype(), configOptions.values());
        configOptionsOfServer = getOptionsByServerName(serverInfo.getServerName(), configOptionsOfServer);
        // Descending sort: an option with sort 10 comes before one with sort 2.
        configOptionsOfServer.sort((o1, o2) -> (o2.getSort() - o1.getSort()));
        return getValuesForOptions(serverId, serverInfo, configOptionsOfServer);
    }

    /**
     * Builds one map per option, holding its descriptor fields plus "value", serverId, serverName
     * and ipPort. Storage way 1 reads a file, locally or through the robot, and ways 2 and 3 read
     * Nacos. Options whose value resolves to null, or whose handling throws, are left out of the
     * result rather than failing the whole list.
     */
    public List<Map<String, String>> getValuesForOptions(String serverId, ServerInfo serverInfo, List<ConfigOption> configOptionsOfServer) {
        List<Map<String, String>> rs = new ArrayList<>();
        // The machine that hosts the server decides whether a file is read locally or on a remote
        // host.
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId());

        for (ConfigOption configOption : configOptionsOfServer) {
            try {
                Map<String, String> coMap = new HashMap<>();
                String allinone_inner_server = "";
                coMap.put("configName", configOption.getConfigName());
                coMap.put("configShowName", configOption.getConfigShowName());
                coMap.put("configDesc", configOption.getConfigDesc());
                coMap.put("configType", configOption.getConfigType());
                coMap.put("canShow", configOption.getCanShow() + "");
                coMap.put("canModify", configOption.getCanModify() + "");
                coMap.put("cannotSimModify", configOption.getCannotSimModify() + "");
                coMap.put("ciphertext", configOption.getCiphertext() + "");
                coMap.put("oldPassVerifyInterface", configOption.getOldPassVerifyInterface());
                coMap.put("chooseRestart", configOption.getChooseRestart() + "");

                // An option with no configFile section makes this null. The resulting exception is
                // caught below and only that option is skipped.
                ConfigFile configFile = configOption.getConfigFile();
                if (configFile.getFileStorageWay() == 1) {//文件方式 获取值
                    String configMatch = configOption.getConfigMatch();
                    Map<String, String> configMatchReplace = configOption.getConfigMatchReplace();
                    String filePath = configFile.getConfigPath();
                    int fileType = configFile.getFileType();
                    // configPathType 2 means the configured path is relative to the server's
                    // directory; any other type uses it as is.
                    if (configFile.getConfigPathType() == 2) {
                        filePath = serverInfo.getServerDir() + File.separator + filePath;
                    }
                    // Local read when the hosting machine is the master monitor; otherwise the
                    // read goes to the robot service on that machine's IP.
                    if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {//案例是本机
                        coMap.put("value", getConfigValue(configMatch, configOption, filePath, fileType));
                    } else {//案例不是本机

                        coMap.put("value", getConfigValueForRobot(configMatch, configOption, filePath, fileType, machineInfo.getIp()));
                    }


                } else if (configFile.getFileStorageWay() == 2) {
                    // With allinoneNacos "true", a merged service is searched module by module.
                    // Each included service name is queried, and the last one returning a
                    // non-empty value supplies both the value and allinone_inner_server.
                    if (null != configOption.getAllinoneNacos() && configOption.getAllinoneNacos().equalsIgnoreCase("true")) {
                        List<MergeModule> mergeModuleList = mergeModuleManager.queryByServiceName(serverInfo.getServerName());
                        // With no merge modules, this falls back to a normal lookup under the
                        // server's own name.
                        if (null != mergeModuleList && mergeModuleList.size() > 0) {
                            for (MergeModule module : mergeModuleList) {
                                String single_service_name = module.getServiceInclude();
                                String value = NacosUtil.getSingleConfigByServerName(single_service_name, configOption.getConfigMatch());
                                if (null != value && value.length() > 0) {
                                    allinone_inner_server = single_service_name;
                                    coMap.put("value", value);
                                }
                            }

                        } else {
                            coMap.put("value", NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), configOption.getConfigMatch()));
                        }
                    } else {
                        coMap.put("value", NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), configOption.getConfigMatch()));
                    }
                } else if (configFile.getFileStorageWay() == 3) {//nacos方式 获取值
                    coMap.put("value", NacosUtil.getSingleConfigByServerName(serverInfo.getServerName(), configOption.getConfigMatch()));
                }

                // A null value drops the option from the list. A value of canShow 0 is returned
                // blank. A value of ciphertext 1 is passed through RsaUtil.doFinal before it is
                // returned.
                if (coMap.get("value") == null) {
                    continue;
                } else {
                    if (configOption.getCanShow() == 0) {//不可以显示
                        coMap.put("value", "");
                    } else {
                        if (configOption.getCiphertext() == 1) {//值 加密
                            coMap.put("value", RsaUtil.doFinal(coMap.get("value")));
                        }
                    }
                }
                // The fields below are added only for options that survive the value checks above.
                coMap.put("serverId", serverId);
                // allinone_inner_server stays empty unless a merge module supplied the value, so
                // the common result is "weaver-im_" with a trailing underscore.
                coMap.put("serverName", serverInfo.getServerName() + "_" + allinone_inner_server);
                coMap.put("ipPort", machineInfo.getIp() + ":" + serverInfo.getServerport());
                rs.add(coMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    /**
     * Queried by getValuesForOptions for servers whose values come from merged modules; each
     * instance gets its own manager.
     */
    private MergeModuleManager mergeModuleManager = new MergeModuleManager();


    /**
     * Resolves options that are not bound to a server on the host with the given IP, using the
     * configured path as is, because there is no server directory. A local read is used when the
     * IP equals this node's intranet IP; otherwise the request goes to the robot on that IP.
     * Entries whose value cannot be obtained are omitted.
     */
    private List<Map<String, String>> getValueForOptionsNoServer(List<ConfigOption> configOptionsOfServer, String ip) {
        List<Map<String, String>> rs = new ArrayList<>();
        for (ConfigOption configOption : configOptionsOfServer) {
            ConfigFile configFile = configOption.getConfigFile();
            String configMatch = configOption.getConfigMatch();
            Map<String, String> configMatchReplace = configOption.getConfigMatchReplace();
            String filePath = configFile.getConfigPath();
            int fileType = configFile.getFileType();
            // Only an exact string match with the local intranet IP counts as local; any other
            // address goes through the robot.
            if (ip.equals(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())) {
                Map<String, String> coMap = new HashMap<>();
                coMap.put("configName", configOption.getConfigName());
                coMap.put("configShowName", configOption.getConfigShowName());
                coMap.put("configDesc", configOption.getConfigDesc());
                coMap.put("configType", configOption.getConfigType());
                coMap.put("canShow", configOption.getCanShow() + "");
                coMap.put("canModify", configOption.getCanModify() + "");
                coMap.put("cannotSimModify", configOption.getCannotSimModify() + "");
                coMap.put("ciphertext", configOption.getCiphertext() + "");
                coMap.put("oldPassVerifyInterface", configOption.getOldPassVerifyInterface());
                coMap.put("chooseRestart", configOption.getChooseRestart() + "");
                coMap.put("ip", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE());
                // Read locally with the option's replace and split maps; a null value leaves the
                // entry out of the result.
                String value = getConfigValue(configMatch, configOption, filePath, fileType);
                coMap.put("value", value);
                if (value != null) {
                    if (configOption.getCanShow() == 0) {//不可以显示
                        coMap.put("value", "");
                    } else {
                        if (configOption.getCiphertext() == 1) {//值 加密
                            coMap.put("value", RsaUtil.doFinal(coMap.get("value")));
                        }
                    }
                    rs.add(coMap);
                }
            } else {
                // The robot entry carries the same descriptor fields except cannotSimModify, plus
                // the target IP.
                Map<String, String> coMapRobot = new HashMap<>();
                coMapRobot.put("configName", configOption.getConfigName());
                coMapRobot.put("configShowName", configOption.getConfigShowName());
                coMapRobot.put("configDesc", configOption.getConfigDesc());
                coMapRobot.put("configType", configOption.getConfigType());
                coMapRobot.put("canShow", configOption.getCanShow() + "");
                coMapRobot.put("canModify", configOption.getCanModify() + "");
                coMapRobot.put("ciphertext", configOption.getCiphertext() + "");
                coMapRobot.put("oldPassVerifyInterface", configOption.getOldPassVerifyInterface());
                coMapRobot.put("chooseRestart", configOption.getChooseRestart() + "");
                coMapRobot.put("ip", ip);


                // Unlike getConfigValueForRobot, this sends the replace map as one parameter and
                // sends no split entries.
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("configMatch", configMatch);
                paramMap.put("configMatchReplace", configMatchReplace);
                paramMap.put("filePath", filePath);
                paramMap.put("fileType", fileType);

                String response = HttpClient.doPostSecurity("getConfigValue", "e-monitor-robot-server",
                        ip, paramMap, 1800000, 15000);
                // An empty response, or a response without a non-empty data field, skips the
                // option entirely.
                if (StringUtils.isNotEmpty(response)) {
                    JSONObject result = JSON.parseObject(response);
                    String data = result.getString("data");
                    if (StringUtils.isEmpty(data)) {
                        continue;
                    }
                    coMapRobot.put("value", data);
                } else {
                    continue;
                }
                if (coMapRobot != null) {
                    if (configOption.getCanShow() == 0) {//不可以显示
                        coMapRobot.put("value", "");
                    } else {
                        if (configOption.getCiphertext() == 1) {//值 加密
                            coMapRobot.put("value", RsaUtil.doFinal(coMapRobot.get("value")));
                        }
                    }
                    rs.add(coMapRobot);
                }
            }
        }
        return rs;
    }

    /**
     * Lists the options not bound to any server type, each with its value on the host with that
     * IP, highest sort first.
     */
    public List<Map<String, String>> getValueNoServer(String ip) {
        List<ConfigOption> configOptionsOfServer = getOptionsByServerType(null, configOptions.values());
        configOptionsOfServer.sort((o1, o2) -> (o2.getSort() - o1.getSort()));
        return getValueForOptionsNoServer(configOptionsOfServer, ip);
    }

    /**
     * Returns name and display name for options that every server with at least one value has in
     * common. For example, servers A with options [x,y] and B with [y,z] give only y. Servers
     * whose list is empty are left out of tmp, so they do not narrow the result. Options with
     * cannotSimModify 1 are excluded.
     */
    public List<Map<String, String>> getOptionsByServers(String serverIds) {
        List<String> identiflagID = Arrays.asList(serverIds.split(","));
        List<Map<String, String>> rs = new ArrayList<>();
        List<String> serverIdsList = Arrays.asList(serverIds.split(","));
        // One resolved option list per server, in the order the ids were given.
        List<List<Map<String, String>>> tmp = new ArrayList<>();
        for (String serverid : serverIdsList) {
            List<Map<String, String>> com = ConfigManageService.getInstance().getValueByServer(serverid);
            if (com != null && com.size() > 0) {
                tmp.add(com);
            }
        }
        // options of the first server only
        Map<String, Map<String, String>> ops = new HashMap<>();
        // Descriptors are taken from the first non-empty server's list only; the break stops after
        // it.
        for (List<Map<String, String>> maps : tmp) {
            for (Map<String, String> option : maps) {
                ops.put(option.get("configName"), option);
            }
            break;
        }
        // Counting starts from the first list's names only; names that first appear in a later
        // list are never counted.
        Map<String, Integer> count = new HashMap<>();
        for (int i = 0; i < tmp.size(); i++) {
            if (i == 0) {
                for (Map<String, String> option : tmp.get(i)) {
                    count.put(option.get("configName"), 1);
                }
            } else {
                for (Map<String, String> option : tmp.get(i)) {
                    if (count.containsKey(option.get("configName"))) {
                        count.put(option.get("configName"), count.get(option.get("configName")) + 1);
                    }
                }
            }
        }

        for (String key : count.keySet()) {
            try{
                // An option is common only when its count equals the number of non-empty lists,
                // meaning it appeared in every one.
                if (count.get(key) == tmp.size()) {
                    Map<String, String> op = ops.get(key);
                    // Options flagged cannotSimModify 1 cannot be changed on several servers at
                    // once, so they are left out of the shared list. A missing or non-numeric flag
                    // throws, is caught, and skips that key.
                    if (Integer.parseInt(op.get("cannotSimModify")) == 1) {
                        continue;
                    }
                    Map<String, String> coRs = new HashMap<String, String>();
                    coRs.put("configShowName", op.get("configShowName"));
                    coRs.put("configName", key);
                    rs.add(coRs);
                }
            }catch(Throwable e){
                e.printStackTrace();
            }

        }
        return rs;
    }

    /**
     * Returns the shared static map itself, so changes made through it affect every instance until
     * the next reload.
     */
    public Map<String, ConfigOption> getAllConfigOption() {
        return configOptions;
    }

    /**
     * Uses the same type, name and sort filtering as getValueByServer, but returns the option
     * definitions without reading any values.
     */
    public List<ConfigOption> getOptionsByServerId(String serverId) {
        ServerInfo serverInfo = (ServerInfo)
                ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        List<ConfigOption> configOptionsOfServer = getOptionsByServerType(serverInfo.getServertype(), configOptions.values());
        configOptionsOfServer = getOptionsByServerName(serverInfo.getServerName(), configOptionsOfServer);
        configOptionsOfServer.sort((o1, o2) -> (o2.getSort() - o1.getSort()));

        return configOptionsOfServer;
    }

    /**
     * Writes one option's value for a server. It refuses when canModify is 0 and passes ciphertext
     * values through RsaUtil.doFinal first. It then writes to a file (storage way 1) or to Nacos
     * (way 2); other storage ways report failure.
     */
    public Map<String, Object> modifyConfig(String configOptionName, String value, String serverId) {
        Map<String, Object> rs = new HashMap<>();
        ServerInfo serverInfo = (ServerInfo)
                ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);
        // An unknown option name leaves configOption null, and the next line throws before the
        // try, so the exception reaches the caller instead of becoming a failure result.
        ConfigOption configOption = configOptions.get(configOptionName);
        ConfigFile configFile = configOption.getConfigFile();
        try {
            // These checks run in this order, so a read-only option is refused before its value is
            // processed.
            if (configOption.getCanModify() == 0) {//不可以修改
                return toRs("\u6b64\u914d\u7f6e\u9879\u7981\u6b62\u4fee\u6539", false);
            }
            // The value arrives in the form RsaUtil.doFinal accepts and is stored in the form that
            // call returns.
            if (configOption.getCiphertext() == 1) {//值 加密
                value = RsaUtil.doFinal(value);
            }
            if (configFile.getFileStorageWay() == 1) {//文件方式
                String configMatch = configOption.getConfigMatch();
                String configVerify = configOption.getConfigValuesVerify();
                Map<String, String> configMatchReplace = configOption.getConfigMatchReplace();
                Map<String, String> configMatchSplit = configOption.getConfigMatchSplit();
                String filePath = configFile.getConfigPath();
                int fileType = configFile.getFileType();
                // Paths are resolved the same way as in getValuesForOptions: configPathType 2 is
                // relative to the server directory.
                if (configFile.getConfigPathType() == 2) {
                    filePath = serverInfo.getServerDir() + File.separator + filePath;
                }
                MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(serverInfo.getMachineInfo().getId());
                if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {//案例是本机
                    return modifyConfig(value, configMatch, configMatchReplace, configMatchSplit, filePath, fileType, configVerify);
                } else {
                    return
                            modifyConfigForRobot(value, configMatch, configMatchReplace, configMatchSplit, filePath, fileType, machineInfo.getIp(), configVerify);
                }
            } else if (configFile.getFileStorageWay() == 2) {//nacos方式
                // Nacos write: the key is set in the server's local properties copy, then that
                // file is pushed. The result depends only on whether the push succeeds.
                String propPath = NacosUtil.getPropPath(serverInfo.getServerName());
                PropUtil.putSafeProperties(propPath, configOption.getConfigMatch(), value);
                if (!NacosUtil.pushConfig(serverInfo.getServerName(), propPath)) {
                    return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25", false);
                } else {
                    return toRs("\u4fee\u6539\u914d\u7f6e\u6210\u529f", true);
                }
            } else {
                // Storage way 3 is readable through getValuesForOptions but falls into this
                // failure result when writing.
                return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25", false);
        }

    }

    /**
     * Writes to a caller-given path on the machine with that IP, with no canModify or ciphertext
     * step, so value is written exactly as passed. Local or robot handling follows the
     * master-monitor check, as in modifyConfig.
     */
    public Map<String, Object> modifyConfigByPath(String configOptionName, String value, String filePath, String ip) {//直接指定路径修改文件
        ConfigOption configOption = configOptions.get(configOptionName);
        ConfigFile configFile = configOption.getConfigFile();
        String configMatch = configOption.getConfigMatch();
        String configVerify = configOption.getConfigValuesVerify();
        Map<String, String> configMatchReplace = configOption.getConfigMatchReplace();
        Map<String, String> configMatchSplit = configOption.getConfigMatchSplit();
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoByIp(ip);
        int fileType = configFile.getFileType();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {//案例是本机
            return modifyConfig(value, configMatch, configMatchReplace, configMatchSplit, filePath, fileType, configVerify);
        } else {
            return modifyConfigForRobot(value, configMatch, configMatchReplace, configMatchSplit, filePath, fileType, machineInfo.getIp(), configVerify);
        }
    }

    /**
     * Same checks as modifyConfig, but a way 2 option is written into the weaver.properties data
     * id of DEFAULT_GROUP rather than a per-server config. All other storage ways, and any
     * throwable, yield the failure result.
     */
    public Map<String, Object> modifyConfigNacos(String configOptionName, String value) {
        try {
            Map<String, Object> rs = new HashMap<>();
            ConfigOption configOption = configOptions.get(configOptionName);
            ConfigFile configFile = configOption.getConfigFile();
            if (configOption.getCanModify() == 0) {//不可以修改
                return toRs("\u6b64\u914d\u7f6e\u9879\u7981\u6b62\u4fee\u6539", false);
            }
            if (configOption.getCiphertext() == 1) {//值 加密
                value = RsaUtil.doFinal(value);
            }
            if (configFile.getFileStorageWay() == 2) {//nacos方式
                // Fetches a local properties copy of that data id, sets the key in it, and pushes
                // it back.
                String propPath = NacosUtil.getProp("DEFAULT_GROUP", "weaver.properties");
                PropUtil.putSafeProperties(propPath, configOption.getConfigMatch(), value);
                if (!NacosUtil.pushConfig("DEFAULT_GROUP", "weaver.properties", propPath)) {
                    return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25", false);
                } else {
                    return toRs("\u4fee\u6539\u914d\u7f6e\u6210\u529f", true);
                }
            } else {
                return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25", false);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25", false);
    }

    /**
     * Write path for options that belong to no server: the configured path is used unchanged, and
     * the target is local only when the IP equals this node's intranet IP. Only storage way 1 is
     * handled; anything else, or any throwable, returns the failure result.
     */
    public Map<String, Object> modifyConfigNoServer(String configOptionName, String value, String ip) {
        try {
            Map<String, Object> rs = new HashMap<>();
            ConfigOption configOption = configOptions.get(configOptionName);
            ConfigFile configFile = configOption.getConfigFile();
            if (configOption.getCanModify() == 0) {//不可以修改
                return toRs("\u6b64\u914d\u7f6e\u9879\u7981\u6b62\u4fee\u6539", false);
            }
            if (configOption.getCiphertext() == 1) {//值 加密
                value = RsaUtil.doFinal(value);
            }
            // Non-file storage ways skip this block and reach the failure return below.
            if (configFile.getFileStorageWay() == 1) {//文件方式
                String configMatch = configOption.getConfigMatch();
                String configVerify = configOption.getConfigValuesVerify();
                Map<String, String> configMatchReplace = configOption.getConfigMatchReplace();
                Map<String, String> configMatchSplit = configOption.getConfigMatchSplit();
                String filePath = configFile.getConfigPath();
                int fileType = configFile.getFileType();
                if (ip.equals(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())) {//案例是本机
                    return modifyConfig(value, configMatch, configMatchReplace, configMatchSplit, filePath, fileType, configVerify);
                } else {
                    return modifyConfigForRobot(value, configMatch, configMatchReplace, configMatchSplit, filePath, fileType, ip, configVerify);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25", false);

    }

    /**
     * Same as the three-argument form, except that the configured path is placed under
     * installlPath.
     */
    public Map<String, Object> modifyConfigNoServer(String configOptionName, String value, String ip, String installlPath) {
        try {
            Map<String, Object> rs = new HashMap<>();
            ConfigOption configOption = configOptions.get(configOptionName);
            ConfigFile configFile = configOption.getConfigFile();
            if (configOption.getCanModify() == 0) {//不可以修改
                return toRs("\u6b64\u914d\u7f6e\u9879\u7981\u6b62\u4fee\u6539", false);
            }
            if (configOption.getCiphertext() == 1) {//值 加密
                value = RsaUtil.doFinal(value);
            }
            if (configFile.getFileStorageWay() == 1) {//文件方式
                String configMatch = configOption.getConfigMatch();
                String configVerify = configOption.getConfigValuesVerify();
                Map<String, String> configMatchReplace = configOption.getConfigMatchReplace();
                Map<String, String> configMatchSplit = configOption.getConfigMatchSplit();
                // For example, installlPath "/opt/app" and configPath "conf/a.properties" give
                // "/opt/app/conf/a.properties" on Unix-like systems.
                String filePath = installlPath + File.separator + configFile.getConfigPath();
                int fileType = configFile.getFileType();
                if (ip.equals(AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE())) {//案例是本机
                    return modifyConfig(value, configMatch, configMatchReplace, configMatchSplit, filePath, fileType, configVerify);
                } else {
                    return modifyConfigForRobot(value, configMatch, configMatchReplace, configMatchSplit, filePath, fileType, ip, configVerify);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25", false);

    }

    /**
     * Sends a write to the robot service on the given IP, flattening the replace and split maps
     * into single parameters. The robot's data object is returned as this method's result map.
     */
    private Map<String, Object> modifyConfigForRobot(String value, String configMatch,
                                                     Map<String, String> configMatchReplace,
                                                     Map<String, String> configMatchSplit,
                                                     String filePath, int fileType, String ip
            , String configVerify) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("configMatch", configMatch);
        paramMap.put("filePath", filePath);
        paramMap.put("fileType", fileType);
        paramMap.put("value", value);
        if (configVerify != null) {
            paramMap.put("configVerify", configVerify);
        }
        // Flattening example: replace {"a":"b"} becomes parameter cmr_a=b, and split {"c":"d"}
        // becomes cms_c=d.
        if (configMatchReplace != null) {
            for (String key : configMatchReplace.keySet()) {
                paramMap.put("cmr_" + key, configMatchReplace.get(key));
            }
        }
        if (configMatchSplit != null) {
            for (String key : configMatchSplit.keySet()) {
                paramMap.put("cms_" + key, configMatchSplit.get(key));
            }
        }
        // Uses the same action name, service and timeout arguments as the remote reads.
        String response = HttpClient.doPostSecurity("modifyConfig", "e-monitor-robot-server",
                ip, paramMap, 1800000, 15000);
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            // JSONObject is a Map, so the robot's own msg and status come back unchanged. If data
            // is absent, null is returned.
            return result.getJSONObject("data");
        } else {
            return toRs("\u4ee3\u7406\u5f02\u5e38", false);
        }
    }

    /**
     * Local write. It copies the file to a timestamped backup first, checks the value against
     * configVerify, then writes according to fileType: 1 properties, 2 YAML, 3 XML, 4 regex over
     * plain lines. Any exception during the write restores the backup. Every outcome is returned
     * as a msg/status map.
     */
    public Map<String, Object> modifyConfig(String value, String configMatch, Map<String, String> configMatchReplace, Map<String, String> configMatchSplit, String filePath, int fileType, String configVerify) {
        Map<String, Object> rs = new HashMap<>();
        File configFileEntity = new File(filePath);
        // The backup goes under the web root's configTmp folder, named after the file with the
        // current millis appended (for example "a.properties" followed by the digits), so repeated
        // edits do not overwrite each other.
        File configFileEntityBak = new File(RuntimeUtil.getWebAppRootPath() + File.separator + "configTmp" + File.separator + configFileEntity.getName().replace("/", "_").replace("\\", "_") + System.currentTimeMillis());
        try {
            FileUtils.copyFile(configFileEntity, configFileEntityBak);
        } catch (IOException e) {
            logger.error("{} \u5907\u4efd\u5931\u8d25", configFileEntity);
            e.printStackTrace();
            return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25,\u5907\u4efd\u5931\u8d25", false);
        }
        try {
            // Verification happens after the backup but before any write, so a rejected value
            // leaves the file untouched.
            if (StringUtils.isNotEmpty(configVerify) && !matching(value, configVerify)) {//数据验证
                logger.error("\u4fee\u6539\u914d\u7f6e\u5931\u8d25,\u6570\u636e\u9a8c\u8bc1\u9519\u8bef");
                return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25,\u6570\u636e\u9a8c\u8bc1\u9519\u8bef", false);
            }
            // The replace and split maps are not consulted by any of these local writers.
            if (fileType == 1) {
                PropUtil.writeProperties(filePath, configMatch, value);
            } else if (fileType == 2) {
                YamlUtil.setProperty(filePath, configMatch, value);
            } else if (fileType == 3) {
                ModifyConfigUtil.setXmlConfigValue(filePath, configMatch, value);
            } else if (fileType == 4) {
                // Line-based edit: on each line only the first match of configMatch is considered,
                // and its group 1 is replaced by value. Lines with no match are copied unchanged.
                List<String> lines = FileUtil.getLineContend(configFileEntity, null);
                List<String> writeLines = new ArrayList<>();
                for (String line : lines) {
                    Matcher m = matchingToMatch(line, configMatch);
                    if (m != null) {
                        String tmp = m.group();
                        String tmp1 = m.group(1);
                        // Group offsets are made relative to the matched text. With configMatch
                        // "port=(\d+)", line "port=8080" and value "9090", group 1 spans offsets 5
                        // to 9 in "port=8080", which gives "port=9090". The pattern must have a
                        // capturing group.
                        String tmp3 = tmp.substring(0, m.start(1) - m.start()) + value + tmp.substring(m.end(1) - m.start());

                        String rsLine = line.replace(tmp, tmp3);
                        writeLines.add(rsLine);
                    } else {
                        writeLines.add(line);
                    }
                }
                FileUtil.writeToFile(filePath, writeLines);
            }
            // FileUtil.power is applied to the file after each successful write and before success
            // is reported.
            FileUtil.power(configFileEntity);
            return toRs("", true);
        } catch (Exception e) {
            logger.error("{} \u4fee\u6539\u5931\u8d25,\u8fd8\u539f", configFileEntity);
            e.printStackTrace();
            // Restores the pre-write copy. If even that copy fails, the result says so, and the
            // backup file is still in configTmp.
            try {
                FileUtils.copyFile(configFileEntityBak, configFileEntity);
            } catch (Exception e1) {
                logger.error("{} \u8fd8\u539f\u5931\u8d25", configFileEntity);
                e1.printStackTrace();
                return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25,\u8fd8\u539f\u5931\u8d25", false);
            }
            return toRs("\u4fee\u6539\u914d\u7f6e\u5931\u8d25,\u5df2\u8fd8\u539f", false);
        }
    }

    /**
     * Remote read: sends the match, the flattened cmr_/cms_ maps, the path and the file type to
     * the robot service. It returns its data string, or null when the response is empty.
     */
    private String getConfigValueForRobot(String configMatch, ConfigOption configOption, String filePath, int fileType, String ip) {
        Map<String, String> configMatchReplace = configOption.getConfigMatchReplace();
        Map<String, String> configMatchSplit = configOption.getConfigMatchSplit();
        // LinkedHashMap keeps the parameters in insertion order when they are sent.
        Map<String, Object> paramMap = new LinkedHashMap<>();
        paramMap.put("configMatch", configMatch);
        if (configMatchReplace != null) {
            for (String key : configMatchReplace.keySet()) {
                paramMap.put("cmr_" + key, configMatchReplace.get(key));
            }
        }
        if (configMatchSplit != null) {
            Set<String> keys = configMatchSplit.keySet();
            for (String key : configMatchSplit.keySet()) {
                paramMap.put("cms_" + key, configMatchSplit.get(key));
            }
        }
        paramMap.put("filePath", filePath);
        paramMap.put("fileType", fileType);

        String response = HttpClient.doPostSecurity("getConfigValue", "e-monitor-robot-server",
                ip, paramMap, 1800000, 15000);
        if (StringUtils.isNotEmpty(response)) {
            JSONObject result = JSON.parseObject(response);
            return result.getString("data");
        } else {
            return null;
        }
    }

    /**
     * Local read using the option's own replace and split maps; see the overload below.
     */
    public String getConfigValue(String configMatch, ConfigOption configOption, String filePath, int fileType) {
        Map<String, String> configMatchReplace = configOption.getConfigMatchReplace();
        Map<String, String> configMatchSplit = configOption.getConfigMatchSplit();
        return getConfigValue(configMatch, filePath, fileType, configMatchReplace, configMatchSplit);
    }

    /**
     * Reads the value for configMatch from a local file by fileType: properties key, YAML path,
     * XML lookup, or for type 4 the group 1 of the first line where the regex is found. Unknown
     * types, or no matching line, return null.
     */
    public String getConfigValue(String configMatch, String filePath, int fileType, Map<String, String> configMatchReplace, Map<String, String> configMatchSplit) {
        File configFileEntity = new File(filePath);

        if (fileType == 1) {
            return PropUtil.getProperties(filePath, configMatch);
        } else if (fileType == 2) {
            return (String) YamlUtil.getProperty(filePath, configMatch);
        } else if (fileType == 3) {
            return ModifyConfigUtil.getXmlConfigValue(filePath, configMatch);
        } else if (fileType == 4) {
            // Example: configMatch "port=(\d+)" finds "port=8080" inside "server.port=8080" and
            // returns "8080".
            List<String> lines = FileUtil.getLineContend(configFileEntity, null);
            for (String line : lines) {
                String rs = matchingToString(line, configMatch);
                if (rs != null) {
                    return rs;
                }
            }
        }
        return null;
    }

    /**
     * Returns true for a blank pattern. Otherwise the whole value must match: "\d+" accepts "123"
     * but rejects "12a".
     */
    private boolean matching(String toBeMatched, String verifyRegular) {
        if (StringUtils.isBlank(verifyRegular)) {
            return true;
        }
        // The pattern is compiled on every call; an invalid configValuesVerify throws, and
        // modifyConfig treats that as a failed write and restores the backup.
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);

        return m.matches();
    }

    /**
     * Finds the first occurrence anywhere in the line and returns capture group 1. A pattern with
     * no group throws.
     */
    private String matchingToString(String toBeMatched, String verifyRegular) {
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        if (!m.find()) {
            return null;
        }
        return m.group(1);
    }

    /**
     * Returns the matcher positioned on its first find, so callers can use group offsets. Returns
     * null when there is no match.
     */
    private Matcher matchingToMatch(String toBeMatched, String verifyRegular) {
        Pattern p = Pattern.compile(verifyRegular);
        Matcher m = p.matcher(toBeMatched);
        if (!m.find()) {
            return null;
        }
        return m;
    }

    /**
     * Builds the msg/status map that every modify path returns. Robot responses are expected in
     * the same shape.
     */
    private Map<String, Object> toRs(String msg, Boolean status) {
        Map<String, Object> rs = new HashMap<>();
        rs.put("msg", msg);
        rs.put("status", status);
        return rs;
    }
}
