package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * java 进程的线程栈（jstack）：采集，以及从采集到的文件中找出长时间运行的线程和 jsp 页面线程
 */
public class JstackHelper {
    private static final Logger logger = Logger.getLogger(JstackHelper.class);

    /**
     * 线程栈的一段：第一行 "线程名" ... 之后为状态和栈，直到空行
     */
    private static final Pattern THREAD_HEAD = Pattern.compile("^\"(.*?)\"");

    private JstackHelper() {
    }

    private static class JstackHelperHolder {
        private static final JstackHelper HOLDER = new JstackHelper();
    }

    public static JstackHelper getInstance() {
        return JstackHelperHolder.HOLDER;
    }

    public boolean jstack(int pid, File jstackFile) {
        if (jstackFile.getParentFile() != null) {
            jstackFile.getParentFile().mkdirs();
        }
        return JdkToolRunner.run(jstackFile, "jstack", "-l", String.valueOf(pid)) && jstackFile.length() > 0;
    }

    /**
     * 在 start 到 end 之间采集的每个线程栈文件中都处于运行（RUNNABLE）状态的线程名；没有文件时为空
     */
    public Set<String> getCommonThreadNamesRunInLastTime(Date start, Date end) {
        Set<String> common = null;
        for (File file : FileUtils.listFiles(new File(RuntimeUtil.getThreadInfoPath()), new String[]{"log"}, true)) {
            if (file.lastModified() < start.getTime() || file.lastModified() > end.getTime()) {
                continue;
            }
            Set<String> running = parseThreads(file).entrySet().stream().filter(thread -> thread.getValue().contains("java.lang.Thread.State: RUNNABLE"))
                    .map(Map.Entry::getKey).collect(Collectors.toSet());
            if (common == null) {
                common = running;
            } else {
                common.retainAll(running);
            }
        }
        return common == null ? new HashSet<>() : common;
    }

    /**
     * 线程栈文件中正在执行 jsp 页面（栈中有 _jsp）的线程名
     */
    public Set<String> getJspThreadNamesInJstackFile(File jstackFile) {
        return parseThreads(jstackFile).entrySet().stream().filter(thread -> thread.getValue().contains("_jsp"))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * 线程名及其线程栈文本
     */
    static Map<String, String> parseThreads(File jstackFile) {
        Map<String, String> threads = new LinkedHashMap<>();
        List<String> lines;
        try {
            lines = Files.readAllLines(jstackFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("读取线程栈{}失败", jstackFile.getAbsolutePath(), e);
            return threads;
        }
        String name = null;
        List<String> block = new ArrayList<>();
        for (String line : lines) {
            Matcher head = THREAD_HEAD.matcher(line);
            if (head.find()) {
                name = head.group(1);
                block = new ArrayList<>();
            }
            if (name != null) {
                if (line.trim().isEmpty()) {
                    threads.put(name, String.join("\n", block));
                    name = null;
                } else {
                    block.add(line);
                }
            }
        }
        if (name != null) {
            threads.put(name, String.join("\n", block));
        }
        return threads;
    }
}
