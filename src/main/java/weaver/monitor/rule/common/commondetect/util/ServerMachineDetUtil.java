/*
 * Runs server health checks for a monitoring report and returns risk messages grouped under
 * "error" and "warning". serverMachineDet is the entry point: it checks proxy reachability, pings
 * monitored and database hosts, and then handles each non-master node in turn. For each node it
 * checks SSH through ansible, runs free, df, top and iostat remotely via executeRemoteShell, and
 * checks middleware license expiry and clock drift. The static checkPath list, built once at class
 * load from install paths, tells the df parser which mount points count as service directories.
 * getDfh is a separate path that gathers df -h usage from a pod, the local host or an agent.
 */
package weaver.monitor.rule.common.commondetect.util;

import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.net.InetAddresses;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.bean.PageInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.exception.ApiErrorCode;
import weaver.monitor.exception.ApiException;
import weaver.monitor.k8s.K8s;
import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.cluster.MonitorAgentService;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.MachineDfInfo;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.util.ContainerUtil;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.JsonUtil;

/**
 * 服务器指标检测类,将检测项收集起来进入报告
 */
public class ServerMachineDetUtil {

    /**
     * Shared client used by serverMachineDet, pingDet and connectRobotDet to list the monitored
     * machines.
     */
    private static MonitorAgentService server = new MonitorAgentService();
    private static final Logger logger = Logger.getLogger(ServerMachineDetUtil.class);

    /**
     * First path segment of each server install path, deduplicated; the df -BG check matches mount
     * points against these entries by substring.
     */
    static List<String> checkPath;

