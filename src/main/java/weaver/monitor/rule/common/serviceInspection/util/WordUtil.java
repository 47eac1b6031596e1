/*
 * Fills a Word template on disk with string values and writes or releases the resulting POI
 * document. fillWordDocument validates its inputs, feeds the template stream to
 * WordAnalysisAndFill, replaces the tags and returns the still-open XWPFDocument. Callers then
 * pass that document to saveDocument and afterwards to closeDocument, because nothing here closes
 * it on success.
 */
package weaver.monitor.rule.common.serviceInspection.util;

import com.zalmevel.teams.print.word.WordAnalysisAndFill;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Word 文档工具
 * 负责加载模板并使用 WordAnalysisAndFill 填充数据
 */
public class WordUtil {

    private static final Logger log = LoggerFactory.getLogger(WordUtil.class);

    /**
     * 加载 Word 模板并填充数据
     *
     * @param convertParams 参数映射表
     * @param templatePath  Word 模板文件路径
     * @return Word 文档对象
     * @throws IOException 如果模板文件读取失败或填充失败
     */
    public static XWPFDocument fillWordDocument(
            Map<String, String> convertParams,
            String templatePath) throws IOException {

        // Declared outside the try so the catch and finally blocks can release them.
        InputStream is = null;
        XWPFDocument docx = null;
        try {
            // 参数验证
            if (convertParams == null || convertParams.isEmpty()) {
                // An empty map is rejected as well as null. These IllegalArgumentExceptions are
                // not IOExceptions, so they skip the catch block below and reach the caller
                // directly.
                throw new IllegalArgumentException("convertParams 不能为空");
            }
            if (templatePath == null || templatePath.trim().isEmpty()) {
                throw new IllegalArgumentException("templatePath 不能为空");
            }

            // 验证模板文件存在性
            File templateFile = new File(templatePath);
            // exists and canRead give separate messages. A directory path passes both checks and
            // fails when FileInputStream opens it.
            if (!templateFile.exists()) {
                throw new FileNotFoundException("模板文件不存在: " + templatePath);
            }
            if (!templateFile.canRead()) {
                throw new IOException("模板文件不可读: " + templatePath);
            }

            // 创建 WordAnalysisAndFill 对象进行数据填充
            WordAnalysisAndFill wt = new WordAnalysisAndFill(convertParams, null);

            // 打开文档
            is = new FileInputStream(templateFile);
            // The stream stays open while replaceAllTag reads it and is closed only in the finally
            // block.
            wt.openDocument(is);

            // 替换所有标记并获取填充后的文档
            docx = wt.replaceAllTag();

            // A null result becomes an IOException, so callers see one failure type for every fill
            // problem.
            if (docx == null) {
                log.error("WordAnalysisAndFill.replaceAllTag() 返回 null");
                throw new IOException("Word文档填充失败，返回null");
            }

            // 【调试】保存中间生成的文档用于排查问题
            File debugOutput = new File("/tmp/word_debug_" + System.currentTimeMillis() + ".docx");
            // Any failure while writing this extra copy is only logged, and the filled document is
            // still returned.
            try (FileOutputStream debugOut = new FileOutputStream(debugOutput)) {
                docx.write(debugOut);
                debugOut.flush();
                log.info("【调试】填充后的文档已保存到: {}, 大小: {} bytes", debugOutput.getAbsolutePath(), debugOutput.length());
            } catch (Exception e) {
                log.warn("保存调试文件失败", e);
            }

            log.info("Word文档填充完成");
            return docx;

        } catch (IOException e) {
            // 异常时关闭资源
            if (is != null) {
                // Only IOExceptions reach this point. The partly filled document is closed so the
                // caller never holds one that needs releasing.
                try {
                    is.close();
                } catch (IOException ex) {
                    // 忽略
                }
            }
            if (docx != null) {
                try {
                    docx.close();
                } catch (IOException ex) {
                    // 忽略
                }
            }
            // The original exception is rethrown unchanged after cleanup, and close errors are
            // dropped so they cannot mask it.
            throw e;
        } finally {
            // Runs on success as well, so the template stream is closed while the returned
            // document stays open.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // 忽略
                }
            }
        }
    }

    /**
     * 保存 Word 文档到指定文件路径
     *
     * @param docx Word 文档对象
     * @param outputPath 输出文件路径
     * @throws IOException 如果文件保存失败
     */
    public static void saveDocument(XWPFDocument docx, String outputPath)
            throws IOException {

        if (docx == null) {
            throw new IllegalArgumentException("docx 不能为空");
        }
        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new IllegalArgumentException("outputPath 不能为空");
        }

        // 确保输出目录存在
        File outputFile = new File(outputPath);
        File outputDir = outputFile.getParentFile();
        // Creates missing parent directories. The result of mkdirs is not checked, so a failure
        // shows up as the FileOutputStream error.
        if (outputDir != null && !outputDir.exists()) {
            outputDir.mkdirs();
        }

        // 使用 try-with-resources 确保资源关闭
        try (FileOutputStream fileOut = new FileOutputStream(outputFile)) {
            // FileOutputStream opens without append, so an existing file at outputPath is
            // replaced.
            docx.write(fileOut);
            fileOut.flush();
        }
    }

    /**
     * 关闭 Word 文档
     *
     * @param docx Word 文档对象
     */
    public static void closeDocument(XWPFDocument docx) {
        // Ignores null and swallows close errors, so cleanup code can call this without checks.
        if (docx != null) {
            try {
                docx.close();
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }
}
