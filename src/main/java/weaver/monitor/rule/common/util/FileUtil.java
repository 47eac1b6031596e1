/*
 * Static file helpers for a monitoring and installation tool: recursive suffix search, line- and
 * charset-aware reading, overwrite and append writers, MD5 of text or selected lines,
 * tab-separated dumps of JDBC query results, multipart upload and HTTP download, a
 * local-versus-pod version check, and a directory clean-up that leaves a record of what it
 * removed. Most methods are independent and hold no state. The exceptions are the static
 * JdbcTemplate used by both writeDBToFile overloads, and the write helpers, which share
 * createParentPath. The clean-up runs in a fixed order: cleanDirectory calls
 * deleteFilesInDirectory, which calls deleteFile for each file and gathers the deleted paths, and
 * createDeletionRecordFile writes that list once at the end.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.system.SystemUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DigestUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.multipart.MultipartFile;

import weaver.monitor.common.ActionType;
import weaver.monitor.k8s.K8s;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.commondetect.util.SharedUtility;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.util.LogUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.util.UtilFile;
import weaver.monitor.util.UtilShell;

public class FileUtil {

    private static final Logger logger = Logger.getLogger(FileUtil.class);

    /**
     * Fetched once from the Spring context when the class is first initialized, so the first use
     * of any FileUtil method triggers this lookup, even a method that never touches the database.
     */
    private static JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    /**
     * @param filepath
     * @param fileType：文件类型 .zip ,.etcpasswd
     * @param reuslt
     */
    public static void readfile(String filepath, String fileType, List<String> reuslt) {
        // Walks depth-first and adds the absolute path of each file whose name ends with fileType,
        // using a plain case-sensitive suffix test, so ".zip" matches "a.zip" but not "a.ZIP". A
        // plain file passed in directly is tested as well. Each recursive call has its own try, so
        // an exception ends only the directory being listed at that level, and paths already added
        // stay in reuslt.
        try {
            File file = new File(filepath);
            if (!file.isDirectory() && file.getName().endsWith(fileType)) {
                reuslt.add(file.getAbsolutePath());
            } else if (file.isDirectory()) {
                File[] filelist = file.listFiles();
                for (File f : filelist) {
                    if (!f.isDirectory() && f.getName().endsWith(fileType)) {
                        reuslt.add(f.getAbsolutePath());
                    } else if (f.isDirectory()) {
                        // Recursion shares the same result list, so calling twice with the same
                        // list adds each match twice.
                        readfile(f.getAbsolutePath(), fileType, reuslt);
                    }
                }

            }

        } catch (Exception e) {
            System.out.println("readfile()   Exception:" + e.getMessage());
        }
    }

    public static void copyFileToOther (String sourceFilePath, String newfilePath) {
        if (SystemUtils.IS_OS_WINDOWS) {
            try {
                // newfilePath is joined to the file name with no separator, so it must end with
                // one: "C:\out\" plus "a.zip" gives "C:\out\a.zip".
                UtilFile.copyFile(sourceFilePath, newfilePath + Paths.get(sourceFilePath).getFileName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // mv moves rather than copies, so on non-Windows systems the source path no longer
            // exists afterward. The destination is built the same way as in the Windows branch.
            UtilShell.getInstance().doLinuxShell(Arrays.asList("mv", sourceFilePath, newfilePath + Paths.get(sourceFilePath).getFileName()), new File(newfilePath), "", Long.valueOf(1 * 60 * 1000),"");
        }
    }

    /**
     * @param filepath
     * @param fileTypes：文件类型 .zip ,.etcpasswd
     * @param reuslt
     */
    public static void readfile(String filepath, String[] fileTypes, List<String> reuslt) {
        try {
            File file = new File(filepath);
            if (!file.isDirectory()) {
                for (String fileType : fileTypes) {
                    if (file.getName().endsWith(fileType)) {
                        reuslt.add(file.getAbsolutePath());
                        // The break stops a file that matches two suffixes, such as ".tar.gz" and
                        // ".gz", from being added twice.
                        break;
                    }
                }
            } else if (file.isDirectory()) {
                File[] filelist = file.listFiles();
                for (File f : filelist) {
                    if (!f.isDirectory()) {
                        for (String fileType : fileTypes) {
                            if (f.getName().endsWith(fileType)) {
                                reuslt.add(f.getAbsolutePath());
                                break;
                            }
                        }
                    } else if (f.isDirectory()) {
                        readfile(f.getAbsolutePath(), fileTypes, reuslt);
                    }
                }

            }

        } catch (Exception e) {
            System.out.println("readfile()   Exception:" + e.getMessage());
        }
    }

    /**
     * MD5加密字符串
     *
     * @param src 明文字符串
     * @return md5加密后的密文
     */
    public static String getMD5(String src) {
        // getBytes uses the platform default charset, so non-ASCII text can give different digests
        // on machines with different defaults. A null src throws NullPointerException.
        return DigestUtils.md5DigestAsHex(src.getBytes());
    }

    /**
     * 获取文件进行行筛选后的md5值
     *
     * @param start 从第几行开始加密
     * @param end   从第几行结束加密
     * @return md5加密后的密文
     */
    public static String getMD5InLine(File file, int start, int end) {
        // Lines are counted from 1 and the range includes both ends. For the lines "a b", "c", "d
        // e", "f" with start=2 and end=3, the text becomes "cd e", then "cde" once whitespace is
        // stripped, and that is what gets hashed. Reading stops at the first line past end.
        String text = "";
        List<String> list = new ArrayList<String>();
        try {
            int i = 0;//记录行号
            FileReader fr = new FileReader(file);         //建立FileReader对象，并实例化为fr
            BufferedReader bf = new BufferedReader(fr);   //建立BufferedReader对象，并实例化为br
            String str;
            // 按行读取字符串
            while ((str = bf.readLine()) != null) {
                i++;
                //开始计算部分
                if (i >= start && i <= end) {
                    // Lines are joined with nothing between them, so the split "ab"+"c" and the
                    // split "a"+"bc" produce the same digest.
                    text += str;
                }
                if (i > end) {
                    break;
                }
            }
            bf.close();
            fr.close();
        } catch (IOException e) {
            // After an IOException, the digest covers whatever text was gathered before the
            // failure.
            e.printStackTrace();
        }
        //去除空格及换行
        text = text.replaceAll("(\\s+)", "");
        String digestAsHex = DigestUtils.md5DigestAsHex(text.getBytes());
        return digestAsHex;
    }

    /**
     * 获取文件内容
     *
     * @param file      文件对象
     * @param chart     文件的编码
     * @return
     */
    public static List<String> getLineContend(File file, String chart) {
        // FileReader decodes with the platform default charset. Use getLineContendByChart to read
        // with a chosen encoding. A failure is printed, and the lines read so far are returned, so
        // a missing file gives an empty list.
        List<String> list = new ArrayList<String>();
        try {
            try {
                FileReader fr = new FileReader(file);         //建立FileReader对象，并实例化为fr
                BufferedReader bf = new BufferedReader(fr);   //建立BufferedReader对象，并实例化为br
                String str;
                // 按行读取字符串
                while ((str = bf.readLine()) != null) {
                    list.add(str);
                }
                bf.close();
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取文件内容(增加编码)
     *
     * @param file
     * @param chart
     * @return
     */
    public static List<String> getLineContendByChart(File file, String chart) {
        // Unlike getLineContend, any failure is rethrown wrapped in RuntimeException, so callers
        // never get a partial list. This covers a missing file, an unknown charset name and a read
        // error.
        List<String> list = new ArrayList<>();
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, chart);
            br = new BufferedReader(isr);
            String str = null;
            while ((str = br.readLine()) != null) {
                list.add(str);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Readers are closed from the outermost inward. A close failure is also rethrown, and
            // it replaces any exception already in flight.
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return list;
    }

    /**
     * 写入文件（覆盖方式）
     *
     * @param fullPath
     * @param content
     * @return
     */
    public static boolean write(String fullPath, String content) {
        // Creates missing parent directories, then truncates and rewrites the file with content
        // encoded in the platform default charset. Any failure returns false instead of throwing.
        // A bare name such as "a.txt" has a null parent, which lands in the catch and returns
        // false.
        boolean success = false;
        try {
            File file = new File(fullPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(fullPath, false);
            fos.write(content.getBytes());
            fos.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 获取文件的内容
     *
     * @param file
     * @param chart
     * @return
     */
    public static String getContend(File file, String chart) {
        // RandomAccessFile.readLine turns each byte into one char. Re-encoding that string as
        // ISO-8859-1 gives back the raw bytes, which are then decoded with chart, so this
        // byte-based reader can still read UTF-8 or GBK text.
        List<String> list = new ArrayList<String>();
        StringBuilder result = new StringBuilder("");
        try {
            RandomAccessFile rf = new RandomAccessFile(file, "r");
            int i = 0;
            String tmp = null;
            while ((tmp = rf.readLine()) != null) {
                i++;
                String str = new String(tmp.getBytes("ISO-8859-1"), chart);
                // Every line, the last one included, gets the platform separator. The lines "x"
                // and "y" come back as "x\ny\n" on Linux, and original CRLF endings become the
                // local separator.
                result.append(str).append(System.lineSeparator());
            }
            try {
                rf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Errors are printed, and the text built so far is returned.
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 获取指定行的内容返回Map
     *
     * @param file
     * @param lines
     * @return
     */
    public static Map<Integer, String> readFileByLine(String file, List<Integer> lines) {
        // Uses the same byte-to-charset round trip as getContend, fixed to UTF-8. Keys are 1-based
        // line numbers taken from lines, and numbers past the end are simply absent: lines [1, 3]
        // on a two-line file give a map with only key 1. Any failure returns null instead of an
        // empty map, so callers must check for null.
        try {
            Map<Integer, String> map = new HashMap<>();
            RandomAccessFile rf = new RandomAccessFile(file, "r");
            String result = "";
            int i = 0;
            String tmp = null;
            boolean status = false;
            // The whole file is read, even after the highest requested line has been passed.
            while ((tmp = rf.readLine()) != null) {
                i++;
                String str = new String(tmp.getBytes("ISO-8859-1"), "utf-8");
                if (lines.contains(i)) {
                    map.put(i, str);
                }
            }
            try {
                rf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both lists go into path in the default charset. total is written first and overwrites;
     * context is then appended after it. An existing file is deleted before the rewrite.
     */
    public static void writeListToFile(List<String> context, List<String> total, String path) throws Exception {
        File file = new File(path);
        if (!file.exists()) {
            createParentPath(file);
            file.createNewFile();
        } else {
            file.delete();
        }

        // The first writeLines call truncates; the second passes append=true, so the file ends as
        // total's lines followed by context's lines.
        org.apache.commons.io.FileUtils.writeLines(file, total);
        org.apache.commons.io.FileUtils.writeLines(file, context, true);
    }

    /**
     * Replaces the file with one line per element. commons-io ends each line with the platform
     * separator and encodes in the default charset.
     */
    public static void writeToFile(String fullpath, List<String> contexts) throws IOException {
        File file = new File(fullpath);
        if (!file.exists()) {
            createParentPath(file);
            file.createNewFile();
        } else {
            // Deleting and then recreating the file, rather than truncating it, means a replaced
            // file gets default permissions. writeToFileByChartPreservePermissions is the variant
            // that keeps them.
            file.delete();
        }
        org.apache.commons.io.FileUtils.writeLines(file, contexts);
    }


    /**
     * 写入文件时指定编码
     *
     * @param fullpath 文件路径
     * @param chart    编码 utf-8 gbk gb2312...
     * @param contexts 文件内容
     * @throws IOException
     */
    public static void writeToFileByChart(String fullpath, String chart, List<String> contexts) throws IOException {
        // Same as writeToFile, except that lines are encoded with the charset named by chart, and
        // an unknown name makes commons-io fail.
        File file = new File(fullpath);
        if (!file.exists()) {
            createParentPath(file);
            file.createNewFile();
        } else {
            file.delete();
        }
        org.apache.commons.io.FileUtils.writeLines(file, chart, contexts);
    }

    /**
     * 写入文件时指定编码及权限，若文件存在取原文件权限
     *
     * @param fullpath 文件路径
     * @param chart    编码 utf-8 gbk gb2312...
     * @param contexts 文件内容
     * @throws IOException
     */
    public static void writeToFileByChartPreservePermissions(String fullpath, String chart,
                                                             List<String> contexts) throws IOException {
        // Overwrites the file in place instead of deleting it. The POSIX permissions are read
        // before the write and put back afterward, so a script with rwxr-x--- keeps its execute
        // bits. On Windows, or when the permissions can't be read, the write still happens and
        // only the restore is skipped.
        File file = new File(fullpath);
        Set<PosixFilePermission> originalPermissions = null;

        // 如果文件存在，获取原始权限信息
        if (file.exists() && !SystemUtil.getOsInfo().isWindows()) {
            try {
                originalPermissions = Files.getPosixFilePermissions(file.toPath());
            } catch (Exception e) {
                logger.warn("无法获取文件权限，使用默认方式: " + e.getMessage());
            }
        }

        // 如果文件不存在，创建父路径
        if (!file.exists()) {
            createParentPath(file);
        }

        // 写入文件内容
        org.apache.commons.io.FileUtils.writeLines(file, chart, contexts);

        // 恢复文件权限（仅在Windows系统上跳过）
        if (!CollectionUtils.isEmpty(originalPermissions) && !SystemUtil.getOsInfo().isWindows()) {
            try {
                Files.setPosixFilePermissions(file.toPath(), originalPermissions);
            } catch (Exception e) {
                logger.warn("恢复文件权限失败: " + e.getMessage());
            }
        }
    }

    /**
     * 追加内容
     *
     * @param fullpath
     * @param contexts
     * @throws IOException
     */
    public static void writeAppendToFile(String fullpath, List<String> contexts) throws IOException {
        // Appends after the existing content. commons-io creates the file and any missing parent
        // directories when the path does not exist. Lines use the platform separator and default
        // charset.
        File file = new File(fullpath);
        org.apache.commons.io.FileUtils.writeLines(file, contexts, true);
    }

    /**
     * 追加内容(指定编码)
     *
     * @param fullpath
     * @param encoding
     * @param contexts
     * @throws IOException
     */
    public static void writeAppendToFile(String fullpath, String encoding, List<String> contexts) throws IOException {
        // Same as the previous overload, but encodes with the given encoding name.
        File file = new File(fullpath);
        org.apache.commons.io.FileUtils.writeLines(file, encoding, contexts, true);
    }

    /**
     * 获取数据库查询的结果集写入文件（sql语句是本地库）
     *
     * @param sql
     * @param filepath
     */
    public static boolean writeDBToFile(String sql, String filepath) {
        // Runs sql on the shared JdbcTemplate and writes a tab-separated dump: a header of column
        // labels, then one line per row. For columns id and name with the row (1, "a"), the output
        // is "id\tname\t" and "1\ta\t", because every field, the last one included, is followed by
        // a tab and null values print as "null". An empty result writes nothing, leaves any old
        // file in place and returns false. A write failure also returns false, while a query
        // failure propagates as Spring's DataAccessException.
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
        if (list.size() > 0) {
            List<String> writeList = new ArrayList<>();
            // The header order comes from the first row's keys. Spring's queryForList keeps rows
            // in select-list order, and keyList fixes that order for every later row.
            Set<String> set = list.get(0).keySet();
            StringBuffer head = new StringBuffer();
            List<String> keyList = new ArrayList<>();
            set.forEach(s -> {
                head.append(s).append("\t");
                keyList.add(s);
            });
            writeList.add(head.toString());
            for (Map<String, Object> map : list) {
                StringBuffer clumn = new StringBuffer();
                for (String s : keyList) {
                    clumn.append(map.get(s)).append("\t");
                }
                writeList.add(clumn.toString());
            }
            File file = new File(filepath);
            // Any previous dump is removed first, so the file holds only this result.
            if (file.exists()) file.delete();
            createParentPath(file);
            try {
                file.createNewFile();
                org.apache.commons.io.FileUtils.writeLines(file, writeList);
                return true;
            } catch (IOException e) {
                return false;
            }
        } else
            return false;
    }

    /**
     * 获取数据库查询的结果集写入文件（sql语句是本地库）
     *
     * @param sql
     * @param filepath
     */
    public static boolean writeDBToFile(String sql, Object[] args, String filepath) {
        // Same as the overload above, but args are bound to the ? placeholders in sql in order, so
        // values are not pasted into the SQL text.
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, args);
        if (list.size() > 0) {
            List<String> writeList = new ArrayList<>();
            Set<String> set = list.get(0).keySet();
            StringBuffer head = new StringBuffer();
            List<String> keyList = new ArrayList<>();
            set.forEach(s -> {
                head.append(s).append("\t");
                keyList.add(s);
            });
            writeList.add(head.toString());
            for (Map<String, Object> map : list) {
                StringBuffer clumn = new StringBuffer();
                for (String s : keyList) {
                    clumn.append(map.get(s)).append("\t");
                }
                writeList.add(clumn.toString());
            }
            File file = new File(filepath);
            if (file.exists()) file.delete();
            createParentPath(file);
            try {
                file.createNewFile();
                org.apache.commons.io.FileUtils.writeLines(file, writeList);
                return true;
            } catch (IOException e) {
                return false;
            }
        } else
            return false;
    }

    /**
     * 递归创建路径下的父文件夹
     *
     * @param file
     */
    public static void createParentPath(File file) {
        // mkdirs creates every missing ancestor in one call. The recursive call then finds the
        // parent present and returns. A bare file name has no parent, so nothing is done.
        File parentFile = file.getParentFile();
        if (null != parentFile && !parentFile.exists()) {
            parentFile.mkdirs();
            createParentPath(parentFile);
        }
    }

    /**
     * k8s更新后nginx和pod内当前版本比较
     *
     * @return
     */
    public static Boolean compareVersion() throws IOException {
        // Reads version.txt under the e10-front server's nginx/build directory on this machine and
        // the same file inside that server's pod. Returns true only when the two match after
        // newlines are removed. A missing local file reads as "". An empty server list throws
        // IndexOutOfBoundsException.
        ServerInfoManager serverInfoManager = ServerInfoManager.getInstance(ActionType.UPGRADE);
        List<ServerInfo> serverInfos = serverInfoManager.getServerInfosByServerName("e10-front");
        ServerInfo serverInfo = serverInfos.get(0);
        // With an install path of "/data/x", this gives "/data/x/nginx/build/" on Linux.
        String installPath = SharedUtility.formatLinuxPath(serverInfo.getInstallPath()) + File.separator + "nginx" + File.separator + "build" + File.separator;
        String versionFilePath = installPath + "version.txt";

        //获取机器上的版本更新时间
        String read = weaver.monitor.rule.common.util.FileUtil.read(versionFilePath);

        // The server record is fetched again with ActionType.OTHER. The machine name used to reach
        // the pod comes from this second record, not from the UPGRADE one.
        serverInfoManager = ServerInfoManager.getInstance(ActionType.OTHER);
        serverInfos = serverInfoManager.getServerInfosByServerName("e10-front");
        serverInfo = serverInfos.get(0);
        String podVersionTime = K8s.K8S_FILE_TOOLS.readInPod("/opt/weapp/release/build/version.txt", serverInfo.getMachineInfo().getMachineName());
        // Newlines are stripped from both the pod output and the local file content before they
        // are compared.
        if(read.replace("\n","").equals(podVersionTime.replace("\n",""))) {
            return true;
        }
        return false;
    }

    /**
     * Creates or truncates dest and copies source with a single transferFrom starting at position
     * 0 for source's full size. If either stream can't be opened or the transfer throws, the error
     * is logged and false is returned.
     */
    public static boolean copyFileUsingFileChannels(String source, String dest) {
        boolean isCopy = false;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            isCopy = true;
        } catch (Exception e) {
            logger.error("Unexpected error occur at copyFileUsingFileChannels of FileUtil, cause: ", e);
        } finally {
            // Each channel is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                if (outputChannel != null) {
                    outputChannel.close();
                }
            } catch (IOException e) {
                logger.error("close outputChannel excepion at copyFileUsingFileChannels of FileUtil, cause: ", e);
            }
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
            } catch (IOException e) {
                logger.error("close inputChannel excepion at copyFileUsingFileChannels of FileUtil, cause: ", e);
            }
        }
        return isCopy;
    }


    /**
     * 创建目录
     *
     * @param path
     */
    public static void createDirs(String path) {
        // Creates the directory together with any missing ancestors. It does nothing when the path
        // already exists, even if it exists as a regular file.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 给予文件读写及执行权限
     *
     * @param file
     */
    public static void power(File file) {
        // Each single-argument setter changes only the owner's bit, so group and other permissions
        // stay as they were. The boolean results are not checked.
        file.setWritable(true);
        file.setReadable(true);
        file.setExecutable(true);
    }

    /**
     * 上传单个文件
     *
     * @param request
     * @param path
     * @return
     */
    public static boolean uploadFileSingle(HttpServletRequest request, String path, String licensecode) {
        // The request attribute "file" must already hold a MultipartFile. It is stored as
        // <licensecode>.license under path, or under InstallConstant.PACKAGE_PATH when path is
        // empty, replacing any file with that name. Returns false when the upload is missing or
        // empty, when the destination would fall outside the base directory, or when the transfer
        // fails.
        MultipartFile files = (MultipartFile) request.getAttribute("file");
        if (files == null) {
            return false;
        }
        // The stored name comes from licensecode, not from the uploaded file's own name.
        String fileName = licensecode + ".license";
        if (!files.isEmpty()) {
            String destPath = "";
            if (StringUtils.isNotEmpty(path)) {
                destPath = path + File.separator;
            } else {
                destPath = InstallConstant.PACKAGE_PATH;
            }
            File dest = new File(destPath + fileName);
            // Both paths are compared in canonical form, so a licensecode containing "../" that
            // would resolve outside destPath is refused before anything is written.
            if (!isInsideDirectory(new File(destPath), dest)) {
                return false;
            }
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }
            try {
                files.transferTo(dest);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }


    /**
     * 上传文件 *
     *
     * @param request *
     * @return
     */
    public static boolean uploadFile(HttpServletRequest request, String path) {
        // The attribute must hold a MultipartFile[]. Each part is stored under its client-supplied
        // original name. Processing stops at the first empty part, rejected path or failed
        // transfer and returns false, and parts already written stay on disk. Returns true only
        // when every part was stored.
        MultipartFile[] files = (MultipartFile[]) request.getAttribute("file");
        if (files == null || files.length == 0) {
            return false;
        }
        for (MultipartFile file : files) {
            String fileName = file.getOriginalFilename();
            if (!file.isEmpty()) {
                String destPath = "";
                if (StringUtils.isNotEmpty(path)) {
                    destPath = path + File.separator;
                } else {
                    destPath = InstallConstant.PACKAGE_PATH;
                }
                File dest = new File(destPath + fileName);
                // The original filename comes from the client. Names such as "../x" that
                // canonicalize outside destPath end the whole upload here.
                if (!isInsideDirectory(new File(destPath), dest)) {
                    return false;
                }
                if (!dest.getParentFile().exists()) {
                    dest.getParentFile().mkdirs();
                }
                try {
                    file.transferTo(dest);
                } catch (Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves ".", ".." and symlinks in both paths, then checks that the target starts with the
     * base. The separator added to the base keeps /data/pkg2/a from passing for base /data/pkg. A
     * target equal to the base itself fails. Canonicalization errors return false.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 网页下载指定路径文件 *
     *
     * @param path
     * @param response
     * @return
     */
    public static HttpServletResponse download(String path, HttpServletResponse response) {
        // Reads the whole file into memory, resets the response, and sends the bytes as an
        // application/octet-stream attachment named after the file. IO errors are logged, and the
        // same response object is returned either way, so the return value does not show whether
        // the send worked.
        try {
            // path是指欲下载的文件的路径。
            File file = new File(path);
            // 取得文件名。
            String filename = file.getName();

            filename.substring(".".lastIndexOf(filename) + 1).toUpperCase();

            // 以流的形式下载文件。
            byte[] buffer;
            // try-with-resources closes the file before the response is reset and written.
            try (InputStream fis = new BufferedInputStream(new FileInputStream(path))) {
                buffer = new byte[fis.available()];
                fis.read(buffer);
            }
            //清空response
            response.reset();
            // 设置response的Header
            response.addHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes()));
            // The length comes from file.length() at this moment, while the body is the buffer
            // read earlier.
            response.addHeader("Content-Length", "" + file.length());
            OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
            response.setContentType("application/octet-stream");
            toClient.write(buffer);
            toClient.flush();
            toClient.close();
        } catch (IOException ex) {
            logger.error("{}", ex);
        }
        return response;
    }


    /**
     * Returns "" for a blank name or a missing path. Otherwise it returns the file's bytes decoded
     * with the platform default charset. compareVersion relies on that "" for a missing file. A
     * read error is printed, not thrown.
     */
    public static String read(String filename) {
        if (org.apache.commons.lang3.StringUtils.isBlank(filename)) {
            return "";
        }
        File file = new File(filename);
        if (!file.exists()) {
            return "";
        }
        // The buffer is sized from file.length() and filled by a single read call.
        byte[] b = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new String(b);
    }


    /**
     * Lists entries of jdkPath (default InstallConstant.ECOLOGY_TOOLS) whose names start with
     * jdkName (default "jdk") and returns the first bare name listed, not a full path. Returns
     * null when nothing matches or the folder is missing. File.list has no set order, so with jdk8
     * and jdk11 both present either one may come back.
     */
    public static String getJdkFileName(String jdkName, String jdkPath) {
        if (org.springframework.util.StringUtils.isEmpty(jdkPath)) {
            jdkPath = InstallConstant.ECOLOGY_TOOLS;
        }
        if (org.springframework.util.StringUtils.isEmpty(jdkName)) {
            jdkName = "jdk";
        }
        File tools = new File(jdkPath);
        if (tools.exists() && tools.isDirectory()) {
            String finalJdkName = jdkName;
            String finalJdkPath = jdkPath;
            String[] jdks = tools.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Every entry is refused when the string jdkPath + jdkName, joined with no
                    // separator, names an existing directory.
                    if (!name.equals(finalJdkName) && !name.startsWith(finalJdkName) || new File(finalJdkPath + finalJdkName).isDirectory()) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });
            if (!ObjectUtils.isEmpty(jdks)) {
                return jdks[0];
            }
        }
        return null;
    }

    /**
     * Converts separators for the running OS and collapses runs of them. On Linux, "a\b//c"
     * becomes "a/b/c"; on Windows, "C:/x//y" becomes "C:\x\y". A null path gives "".
     */
    public static String formatPath(String path) {
        if (path == null) {
            return "";
        }
        String osname = System.getProperty("os.name").toLowerCase();
        if (osname.startsWith("windows")) {
            // The replacement is four backslashes in source because both Java string literals and
            // regex replacement text treat a backslash as an escape, so each match becomes one
            // backslash.
            path = path.replaceAll("/+", "\\\\");
            return path.replaceAll("\\\\+", "\\\\");
        } else {
            path = path.replaceAll("\\\\", "/");
            return path.replaceAll("/+", "/");
        }
    }

    /**
     * True only when both files exist and match byte for byte. Both are read fully into memory.
     * Errors while sizing or reading propagate as IOException.
     */
    public static boolean isFileCopySuccessful(String originalFilePath, String copiedFilePath) throws IOException {
        Path originalPath = Paths.get(originalFilePath);
        Path copiedPath = Paths.get(copiedFilePath);

        // 检查文件是否存在
        if (!Files.exists(originalPath) || !Files.exists(copiedPath)) {
            return false;
        }

        // 检查文件大小是否相等
        long originalSize = Files.size(originalPath);
        long copiedSize = Files.size(copiedPath);

        // Because && short-circuits, files of different lengths return false without their
        // contents being read.
        return originalSize == copiedSize && Arrays.equals(Files.readAllBytes(originalPath), Files.readAllBytes(copiedPath));
    }

    /**
     * Deletes every regular file under targetPath, going into subdirectories but leaving the
     * directories in place. It then writes delete_record.txt into the top directory, listing the
     * deleted absolute paths. A file path given directly is deleted on its own and no record is
     * written. A missing path is logged and ignored.
     */
    public static void cleanDirectory(String targetPath) {
        File target = new File(targetPath);
        if (!target.exists()) {
            LogUtil.writeLog("deleteFile", "", "目标路径不存在: " + targetPath);
            return;
        }

        List<String> deletedFiles = new ArrayList<>();

        if (target.isFile()) {
            deleteFile(target, deletedFiles);
        } else if (target.isDirectory()) {
            deleteFilesInDirectory(target, deletedFiles);
        }
        // 生成删除记录文件
        if (!deletedFiles.isEmpty()) {
            createDeletionRecordFile(target, deletedFiles);
        }
    }

    /**
     * Only successful deletes are added to the list. Files that can't be removed are logged and
     * left out of the record.
     */
    private static void deleteFile(File file, List<String> deletedFiles) {
        if (file.delete()) {
            deletedFiles.add(file.getAbsolutePath());
            LogUtil.writeLog("deleteFile", "", "已删除文件: " + file.getAbsolutePath());
        } else {
            LogUtil.writeLog("deleteFile", "", "无法删除文件: " + file.getAbsolutePath());
        }
    }

    /**
     * A directory that listFiles can't read returns null and is skipped without a log entry.
     * delete_record.txt is skipped at every depth, so records in subdirectories survive, and the
     * top-level record is overwritten afterward.
     */
    private static void deleteFilesInDirectory(File directory, List<String> deletedFiles) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    // 跳过delete_record.txt文件
                    if (!file.getName().equals("delete_record.txt")) {
                        deleteFile(file, deletedFiles);
                    }
                } else if (file.isDirectory()) {
                    // 递归删除子目录中的文件
                    deleteFilesInDirectory(file, deletedFiles);
                }
            }
        }
    }

    private static void createDeletionRecordFile(File directory, List<String> deletedFiles) {
        if (directory.isFile()) {
            return; // 如果目标是文件，不生成日志
        }

        // The record is created after the deletes, so it never lists itself.
        File recordFile = new File(directory, "delete_record.txt");
        // FileWriter truncates, so the record holds only this run's deletions, written in the
        // platform default charset.
        try (FileWriter writer = new FileWriter(recordFile)) {
            writer.write("本次删除的文件列表:\n");
            for (String file : deletedFiles) {
                writer.write(file + "\n");
            }
            LogUtil.writeLog("deleteFile", "", "生成删除记录文件: " + recordFile.getAbsolutePath());
        } catch (IOException e) {
            LogUtil.writeErrorLog("deleteFile", "生成删除记录文件发生异常，原因：", e);
        }
    }


}