    static {
        // Runs once, when the class is first loaded, so every check in this class sees the install
        // paths known at that moment.
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> allServerInfos = serverInfoManager.getAllServerInfos();
        checkPath = allServerInfos.stream().map(serverInfo -> {
            String installPath = serverInfo.getInstallPath();
            // An empty install path contributes "/", and every mount point contains "/", so in
            // that case every mount passes the df filter.
            if (StrUtil.isEmpty(installPath)) {
                return "/";
            }
            try {
                // Example: "/data/app/server" has slashes at 0 and 5, giving "data"; "opt" has no
                // slash and gives "/".
                int firstSlash = installPath.indexOf("/");
                if (firstSlash < 0) {
                    return "/";
                }
                int secondSlash = installPath.indexOf("/", firstSlash + 1);
                if (secondSlash < 0) {
                    // With only one slash the rest of the string is kept, so "/data" gives "data"
                    // and "weaver/app" gives "app".
                    return installPath.substring(firstSlash + 1);
                }
                return installPath.substring(firstSlash + 1, secondSlash);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception, so a bad path falls back to the root mount rather
            // than failing class loading.
            return "/";
        }).distinct().collect(Collectors.toList());
    }


    public static Map<String, List<String>> serverMachineDet() {
        // Windows and container deployments get an empty map with neither "error" nor "warning"
        // key, so callers must handle missing keys.
        if (SystemUtil.getOsInfo().isWindows() || ContainerUtil.isContainerDeploy() || ContainerUtil.isContainerEm()) { //平台windows，容器部署，容器数字员工,跳过该检测
            return new HashMap<>();
        }

        // Every machine except the one whose ip equals the local master ip; the master itself is
        // covered by pingDet and the time comparison baseline.
        List<String> ips = new ArrayList<>(); //除主节点外的机器ip
        List<Map<String, Object>> mapList = server.getAllMS();
        MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
        String masterIp = machineInfoManager.getLocalMachine().getIp();
        if (!CollectionUtils.isEmpty(mapList)) {
            ips = mapList.stream().filter(map1 -> !masterIp.equals(map1.get("ip"))).map(map1 -> (String) map1.get("ip")).collect(Collectors.toList());
        }

        //新容器化，单独校验代理连通性 --容器部署单独校验代理连通性问题
        List<String> errors = new ArrayList<>(connectRobotDet());

        // Warnings start with ping failures; per-node results are appended after them in node
        // order.
        List<String> warnings = new ArrayList<>(pingDet());

        //判断ssh连通情况，基于ansible，如果ansible不存在，则该指标无法执行
        boolean connSuccess;
        String checkLicenseInfo;//支持容器化获取中间件授权信息
        // The license check runs whether or not SSH works, because it goes through
        // MiddlewareContext rather than the shell.
        for (String ip : ips) {
            connSuccess = checkServerConn(ip);
            checkLicenseInfo = checkLicenseInfo(ip);
            // An unreachable node gets one SSH warning plus its license message and skips the
            // shell metrics, which would otherwise fail one by one.
            if (!connSuccess) {
                warnings.add(buildSshConnectWarning(ip));
                //只要是非容器化版本都需要检查中间件license 对于本地部署 只需要判断服务连通性即可
                if (StringUtils.isNotEmpty(checkLicenseInfo)) warnings.add(checkLicenseInfo);
                continue;
            }
            // Each metric command is a separate remote call; the two-argument overload adds
            // nothing if a command fails, since SSH was just confirmed.
            warnings.addAll(checkMachine(ip, "free -m"));
            warnings.addAll(checkMachine(ip, "df -BG"));
            warnings.addAll(checkMachine(ip, "top -n 1"));
            warnings.addAll(checkMachine(ip, "iostat -d -x"));
            //只要是非容器化版本都需要检查中间件license 对于本地部署 只需要判断服务连通性即可
            if (StringUtils.isNotEmpty(checkLicenseInfo)) warnings.add(checkLicenseInfo);
            //增加服务器时间校验，若与masterMonitor所在机器时间差超过5分钟，输出风险提示信息
            warnings.addAll(checkServerTime(ip));
        }

        //云调小版本工具类异步
        if (PlatformConfigHelper.isXC()) {
            // Started only on the XC platform after all checks; its outcome is not part of the
            // returned map.
            new XcUtils().updateToolJarsAsyn();
        }
        // LinkedHashSet drops repeated messages but keeps first-seen order; the error list is
        // returned without deduplication.
        HashSet<String> hashSet = new LinkedHashSet<>(warnings);
        List<String> warningList = new ArrayList<>(hashSet);
        Map<String, List<String>> map = new HashMap<>();
        map.put("error", errors);
        map.put("warning", warningList);
        return map;
    }

    /**
     * 容器化校验中间件授权信息 数字员工对中间件无校验
     */
    public static String checkLicenseInfo(String ip) {
        // An empty string means "no warning" throughout this method, so Tomcat platforms never
        // report license issues.
        if (PlatformConfigHelper.isTomcat()) return "";
        LicenseInfo midLicenseInfo = MiddlewareContext.getMidLicenseInfo(ip);
        String expiryDate = midLicenseInfo.getExpiryDate();
        // These sentinel expiry values mean a license that never expires.
        if (StringUtils.equals("-1", expiryDate) || StringUtils.equals("never", expiryDate) || StringUtils.equals("永久", expiryDate))
            return "";
        if (StringUtils.isNotEmpty(expiryDate)) {
            // 正则表达式匹配日期
            Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
            Matcher matcher = pattern.matcher(expiryDate);
            // find() takes the first yyyy-MM-dd substring anywhere in the value, so a date
            // followed by a time still yields its date part.
            if (matcher.find()) {
                String dateString = matcher.group();
                // 定义日期的格式
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                // 将字符串解析为 LocalDate 对象
                LocalDate date = LocalDate.parse(dateString, formatter);

                // 计算自当前日期起的天数差
                long daysBetween = ChronoUnit.DAYS.between(LocalDate.now(), date);
                // Days are counted from today to the expiry date, so a past date gives a negative
                // number.
                int day = 7; //判定即将过期的天数限制
                // 0 to 7 days left gives an "expires in N days" warning, more than 7 gives no
                // warning, and a negative value such as -3 reports "expired 3 days".
                if (daysBetween <= day && daysBetween >= 0) {
                    // Like every message in this class, it has three comma-separated parts:
                    // category, title with ip, then detail.
                    return "服务器," + ip + "中间件license还有" + daysBetween + "天过期!," + ip + "中间件license还有" + daysBetween + "天过期!";
                } else if (daysBetween > day) {
                    return "";
                } else {
                    return "服务器," + ip + "服务器中间件license已经过期" + Math.abs(daysBetween) + "天!,服务器中间件license已经过期" + Math.abs(daysBetween) + "天!";
                }

            } else {
                // A non-empty expiry value containing no date is reported the same way as a
                // missing one.
                return "服务器," + ip + "服务器中间件license过期时间无法查看," + ip + "服务器中间件license过期时间无法查看!";
            }
        } else {
            return "服务器," + ip + "服务器中间件license过期时间无法查看," + ip + "服务器中间件license过期时间无法查看!";
        }
    }

    /**
     * 指标方式服务器ssh连接检测,加锁执行
     *
     * @param host     服务器地址
     * @param userName 登录名(未使用)
     * @param password 密码(未使用)
     * @param port     端口(未使用)
     * @return 是否连通
     */
    public synchronized static boolean checkServerLogin(String host, String userName, String password, String port) {
        // Delegates to the ansible check and ignores user name, password and port; synchronized
        // makes concurrent callers run one at a time.
        return checkServerConn(host);
    }

    /**
     * 服务器检查
     * 服务器登录连接检查（基于ansible检测本地与远程服务器之间的连接是否正常）
     *
     * @return 是否连通，检测异常时返回false
     */
    private static boolean checkServerConn(String ip) {
        try {
            // Any exception from the ansible call is logged and turned into false, so the caller
            // reports an SSH warning instead of failing.
            return XcShellUtils.checkConnByAnsible(ip);
        } catch (Exception e) {
            logger.error("服务器SSH连接检测异常，ip：" + ip + "，error：" + e.getMessage());
            return false;
        }
    }


    /**
     * 检查服务器指标，命令执行失败时追加SSH连接异常提示
     * 1、主机剩余内存检测，执行检测命令（free -m）计算Mem:行的free和buff/cache之和检测ip 服务器内存是否过低
     * 2、磁盘空间检测，执行检测命令（df -BG）检测根分区及服务目录所在分区空间是否不足
     * 3、服务器负载、CPU使用率及等待占用CPU时间检测，执行检测命令（top -n 1），解析最近5分钟平均负载及%Cpu行的us、sy、id、wa
     * 4、磁盘IO利用率检测，执行检测命令（iostat -d -x）
     *
     * @return 风险提示信息
     */
    public static List<String> checkMachine(String host, String userName, String password, String port, String command) {
        // Passes true so a failed remote command produces an SSH warning; credentials and port are
        // not used.
        return checkMachine(host, command, true);
    }

    /**
     * 检查服务器指标，命令执行失败时不追加SSH连接异常提示
     *
     * @param host    服务器地址
     * @param command 检测命令
     * @return 风险提示信息
     */
    public static List<String> checkMachine(String host, String command) {
        return checkMachine(host, command, false);
    }

    /**
     * Picks the parser by the command string; null from executeRemoteShell means the command
     * itself failed, not that the output was empty.
     */
    private static List<String> checkMachine(String host, String command, boolean warnOnExecuteFailed) {
        List<String> result = new ArrayList<>();
        List<String> lines = executeRemoteShell(host, command);
        if (lines == null) {
            if (warnOnExecuteFailed) {
                result.add(buildSshConnectWarning(host));
            }
            return result;
        }
        for (String line : lines) {
            // In free -m output the Mem row reads "Mem: total used free shared buff/cache
            // available", so arr[3] is free and arr[5] is buff/cache.
            if ("free -m".equals(command)) {
                // 检查内存使用情况
                if (line.startsWith("Mem:")) {
                    String[] arr = line.split("\\s+");
                    // Example: free 200 plus buff/cache 250 gives 450 MB, below 500, so a
                    // low-memory warning is added.
                    int freeMem = Integer.parseInt(arr[3]) + Integer.parseInt(arr[5]);
                    if (freeMem < 500) {
                        result.add("服务器," + host + "服务器内存过低," + host + " 空闲内存为" + freeMem + "MB，已不足500MB");
                    }
                }
            } else if (command.contains("df -BG")) {
                // 检查磁盘使用情况
                if (line.contains("Filesystem") || line.contains("文件系统")) {
                    continue;
                }
                // df -BG columns are filesystem, size, used, available, use% and mount point; only
                // available and mount point are used.
                String[] arr = line.split("\\s+");
                String diskName = arr[0];
                String totalSize = arr[1];
                String usedSize = arr[2];
                String availableSize = arr[3];
                String usageRate = arr[4];
                String mountedOn = arr[5].trim();
                // Substring match, so a "data" entry matches "/data" as well as "/mnt/database".
                boolean isMatch = checkPath.stream().anyMatch(mountedOn::contains); //适用于自定义服务目录
                // Checks the root mount and service-directory mounts, and leaves out container
                // layers whose path contains "/docker/".
                if ((isMatch || "/".equals(mountedOn)) && !mountedOn.contains("/docker/")) {
                    // Available sizes carry a G suffix: "4G" splits to 4, which is at most 5, so a
                    // low-space warning is added.
                    if (Integer.parseInt(availableSize.split("G")[0]) <= 5) {
                        result.add("服务器," + host + "服务器 " + mountedOn + " 分区空间不足," + host + "服务器" + mountedOn + " 分区可用空间为" + availableSize + "，已不足5G");
                    }
                }
            } else if ("top -n 1".equals(command)) {
                if (line.contains("load average:")) {
                    // 检查负载情况
                    String[] fields = line.split("load average:")[1].trim().split(",");
                    double loadAvg5Min = Double.parseDouble(fields[1].trim());
                    if (loadAvg5Min > 50) {
                        result.add("服务器," + host + "服务器负载过高," + host + "服务器最近5分钟的平均负载为" + loadAvg5Min + "，已超过50");
                    }
                } else if (line.startsWith("%Cpu")) {
                    logger.info(line);
                    // 检查CPU使用情况
                    String[] fields = line.trim().split("\\s+");
                    double cpuUsage = parseCpuUsage(fields);
                    if (cpuUsage > 95) {
                        result.add("服务器," + host + "服务器CPU使用率过高," + host + "服务器CPU使用率为" + cpuUsage + "%，已超过95%");
                    }

                    // 检查等待占用CPU时间（wa）情况
                    double waitUsage = Double.parseDouble(fields[9].trim());
                    if (waitUsage > 30) {
                        result.add("服务器," + host + "服务器等待占用CPU时间过高," + host + "等待占用CPU时间百分比为" + waitUsage + "%，已超过30%");
                    }
                }
            } else if ("iostat -d -x".equals(command)) {
                // 检查磁盘IO情况
                if (StringUtils.isBlank(line) || line.startsWith("Linux") || line.startsWith("Device")) {
                    continue;
                }
                String[] fields = line.trim().split("\\s+");
                String deviceName = fields[0];
                // %util is the last column in every sysstat layout.
                double IOUsage = Double.parseDouble(fields[fields.length - 1]);
                // A device at 85.3% utilization is over the 80 limit and is reported by its device
                // name.
                if (IOUsage > 80) {
                    result.add("服务器," + host + "服务器" + deviceName + "磁盘利用率过高," + host + "服务器" + deviceName + "磁盘利用率为" + IOUsage + "%，已超过80%");
                }
            } else if ("date +%s".equals(command)) {
                result.add(line.trim());
            }
        }
        return result;
    }

    /**
     * Compares the remote epoch seconds with local time; for example, local 1000 against remote
     * 1400 is 400 seconds, over the 300-second limit, so a warning is added.
     */
    private static List<String> checkServerTime(String ip) {
        List<String> result = new ArrayList<>();
        List<String> lines = executeRemoteShell(ip, "date +%s");
        // A failed or empty command gives no message here; the SSH check is what reports
        // reachability.
        if (CollectionUtils.isEmpty(lines)) {
            return result;
        }
        // Uses the first non-blank output line, expected to be the number printed by date +%s.
        String dateStr = lines.stream().filter(StringUtils::isNotBlank).findFirst().orElse("");
        if (StringUtils.isBlank(dateStr)) {
            return result;
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(dateStr)) > 5 * 60) {
            result.add("服务器,服务器时间不同步," + ip + "与主节点时间差已超过5分钟");
        }

        return result;
    }

