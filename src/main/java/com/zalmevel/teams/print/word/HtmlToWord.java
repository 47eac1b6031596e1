package com.zalmevel.teams.print.word;

import com.zalmevel.teams.print.domain.FieldConversionConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

/**
 * Writes rich text (HTML) into a paragraph as styled runs, inserted after the placeholder run and
 * keeping its run properties. b/strong, i/em, u, s/strike/del and a CSS color are applied; br and
 * the end of a block element (p, div, li, h1-h6, tr) give a line break. Images given inline as
 * data:image/...;base64 are placed at the placeholder's image size; other images are left out.
 */
public class HtmlToWord {

    private static final Pattern COLOR = Pattern.compile("(?:^|;)\\s*color\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATA_IMAGE = Pattern.compile("^data:image/([a-zA-Z+]+);base64,(.+)$", Pattern.DOTALL);

    private final FieldConversionConfig config;
    private final XWPFParagraph para;
    private final CTRPr rPr;
    private int position;
    private boolean pendingBreak;
    private XWPFRun lastRun;

    private HtmlToWord(FieldConversionConfig config, XWPFParagraph para, XWPFRun run, int runIndex) {
        this.config = config;
        this.para = para;
        this.rPr = run.getCTR().getRPr();
        this.position = runIndex + 1;
    }

    public static void execute(String html, FieldConversionConfig config, XWPFParagraph para, XWPFRun run, int runIndex)
            throws IOException, InvalidFormatException {
        if (StringUtils.isEmpty(html)) {
            return;
        }
        org.jsoup.nodes.Document document = Jsoup.parse(html.replace("&lt;br>", "<br>"));
        new HtmlToWord(config, para, run, runIndex).write(document.body(), new Style());
    }

    private void write(Element element, Style style) throws IOException, InvalidFormatException {
        for (Node node : element.childNodes()) {
            if (node instanceof TextNode) {
                TextNode textNode = (TextNode) node;
                if (!textNode.isBlank()) {
                    writeText(textNode.text(), style);
                } else if (lastRun != null && isInline(node.previousSibling()) && isInline(node.nextSibling())) {
                    writeText(" ", style);
                }
            } else if (node instanceof Element) {
                Element child = (Element) node;
                String tag = child.tagName().toLowerCase();
                if ("br".equals(tag)) {
                    newRun().addBreak();
                    pendingBreak = false;
                } else if ("img".equals(tag)) {
                    writeImage(child.attr("src"));
                } else {
                    write(child, style.with(tag, child.attr("style")));
                    if (isBlock(tag) && lastRun != null) {
                        pendingBreak = true;
                    }
                }
            }
        }
    }

    private void writeText(String text, Style style) {
        XWPFRun run = newRun();
        run.setText(text);
        if (style.bold) {
            run.setBold(true);
        }
        if (style.italic) {
            run.setItalic(true);
        }
        if (style.underline) {
            run.setUnderline(UnderlinePatterns.SINGLE);
        }
        if (style.strike) {
            run.setStrikeThrough(true);
        }
        if (style.color != null) {
            run.setColor(style.color);
        }
    }

    private void writeImage(String src) throws IOException, InvalidFormatException {
        Matcher matcher = DATA_IMAGE.matcher(src == null ? "" : src.trim());
        if (!matcher.matches()) {
            return;
        }
        int pictureType = pictureType(matcher.group(1));
        if (pictureType < 0) {
            return;
        }
        byte[] bytes = Base64.getMimeDecoder().decode(matcher.group(2));
        newRun().addPicture(new ByteArrayInputStream(bytes), pictureType, "image." + matcher.group(1),
                Units.pixelToEMU(config.getImgWidth()), Units.pixelToEMU(config.getImgHeight()));
    }

    private XWPFRun newRun() {
        if (pendingBreak) {
            pendingBreak = false;
            newRun().addBreak();
        }
        XWPFRun run = para.insertNewRun(position++);
        if (rPr != null) {
            run.getCTR().setRPr(rPr);
        }
        lastRun = run;
        return run;
    }

    private static int pictureType(String format) {
        switch (format.toLowerCase()) {
            case "png":
                return Document.PICTURE_TYPE_PNG;
            case "jpg":
            case "jpeg":
                return Document.PICTURE_TYPE_JPEG;
            case "gif":
                return Document.PICTURE_TYPE_GIF;
            case "bmp":
                return Document.PICTURE_TYPE_BMP;
            default:
                return -1;
        }
    }

    private static boolean isInline(Node node) {
        if (!(node instanceof Element)) {
            return false;
        }
        String tag = ((Element) node).tagName().toLowerCase();
        return !isBlock(tag) && !"br".equals(tag);
    }

    private static boolean isBlock(String tag) {
        return "p".equals(tag) || "div".equals(tag) || "li".equals(tag) || "tr".equals(tag)
                || (tag.length() == 2 && tag.charAt(0) == 'h' && Character.isDigit(tag.charAt(1)));
    }

    private static class Style {
        private boolean bold;
        private boolean italic;
        private boolean underline;
        private boolean strike;
        private String color;

        private Style with(String tag, String css) {
            Style style = new Style();
            style.bold = bold || "b".equals(tag) || "strong".equals(tag);
            style.italic = italic || "i".equals(tag) || "em".equals(tag);
            style.underline = underline || "u".equals(tag);
            style.strike = strike || "s".equals(tag) || "strike".equals(tag) || "del".equals(tag);
            style.color = color;
            if (StringUtils.isNotEmpty(css)) {
                String lower = css.toLowerCase();
                style.bold = style.bold || lower.matches(".*font-weight\\s*:\\s*(bold|[6-9]00).*");
                style.italic = style.italic || lower.matches(".*font-style\\s*:\\s*italic.*");
                style.underline = style.underline || lower.matches(".*text-decoration[^;]*underline.*");
                style.strike = style.strike || lower.matches(".*text-decoration[^;]*line-through.*");
                Matcher matcher = COLOR.matcher(css);
                if (matcher.find()) {
                    String hex = toHex(matcher.group(1).trim());
                    if (hex != null) {
                        style.color = hex;
                    }
                }
            }
            return style;
        }

        private static String toHex(String value) {
            if (value.matches("#[0-9a-fA-F]{6}")) {
                return value.substring(1).toUpperCase();
            }
            if (value.matches("#[0-9a-fA-F]{3}")) {
                char[] c = value.substring(1).toUpperCase().toCharArray();
                return "" + c[0] + c[0] + c[1] + c[1] + c[2] + c[2];
            }
            Matcher rgb = RGB.matcher(value);
            if (rgb.matches()) {
                return String.format("%02X%02X%02X", Math.min(255, Integer.parseInt(rgb.group(1))),
                        Math.min(255, Integer.parseInt(rgb.group(2))), Math.min(255, Integer.parseInt(rgb.group(3))));
            }
            return null;
        }
    }
}
