/*
 * Handles the license files for the monitored machines: it stores uploads, checks expiry dates,
 * lists license data per machine and pushes files out to nodes. uploadLiceseFile writes an
 * uploaded file into the folder that holds MiddlewareContext.getLicensePath(). A non-blank result
 * from MiddlewareContext.checkLicense rejects the upload. pushMidLicense reads that same folder
 * and confirms that each target node has a file. It then hands off to pushMicroLicense for service
 * install paths and to CreateServerService for proxy nodes, and finally replaces the local copy.
 * getAllLicenseInfo and getLicenseInfoList query every machine in parallel, one pool thread each,
 * with a latch capped at three minutes. checkAllLicenseInfo runs checkLicenseInfo over the first
 * method's result.
 */
package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.executor.ExecutorFactory;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.HttpResponse;
import weaver.monitor.rule.common.cache.CacheManager;
import weaver.monitor.rule.common.cluster.CreateServerService;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.env.EnvHelper;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;
import weaver.monitor.rule.common.middleware.pojo.MidLicenseInfo;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.rule.common.util.ServerNameUtil;
import weaver.monitor.rule.common.util.StringUtils;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.rule.common.util.XcUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.ResponseUtil;

public class MidLicenseService {
    /**
     * The ip parameter picks the mode. With an empty ip, the upload is either one shared license
     * file or a zip holding one file per node. With an ip set, one file is saved as "<ip>_<license
     * file name>" next to the license path. Every failure returns code "-2" and a message. Before
     * anything is written, the monitor license folder is renamed with a timestamp suffix. When
     * isTomcat() is true, the method returns success without storing anything.
     */
    public HttpResponse uploadLiceseFile(HttpServletRequest request, Map<String, Object> requestBody) {
        if (PlatformConfigHelper.isTomcat()) {
            return HttpResponse.createInstance("tomcat无需license");
        }
        // The ip comes from a query parameter, and the file from the request attribute "file". If
        // the attribute is absent, the method returns the -2 failure below.
        String ip = request.getParameter("ip");
        MultipartFile files = (MultipartFile) request.getAttribute("file");
        if (files == null) {
            return ResponseUtil.fail("-2", "未读取到上传的文件");
        }
        // This is plain string concatenation, so the "upload/all" folder name is appended directly
        // to whatever LICENSE_PATH ends with.
        String licenseDir = InstallConstant.LICENSE_PATH + "upload/all";
        // The suffix has fourteen digits, year down to second. It marks the folders that are moved
        // aside by the renames below.
        String yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String originalFilename = files.getOriginalFilename();
        if (StringUtils.isEmpty(ip)) {
            //旧的上传目录名称加上日期后缀
            for (String s : Arrays.asList(".exe", ".sh", ".js", ".ocx", ".bat", ".sh", ".cmd", ".py", ".vbs")) {
                // This check runs only in the empty-ip mode. Any name ending in one of the listed
                // extensions is rejected before anything on disk changes.
                if (originalFilename.endsWith(s)) {
                    return ResponseUtil.fail("-2", "请勿上传" + s + "后缀文件");
                }
            }
            // The old upload folder is renamed with the timestamp and then recreated empty. That
            // way the later listing of extracted files sees only the contents of this zip.
            File file = new File(licenseDir);
            file.renameTo(new File(licenseDir + yyyyMMddHHmmss));
            file.mkdirs();
        }
        // This is the folder that contains the active license file, and pushMidLicense later lists
        // its contents.
        String licenseDirInMonitor = Paths.get(MiddlewareContext.getLicensePath()).getParent().toString();
        //旧的license文件夹加上日期后缀表示停用
        new File(licenseDirInMonitor).renameTo(new File(licenseDirInMonitor + yyyyMMddHHmmss));
        //创建文件夹，并将文件放入此文件夹
        new File(licenseDirInMonitor).mkdirs();

        // This is the same test as isEmpty(ip): the shared-file and zip modes.
        if (!StringUtils.isNotEmpty(ip)) {
            //上传授权文件
            if (!originalFilename.endsWith(".zip")) {
                // A single non-zip file is written straight to the active license path. It is then
                // checked with an empty ip.
                String midLicensePath = MiddlewareContext.getLicensePath();
                try {
                    files.transferTo(new File(midLicensePath));
                    // A blank result means the file passed. Any text is an error message, and the
                    // just-written file is deleted so that it is not kept as active.
                    String ckresult = MiddlewareContext.checkLicense("", midLicensePath);
                    if (StringUtils.isNotBlank(ckresult)) {
                        LogUtil.writeLog("pushLicense", "", "授权检测不通过 " + ckresult);
                        XcUtils.deleteFile(midLicensePath);
                        return ResponseUtil.fail("-2", ckresult);
                    }
                } catch (Exception e) {
                    LogUtil.writeLog("pushLicense", "", "文件保存失败" + XcUtils.getExceptionString(e));
                    return ResponseUtil.fail("-2", "文件保存失败");
                }

            } else {
                //上传zip格式授权压缩包
                if (!originalFilename.endsWith(".zip")) {
                    return ResponseUtil.fail("-2", "请选择服务器或者上传zip格式授权压缩包!");
                }
                try {
                    // The zip is saved as license.zip and then extracted by a local shell command.
                    // "unzip -j" drops the folder paths, so every entry lands directly in
                    // licenseDir.
                    files.transferTo(new File(licenseDir + "/license.zip"));
                    //执行解压命令

                    XcShellUtils.doLinuxShellLocal("cd " + licenseDir + ";unzip -j license.zip -d " + licenseDir);
                    // Every file whose name does not end in "zip" counts as a license. This is why
                    // the folder was recreated empty earlier.
                    File[] license = new File(licenseDir).listFiles(f -> !f.getName().endsWith("zip"));
                    if (license == null || license.length == 0) {
                        return ResponseUtil.fail("-2", "未在上传的license包中找到license文件");
                    }
                    List<String> licenseList = Arrays.stream(license).map(f -> f.getName()).collect(Collectors.toList());
                    // Each enabled machine needs a file whose name XcUtils.getIp maps to that
                    // machine's IP. For example, with enabled nodes A and B and a zip that holds
                    // only A's file, the call fails and names B.
                    List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
                    for (MachineInfo machineInfo : enableMachineInfo) {
                        Optional<String> first = licenseList.stream().filter(name -> StringUtils.equals(XcUtils.getIp(name), machineInfo.getIp())).findFirst();
                        if (!first.isPresent()) {
                            return ResponseUtil.fail("-2", machineInfo.getIp() + "节点license未在上传的license文件中找到");
                        }
                    }
                    //license包包含所有节点license 一次性校验，然后再替换
                    for (File file : license) {
                        String ckresult = MiddlewareContext.checkLicense("", file.getAbsolutePath());
                        if (StringUtils.isNotBlank(ckresult)) {
                            LogUtil.writeLog("pushLicense", "", file.getAbsolutePath() + "授权检测不通过 " + ckresult);
                            return ResponseUtil.fail("-2", ckresult);
                        }
                    }
                    for (File file : license) {
                        // Each file is copied into the active license folder under its extracted
                        // name. pushMidLicense later matches those names to IPs.
                        XcUtils.copyFile(file.getAbsolutePath(), new File(MiddlewareContext.getLicensePath()).getParent());
                    }

                } catch (Exception e) {
                    LogUtil.writeLog("pushLicense", "", "文件保存失败" + XcUtils.getExceptionString(e));
                    return ResponseUtil.fail("-2", "文件保存失败");
                }
            }

        } else {
            // Say the active license file is named L. Then ip X is saved as X_L in the same
            // folder.
            String midLicensePath = MiddlewareContext.getLicensePath();
            try {
                String name = new File(midLicensePath).getName();
                String s = Paths.get(midLicensePath).getParent().toString() + File.separator + ip + "_" + name;
                // Because the ip comes from the request, path segments such as ".." in it could
                // point outside the folder. After normalizing, the target must lie strictly inside
                // the license folder.
                Path licenseBase = Paths.get(midLicensePath).getParent().toAbsolutePath().normalize();
                Path target = Paths.get(s).toAbsolutePath().normalize();
                if (!target.startsWith(licenseBase) || target.equals(licenseBase)) {
                    LogUtil.writeLog("pushLicense", "", "文件保存失败 " + s);
                    return ResponseUtil.fail("-2", "文件保存失败");
                }
                files.transferTo(new File(s));
                // This check uses the given ip. A rejected file is deleted, and the folder stays
                // empty after the earlier rename.
                String ckresult = MiddlewareContext.checkLicense(ip, s);
                if (StringUtils.isNotBlank(ckresult)) {
                    LogUtil.writeLog("pushLicense", "", "授权检测不通过 " + ckresult);
                    XcUtils.deleteFile(s);
                    return ResponseUtil.fail("-2", ckresult);
                }
            } catch (Exception e) {
                LogUtil.writeLog("pushLicense", "", "文件保存失败" + XcUtils.getExceptionString(e));
                return ResponseUtil.fail("-2", "文件保存失败");
            }
        }

        return HttpResponse.createInstance("license保存成功");
    }
    //license授权检测