    private static List<String> executeRemoteShell(String host, String command) {
        // Runs the command on the remote host; the map's "success" flag and "msg" text carry the
        // outcome and output.
        Map<String, Object> result = CreateServerService.remoteExeShell(host, command, "serverMachineDet");
        // Anything other than Boolean TRUE counts as failure, including a missing flag, and the
        // whole response is logged for diagnosis.
        if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
            logger.info("服务器指标检测远程命令执行失败，ip：" + host + "，command：" + command + "，result：" + JSONObject.toJSONString(result));
            return null;
        }
        // A missing msg becomes "", which yields a list holding one empty line rather than null.
        String msg = result.get("msg") == null ? "" : result.get("msg").toString();
        // Splits on LF or CRLF so Windows-style line ends don't leave a trailing carriage return
        // on values.
        return Arrays.asList(msg.split("\\r?\\n"));
    }

    /**
     * Same three-part format used by every warning, so the report groups it under the server
     * category.
     */
    private static String buildSshConnectWarning(String ip) {
        return "服务器," + ip + "服务器SSH连接异常," + ip + ":SSH连接异常";
    }


    /**
     * cmd or shell 获取df -h，转成MachineDfInfo
     *
     * @throws Exception
     */
    public static List<MachineDfInfo> getDfh(MachineInfo machineInfo) throws Exception {

        // Rows with 0% usage are skipped, and usage is stored as a fraction, so "37%" becomes
        // 0.37; null means no data could be read.
        List<MachineDfInfo> result = new ArrayList<>();
        String ip = machineInfo.getIp();

        // Under the new container deployment every machine except the master node is read by
        // running df -h inside the pod named by the machine name, with a 10-second timeout.
        if (weaver.monitor.util.ContainerUtil.isNewContainerDeploy() && !"运维平台主节点".equals(machineInfo.getMachineName())) { //新容器化部署获取的代理的的df -h
            String resultstr = K8s.K8S_COMMON_TOOLS.doCommandInPod("df -h", machineInfo.getMachineName(), 10 * 1000);
            if (StringUtils.isEmpty(resultstr)) {
                // Empty pod output returns null rather than an empty list.
                return null;
            }
            String[] split = resultstr.split("\\n");
            for (String str : split) {
                if (!str.contains("Filesystem") && !str.contains("文件系统")) {
                    String[] arr = str.split("\\s+");
                    String diskName = arr[0];
                    String totalSize = arr[1];
                    String usedSize = arr[2];
                    String availableSize = arr[3];
                    String usageRate = arr[4];
                    String mountedOn = arr[5];
                    if (Integer.parseInt(usageRate.split("%")[0]) > 0) {
                        result.add(MachineDfInfo.builder().totalSize(totalSize).useParent(new BigDecimal(usageRate.split("%")[0]).divide(new BigDecimal(100))).usedSize(usedSize).mountedOn(mountedOn).build());
                    }
                }
            }
            return result;
        }

        // The master reads df -h from a local process, while other hosts are asked through their
        // agent.
        if (MachineInfoManager.getInstance().isMasterMonitor_ByIp(ip)) {
            Process process = Runtime.getRuntime().exec("df -h");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("Filesystem") || line.contains("文件系统")) {
                    continue;
                }
                String[] arr = line.split("\\s+");
                String diskName = arr[0];
                String totalSize = arr[1];
                String usedSize = arr[2];
                String availableSize = arr[3];
                String usageRate = arr[4];
                String mountedOn = arr[5];
                if (Integer.parseInt(usageRate.split("%")[0]) > 0) {
                    result.add(MachineDfInfo.builder().totalSize(totalSize).useParent(new BigDecimal(usageRate.split("%")[0]).divide(new BigDecimal(100))).usedSize(usedSize).mountedOn(mountedOn).build());
                }
            }
            reader.close();
        } else {
            Map<String, Object> req = new HashMap<String, Object>();
            // Asks the agent on the target ip to run df; the two timeouts are 100 minutes and 60
            // seconds in milliseconds.
            String respon = HttpClient.doPostSecurityByIp("DO_LINUXByDF", ip, req, 100 * 60 * 1000, 60 * 1000);
            Map<String, Object> resmap = null;
            try {
                // A parse failure is logged and leaves resmap null, which leads to a null return
                // below.
                resmap = JsonUtil.toObjectMap(respon);
            } catch (Exception e) {
                logger.error(">>>>解析代理自定义日志下载返回信息异常：" + e.getMessage());
            }
            String data = resmap == null ? null : (String) resmap.get("data");
            if (!weaver.monitor.rule.common.util.StringUtils.isEmpty(data)) {
                // The agent returns rows already in MachineDfInfo form, so no usage filtering is
                // applied to them.
                List<MachineDfInfo> list = JSONObject.parseArray(data, MachineDfInfo.class);
                return list;
            } else {
                return null;
            }
        }
        return result;
    }


    /**
     * 基于监控模块主节点以及监控模块代理、agent服务器节点和数据库服务器的ping检测
     * 服务器之间网络是否连通（检测本地与远程服务器相互之间网络是否连通、ip 主机无法ping通）
     *
     * @return 风险提示信息
     */
    public static List<String> pingDet() {
        List<String> result = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        // Only the first page of up to 100 monitored machines is pinged.
        PageInfo<MonitorInfo> pageInfo = server.getPageMS(null, 1, 100);
        if (!CollectionUtils.isEmpty(pageInfo.getContent())) {
            ips = pageInfo.getContent().stream().map(MonitorInfo::getIp).collect(Collectors.toList());
        }
        for (String ip : ips) {
            // Each ping is a blocking call, so unreachable hosts add their timeout to the total
            // run time.
            boolean isSuccess = NetUtil.ping(ip);
            if (!isSuccess) {
                result.add("服务器," + ip + "服务器Ping异常,主节点无法ping通" + ip + "子节点服务器");
            }
        }
        //数据库
        List<String> dataBaseIp = DatabaseDetUtil.getDataBaseIp();
        for (String ip : dataBaseIp) {
            boolean isIp;
            //仅检测IPv4地址
            try {
                // Only IPv4 literals are pinged; host names and IPv6 addresses make this throw or
                // fail the type test, and are skipped.
                InetAddress inetAddress = InetAddresses.forString(ip);
                isIp = inetAddress instanceof Inet4Address;
            } catch (Exception e) {
                isIp = false;
            }
            if (!isIp) {
                continue;
            }
            boolean isSuccess = NetUtil.ping(ip);
            if (!isSuccess) {
                result.add("服务器," + ip + "服务器Ping异常,主节点无法ping通" + ip + "数据库服务器");
            }
        }
        return result;
    }

    /**
     * 新容器化部署代理连通检测，代理不通时抛出异常
     *
     * @return 错误信息
     */
    public static List<String> connectRobotDet() {
        List<String> result = new ArrayList<>();
        List<String> ips = new ArrayList<>();
        // Takes the first page of up to 100 proxies from the new container deployment list.
        PageInfo<MonitorInfo> pageInfo = server.getPageMSForNewContainerDeploy(null, 1, 100);
        if (!CollectionUtils.isEmpty(pageInfo.getContent())) {
            ips = pageInfo.getContent().stream().map(MonitorInfo::getIp).collect(Collectors.toList());
        }
        for (String ip : ips) {
            Map<String, Object> params = new HashMap<String, Object>();
            // Posts "agentConnect" to the robot server for this ip with 5-second timeouts; a blank
            // response counts as unreachable.
            String resp = HttpClient.doPostSecurity("agentConnect", "e-monitor-robot-server", ip, params, 5 * 1000, 5 * 1000);
            // A single unreachable proxy throws ApiException, which ends serverMachineDet instead
            // of adding an error message.
            if (StringUtils.isBlank(resp)) throw new ApiException(ApiErrorCode.Internal.AGENT_ERROR, new Object[]{ip + "代理连通异常"});
        }
        // Returns an empty list when every proxy answers.
        return result;
    }


    /**
     * Takes us, sy and id from the split %Cpu row; for example, us 1.0, sy 0.5 and id 98.0 give
     * 1.5 × 100 / 99.5 ≈ 1.51%.
     */
    private static double parseCpuUsage(String[] fields) {
        double user = Double.parseDouble(fields[1]);
        double system = Double.parseDouble(fields[3]);
        double idle = Double.parseDouble(fields[7]);
        return (user + system) * 100.0 / (user + system + idle);
    }
}
