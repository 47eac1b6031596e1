package weaver.monitor.rule.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmevel.eteams.file.client.config.FileSupportType;
import com.zalmevel.print.bean.domain.comment.PrtCommentData;
import com.zalmevel.teams.print.domain.FieldConversionConfig;
import com.zalmevel.teams.print.utils.PrintCoreFileUtil;
import com.zalmevel.teams.print.utils.PrintsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.serviceInspection.util.WordUtil;

/**
 * The print library with the print platform's services of the started program (data under
 * <monitor root>/print, ids 95xx).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PrintPlatformTest {
    static final File PRINT = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "print");

    @Test
    void printCountTagCountsLoggedPrints() throws Exception {
        FileUtil.writeUtf8String("9501\n9501\n9502\n", new File(PRINT, "log/PRINT.log"));
        File template = new File(PRINT, "a_count.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            doc.createParagraph().createRun().setText("Printed #{printCount} times");
            doc.write(out);
        }

        XWPFDocument filled = WordUtil.fillWordDocument(new HashMap<>(Map.of("dataId", "9501", "prtOperateType", "PRINT")), template.getPath());

        assertEquals("Printed 3 times", filled.getParagraphs().get(0).getText());
    }

    @Test
    void commentsOptionsAndFilesComeFromThePlatform() {
        FileUtil.writeUtf8String("[{\"nodeName\":\"审批\",\"userName\":\"A\",\"content\":\"同意\"},{\"nodeName\":\"审批\",\"userName\":\"B\",\"content\":\"OK\"},"
                + "{\"nodeName\":\"归档\",\"userName\":\"C\"}]", new File(PRINT, "comment/9503.json"));
        FieldConversionConfig node = new FieldConversionConfig();
        node.setCellValue("审批");
        assertEquals(List.of("A", "B"), PrintsHelper.queryNodeComment(Map.of("dataId", "9503", "userId", "1"), node, null).stream()
                .map(PrtCommentData::getUserName).collect(Collectors.toList()));
        node.setShowRecorder("last");
        assertEquals("OK", PrintsHelper.queryNodeComment(Map.of("dataId", "9503", "userId", "1"), node, null).get(0).getContent());

        FileUtil.writeUtf8String("[{\"valueKey\":\"1\",\"content\":\"红\"}]", new File(PRINT, "option/9504.json"));
        assertEquals("红", PrintsHelper.queryDetailsByValueKeysAndTemplateId(9504L, null).get(0).getContent());

        FileUtil.writeUtf8String("big", new File(PRINT, "file/9505/photo.jpg"));
        FileUtil.writeUtf8String("small", new File(PRINT, "file/9505/small/photo.jpg"));
        assertEquals("jpg", PrintsHelper.findImageType("9505", "photo"));
        assertEquals("small", new String(readAll(PrintCoreFileUtil.findFileDataByFileId(9505L, null).getInputStream())));
        assertEquals("big", new String(readAll(PrintCoreFileUtil.findFileDataByFileIdNew(9505L, null).getInputStream())));
    }

    @Test
    void fileTypesComeFromSettings() {
        assertEquals(List.of("mp4", "avi"), FileSupportType.videoFile());
    }

    static byte[] readAll(java.io.InputStream in) {
        return cn.hutool.core.io.IoUtil.readBytes(in);
    }
}