    public synchronized boolean checkLicenseInfo(String ip) {
        // Returns false only when the expiry text holds a yyyy-MM-dd date that is already past.
        // When isServicesTomcat() is true, it returns true without any query. The method is
        // synchronized, so calls on one instance run one at a time.
        if (PlatformConfigHelper.isServicesTomcat()) {
            return true;
        }
        // getMidLicenseInfo is queried fresh for each call. The values "永久", "-1" and "never"
        // count as permanent licenses.
        LicenseInfo midLicenseInfo = MiddlewareContext.getMidLicenseInfo(ip);
        String expiryDate = midLicenseInfo.getExpiryDate();
        //判断时间
        if (StringUtils.equals(expiryDate, "永久") || StringUtils.equals(expiryDate, "-1") || StringUtils.equals(expiryDate, "never")) {
            //永久license不计算
            LogUtil.writeLog("midlicense", "", "服务器," + ip + "服务器中间件license过期时间" + expiryDate + "  跳过检查");
            return true;
        }
        if (StringUtils.isNotEmpty(expiryDate)) {
            // find() takes the first yyyy-MM-dd substring anywhere in the text, so text around the
            // date still matches.
            Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
            Matcher matcher = pattern.matcher(expiryDate);
            if (matcher.find()) {
                String dateString = matcher.group();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                LocalDate date = LocalDate.parse(dateString, formatter);
                // The value is positive when the date lies ahead. A date three days ahead gives 3,
                // which logs a warning and returns true. Today gives 0, which is also a warning.
                // Yesterday gives -1, which logs "expired 1 day" and returns false.
                long daysBetween = ChronoUnit.DAYS.between(LocalDate.now(), date);

                // This is the warning window in days. Anything more than seven days ahead passes
                // silently.
                int day = 7;
                if (daysBetween <= day && daysBetween >= 0) {
                    LogUtil.writeLog("midlicense", "", "服务器," + ip + "中间件license还有" + daysBetween + "天过期!," + ip + "中间件license还有" + daysBetween + "天过期!");
                    return true;
                } else if (daysBetween > day) {
                    return true;
                } else {
                    LogUtil.writeLog("midlicense", "", "服务器," + ip + "服务器中间件license已经过期" + Math.abs(daysBetween) + "天!,服务器中间件license已经过期" + Math.abs(daysBetween) + "天!");
                    return false;
                }
            }
        }
        // Empty text, or text without a date, is only logged and still passes.
        LogUtil.writeLog("midlicense", "", "服务器," + ip + "服务器中间件license过期时间无法查看," + ip + "服务器中间件license过期时间无法查看!");
        return true;
    }

