package com.zalmevel.teams.print;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.zalmevel.eteams.file.client.file.FileData;
import com.zalmevel.eteams.file.client.utils.FileStream;
import com.zalmevel.teams.print.domain.FieldConversionConfig;
import com.zalmevel.teams.print.util.NumberToDecimal;
import com.zalmevel.teams.print.util.date.DateUtils;
import com.zalmevel.teams.print.utils.PrintsHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weaver.monitor.rule.common.serviceInspection.util.WordUtil;

/**
 * The print library as its callers use it: filling a Word template, placeholder options, value
 * formatting, file streams and QR codes.
 */
class PrintTest {
    static final String AMOUNTS = "{\"isSubFormField\":true,\"componentKey\":\"Money\",\"contentList\":[{\"content\":\"1\"},{\"content\":\"2\"}]}";

    @Test
    void wordTemplateIsFilled(@TempDir File dir) throws Exception {
        File template = new File(dir, "t.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            doc.createParagraph().createRun().setText("Name: #{name}");
            doc.createTable(1, 1).getRow(0).getCell(0).setText("#{dt1.amount}");
            doc.write(out);
        }
        Map<String, String> params = new HashMap<>();
        params.put("name", "Alice");
        params.put("dt1.amount", AMOUNTS);

        XWPFDocument filled = WordUtil.fillWordDocument(params, template.getPath());

        assertEquals("Name: Alice", filled.getParagraphs().get(0).getText());
        assertEquals(List.of("1", "2"), filled.getTables().get(0).getRows().stream()
                .map(row -> row.getCell(0).getText()).collect(Collectors.toList()));
    }

    @Test
    void dataTableRowWithoutContentLeavesItsCellEmpty(@TempDir File dir) throws Exception {
        File template = new File(dir, "t.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(template)) {
            doc.createTable(1, 1).getRow(0).getCell(0).setText("#{dt1.name}");
            doc.write(out);
        }
        String names = "{\"isSubFormField\":true,\"componentKey\":\"Text\",\"contentList\":[{\"content\":\"a\"},{},{\"content\":\"c\"}]}";

        XWPFDocument filled = WordUtil.fillWordDocument(new HashMap<>(Map.of("dt1.name", names)), template.getPath());

        assertEquals(List.of("a", "", "c"), filled.getTables().get(0).getRows().stream()
                .map(row -> row.getCell(0).getText()).collect(Collectors.toList()));
    }

    @Test
    void placeholderOptionsAreParsed() {
        FieldConversionConfig config = new FieldConversionConfig("#{amount$[decimal:2,delimiter:true,imageSize:400*250]$}", "WORD");
        assertEquals("amount", config.getCellValue());
        assertEquals(2, config.getDecimal());
        assertTrue(config.isDelimiter());
        assertEquals(400, config.getImgWidth());
        assertEquals(250, config.getImgHeight());
    }

    @Test
    void valuesAreFormatted() {
        assertEquals("2024/03/05", DateUtils.format("2024-03-05", "yyyy/MM/dd"));
        assertEquals("1,234,567.89", NumberToDecimal.toDecimal("1234567.891"));
        assertEquals("3.0", PrintsHelper.findDataTableSum("dt1.r3.amount", Map.of("dt1.amount", AMOUNTS)));
        assertEquals("", PrintsHelper.findDataTableSum("amount", Map.of("dt1.amount", AMOUNTS)));
    }

    @Test
    void filesAreReadFromTheirUrl() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.txt", exchange -> {
            byte[] body = "file a".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.txt";
        try {
            FileStream stream = new FileStream(url);
            try (InputStream in = stream.getInputStreamByUrl()) {
                assertEquals("file a", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            stream.closeStream();
            FileData data = new FileData();
            data.setLoadUrl(url);
            try (InputStream in = data.getInputStream()) {
                assertEquals("file a", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals("file a", Files.readString(PrintsHelper.httpPostFile(url, "txt").toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void qrCodeHoldsTheLink() throws Exception {
        FieldConversionConfig config = new FieldConversionConfig("#{outer_chain_data}", "WORD");
        PrintsHelper.findChainData(config, "http://127.0.0.1/share/5");

        BufferedImageLuminanceSource image = new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(config.getImageByte())));
        assertEquals("http://127.0.0.1/share/5", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(image))).getText());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(config.getImageByte(), 4));
    }
}
