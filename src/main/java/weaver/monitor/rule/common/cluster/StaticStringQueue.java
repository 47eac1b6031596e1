package weaver.monitor.rule.common.cluster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

import weaver.monitor.log.Logger;

/**
 * 分片上传的合并队列。每收到一个分片，上传方把分片文件的路径放入队列；构造时启动的合并线程按顺序取出分片，
 * 追加到目标文件 fileName 后删除分片。
 * <ul>
 * <li>start：有上传在进行；置为 false 且队列取空后合并线程结束</li>
 * <li>uploadEnd：最后一个分片已收到</li>
 * <li>mergeend：放入的分片都已合并完</li>
 * <li>fileName：目标文件</li>
 * </ul>
 */
public class StaticStringQueue {

    private static final Logger logger = Logger.getLogger(StaticStringQueue.class);

    public static volatile boolean start = false;
    public static volatile boolean uploadEnd = true;
    public static volatile boolean mergeend = true;
    public static volatile String fileName = "";

    private final LinkedBlockingQueue<String> queue;

    public StaticStringQueue(int capacity) {
        queue = new LinkedBlockingQueue<>(capacity);
        Thread merger = new Thread(this::merge, "StaticStringQueue-merge");
        merger.setDaemon(true);
        merger.start();
    }

    public void enqueue(String partFile) {
        mergeend = false;
        try {
            queue.put(partFile);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void clear() {
        queue.clear();
    }

    private void merge() {
        try {
            while (true) {
                String partFile = queue.poll(1, TimeUnit.SECONDS);
                if (partFile == null) {
                    if (!start) {
                        return;
                    }
                    continue;
                }
                try {
                    append(partFile);
                } catch (Exception e) {
                    logger.error("合并分片失败:{}", partFile, e);
                } finally {
                    mergeend = queue.isEmpty();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            mergeend = true;
        }
    }

    private static void append(String partFile) throws Exception {
        File part = new File(partFile);
        File target = new File(fileName);
        if (!part.isFile() || part.getCanonicalPath().equals(target.getCanonicalPath())) {
            return;
        }
        try (InputStream in = new FileInputStream(part); OutputStream out = new FileOutputStream(target, true)) {
            IOUtils.copy(in, out);
        }
        part.delete();
    }
}