    /**
     * 检测所有节点中间件授权是否过期
     */
    public Boolean checkAllLicenseInfo() {
        // Any non-blank value of check_mid_lic in the install config switches the whole check off.
        String checkMidLic = PropUtil.getProperties(InstallConstant.INSTALL_CONFIG_PATH, "check_mid_lic");
        if (StringUtils.isNotBlank(checkMidLic)) {
            return true;
        }
        // An empty list passes. The first node that fails stops the loop. checkLicenseInfo queries
        // each IP again, one after another, after the parallel query.
        List<LicenseInfo> allLicenseInfo = getAllLicenseInfo();
        if (!CollectionUtils.isEmpty(allLicenseInfo)) {
            for (LicenseInfo licenseInfo : allLicenseInfo) {
                boolean succ = checkLicenseInfo(licenseInfo.getIp());
                if (!succ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each machine gets its own task. A task that throws adds a placeholder whose expiry, type and
     * customer are all "err", so failed nodes still appear in the list.
     */
    public List<LicenseInfo> getAllLicenseInfo() {
        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
        CopyOnWriteArrayList<LicenseInfo> licenseInfos = new CopyOnWriteArrayList<>();
        int size = machineInfos.size();
        //每个节点一个线程并发查询
        ExecutorService executor = ExecutorFactory.getFixedThreadPool("getLicenseInfoList", size);
        // The latch is counted down in finally, so every task releases it exactly once, whether it
        // succeeds or fails.
        CountDownLatch latch = new CountDownLatch(size);
        for (MachineInfo machineInfo : machineInfos) {
            executor.submit(() -> {
                String ip = machineInfo.getIp();
                try {
                    LicenseInfo midLicenseInfo = MiddlewareContext.getMidLicenseInfo(machineInfo.getIp());
                    licenseInfos.add(midLicenseInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.writeLog("midlicense", "", ip + "获取license信息失败" + XcUtils.getExceptionString(e));
                    LicenseInfo licenseInfo = LicenseInfo.builder()
                            .ip(ip)
                            .midType("err")
                            .expiryDate("err")
                            .customerName("err")
                            .build();
                    licenseInfos.add(licenseInfo);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // The wait ends after three minutes even if tasks are still running. The list then
            // holds only the entries that finished by then.
            latch.await(3, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This interrupts any task still running, so no entry is added after the list is read.
        executor.shutdownNow();
        //按过期时间排序
        try {
            // If sorting throws, the unsorted list is returned instead and the error is logged.
            List<LicenseInfo> sortLicenseInfoByExpiryDate = sortLicenseInfoByExpiryDate(licenseInfos);
            return sortLicenseInfoByExpiryDate;
        } catch (Exception e) {
            LogUtil.writeLog("midlicense", "", "license信息排序异常" + XcUtils.getExceptionString(e));
            return licenseInfos;
        }
    }
    /**
     * The sort order is: entries marked "err" first, then entries for which
     * XcUtils.formatLocalDate gives null, then everything else by absolute days from today.
     * stream().sorted keeps the original order when two entries tie.
     */
    private List<LicenseInfo> sortLicenseInfoByExpiryDate(List<LicenseInfo> licenseInfos) {
        LocalDate currentDate = LocalDate.now(); // 获取当前时间（仅日期部分）

        return licenseInfos.stream()
                .sorted((info1, info2) -> {
                    String expiry1 = StringUtils.trimToEmpty(info1.getExpiryDate());
                    String expiry2 = StringUtils.trimToEmpty(info2.getExpiryDate());

                    boolean isErr1 = "err".equalsIgnoreCase(expiry1);
                    boolean isErr2 = "err".equalsIgnoreCase(expiry2);

                    // 优先处理标记为 "err" 的数据，使其排在前面
                    if (isErr1 && !isErr2) {
                        return -1; // info1 在前
                    }
                    if (!isErr1 && isErr2) {
                        return 1; // info2 在前
                    }

                    // 仅对非 "err" 数据比较真实时间
                    LocalDate date1 = XcUtils.formatLocalDate(expiry1);
                    LocalDate date2 = XcUtils.formatLocalDate(expiry2);

                    // 异常数据排在前面
                    if (date1 == null && date2 != null) {
                        return -1; // info1 在前
                    }
                    if (date1 != null && date2 == null) {
                        return 1; // info2 在前
                    }
                    if (date1 == null && date2 == null) {
                        return 0; // 两者都是异常数据，视为相等
                    }

                    // 按与当前时间的时间差（绝对值）排序
                    long days1 = Math.abs(ChronoUnit.DAYS.between(currentDate, date1));
                    long days2 = Math.abs(ChronoUnit.DAYS.between(currentDate, date2));

                    return Long.compare(days1, days2);
                })
                .collect(Collectors.toList());
    }

    /**
     * currentPage starts at 1. When either paging value is missing, all machines are returned.
     * total is always the full machine count, taken before paging.
     */
    public HttpResponse getLicenseInfoList(Map<String, Object> requestBody) {
        Integer page = (Integer) requestBody.get("currentPage");
        Integer pageNum = (Integer) requestBody.get("pageSize");
        MidLicenseService.pageInfo pageInfoResult = new MidLicenseService.pageInfo();

        List<MachineInfo> machineInfos = MachineInfoManager.getInstance().getMachineInfos();
        pageInfoResult.setTotal(machineInfos.size());
        if (ObjectUtils.isNotEmpty(page) && ObjectUtils.isNotEmpty(pageNum)) {
            // Both bounds are clamped to the list size. With 25 machines and pageSize 10, page 2
            // gives items 10 to 19 and page 3 gives 20 to 24. Page 4 clamps to (25, 25), which is
            // empty.
            machineInfos = machineInfos.subList(Math.min((page - 1) * pageNum, machineInfos.size()), Math.min((page - 1) * pageNum + pageNum, machineInfos.size()));

        }
        LogUtil.writeLog("midlicense", "", "开始查询授权信息 " + machineInfos);
        CopyOnWriteArrayList<MidLicenseInfo> licenseInfos = new CopyOnWriteArrayList<>();
        int size = machineInfos.size();
        //每个节点一个线程并发查询
        ExecutorService executor = ExecutorFactory.getFixedThreadPool("getLicenseInfoList", size);
        CountDownLatch latch = new CountDownLatch(size);
        for (MachineInfo machineInfo : machineInfos) {
            executor.submit(() -> {
                // Each machine gets one MidLicenseInfo holding its license list. On failure, the
                // list holds a single "err" placeholder.
                MidLicenseInfo midLicenseInfo = new MidLicenseInfo();

                String ip = machineInfo.getIp();
                midLicenseInfo.setIp(ip);
                try {
                    List<LicenseInfo> midLicenseInfoList = MiddlewareContext.getMidLicenseInfoList(machineInfo.getIp());
                    midLicenseInfo.setList(midLicenseInfoList);
                    licenseInfos.add(midLicenseInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.writeLog("midlicense", "", ip + "获取license信息失败" + XcUtils.getExceptionString(e));
                    LicenseInfo licenseInfo = LicenseInfo.builder()
                            .ip(ip)
                            .midType("err")
                            .expiryDate("err")
                            .customerName("err")
                            .build();
                    List<LicenseInfo> midLicenseInfoList = new ArrayList<>();
                    midLicenseInfoList.add(licenseInfo);
                    midLicenseInfo.setList(midLicenseInfoList);
                    licenseInfos.add(midLicenseInfo);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            latch.await(3, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executor.shutdownNow();
        //按ip排序
        List<MidLicenseInfo> licenseInfoList = licenseInfos.stream().sorted(Comparator.comparing(MidLicenseInfo::getIp)).collect(Collectors.toList());
        // page and pageNum are echoed as they came in, which is null when no paging was requested.
        pageInfoResult.setPage(page);
        pageInfoResult.setPageNum(pageNum);
        pageInfoResult.setData(licenseInfoList);
        return HttpResponse.createInstance(pageInfoResult);
    }

    /**
     * machineIp empty means every node. The order of steps is: validate the stored files, push to
     * service install paths, push to proxy nodes, replace the local license, and clear the cached
     * warnings. The method is synchronized on the service instance.
     */
    public synchronized HttpResponse pushMidLicense(String machineIp) {
        if (PlatformConfigHelper.isServicesTomcat()) {
            LogUtil.writeLog("pushLicense", "", "tomcat无需发放中间件授权");
            return ResponseUtil.fail("-2", "tomcat无需发放中间件授权");
        }
        LogUtil.writeLog("pushLicense", "", "发送国产中间件license");
        String midLicensePath = MiddlewareContext.getLicensePath();
        List<MachineInfo> enableMachineInfo = MachineInfoManager.getInstance().getEnableMachineInfo();
        // The master is the enabled machine with this exact machine name. Without it, nothing is
        // pushed.
        Optional<MachineInfo> first = enableMachineInfo.stream().filter(m -> "运维平台主节点".equals(m.getMachineName())).findFirst();
        if (!first.isPresent()) {
            return ResponseUtil.fail("-2", "未查询到主节点");
        }
        // This lists the folder that uploadLiceseFile fills.
        File[] files = new File(midLicensePath).getParentFile().listFiles();
        if (files == null || files.length == 0) {
            String message = new File(midLicensePath).getParentFile().getAbsolutePath() + "未找到license文件";
            LogUtil.writeLog("pushLicense", "", message);
            return ResponseUtil.fail("-2", message);
        }
        // A single file is treated as the shared license, and no IP matching is done.
        if (files.length == 1) {
            if (!files[0].exists()) {
                String message = files[0].getAbsolutePath() + "不存在";
                LogUtil.writeLog("pushLicense", "", message);

                return ResponseUtil.fail("-2", message);
            }
        } else {
            // With several files, each target IP needs a file whose name getIp maps to it. For
            // example, files for A and B with enabled nodes A, B and C fail and name C. With
            // machineIp set, only that IP is checked.
            Set<String> ips = enableMachineInfo.stream().map(m -> m.getIp()).collect(Collectors.toSet());
            Set<String> fileNames = Arrays.stream(files).map(f -> XcUtils.getIp(f.getName())).collect(Collectors.toSet());
            if (StringUtils.isNotEmpty(machineIp)) {
                ips.clear();
                ips.add(machineIp);
            }
            List<String> collect = ips.stream().filter(ip -> !fileNames.contains(ip)).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                String message = String.join(",", collect) + "节点未找到对应的license文件!";
                LogUtil.writeLog("pushLicense", "", message);
                return ResponseUtil.fail("-2", message);
            }
        }

        //发送微服务license
        if (!pushMicroLicense("", machineIp)) {
            return ResponseUtil.fail("-2", "微服务license发送失败");
        }
        //发送代理节点license
        if (!new CreateServerService().pushLicense(machineIp)) {
            return ResponseUtil.fail("-2", "代理节点license发送失败");
        }
        // This flag picks the success message at the end, and it also gates the local replacement.
        boolean isMaster = MachineInfoManager.getInstance().isMasterMonitor_ByIp(machineIp);
        //运维平台在国产中间件时，替换中间件中的license文件；tomcat和fwcn中间件跳过
        if (!PlatformConfigHelper.isTomcat() && !PlatformConfigHelper.isFwcn()) {
            //录入节点为空或者录入节点是主节点 需要传输命令
            if (StringUtils.isEmpty(machineIp) || isMaster) {
                // The master's stored license, looked up by the master's IP, overwrites the
                // license path inside monitorMidPath.
                String midPath = PlatformConfigHelper.monitorMidPath;
                //主节点的license路径
                String licensePathByIp = MiddlewareContext.getLicensePathByIp(first.get().getIp());
                //中间件下的license路径
                String licensePathInMiddleware = MiddlewareContext.getLicensePathInMiddleware(midPath);
                //bes 需要删除相关文件
                if (PlatformConfigHelper.isBes() || PlatformConfigHelper.isBes955()) {
                    // For isBes() and isBes955(), these three files are deleted from the target
                    // folder before the copy.
                    String licenseDir = Paths.get(licensePathInMiddleware).getParent().toString();
                    for (String version : Arrays.asList("version", "bes.lic.txt", "bes.lic")) {
                        new File(licenseDir + File.separator + version).delete();
                    }
                }
                FileUtil.copy(new File(licensePathByIp), new File(licensePathInMiddleware), true);
                LogUtil.writeLog("pushLicense", "", String.format("主节点替换license：%s--->%s", licensePathByIp, licensePathInMiddleware));
                //pas需要使用命令上传
                if (PlatformConfigHelper.isPAS()) {
                    // For isPAS(), the copied file is also loaded through the server's asadmin
                    // command from its bin folder.
                    XcShellUtils.doLinuxShellLocal("cd " + midPath + "/bin;./asadmin -U admin -P primeton license upload -f " + licensePathInMiddleware, "pushLicense");
                    LogUtil.writeLog("pushLicense", "", String.format("主节点上传license到PAS：%s--->%s", licensePathByIp, licensePathInMiddleware));
                }
                if (PlatformConfigHelper.isBes() || PlatformConfigHelper.isBes955()) {
                    //bes license需要专门导入
                    String script = "cd " + PlatformConfigHelper.monitorMidPath + "/bin;./lmadm import-lic  --sourcepath=" + PlatformConfigHelper.monitorMidPath + "/license/bes.lic.txt";
                    // The import runs twice, once from bin and once from E10/bin. Each run is
                    // prefixed with exports that put jdkPath's bin first on PATH.
                    String script_node = "cd " + PlatformConfigHelper.monitorMidPath + "/E10/bin;./lmadm import-lic  --sourcepath=" + PlatformConfigHelper.monitorMidPath + "/license/bes.lic.txt";
                    String source_script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
                    String source_node_script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";export PATH=.:$JAVA_HOME/bin:$PATH;" + script_node;
                    XcShellUtils.doLinuxShellLocal(source_script, "pushLicense");
                    XcShellUtils.doLinuxShellLocal(source_node_script, "pushLicense");
                }
            }
        } else {
            // Nothing is copied locally when isTomcat() or isFwcn() is true. Only a log line is
            // written.
            LogUtil.writeLog("pushLicense", "", "主节点为" + PlatformConfigHelper.midType + "无需传输授权");
        }
        LogUtil.writeLog("pushLicense", "", "发送国产中间件license完毕");
        // This drops the cached warnings that contain the license text, so warnings shown before
        // the push disappear. The cache entry is read as a List<String>.
        List<String> warning = (List<String>) CacheManager.commonDetCache.getIfPresent("warning");
        if (!CollectionUtils.isEmpty(warning)) {
            warning = warning.stream().filter(w -> !w.contains("中间件license")).collect(Collectors.toList());
            CacheManager.commonDetCache.put("warning", warning);
        }
        if (isMaster) {
            return HttpResponse.createInstance("license发送成功,请后续选择合适时间重启运维平台及微服务");
        } else {
            return HttpResponse.createInstance("license发送成功,代理已重启，请后续选择合适时间重启微服务");
        }

    }

    /**
     * 根据任务id发放微服务的授权
     * 根据taskId查附属节点中的中间件
     * 根据已保存的license发送到对应的机器中替换授权
     */
    public boolean pushMicroLicense(String taskId, String machineIp) {
        // Every path through this method returns true. An exception ends the remaining pushes and
        // is only logged under "license". An empty taskId targets all server machines.
        try {
            LogUtil.writeLog("pushLicense", "", "开始发放微服务中间件使用的授权");
            if (PlatformConfigHelper.isServicesTomcat()) {
                LogUtil.writeLog("pushLicense", "", "tomcat无需发放中间件授权");
                return true;
            }
            List<Map<String, Object>> serverMachineList;
            if (StringUtils.isEmpty(taskId)) {
                serverMachineList = ServerMachineManager.getInstance().getServerMachineList();
            } else {
                serverMachineList = ServerMachineManager.getInstance().getServerMachineList(taskId);
            }
            // Rows without an install_path are skipped.
            serverMachineList = serverMachineList.stream().filter(s -> (s.get("install_path")) != null).collect(Collectors.toList());
            List<LicenseEntity> needPushList = new ArrayList<>();
            for (Map<String, Object> map : serverMachineList) {
                String machine_id = (String) map.get("machine_id");
                // With machineIp set, only rows whose machine_id maps to that IP are kept.
                if (StringUtils.isNotEmpty(machineIp)) {
                    MachineInfo machineInfoByIp = MachineInfoManager.getInstance().getMachineInfoById(machine_id);
                    if (!StringUtils.equals(machineInfoByIp.getIp(), machineIp)) {
                        continue;
                    }

                }
                String install_path = (String) map.get("install_path");
                // The path is split on "/" plus SERVERPATH as a regex. A path containing that
                // segment followed by more text gives two parts and is kept. A path without the
                // segment, or one that ends with it, gives one part and is skipped.
                String[] split = install_path.split("/" + InstallConstant.SERVERPATH);
                //安装路径不在服务目录下的跳过
                if (split.length > 1) {
                    //新部署方式的中间件在middleware目录下
                    if (PlatformConfigHelper.isNewDeployType()) {
                        // A custom mid path, when set, replaces the derived one. Otherwise the
                        // path comes from getE10ServerInstallPath, with "/middleware" added for
                        // the new deploy type.
                        needPushList.add(new LicenseEntity(machine_id, StringUtils.isBlank(PlatformConfigHelper.getCustomMidPath()) ? ServerNameUtil.getE10ServerInstallPath(install_path) + "/middleware" : PlatformConfigHelper.getCustomMidPath()));
                    } else {
                        needPushList.add(new LicenseEntity(machine_id, StringUtils.isBlank(PlatformConfigHelper.getCustomMidPath()) ? ServerNameUtil.getE10ServerInstallPath(install_path) : PlatformConfigHelper.getCustomMidPath()));
                    }
                }
            }
            if (needPushList.size() > 0) {
                // distinct() uses LicenseEntity equality on machine id and path. Several services
                // on one machine and path are therefore pushed only once.
                needPushList = needPushList.stream().distinct().collect(Collectors.toList());
            }
            for (LicenseEntity licenseEntity : needPushList) {
                String machine_id = licenseEntity.machineId;
                String install_path = licenseEntity.midPath;

                String ip = MachineInfoManager.getInstance().getMachineInfoById(machine_id).getIp();

                //获取中间件对应的授权
                String licensePath = MiddlewareContext.getLicensePathByIp(ip);
                // IPs with no stored license file are skipped.
                if (StringUtils.isEmpty(licensePath)) {
                    continue;
                }
                // A trailing separator is added before the in-middleware license path is resolved.
                // The target is then reduced to the folder that holds the license file.
                install_path = Paths.get(install_path).toString() + File.separator;
                // 中间件下license存在的路径,  复制文件需要目标文件夹
                String targetLicensePath = MiddlewareContext.getLicensePathInMiddleware(install_path);
                targetLicensePath = Paths.get(targetLicensePath).getParent().toString();
                //执行发放授权
                LogUtil.writeLog("pushLicense", "", ip + "开始发放微服务授权" + licensePath + "---" + targetLicensePath);
                //微服务是主节点需要使用复制
                boolean isMonitorMaster = MachineInfoManager.getInstance().isMasterMonitor(machine_id);
                // The monitor master receives the file by a local copy, and every other machine by
                // sendFileRemote. Both keep the stored file name, for example X_L.
                if (isMonitorMaster) {
                    // 如果是bes中间件的情况下，需要先删除授权文件
                    if (PlatformConfigHelper.isServicesBes() || PlatformConfigHelper.isServicesBes955()) {
                        // For isServicesBes() and isServicesBes955(), these three files are
                        // removed from the target folder first, locally on the master and by rm -f
                        // elsewhere.
                        for (String version : Arrays.asList("version", "bes.lic.txt", "bes.lic")) {
                            new File(targetLicensePath + File.separator + version).delete();
                        }
                    }
                    FileUtil.copy(new File(licensePath), new File(targetLicensePath), true);
                } else {
                    if (PlatformConfigHelper.isServicesBes() || PlatformConfigHelper.isServicesBes955()) {
                        for (String version : Arrays.asList("version", "bes.lic.txt", "bes.lic")) {
                            XcShellUtils.doLinuxShellRemote(ip, "rm -f " + targetLicensePath + File.separator + version);
                        }
                    }
                    XcShellUtils.sendFileRemote(ip, licensePath, targetLicensePath);
                }
                if (PlatformConfigHelper.isServicesPAS()) {
                    String middlewarePath = Paths.get(targetLicensePath).getParent().toString();
                    // The asadmin upload reads the file from the conf folder beside bin, under the
                    // middleware root.
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + middlewarePath + "/bin;./asadmin -U admin -P primeton license upload -f " + middlewarePath + "/conf/" + new File(licensePath).getName());
                }
                //tas替换
                if (PlatformConfigHelper.isServicesTAS()) {
                    // Every file under the middleware root that carries the active license name is
                    // overwritten with the pushed file. This must run before the mv below, which
                    // removes the pushed name.
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + targetLicensePath + ";find " + Paths.get(targetLicensePath).getParent().toString() + "/ -type f -name \"" + new File(MiddlewareContext.getLicensePath()).getName() + "\" -exec cp \"" + new File(licensePath).getName() + "\" {} \\; -print");
                }
                //替换
                if (EnvHelper.isAllContainer()) {
                    XcShellUtils.doLinuxShellRemote(ip, "cd " + targetLicensePath + ";find " + Paths.get(targetLicensePath).getParent().toString() + "/ -type f -name \"" + new File(MiddlewareContext.getLicensePath()).getName() + "\" -exec cp \"" + new File(licensePath).getName() + "\" {} \\; -print");
                }
                // The pushed file, for example X_L, is renamed to the active name L inside the
                // target folder.
                XcShellUtils.doLinuxShellRemote(ip, "cd " + targetLicensePath + ";mv -f " + new File(licensePath).getName() + " " + new File(MiddlewareContext.getLicensePath()).getName());
                //bes license需要专门导入，且bes的新旧部署类型的命令不一致
                if (PlatformConfigHelper.isServicesBes() || PlatformConfigHelper.isServicesBes955()) {
                    //bes license需要专门导入
                    String midPath = ServerNameUtil.getE10ServerInstallPath(install_path);
                    //新部署方式需要在路径后拼接上middleware才能找到lmadm命令
                    if (PlatformConfigHelper.isNewDeployType()) {
                        // The lmadm command lives under "/middleware" in the new deploy type.
                        midPath += "/middleware";
                    }
                    // The import runs from bin and again from E10Node/bin, both reading
                    // bes.lic.txt from the target folder.
                    String script = "cd " + midPath + "/bin;./lmadm import-lic  --sourcepath=" + targetLicensePath + "/bes.lic.txt";
                    String script_node = "cd " + midPath + "/E10Node/bin;./lmadm import-lic  --sourcepath=" + targetLicensePath + "/bes.lic.txt";
                    String source_script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
                    String source_node_script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";export PATH=.:$JAVA_HOME/bin:$PATH;" + script_node;
                    XcShellUtils.doLinuxShellRemote(ip, source_script, "pushLicense");
                    XcShellUtils.doLinuxShellRemote(ip, source_node_script, "pushLicense");
                }
                if (PlatformConfigHelper.isServicesBes955cloud()) {
                    String midPath = ServerNameUtil.getE10ServerInstallPath(install_path);
                    // Every lmadm found under the install path imports the pushed file under its
                    // stored name.
                    String script = "cd " + midPath + ";find " + midPath + " -name \"lmadm\" -type f -print0 | xargs -0 -I {} sh -c '{} import-lic --sourcepath=" + targetLicensePath + "/" + new File(licensePath).getName() + "'";
                    String source_script = "export JAVA_HOME=" + PlatformConfigHelper.jdkPath + ";export PATH=.:$JAVA_HOME/bin:$PATH;" + script;
                    XcShellUtils.doLinuxShellRemote(ip, source_script, "pushLicense");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.writeLog("license", "", "发放license出现异常" + XcUtils.getExceptionString(e));
        }
        return true;
    }

    /**
     * This is the envelope for getLicenseInfoList: total machines, the requested page and page
     * size, and the sorted per-machine data. equals and hashCode compare all four fields.
     */
    class pageInfo {
        Integer total;
        Integer page;
        Integer pageNum;
        Object data;

        public pageInfo() {
        }

        public Integer getTotal() {
            return this.total;
        }

        public Integer getPage() {
            return this.page;
        }

        public Integer getPageNum() {
            return this.pageNum;
        }

        public Object getData() {
            return this.data;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public void setPage(Integer page) {
            this.page = page;
        }

        public void setPageNum(Integer pageNum) {
            this.pageNum = pageNum;
        }

        public void setData(Object data) {
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MidLicenseService.pageInfo)) return false;
            final MidLicenseService.pageInfo other = (MidLicenseService.pageInfo) o;
            // canEqual lets a subclass refuse equality, which keeps equals symmetric.
            if (!other.canEqual((Object) this)) return false;
            final Object this$total = this.getTotal();
            final Object other$total = other.getTotal();
            if (this$total == null ? other$total != null : !this$total.equals(other$total)) return false;
            final Object this$page = this.getPage();
            final Object other$page = other.getPage();
            if (this$page == null ? other$page != null : !this$page.equals(other$page)) return false;
            final Object this$pageNum = this.getPageNum();
            final Object other$pageNum = other.getPageNum();
            if (this$pageNum == null ? other$pageNum != null : !this$pageNum.equals(other$pageNum)) return false;
            final Object this$data = this.getData();
            final Object other$data = other.getData();
            if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof MidLicenseService.pageInfo;
        }

        @Override
        public int hashCode() {
            // This hash uses 59 as the multiplier and 43 for null fields.
            final int PRIME = 59;
            int result = 1;
            final Object $total = this.getTotal();
            result = result * PRIME + ($total == null ? 43 : $total.hashCode());
            final Object $page = this.getPage();
            result = result * PRIME + ($page == null ? 43 : $page.hashCode());
            final Object $pageNum = this.getPageNum();
            result = result * PRIME + ($pageNum == null ? 43 : $pageNum.hashCode());
            final Object $data = this.getData();
            result = result * PRIME + ($data == null ? 43 : $data.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "MidLicenseService.pageInfo(total=" + this.getTotal() + ", page=" + this.getPage() + ", pageNum=" + this.getPageNum() + ", data=" + this.getData() + ")";
        }
    }

    /**
     * This pairs a machine id with a middleware path. Its value equality lets pushMicroLicense
     * drop duplicate targets.
     */
    class LicenseEntity {
        String machineId;
        String midPath;

        public LicenseEntity(String machineId, String midPath) {
            this.machineId = machineId;
            this.midPath = midPath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LicenseEntity that = (LicenseEntity) o;
            return Objects.equals(machineId, that.machineId) && Objects.equals(midPath, that.midPath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(machineId, midPath);
        }
    }
}
