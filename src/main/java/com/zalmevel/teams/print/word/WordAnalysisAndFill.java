/*
 * Fills a Word template in place: it scans headers and footers (when enabled), body paragraphs and
 * tables for #{...} placeholders, resolves each one through a FieldConversionConfig and the shared
 * params map, and writes the result back into the runs. replaceInParagraph drives the scan, joins
 * placeholders that Word split over several runs, and hands each tag to findReplValue.
 * findReplValue chooses between plain text, number or date formatting, option lists, comments and
 * data-table expansion. Data-table and comment tags grow the enclosing table with rows or cells,
 * using the WordInfoConfig that the table walkers fill with the current table, row, cell and run
 * range. openDocument must run before replaceAllTag, and one instance shares params and
 * bookmarkMap across every tag it fills.
 */
package com.zalmevel.teams.print.word;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.common.distribution.IdGenerator;
import com.zalmevel.common.form.component.base.ComponentConfig;
import com.zalmevel.common.form.component.base.ComponentType;
import com.zalmevel.common.i18n.label.SystemEnv;
import com.zalmevel.common.print.util.common.PrintUtil;
import com.zalmevel.common.print.util.common.json.JsonUtil;
import com.zalmevel.print.bean.domain.comment.PrtCommentData;
import com.zalmevel.print.bean.domain.fill.PrtFillFieldData;
import com.zalmevel.print.bean.domain.fill.PrtFillFieldDataDetail;
import com.zalmevel.print.bean.domain.fill.PrtFillFieldDataOption;
import com.zalmevel.print.core.util.FieldConversionConfigUtil;
import com.zalmevel.print.core.util.PrtAnalysisUtil;
import com.zalmevel.print.core.util.PrtEmployeeUtil;
import com.zalmevel.teams.domain.user.SimpleEmployee;
import com.zalmevel.teams.print.domain.CommonTable;
import com.zalmevel.teams.print.domain.FieldConversionConfig;
import com.zalmevel.teams.print.domain.PlaceholderType;
import com.zalmevel.teams.print.domain.log.PrintConversionType;
import com.zalmevel.teams.print.domain.template.TemplateTypeEnum;
import com.zalmevel.teams.print.utils.PrintsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Description: Core logic -- analysis and fill
 *
 */
public class WordAnalysisAndFill implements Serializable {

    private static final Logger log = LoggerFactory
            .getLogger(WordAnalysisAndFill.class);

    private static final long serialVersionUID = -8001263431566718990L;

    /**
     * Matches a complete placeholder: "#{", then the shortest non-empty text up to the first "}",
     * so "#{a}#{b}" gives two matches rather than one spanning both.
     */
    private static final Pattern PATTERN = Pattern.compile("#\\{.+?\\}",
            Pattern.CASE_INSENSITIVE);

    /**
     * Holds the data for the fill, keyed by the value FieldConversionConfig extracts from a tag.
     * The class also writes to this map: the constructor adds a cache key and findReplValue adds
     * queried node comments, so callers must pass a mutable map.
     */
    private final Map<String, String> params;

    /**
     * Maps each bookmark name to the JSON form of the FieldConversionConfig of its "second" tag.
     * It is filled during replaceAllTag and read back by the caller through getBookmarkMap.
     */
    private Map<String, Object> bookmarkMap;

    /**
     * Template being filled; only openDocument sets it, and replaceAllTag returns it after
     * modifying it in place.
     */
    private CustomXWPFDocument docx;


    /**
     * Header or footer being filled at the moment; replaceInHeader and replaceInFooter set it, and
     * nothing in this class reads it except the getter.
     */
    private XWPFHeaderFooter headerFooter;

    private SimpleEmployee employee;

    /**
     * A null value counts as false, so header and footer placeholders are filled only when this is
     * set to TRUE.
     */
    private Boolean enableHeaderFooterResolve;

    /**
     * Area label ("header", "footer" or "document") of the part being filled; nothing in this
     * class reads it except the getter.
     */
    private String currentOperatingArea;

    /**
     * Stores only params: host is discarded, and bookmarkMap and employee stay unset, unlike the
     * constructor that takes an employee.
     */
    @Deprecated
    public WordAnalysisAndFill(String host, Map<String, String> params) {
        this.params = params;
    }

    /**
     * Stores only params; host and formId are not kept, and bookmarkMap and employee stay unset.
     */
    @Deprecated
    public WordAnalysisAndFill(String host, String formId,
                               Map<String, String> params) {
        this.params = params;
    }

    @Deprecated
    public WordAnalysisAndFill(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Main constructor. The employee is used for the printer name, print counts, comment queries
     * and option lookups, and bookmarkMap starts out empty.
     */
    public WordAnalysisAndFill(Map<String, String> params, SimpleEmployee employee) {
        this.params = params;
        this.employee = employee;
        this.bookmarkMap = new HashMap<>(4);
        // Each construction writes a fresh value under "commentCacheKey" into the caller's map,
        // made unique with IdGenerator; the passed map must therefore accept puts.
        params.put("commentCacheKey", "Prt:WordFill:" + IdGenerator.generate());
    }

    public Map<String, Object> getBookmarkMap() {
        return bookmarkMap;
    }

    public void setBookmarkMap(Map<String, Object> bookmarkMap) {
        this.bookmarkMap = bookmarkMap;
    }

    public Boolean getEnableHeaderFooterResolve() {
        return enableHeaderFooterResolve;
    }

    public void setEnableHeaderFooterResolve(Boolean enableHeaderFooterResolve) {
        this.enableHeaderFooterResolve = enableHeaderFooterResolve;
    }

    public String getCurrentOperatingArea() {
        return currentOperatingArea;
    }

    public void setCurrentOperatingArea(String currentOperatingArea) {
        this.currentOperatingArea = currentOperatingArea;
    }

    public XWPFHeaderFooter getHeaderFooter() {
        return headerFooter;
    }

    public void setHeaderFooter(XWPFHeaderFooter headerFooter) {
        this.headerFooter = headerFooter;
    }

    /**
     * Creates a new matcher on each call, since a Matcher keeps state and PATTERN is shared by all
     * instances.
     */
    private static Matcher matcher(String str) {
        return PATTERN.matcher(str);
    }

    public void openDocument(InputStream is) {

        try {
            // A failure here is only logged and docx keeps its previous value; replaceAllTag reads
            // docx, so it needs a successful open first.
            this.docx = new CustomXWPFDocument(is);
        } catch (Exception e) {
            log.error("err", e);
        }
    }

    public XWPFDocument replaceAllTag() {
        try {
            // Boolean.TRUE.equals treats a null flag as false without unboxing it.
            boolean enableHeaderFooterResolve = Boolean.TRUE
                    .equals(getEnableHeaderFooterResolve());
            if (enableHeaderFooterResolve) {
                // Headers are filled before footers, and both before the body; each pass sets
                // headerFooter and currentOperatingArea for the part it is working on.
                replaceInHeader();
                replaceInFooter();
            }
        } catch (Exception e) {
            // Any failure in the header or footer pass aborts the whole fill as an unchecked
            // exception. Body paragraphs, by contrast, log their errors per run and carry on.
            throw new RuntimeException(e);
        }
        // Set after the header and footer passes, which may have left the value at "header" or
        // "footer".
        setCurrentOperatingArea("document");
        for (XWPFParagraph p : docx.getParagraphs()) {
            // Body paragraphs here sit outside tables, so isInTable is false and each paragraph
            // gets its own empty WordInfoConfig.
            replaceInParagraph(p, false, new WordInfoConfig());
        }
        List<XWPFTable> lstTables = docx.getTables();
        // Only top-level body tables are passed here; tables nested in cells are reached through
        // arrangementByTable.
        replaceInTable(lstTables);
        return this.docx;
    }

    private void replaceInFooter() {
        List<XWPFFooter> footerList = docx.getFooterList();
        for (XWPFFooter xwpfFooter : footerList) {
            // Footers are handled one at a time: paragraphs are filled as free text and tables
            // through replaceInTable, the same way as in the body.
            this.setHeaderFooter(xwpfFooter);
            this.setCurrentOperatingArea("footer");
            for (XWPFParagraph p : xwpfFooter.getParagraphs()) {
                replaceInParagraph(p, false, new WordInfoConfig());
            }
            List<XWPFTable> lstTables = xwpfFooter.getTables();
            replaceInTable(lstTables);
        }
    }

    private void replaceInHeader() {
        List<XWPFHeader> headerList = docx.getHeaderList();
        for (XWPFHeader xwpfHeader : headerList) {
            // Mirrors replaceInFooter for each header.
            this.setHeaderFooter(xwpfHeader);
            this.setCurrentOperatingArea("header");
            for (XWPFParagraph p : xwpfHeader.getParagraphs()) {
                replaceInParagraph(p, false, new WordInfoConfig());
            }
            List<XWPFTable> lstTables = xwpfHeader.getTables();
            replaceInTable(lstTables);
        }
    }

    /**
     * Walks every cell of each table and fills its placeholders with isInTable set, so data-table
     * and comment tags can add rows or cells to the table held in wic.
     */
    private void replaceInTable(List<XWPFTable> lstTables) {
        for (XWPFTable t : lstTables) {
            // One WordInfoConfig per table, shared by all of its cells. It carries the table, the
            // row and cell being filled, the run range of a split tag, and how many rows the
            // current template row has grown to.
            WordInfoConfig wic = new WordInfoConfig();
            List<XWPFTableRow> rows = t.getRows();
            wic.setHandleTable(t);
            for (int r = 0; r < rows.size(); r++) {
                // row need be added
                wic.setAddRow(1);
                // Merge markers collected through addCellMerge are kept per row.
                wic.setCellMerge(new ArrayList<>());
                wic.setRowIndex(r);
                XWPFTableRow row = rows.get(r);
                List<XWPFTableCell> cells = row.getTableCells();
                for (int c = 0; c < cells.size(); c++) {
                    wic.setCellIndex(c);
                    XWPFTableCell cell = cells.get(c);
                    int cellWidth;
                    try {
                        // Width is read before filling and written back afterwards; if the read
                        // throws, 0 is used and the width is left alone.
                        cellWidth = cell.getWidth();
                    } catch (Exception e) {
                        log.error("Weaver Print current table cell get width is " +
                                        "Error,Row Index is {},Cell Index is {}, errorMessage is {}",
                                r, c, e.getMessage(), e);
                        cellWidth = 0;
                    }
                    // 嵌套表格计算
                    if (CollectionUtils.isNotEmpty(cell.getTables())) {
                        // Nested tables are filled before this cell's own paragraphs. The depth
                        // argument 2 lets arrangementByTable handle this level and one more level
                        // below it.
                        arrangementByTable(cell.getTables(), 2);
                    }
                    String text = cell.getText();
                    wic.setCurrentCell(cell);
                    // A cell whose text mentions renderingMethod:html is filled from its first
                    // paragraph only, so paragraphs that htmlToWord appends to the cell are not
                    // scanned again.
                    if (PrintUtil.isNotEmpty(text) && text.contains("renderingMethod:html")) {
                        XWPFParagraph p = cell.getParagraphs().get(0);
                        this.replaceInParagraph(p, true, wic);
                    } else {
                        for (XWPFParagraph p : cell.getParagraphs()) {
                            // Paragraphs without text are skipped, so they are not touched at all,
                            // not even set to word-wrap.
                            if (StringUtils.isNotEmpty(p.getText())) {
                                this.replaceInParagraph(p, true, wic);
                            }
                        }
                    }
                    if (cellWidth != 0) {
                        // Re-applies the width read before filling as an absolute DXA value
                        // (twentieths of a point), holding the cell at its template width after
                        // text, runs or paragraphs were inserted.
                        cell.setWidth(String.valueOf(cellWidth));
                        cell.setWidthType(TableWidthType.DXA);
                    }
                }
            }
        }
    }

    /**
     * Runs the same cell walk as replaceInTable on tables nested in a cell, limited by depth.
     * Called with 2, it fills this level and recurses with 3; that call fills one more level and
     * recurses with 4, at which nothing more is filled.
     */
    private void arrangementByTable(List<XWPFTable> tables, int index) {
        if (index <= 3) {
            // Incremented once before the loop, so all sibling tables and their nested calls share
            // the same next depth.
            index += 1;
            for (XWPFTable t : tables) {
                // Each nested table gets its own WordInfoConfig, so row insertion by its data tags
                // targets the nested table, not the outer one.
                WordInfoConfig wic = new WordInfoConfig();
                List<XWPFTableRow> rows = t.getRows();
                wic.setHandleTable(t);
                for (int r = 0; r < rows.size(); r++) {
                    // row need be added
                    wic.setAddRow(1);
                    wic.setCellMerge(new ArrayList<>());
                    wic.setRowIndex(r);
                    XWPFTableRow row = rows.get(r);
                    List<XWPFTableCell> cells = row.getTableCells();
                    for (int c = 0; c < cells.size(); c++) {
                        wic.setCellIndex(c);
                        XWPFTableCell cell = cells.get(c);
                        int cellWidth;
                        try {
                            cellWidth = cell.getWidth();
                        } catch (Exception e) {
                            log.error("Weaver Print current table cell get width is " +
                                            "Error,Row Index is {},Cell Index is {}, errorMessage is {}",
                                    r, c, e.getMessage(), e);
                            cellWidth = 0;
                        }
                        // 嵌套表格计算
                        if (CollectionUtils.isNotEmpty(cell.getTables())) {
                            arrangementByTable(cell.getTables(), index);
                        }
                        String text = cell.getText();
                        wic.setCurrentCell(cell);
                        if (PrintUtil.isNotEmpty(text) && text.contains("renderingMethod:html")) {
                            XWPFParagraph p = cell.getParagraphs().get(0);
                            this.replaceInParagraph(p, true, wic);
                        } else {
                            for (XWPFParagraph p : cell.getParagraphs()) {
                                if (StringUtils.isNotEmpty(p.getText())) {
                                    this.replaceInParagraph(p, true, wic);
                                }
                            }
                        }
                        if (cellWidth != 0) {
                            cell.setWidth(String.valueOf(cellWidth));
                            cell.setWidthType(TableWidthType.DXA);
                        }
                    }
                }
            }
        }
    }

    /**
     * replace the text in one block with recursion
     *
     * @param replaced text
     * @param para     paragraph
     * @return replaced text
     * @throws IOException
     * @throws InvalidFormatException
     */
    private String replaceInRunText(String replaced, XWPFParagraph para,
                                    XWPFRun run, int runIndex, boolean isInTable, WordInfoConfig wic)
            throws IOException, InvalidFormatException {
        // Ends the recursion once no complete placeholder remains; empty or null input comes back
        // unchanged.
        if (!PrintUtil.isNotEmpty(replaced) || !matcher(replaced).find()) {
            return replaced;
        }
        // Takes the first placeholder, and String.replace then swaps every identical copy of it.
        // Example: "#{a}-#{b}-#{a}" resolves a and gives "A-#{b}-A"; the next call then resolves
        // b.
        String tagString = findTagInfo(replaced);
        TagInfo tagInfo = findReplValue(tagString, para, run, runIndex, isInTable, wic);
        String replValue = tagInfo.getContent();
        String tempText = replaced.replace(tagString, replValue);
        // Recurses until nothing matches, so a replacement value that itself contains a
        // placeholder is resolved in a later round as well.
        return replaceInRunText(tempText, para, run, runIndex, isInTable, wic);
    }

    /**
     * <p>
     * Description: return replace value with tag info
     *
     * @param tagString tag information
     * @return replace info
     * @throws IOException
     * @throws InvalidFormatException
     */
    private TagInfo findReplValue(String tagString, XWPFParagraph para, XWPFRun run, int runIndex,
                                  boolean isInTable, WordInfoConfig wic)
            throws IOException, InvalidFormatException {
        // An empty tag, as findTagInfo returns when it finds nothing, resolves to an empty
        // TagInfo.
        if (PrintUtil.isEmpty(tagString)) {
            return new TagInfo();
        }
        // Parses the tag into its settings for the WORD template type; getCellValue gives the key
        // used to look up params from here on.
        FieldConversionConfig fieldConversionConfig = new FieldConversionConfig(tagString,
                "WORD");
        tagString = fieldConversionConfig.getCellValue();
        String bookmark = fieldConversionConfig.getBookmark();
        // "second" tags with a bookmark are not replaced here. Their config is recorded in
        // bookmarkMap under the bookmark, and the returned field type makes replaceInParagraph
        // skip the run, so the placeholder text stays in place.
        if (PrintUtil.isNotEmpty(bookmark) && "second".equals(fieldConversionConfig.getFieldType())) {
            if (PrtAnalysisUtil.isOperationNode(fieldConversionConfig) && params.containsKey("dataId")) {
                List<PrtCommentData> commentDataList = PrintsHelper.queryNodeComment(params,
                        fieldConversionConfig, employee);
                // Comment data is stored under the tag key only when that key is absent, so a
                // value already in params is not overwritten.
                if (PrintUtil.isNotEmpty(commentDataList) && !params.containsKey(tagString)) {
                    params.put(tagString, JSON.toJSONString(commentDataList));
                }
            }
            bookmarkMap.put(bookmark, JSON.toJSONString(fieldConversionConfig));
            TagInfo tagInfo = new TagInfo();
            tagInfo.setFieldType("second");
            return tagInfo;
        } else {
            // Checks run in a fixed order: sum, operation node, QR code, print date, printer,
            // print count, and only then the params lookup. A tag that matches an earlier check
            // never reaches the later ones.
            if (fieldConversionConfig.isSum()) {
                if (isInTable) {
                    // Inside a table, the cell is marked for merging in wic before the value is
                    // returned.
                    wic.addCellMerge();
                }
                // The sum comes from PrintsHelper over params and is then formatted by
                // findNumberCapital with the tag's settings.
                String content = PrintsHelper.findDataTableSum(tagString, params);
                return new TagInfo(PrintsHelper.findNumberCapital(content, fieldConversionConfig, null));
            }

            if (PrtAnalysisUtil.isOperationNode(fieldConversionConfig)) {
                if (isInTable) {
                    // Node comments are appended to the paragraph only inside a table; outside
                    // one, the tag just resolves to empty text.
                    handleOperationNode(para, run, fieldConversionConfig);
                }
                return new TagInfo();
            }

            if (fieldConversionConfig.isQrCode()) {
                // A fixed localized message is returned as the text in place of a QR code.
                return new TagInfo(SystemEnv.getHtmlLabelName(212428L, "该数据未开启外部分享，无法生成二维码！"));
            }

            if (PrtAnalysisUtil.isPrintDate(fieldConversionConfig)) {
                String content = PrtAnalysisUtil
                        .getPrintDateContent(fieldConversionConfig);
                return new TagInfo(content);
            }

            if (PrtAnalysisUtil.isPrinter(fieldConversionConfig)) {
                String content = PrtEmployeeUtil.getI18nUserName(employee);
                return new TagInfo(content);
            }

            if (PrtAnalysisUtil.isPrintCount(fieldConversionConfig)) {
                // The boolean tells queryPrintCount whether this operation is a print. It is set
                // by comparing params "prtOperateType" with PrintConversionType.PRINT, ignoring
                // case.
                Integer printCount = PrintsHelper
                        .queryPrintCount(
                                PrintConversionType.PRINT
                                        .toString()
                                        .equalsIgnoreCase(
                                                params.get("prtOperateType")),
                                params, employee);
                String content = PrintsHelper.convertToNumberCapital(printCount.toString(), fieldConversionConfig, null);
                return new TagInfo(content);
            }

            // From here the tag's key is looked up in params; an empty value and the literal text
            // "null" both give an empty result.
            if (params.containsKey(tagString)) {
                String tValue = params.get(tagString);
                if (PrintUtil.isEmpty(tValue) || "null".equals(tValue)) {
                    return new TagInfo();
                }
                //单选， 多选， 下拉， 下拉多选组件有肯能是复数String类型数据。所以无法转换为jsonObject
                if (JsonUtil.isJsonObj(tValue)) {
                    // JSON values carry a componentKey and content. The subform test comes first,
                    // so a subform field is expanded as a data table even when it also has a
                    // componentKey.
                    JSONObject dataJson = JSONObject.parseObject(tValue);
                    String subFormId = dataJson.containsKey("subFormId") ? dataJson.getString("subFormId") : "";
                    // A value counts as a subform field when isSubFormField is true, or when
                    // subFormId is non-empty and not the text "null" in any case.
                    if ((dataJson.containsKey("isSubFormField") && dataJson.getBoolean("isSubFormField"))
                            || (StringUtils.isNotEmpty(subFormId) && !"null".equalsIgnoreCase(subFormId))) {
                        TagInfo tagInfo = new TagInfo();
                        // inDataTable makes replaceInParagraph stop scanning this paragraph as
                        // soon as the table has been expanded.
                        tagInfo.setInDataTable(true);
                        tagInfo.setContent(dealWithDataTableByTable(para, tValue, fieldConversionConfig, wic));
                        return tagInfo;
                    }
                    if (isInTable) {
                        // Any non-subform value marks the current cell for merging when the tag
                        // sits in a table, whatever its component.
                        wic.addCellMerge();
                    }
                    String componentKey = dataJson.containsKey("componentKey") ? dataJson.getString("componentKey") : "";
                    if (PrintUtil.isNotEmpty(componentKey)) {
                        // The placeholder type is checked before the component key, so
                        // comment-table placeholders take precedence over any componentKey.
                        if (PlaceholderType.commenttable.equals(fieldConversionConfig.getPlaceholderType())) {
                            if (isInTable) {
                                // commList is a JSON array of comments. An empty array writes
                                // nothing, and outside a table the tag just becomes empty.
                                String commList = dataJson.getString("commList");
                                JSONArray arrayList = JSONArray.parseArray(commList);
                                if (PrintUtil.isNotEmpty(arrayList)) {
                                    commentTableAsTable(arrayList, para, run, fieldConversionConfig);
                                }
                            }
                            return new TagInfo();
                        } else if (PlaceholderType.transverseCommentTable.equals(fieldConversionConfig.getPlaceholderType())) {
                            if (isInTable) {
                                String commList = dataJson.getString("commList");
                                transverseCommentTable(commList, para, run, fieldConversionConfig, wic);
                            }
                            return new TagInfo();
                        } else if (ComponentType.NumberComponent.toString().equalsIgnoreCase(componentKey) ||
                                ComponentType.Monitor.toString().equalsIgnoreCase(componentKey)) {
                            // Number and monitor components get number formatting without the
                            // source JSON; the money branch below passes dataJson as well.
                            return new TagInfo(PrintsHelper.findNumberCapital(dataJson.getString("content"), fieldConversionConfig, null));
                        } else if (ComponentType.Money.toString().equalsIgnoreCase(componentKey)) {
                            return new TagInfo(PrintsHelper
                                    .findNumberCapital(dataJson.getString("content"),
                                            fieldConversionConfig, dataJson));
                        } else if (ComponentConfig.isDateComponent(componentKey)) {
                            return new TagInfo(PrintsHelper
                                    .findDateContent(dataJson.getString("content"),
                                            fieldConversionConfig, dataJson));
                            //多选数据选择了所有选项 detailList处理方式不同需要单独处理
                        } else if (dataJson.containsKey("detailList")) {
                            // Options are inserted as new runs after this run, and the tag itself
                            // becomes empty text.
                            return handleDetailListContent(dataJson, fieldConversionConfig, para, run, runIndex);
                        } else if (ComponentType.TextArea.toString()
                                .equals(componentKey)) {
                            // With "rich" rendering, HTML is written through HtmlToWord wherever
                            // the tag is. "html" rendering applies only in a table cell. Any other
                            // case falls back to the plain text of the HTML.
                            String renderingMethod = fieldConversionConfig.getRenderingMethod();
                            String content = dataJson.getString("content");
                            if ("rich".equalsIgnoreCase(renderingMethod) && PrtAnalysisUtil.checkContentIsHtml(content)) {
                                HtmlToWord.execute(content, fieldConversionConfig, para, run, runIndex);
                                return new TagInfo();
                            } else if (isInTable && "html".equalsIgnoreCase(renderingMethod) && PrtAnalysisUtil.checkContentIsHtml(content)) {
                                // Builds paragraphs in the current cell from the HTML; the tag
                                // text is then replaced with empty text.
                                htmlToWord(content, para, wic.getCurrentCell(), fieldConversionConfig);
                                return new TagInfo();
                            } else {
                                if (PrtAnalysisUtil.checkContentIsHtml(content)) {
                                    //html 默认走文字方式
                                    content = Jsoup.parse(content).text();
                                }
                                return new TagInfo(content);
                            }
                        } else if (dataJson.containsKey("contentList")) {
                            // A contentList on a component not matched above is joined into
                            // newline-separated text, which handleDocLineFeed later splits into
                            // lines.
                            return handleSubFormFieldInParagraph(dataJson, para, run, runIndex);
                        } else {
                            String content = dataJson.getString("content");
                            // Keys containing ".dataSize" are passed through
                            // convertToNumberCapital with the tag's settings; other keys keep the
                            // raw content.
                            if (tagString.contains(".dataSize")) {
                                content = PrintsHelper.convertToNumberCapital(content, fieldConversionConfig, null);
                            }
                            return new TagInfo(content);
                        }
                    }
                    // Without a componentKey, only a contentList is used; any other JSON object
                    // resolves to empty text.
                    if (dataJson.containsKey("contentList")) {
                        return handleSubFormFieldInParagraph(dataJson, para, run, runIndex);
                    } else {
                        return new TagInfo();
                    }

                } else {
                    // Values that are not JSON are used as they are, except that ".dataSize" keys
                    // still go through convertToNumberCapital.
                    if (tagString.contains(".dataSize")) {
                        tValue = PrintsHelper.convertToNumberCapital(tValue, fieldConversionConfig, null);
                    }
                    return new TagInfo(tValue);
                }
            } else {
                // The key is not in params. A dotted key (dot not at position 0) in a table is
                // treated as a data-table column with no data: the vertical layout blanks the
                // paragraph and the transverse one merges the rest of the row.
                if (tagString.indexOf(".") > 0) {
                    TagInfo tagInfo = new TagInfo();
                    // Outside a table, a dotted key simply gives empty text.
                    if (isInTable) {
                        tagInfo.setInDataTable(true);
                        tagInfo.setContent(dealWithDataTableByTable(para, null, fieldConversionConfig, wic));
                    }
                    return tagInfo;
                } else {
                    return new TagInfo();
                }
            }
        }
    }

    /**
     * Writes the options of a selection field after the placeholder run, one group per entry of
     * detailList. In "all" mode every option is written with a checked flag; otherwise only the
     * selected options are written. The placeholder itself resolves to empty.
     */
    private TagInfo handleDetailListContent(JSONObject dataJson, FieldConversionConfig fieldConversionConfig,
                                            XWPFParagraph para, XWPFRun run, int runIndex)
            throws IOException, InvalidFormatException {
        //提取所有的勾选项主键和勾选项名称
        PrtFillFieldData prtFillFieldData = JsonUtil.transformObj(dataJson, PrtFillFieldData.class);
        String displayOption = fieldConversionConfig.getDisplayOption();
        //如果detailList为空需要兼容所有
        List<PrtFillFieldDataDetail> detailList = prtFillFieldData.getDetailList();
        //增加兼容 组件配置选项为全部但是表格明细为空的情况
        if ("all".equalsIgnoreCase(displayOption) && CollectionUtils.isEmpty(detailList)) {
            // Adds one empty detail so that the loop below still lists every option once when
            // everything is to be shown but nothing was selected.
            detailList.add(PrtFillFieldDataDetail.Builder.builder().build());
        }
        if (CollectionUtils.isEmpty(detailList)) {
            return new TagInfo();
        }
        // Separator placed between options for the Word template type; "wrap" means a line break
        // instead of text.
        String montage = FieldConversionConfigUtil.findMontage(fieldConversionConfig.getMontage(), TemplateTypeEnum.word);
        if ("all".equalsIgnoreCase(displayOption)) {
            // The full option list is resolved once, then merged with each detail's selection.
            List<PrtFillFieldDataOption> dataOptionList = listFieldDataOptionList(prtFillFieldData);
            for (PrtFillFieldDataDetail detail : detailList) {
                handleOptionListContent(listFieldDataOptionList(dataOptionList, detail.getOptionDataList()), true, montage, para, run, runIndex);
            }
        } else {
            for (PrtFillFieldDataDetail detail : detailList) {
                handleOptionListContent(detail.getOptionDataList(), false, montage, para, run, runIndex);
            }
        }

        return new TagInfo();
    }

    /**
     * Inserts one run per option directly after the run at runIndex, each copying that run's
     * character properties; the source run itself is left as it is.
     */
    private void handleOptionListContent(List<PrtFillFieldDataOption> optionDataList, Boolean showCheckBox,
                                         String montage, XWPFParagraph para, XWPFRun run, int runIndex)
            throws IOException, InvalidFormatException {
        if (CollectionUtils.isEmpty(optionDataList)) {
            return;
        }
        int optionDataListSize = optionDataList.size();
        int lastIndex = optionDataList.size() - 1;
        // New runs go to runIndex + 1 + i, so the options keep their order after the source run.
        int addIndex = 1;

        CTRPr rPr = run.getCTR().getRPr();
        for (int i = 0; i < optionDataListSize; i++) {
            PrtFillFieldDataOption prtFillFieldDataOption = optionDataList.get(i);
            if (showCheckBox) {
            }
            //插入多条选项
            XWPFRun xwpfRun = para.insertNewRun(runIndex + i + addIndex);
            xwpfRun.getCTR().setRPr(rPr);
            String content = prtFillFieldDataOption.getContent();
            // Example with options A, B and C: montage "wrap" puts A, B and C on separate lines
            // through breaks after A and B, while montage "," gives the runs "A,", "B," and "C".
            if (montage.equalsIgnoreCase("wrap")) {
                xwpfRun.setText(content, 0);
                if (i < lastIndex) {
                    xwpfRun.addBreak();
                }

            } else {
                if (i < lastIndex) {
                    xwpfRun.setText(prtFillFieldDataOption.getContent() + montage, 0);
                } else {
                    xwpfRun.setText(prtFillFieldDataOption.getContent(), 0);
                }
            }
        }
    }

    /**
     * Resolves every placeholder in one paragraph, including tags that Word split over several
     * runs. Results are written back into the runs, so each keeps its own formatting.
     */
    private void replaceInParagraph(XWPFParagraph para, boolean isInTable, WordInfoConfig wic) {
        // The paragraph text is checked as a whole first; a paragraph without a full placeholder
        // is only set to word-wrap.
        if (matcher(para.getParagraphText()).find()) {
            List<XWPFRun> runs = para.getRuns();
            StringBuilder tagContent = new StringBuilder();
            int nowX = -1;
            int beginRun = 0;
            int endRun = 0;
            // Split-tag state: isAsynch means a run held "#{" without its closing "}"; isUpStr
            // means a run ended in "#" and the next run may start with "{". beginRun and endRun
            // bound the runs that together form the tag.
            boolean isAsynch = false;
            boolean isUpStr = false;
            // endTempContent holds the start of a tag left over at the end of a replaced run;
            // isFirstRun lets that text be placed in front of the next run only once.
            String endTempContent = "";
            boolean isFirstRun = true;

            for (int runPos = 0; runPos < runs.size(); runPos++) {
                XWPFRun run = runs.get(runPos);
                try {
                    if (run != null) {
                        nowX = run.getTextPosition();
                        String runText = run.getText(nowX);
                        // Example: run "#{a} and #{b" becomes "A and " with "#{b" carried over.
                        // The next run "}" then turns into "#{b}", a whole tag that the single-run
                        // branch resolves.
                        if (PrintUtil.isNotEmpty(endTempContent) && isFirstRun) {
                            runText = endTempContent + runText;
                            runs.get(runPos).setText(runText, 0);
                            endTempContent = "";
                            isFirstRun = false;
                        }
                        if (PrintUtil.isNotEmpty(runText)) {
                            //判断是否在一个run里面
                            boolean inOneRun = matcher(runText).find() && (isUpStr || !isAsynch);
                            if (inOneRun) {

                                String tagString = findTagInfo(runText);
                                TagInfo tagInfo = findReplValue(tagString, para, run, runPos, isInTable, wic);
                                // Tags deferred to bookmarks leave the run untouched.
                                if ("second".equalsIgnoreCase(tagInfo.getFieldType())) {
                                    continue;
                                }

                                // Carriage returns are dropped, so only "\n" drives the line
                                // splitting in handleDocLineFeed.
                                String replValue = tagInfo.getContent().replace("\r", "");
                                String replaced = runText.replace(tagString, replValue);

                                // Resolves any further tags in the same run.
                                String endValue = replaceInRunText(replaced, para, run, runPos, isInTable, wic);
                                if (PrintUtil.isNotEmpty(endValue)) {
                                    // If the first "}" comes before the first "#{", or there is no
                                    // "}", the text from "#{" onward is an unclosed tag start and
                                    // is carried into the next run. A trailing "#" is carried over
                                    // the same way.
                                    if (endValue.contains("#{")) {
                                        int aIndex = endValue.indexOf("}");
                                        int bIndex = endValue.indexOf("#{");
                                        if (aIndex < bIndex) {
                                            endTempContent = endValue.substring(bIndex);
                                            endValue = endValue.substring(0, bIndex);
                                        }
                                    } else if (endValue.contains("#") && endValue.endsWith("#")) {
                                        endTempContent = "#";
                                        endValue = endValue.substring(0, endValue.length() - 1);
                                    } else {
                                        endTempContent = "";
                                    }
                                    isFirstRun = true;
                                } else {
                                    endTempContent = "";
                                    isFirstRun = false;
                                }
                                // Returning here also skips the run write below and the
                                // setWordWrapped call at the end.
                                if (tagInfo.getInDataTable()) {
                                    //处理过数据表格，表示表格下有其他行，跳出循环。
                                    return;
                                }
                                run.setText(endValue, 0);
                                // Splits a multi-line value into separate runs joined by breaks.
                                this.handleDocLineFeed(run, para, runPos, endValue);
                                continue;
                            } else if (runText.contains("#{") && !isAsynch) {
                                beginRun = runPos;
                                isAsynch = true;
                                isUpStr = false;
                            } else if (runText.contains("#") && runText.endsWith("#") && !isAsynch) {
                                beginRun = runPos;
                                isUpStr = true;
                            } else if (isUpStr) {
                                // The split tag continues only if the next run starts with "{";
                                // otherwise both flags end up false again.
                                isAsynch = runText.contains("{") && runText.startsWith("{");
                                isUpStr = false;
                            }
                            // The closing run must come after the start run, so a "}" in the start
                            // run itself does not end the range.
                            if (runText.contains("}") && isAsynch && runPos > beginRun) {
                                endRun = runPos;
                            }

                            // Example: the runs "Name: #{", "user" and "}" give beginRun 0 and
                            // endRun 2. Their texts join to "Name: #{user}", the result goes into
                            // run 0, and runs 1 and 2 are emptied.
                            if (beginRun < endRun) {
                                for (int r = beginRun; r <= endRun; r++) {
                                    XWPFRun tempRun = runs.get(r);
                                    tagContent.append(tempRun.getText(tempRun.getTextPosition()));
                                }
                                String connectedRuns = tagContent.toString();
                                if (matcher(connectedRuns).find()) {
                                    XWPFRun firstRun = runs.get(beginRun);

                                    String tagString = findTagInfo(connectedRuns);
                                    // The run range is stored in wic so the data-table code knows
                                    // which run of a copied row to write into.
                                    wic.setStartRun(beginRun);
                                    wic.setEndRun(endRun);
                                    TagInfo tagInfo = findReplValue(tagString, para, firstRun, runPos, isInTable, wic);
                                    if ("second".equalsIgnoreCase(tagInfo.getFieldType())) {
                                        continue;
                                    }
                                    String replValue = tagInfo.getContent();
                                    String replaced = connectedRuns.replace(tagString, replValue);

                                    // Remaining tags in the joined text are resolved as in the
                                    // single-run case.
                                    String endValue = replaceInRunText(replaced, para, run, runPos, isInTable, wic);

                                    if (tagInfo.getInDataTable()) {
                                        //处理过数据表格，表示表格下有其他行，跳出循环。
                                        return;
                                    }
                                    if (PrintUtil.isNotEmpty(endValue)) {
                                        if (endValue.contains("#{")) {
                                            int aIndex = endValue.indexOf("}");
                                            int bIndex = endValue.indexOf("#{");
                                            if (aIndex < bIndex) {
                                                endTempContent = endValue.substring(bIndex);
                                                endValue = endValue.substring(0, bIndex);
                                            }
                                        } else if (endValue.contains("#") && endValue.endsWith("#")) {
                                            endTempContent = "#";
                                            endValue = endValue.substring(0, endValue.length() - 1);
                                        } else {
                                            endTempContent = "";
                                        }
                                    } else {
                                        endTempContent = "";
                                    }
                                    // The whole result goes into the first run, so it takes that
                                    // run's formatting.
                                    firstRun.setText(endValue, 0);
                                    for (int r = beginRun + 1; r <= endRun; r++) {
                                        XWPFRun partNext = runs.get(r);
                                        partNext.setText("", 0);
                                    }
                                    this.handleDocLineFeed(firstRun, para, runPos, endValue);

                                }
                                // State is reset whenever a range closes, even if the joined text
                                // held no full tag.
                                tagContent = new StringBuilder();
                                beginRun = 0;
                                endRun = 0;
                                isAsynch = false;
                                isUpStr = false;
                                isFirstRun = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failing run is logged, and scanning continues with the next run.
                    log.error("err", e);
                }

            }
        }
        // Every paragraph passed in is set to word-wrap, unless a data table ended the scan early.
        para.setWordWrapped(true);
    }

    /**
     * Turns a value containing "\n" into one run per line, each with the original run's character
     * properties and each but the last followed by a break. The new runs are inserted from
     * runPosition on; the original run is emptied and shifts to after them.
     */
    public void handleDocLineFeed(XWPFRun run, XWPFParagraph para, int runPosition, String value) {
        if ("".equals(value) || !value.contains("\n")) {
            return;
        }
        // String.split drops trailing empty parts, so "a\n" gives one part and returns below,
        // leaving the text as it was set.
        String[] split = value.split("\n");
        int length = split.length;
        if (length <= 1) {
            return;
        }
        log.info("调用word换行处理方法");
        run.setText("", 0);
        for (int i = 0; i < length; i++) {
            //插入多条选项
            XWPFRun xwpfRun = para.insertNewRun(i + runPosition);
            xwpfRun.getCTR().setRPr(run.getCTR().getRPr());
            xwpfRun.setText(split[i], 0);
            if (i == length - 1) {
                continue;
            }
            xwpfRun.addBreak();
        }
    }

    /**
     * Appends content at the end of the paragraph, one run per line in oldRun's formatting. Every
     * run, including the last, ends with a break, so successive calls put each entry on its own
     * line. Errors are only logged.
     */
    public void handleDocParaTabAndWrap(String content, XWPFParagraph para, XWPFRun oldRun) {
        try {
            if (PrintUtil.isNotEmpty(content)) {
                if (content.contains("\n")) {
                    String[] split = content.split("\n");
                    for (String s : split) {
                        XWPFRun tempRun = para.createRun();
                        tempRun.getCTR().setRPr(oldRun.getCTR().getRPr());
                        tempRun.setText(s);
                        tempRun.addBreak();
                    }
                } else {
                    XWPFRun tempRun = para.createRun();
                    tempRun.getCTR().setRPr(oldRun.getCTR().getRPr());
                    tempRun.setText(content);
                    tempRun.addBreak();
                }
            }
        } catch (Exception e) {
            log.error("err", e);
        }
    }

    /**
     * Appends the "content" of each comment to the paragraph. Double quotes are removed first;
     * then each two-character sequence backslash-n becomes a line feed and each backslash-t
     * becomes four spaces.
     */
    private void commentTableAsTable(JSONArray arrayList, XWPFParagraph para, XWPFRun oldRun,
            FieldConversionConfig fieldConversionConfig) {
        for (Object o : arrayList) {
            // Items are re-parsed from their string form, so each element may be either an object
            // or a JSON string.
            JSONObject obj = JSONObject.parseObject(o.toString());
            String comms = obj.getString("content");
            if (PrintUtil.isNotEmpty(comms)) {
                comms = comms.replace("\"", "");
                String regex = "\\\\n";
                comms = comms.replaceAll(regex, "\n");
                String regex1 = "\\\\t";
                String regex2 = "    ";
                comms = comms.replaceAll(regex1, regex2);
                handleDocParaTabAndWrap(comms, para, oldRun);
            }
        }
    }

    /**
     * Returns the first "#{" up to the first "}" after it; for example, "x #{a} #{b}" gives
     * "#{a}".
     */
    private String findTagInfo(String tagInfo) {
        try {
            String tagStr = "#{";
            int startIndex = tagInfo.indexOf(tagStr);
            // With no "#{", the index is -1, substring throws, and the catch returns an empty
            // string. With "#{" but no "}" after it, the result is also empty, because
            // substring(0, 0) is empty.
            String endStr = tagInfo.substring(startIndex);
            int endIndex = endStr.indexOf("}");
            return endStr.substring(0, endIndex + 1);
        } catch (Exception e) {
            log.error("err", e);
        }
        return "";
    }

    /**
     * Appends each comment of the node as lines at the end of the paragraph, rendered by
     * CommonTable with the tag's comment settings. Nothing happens when params has no dataId.
     */
    private void handleOperationNode(XWPFParagraph para, XWPFRun run,
            FieldConversionConfig fieldConversionConfig) {
        if (params.containsKey("dataId")) {
            List<PrtCommentData> commentDataList = PrintsHelper.queryNodeComment(
                    params, fieldConversionConfig, employee);
            if (PrintUtil.isNotEmpty(commentDataList)) {
                for (PrtCommentData commentData : commentDataList) {
                    CommonTable commonTable = new CommonTable(commentData,
                            fieldConversionConfig.getCommentConfig());
                    handleDocParaTabAndWrap(commonTable.getContent(), para, run);
                }
            }
        }
    }

    /**
     * <p>
     * Description: 横向批注表格 传一条记录数据，占用表格一个区域
     *
     * @param content
     * @param para
     * @param oldRun
     */
    private void transverseCommentTable(String content, XWPFParagraph para,
            XWPFRun oldRun, FieldConversionConfig fieldConversionConfig,
            WordInfoConfig wic) {
        // Lays comments out left to right from the current cell, one per cell. When a row runs
        // out, it continues in new rows copied from the template row.
        XWPFTable handleTable = wic.getHandleTable();
        int rowIndex = wic.getRowIndex();
        XWPFTableRow tempRow = handleTable.getRow(rowIndex);
        // With no comments, every run of the placeholder paragraph is emptied.
        if (!PrintUtil.isNotEmpty(content)) {
            List<XWPFRun> runs = para.getRuns();
            if (CollectionUtils.isNotEmpty(runs)) {
                for (XWPFRun partNext : runs) {
                    partNext.setText("", 0);
                }
            }
            return;
        }
        JSONArray array = null;
        // Unparsable comment JSON is logged and leads to an early return with nothing written.
        try {
            array = JSONArray.parseArray(content);
        } catch (Exception e) {
            log.error("err", e);
        }
        if (!CollectionUtils.isNotEmpty(array)) {
            return;
        }
        int cellIndex = wic.getCellIndex();
        XWPFTableRow row = tempRow;
        int tempRowIndex = rowIndex;
        // Example: starting at cell 1 of a 3-cell row with 5 comments fills cells 1 and 2 of this
        // row, cells 1 and 2 of a new row below, and cell 1 of a second new row.
        for (int a = 0; a < array.size(); a++) {
            if (a > 0 && cellIndex >= row.getTableCells().size()) {
                // 当前行填满，开始下一行
                cellIndex = wic.getCellIndex();
                tempRowIndex += 1;
                // Each new row is inserted below the last one used and cloned from the template
                // row, so it keeps that row's layout.
                row = WordHelper.insertNewTableRow(tempRow, tempRowIndex,
                        handleTable);
                WordHelper.copyTableRow(row, tempRow);
                // 复制行从起始列起带着模板行的占位符和已填批注，先清空
                for (int c = cellIndex; c < row.getTableCells().size(); c++) {
                    for (XWPFParagraph xp : row.getCell(c).getParagraphs()) {
                        for (int r = xp.getRuns().size() - 1; r >= 0; r--) {
                            xp.removeRun(r);
                        }
                    }
                }
            }
            XWPFTableCell cell = row.getCell(cellIndex);
            cellIndex += 1;
            List<XWPFParagraph> tempList = cell.getParagraphs();
            // A cell without paragraphs stops the layout, and any later comments are dropped.
            if (!CollectionUtils.isNotEmpty(tempList)) {
                return;
            }
            XWPFParagraph temp = tempList.get(0);
            // Only the first paragraph receives the comment; text in the cell's other paragraphs
            // is blanked.
            for (int p = 1; p < tempList.size(); p++) {
                XWPFParagraph xp = tempList.get(p);
                List<XWPFRun> runs = xp.getRuns();
                for (XWPFRun xr : runs) {
                    xr.setText("", 0);
                }
            }
            // Each comment object is rendered to text for the WORD type and appended as lines.
            CommonTable commonTable = new CommonTable(JSONObject
                    .parseObject(array.get(a).toString()),
                    "WORD");
            handleDocParaTabAndWrap(commonTable.getContent(), temp, oldRun);
        }
    }

    /**
     * Returns an empty string on every path, so the placeholder itself disappears and the data
     * goes into cells and rows. The direction must equal "transverse" exactly for the horizontal
     * layout.
     */
    private String dealWithDataTableByTable(XWPFParagraph para, String content,
                                            FieldConversionConfig config, WordInfoConfig wic) throws IOException, InvalidFormatException {
        if ("transverse".equals(config.getDirection())) {
            return transverseDataTableByTable(content, config, wic);
        } else {
            return verticalDataTableByTable(para, content, config, wic);
        }
    }

    /**
     * Spreads a subform column across the current row: item i goes to cell cellIndex + i, extra
     * cells are appended when the row is too short, and spare cells after the data are merged.
     */
    private String transverseDataTableByTable(String content, FieldConversionConfig config,
                                              WordInfoConfig wic) throws IOException, InvalidFormatException {
        XWPFTable handleTable = wic.getHandleTable();
        XWPFTableRow row = handleTable.getRow(wic.getRowIndex());
        // With no data, the cells from the current one to the end of the row are merged.
        if (PrintUtil.isEmpty(content)) {
            WordHelper.mergeCellsHorizontally(row, wic.getCellIndex(), row.getTableCells().size(), true);
            return "";
        }
        XWPFTableCell cell = row.getCell(wic.getCellIndex());
        JSONObject dataJson = JSONObject.parseObject(content);
        String componentKey = findStringForJsonObject(dataJson, "componentKey");
        JSONArray dataList = findJsonArrayForJsonObject(dataJson);
        if (!CollectionUtils.isNotEmpty(dataList)) {
            WordHelper.mergeCellsHorizontally(row, wic.getCellIndex(), row.getTableCells().size(), true);
        } else {
            // Example: a 4-cell row with the placeholder in cell 1 and 5 items needs 5 + 1 - 4 = 2
            // more cells, each a copy of the placeholder cell.
            int createCellSize = dataList.size() + wic.getCellIndex() - row.getTableCells().size();
            if (createCellSize > 0) {
                for (int i = 0; i < createCellSize; i++) {
                    XWPFTableCell createCell = row.addNewTableCell();
                    WordHelper.copyTableCell(cell, createCell);
                    int cellWidth = 0;
                    try {
                        // Width of the placeholder cell, or 0 if it cannot be read; this value is
                        // set on every added cell.
                        cellWidth = cell.getWidth();
                    } catch (Exception e) {
                        log.error("Weaver Print current table cell get width is Error,Row Index is {},Cell Index is {}, errorMessage is {}", wic.getRowIndex(), wic.getCellIndex(), e.getMessage(), e);
                    }
                    createCell.setWidth(cellWidth + "");
                }

            }
            // Cell count after any additions, used for the merge below.
            int cellSize = row.getTableCells().size();
            for (int i = 0; i < dataList.size(); i++) {
                XWPFTableCell insertCell = row.getCell(wic.getCellIndex() + i);
                List<XWPFParagraph> tempList = insertCell.getParagraphs();
                if (CollectionUtils.isNotEmpty(tempList)) {
                    for (int p = 1; p < tempList.size(); p++) {
                        XWPFParagraph xp = tempList.get(p);
                        List<XWPFRun> runs = xp.getRuns();
                        for (XWPFRun xr : runs) {
                            xr.setText("", 0);
                        }
                    }
                }
                List<XWPFParagraph> paragraphs = insertCell.getParagraphs();
                JSONObject object = JSONObject.parseObject(dataList.get(i).toString());
                // Each item is written into the first paragraph of its cell, starting at run 0,
                // after the cell's other paragraphs are blanked.
                handleDataTableContent(object, paragraphs.get(0), componentKey, config, 0);
            }
            // Example: 6 cells, with the placeholder in cell 1 and 3 items, leave 6 - 1 - 3 = 2
            // spare cells. They are merged from index 6 - 2 - 1 = 3, the last filled cell, through
            // the end of the row.
            int margeSize = cellSize - wic.getCellIndex() - dataList.size();
            if (margeSize > 0) {
                WordHelper.mergeCellsHorizontally(row, cellSize - margeSize - 1, cellSize, false);
            }
        }
        return "";
    }

    /**
     * Vertical layout for option data: one detail per row, starting in the placeholder paragraph
     * and going down the table.
     */
    private void handleVerticalDataTableDetailList(JSONObject dataJson, XWPFParagraph para,
                                                   FieldConversionConfig config, WordInfoConfig wic) throws IOException, InvalidFormatException {
        PrtFillFieldData prtFillFieldData = JsonUtil.transformObj(dataJson, PrtFillFieldData.class);
        List<PrtFillFieldDataDetail> detailList = prtFillFieldData.getDetailList();
        String displayOption = config.getDisplayOption();
        // In "all" mode, the detail list is padded with empty details up to the row count of the
        // matching subform, read from params under subFormTitle + "serial". Example: 4 subform
        // rows and 2 details add 2 empty details, so every subform row lists the options.
        if ("all".equalsIgnoreCase(displayOption)) {
            try {
                String subFormTitle = prtFillFieldData.getSubFormTitle();
                if (StringUtils.isNotEmpty(subFormTitle) && params.containsKey(subFormTitle + "serial")) {
                    JSONObject serialJson = JSONObject.parseObject(params.get(subFormTitle + "serial"));
                    JSONArray array = JSONArray.parseArray(serialJson.getString("contentList"));
                    if (array != null && array.size() > 0) {
                        if (CollectionUtils.isEmpty(detailList)) {
                            for (int i = 0; i < array.size(); i++) {
                                detailList.add(PrtFillFieldDataDetail.Builder.builder().build());
                            }
                        } else {
                            int arraySize = array.size();
                            int detailSize = detailList.size();
                            int diff = Math.max(0, arraySize - detailSize);
                            for (int i = 0; i < diff; i++) {
                                detailList.add(PrtFillFieldDataDetail.Builder.builder().build());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Padding failures are logged, and the details are used as they came.
                log.error("err", e);
            }
        }
        // With nothing to show, the placeholder paragraph is blanked.
        if (CollectionUtils.isEmpty(detailList)) {
            List<XWPFRun> runs = para.getRuns();
            if (CollectionUtils.isNotEmpty(runs)) {
                for (XWPFRun partNext : runs) {
                    partNext.setText("", 0);
                }
            }
            return;
        }
        XWPFTable handleTable = wic.getHandleTable();
        int addRow = wic.getAddRow();
        int rowIndex = wic.getRowIndex();
        XWPFTableRow tempRow = handleTable.getRow(rowIndex);
        XWPFParagraph temp;
        XWPFTableRow row;
        XWPFTableCell cell;
        List<XWPFParagraph> tempList;
        // Start run last recorded in wic by replaceInParagraph; each new row is written at the
        // same run index.
        int beginRun = wic.getStartRun();
        XWPFParagraph xp;
        List<XWPFRun> runs;
        List<PrtFillFieldDataOption> dataOptionList = new ArrayList<>();
        if ("all".equalsIgnoreCase(displayOption)) {
            dataOptionList = listFieldDataOptionList(prtFillFieldData);
        }
        for (int a = 0; a < detailList.size(); a++) {
            temp = para;
            if (a > 0) {
                // Rows that another placeholder of the same template row has already added are
                // reused. Only rows that do not exist yet are inserted, and each insertion raises
                // addRow in wic.
                if (addRow > a) {
                    row = handleTable.getRow(rowIndex + a);
                } else {
                    row = WordHelper.insertNewTableRow(tempRow, rowIndex + a,
                            handleTable);
                    WordHelper.copyTableRow(row, tempRow);
                    addRow += 1;
                    wic.setAddRow(addRow);
                }
                cell = row.getCell(wic.getCellIndex());
                tempList = cell.getParagraphs();
                // A cell without paragraphs ends the layout, and the remaining details are
                // skipped.
                if (!CollectionUtils.isNotEmpty(tempList)) {
                    return;
                }
                temp = tempList.get(0);
                for (int p = 1; p < tempList.size(); p++) {
                    xp = tempList.get(p);
                    runs = xp.getRuns();
                    for (XWPFRun xr : runs) {
                        xr.setText("", 0);
                    }
                }
            }
            handleDataTableContent(detailList.get(a), dataOptionList, temp, config, beginRun);
        }
    }


    /**
     * Vertical layout for subform values: item 0 goes into the placeholder paragraph, and item a
     * goes into the same cell of row rowIndex + a. That row is inserted as a copy of the template
     * row unless an earlier column has already added it.
     */
    private String verticalDataTableByTable(XWPFParagraph para, String content,
                                            FieldConversionConfig config, WordInfoConfig wic) throws IOException, InvalidFormatException {
        XWPFTable handleTable = wic.getHandleTable();
        int rowIndex = wic.getRowIndex();
        int addRow = wic.getAddRow();
        XWPFTableRow tempRow = handleTable.getRow(rowIndex);
        XWPFParagraph temp;
        XWPFTableRow row;
        XWPFTableCell cell;
        List<XWPFParagraph> tempList;
        int beginRun = wic.getStartRun();
        XWPFParagraph xp;
        List<XWPFRun> runs;
        if (PrintUtil.isNotEmpty(content)) {
            JSONObject dataJson = JSONObject.parseObject(content);

            // 明细表数据处理
            if (dataJson.containsKey("detailList")) {
                // Option data takes its own path, which also pads the details and marks checked
                // options.
                handleVerticalDataTableDetailList(dataJson, para, config, wic);
                return "";
            }

            String componentKey = "";
            if (dataJson.containsKey("componentKey")) {
                componentKey = dataJson.getString("componentKey");
            }
            JSONArray array = findJsonArrayForJsonObject(dataJson);
            if (CollectionUtils.isNotEmpty(array)) {
                log.info("成功解析contentList，共 " + array.size() + " 条数据");
                for (int a = 0; a < array.size(); a++) {
                    temp = para;
                    if (a > 0) {
                        // Example: a first column with 3 items raises addRow from 1 to 3. A second
                        // column with 2 items then finds addRow 3 > 1 and reuses row rowIndex + 1
                        // instead of inserting a new one.
                        if (addRow > a) {
                            row = handleTable.getRow(rowIndex + a);
                        } else {
                            row = WordHelper.insertNewTableRow(tempRow, rowIndex + a,
                                    handleTable);
                            WordHelper.copyTableRow(row, tempRow);
                            addRow += 1;
                            wic.setAddRow(addRow);
                        }
                        cell = row.getCell(wic.getCellIndex());
                        tempList = cell.getParagraphs();
                        if (!CollectionUtils.isNotEmpty(tempList)) {
                            return "";
                        }
                        temp = tempList.get(0);
                        // Copied text in the cell's other paragraphs is blanked;
                        // handleDataTableContent clears and writes the first paragraph.
                        for (int p = 1; p < tempList.size(); p++) {
                            xp = tempList.get(p);
                            runs = xp.getRuns();
                            for (XWPFRun xr : runs) {
                                xr.setText("", 0);
                            }
                        }
                    }
                    JSONObject object = JSONObject.parseObject(array.get(a).toString());
                    handleDataTableContent(object, temp, componentKey, config, beginRun);
                }
            } else {
                // 如果解析失败，记录警告日志
                log.warn("无法解析contentList，原始数据: " + content);
            }
        } else {
            // With no data, the placeholder's runs are blanked and no rows are added.
            runs = para.getRuns();
            if (CollectionUtils.isNotEmpty(runs)) {
                for (XWPFRun partNext : runs) {
                    partNext.setText("", 0);
                }
            }
        }
        return "";
    }

    /**
     * Clears the paragraph, creating a run if it has none, then inserts the detail's options after
     * the run at beginRun, or after run 0 when beginRun is out of range.
     */
    private void handleDataTableContent(PrtFillFieldDataDetail detail, List<PrtFillFieldDataOption> fieldDataOptionList,XWPFParagraph para, FieldConversionConfig config, int beginRun) throws IOException, InvalidFormatException {
        List<XWPFRun> runs = para.getRuns();
        if (!CollectionUtils.isNotEmpty(runs)) {
            para.createRun();
            runs = para.getRuns();
        }
        for (XWPFRun partNext : runs) {
            partNext.setText("", 0);
        }

        XWPFRun run = runs.size() > beginRun ? runs.get(beginRun) : runs.get(0);
        int runIndex = runs.size() > beginRun ? beginRun : 0;
        String montage = FieldConversionConfigUtil.findMontage(config.getMontage(), TemplateTypeEnum.word);
        String displayOption = config.getDisplayOption();
        if ("all".equalsIgnoreCase(displayOption)) {
             // "all" mode merges the full option list with this detail's selection; otherwise only
             // the selected options are written.
             handleOptionListContent(listFieldDataOptionList(fieldDataOptionList, detail.getOptionDataList()), true, montage, para, run, runIndex);
        } else {
            handleOptionListContent(detail.getOptionDataList(), false, montage, para, run, runIndex);
        }
    }

    /**
     * Returns the full option list of a field: the list carried in the data if it is non-empty,
     * otherwise a lookup by form template id, otherwise an empty list.
     */
    private List<PrtFillFieldDataOption> listFieldDataOptionList(PrtFillFieldData prtFillFieldData) {
        if (CollectionUtils.isNotEmpty(prtFillFieldData.getFieldDataOptionList())) {
            return prtFillFieldData.getFieldDataOptionList();
        } else if (StringUtils.isNotEmpty(prtFillFieldData.getFormTemplateId())) {
            return PrintsHelper.queryDetailsByValueKeysAndTemplateId(PrintUtil.parseLong(prtFillFieldData.getFormTemplateId()), employee);
        }
        return new ArrayList<>();
    }

    /**
     * Merges the full options with one selection into display order: all full options come first,
     * checked when selected, followed by selected keys absent from the full list, also checked.
     * Example: full A, B, C with selection B, D gives A unchecked, B checked, C unchecked, D
     * checked.
     */
    private List<PrtFillFieldDataOption> listFieldDataOptionList(List<PrtFillFieldDataOption> fieldDataOptionList, List<PrtFillFieldDataOption> dataOptionList) {
        List<PrtFillFieldDataOption> list = new ArrayList<>();
        // No full options gives an empty list, even if something is selected. No selection returns
        // the full list itself, with its flags unchanged.
        if (CollectionUtils.isEmpty(fieldDataOptionList)) {
            return list;
        }
        if (CollectionUtils.isEmpty(dataOptionList)) {
            return fieldDataOptionList;
        }
        // Entries are keyed by valueKey in insertion order, so duplicate keys collapse to one
        // entry at the first position holding the last content.
        Map<String, String> optionMap = new LinkedHashMap<>();
        for (PrtFillFieldDataOption option : dataOptionList) {
            optionMap.put(option.getValueKey(), option.getContent());
        }
        Map<String, String> fieldDataOptionMap = new LinkedHashMap<>();
        for (PrtFillFieldDataOption option : fieldDataOptionList) {
            fieldDataOptionMap.put(option.getValueKey(), option.getContent());
        }
        for (Map.Entry<String,String> stringStringEntry : fieldDataOptionMap.entrySet()) {
            String key = stringStringEntry.getKey();
            if (optionMap.containsKey(key)) {
                // The text of a selected option comes from the full list, not from the selection.
                list.add(PrtFillFieldDataOption.Builder.builder().valueKey(key).content(stringStringEntry.getValue()).checked(true).build());
            } else {
                list.add(PrtFillFieldDataOption.Builder.builder().valueKey(key).content(stringStringEntry.getValue()).checked(false).build());
            }
        }
        for (Map.Entry<String,String> stringStringEntry : optionMap.entrySet()) {
            String key = stringStringEntry.getKey();
            if (!fieldDataOptionMap.containsKey(key)) {
                list.add(PrtFillFieldDataOption.Builder.builder().valueKey(key).content(stringStringEntry.getValue()).checked(true).build());
            }
        }
        return list;
    }
    /**
     * <p>
     * Description: 处理段落子表单字段多行数据
     *
     * @param dataJson
     * @return
     */
    private TagInfo handleSubFormFieldInParagraph(JSONObject dataJson, XWPFParagraph para, XWPFRun run, int runIndex)
            throws IOException, InvalidFormatException {
        // Non-empty contents are joined with "\n", and items that fail to parse are logged and
        // skipped. Example: contents "a", "" and "b" give "a\nb", which the caller writes into
        // the run and handleDocLineFeed splits into runs.
        JSONArray contentList = findJsonArrayForJsonObject(dataJson);
        if (CollectionUtils.isNotEmpty(contentList)) {
            StringBuilder contentBuilder = new StringBuilder();
            for (int i = 0; i < contentList.size(); i++) {
                try {
                    JSONObject item = contentList.getJSONObject(i);
                    String content = item.getString("content");
                    if (PrintUtil.isNotEmpty(content)) {
                        if (contentBuilder.length() > 0) {
                            contentBuilder.append("\n");
                        }
                        contentBuilder.append(content);
                    }
                } catch (Exception e) {
                    log.error("解析 contentList 第 " + i + " 项失败", e);
                }
            }
            String content = contentBuilder.toString();
            return new TagInfo(content);
        } else {
            return new TagInfo();
        }
    }

    /**
     * Writes one data-table item into a paragraph. The text is formatted according to
     * componentKey, stripped of carriage returns, and put into the run at beginRun (run 0 if out
     * of range); rich text areas are converted from HTML instead.
     */
    private void handleDataTableContent(JSONObject object, XWPFParagraph temp, String componentKey, FieldConversionConfig config, int beginRun) throws IOException, InvalidFormatException {
        String tempContent = "";
        List<XWPFRun> runs = temp.getRuns();
        if (!CollectionUtils.isNotEmpty(runs)) {
            temp.createRun();
            runs = temp.getRuns();
        }
        // With no componentKey, the item's content is not read and the paragraph ends up blank.
        if (PrintUtil.isNotEmpty(componentKey)) {
            // Checks run in order, so a key accepted by checkIsNumType is formatted with the item
            // JSON before the number, money and date cases are tried.
            if (PrintsHelper.checkIsNumType(componentKey)) {
                tempContent = PrintsHelper.findNumberCapital(object.getString("content"), config,object);
            } else if (ComponentType.NumberComponent.toString().equalsIgnoreCase(componentKey) ||
                    ComponentType.Monitor.toString().equalsIgnoreCase(componentKey)) {
                tempContent = PrintsHelper.findNumberCapital(object.getString("content"), config, null);
            } else if (ComponentType.Money.toString().equalsIgnoreCase(componentKey)) {
                tempContent = PrintsHelper.findNumberCapital(object.getString("content"), config, object);
            } else if (ComponentConfig.isDateComponent(componentKey)) {
                tempContent = PrintsHelper.findDateContent(object.getString("content"),
                        config, object);
            } else if ("dataTableSerial".equalsIgnoreCase(componentKey)) {
                tempContent = PrintsHelper.convertToNumberCapital(object.getString("content"), config, object);
            } else {
                // 处理嵌套JSON格式的content字段
                String content = StringUtils.defaultString(object.getString("content"));
                if (JsonUtil.isJsonObj(content)) {
                    try {
                        JSONObject contentJson = JSONObject.parseObject(content);
                        // 检查是否有optionList字段，处理下拉多选
                        if (contentJson.containsKey("optionList")) {
                            // A dropdown value nested as JSON: option contents are joined with
                            // line feeds, so options "x" and "y" give "x\ny". An empty optionList
                            // falls back to the nested content.
                            JSONArray optionList = contentJson.getJSONArray("optionList");
                            if (CollectionUtils.isNotEmpty(optionList)) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < optionList.size(); i++) {
                                    JSONObject option = optionList.getJSONObject(i);
                                    if (option.containsKey("content")) {
                                        if (sb.length() > 0) {
                                            sb.append("\n");
                                        }
                                        sb.append(option.getString("content"));
                                    }
                                }
                                tempContent = sb.toString();
                            } else {
                                tempContent = contentJson.getString("content");
                            }
                        }
                        // 检查是否有直接的content字段
                        else if (contentJson.containsKey("content")) {
                            tempContent = contentJson.getString("content");
                        }
                        // 否则使用原始字符串
                        else {
                            tempContent = content;
                        }
                    } catch (Exception e) {
                        log.error("解析嵌套JSON content失败", e);
                        // Unparsable nested JSON keeps the raw string.
                        tempContent = content;
                    }
                } else {
                    tempContent = content;
                }
            }
            // Only one trailing line feed is removed: "a\n\n" becomes "a\n".
            if (tempContent.endsWith("\n")) {
                tempContent = tempContent.substring(0, tempContent.length() - 1);
            }
        }
        // Applied whatever the component, including the case with no key.
        tempContent = tempContent.replace("\r", "");
        // All runs are emptied before writing, so only the chosen run carries the item.
        for (XWPFRun partNext : runs) {
            partNext.setText("", 0);
        }
        if (ComponentType.TextArea.toString().equalsIgnoreCase(componentKey)) {
            String renderingMethod = config.getRenderingMethod();
            // HTML in a text area: "rich" rendering builds formatted runs through HtmlToWord and
            // skips the plain write; any other method keeps only the HTML's text.
            if (PrtAnalysisUtil.checkContentIsHtml(tempContent)) {
                //用作数据表格情况下
                if ("rich".equalsIgnoreCase(renderingMethod)) {
                    if (runs.size() > beginRun) {
                        HtmlToWord.execute(tempContent, config, temp, runs.get(beginRun), beginRun);
                    } else {
                        HtmlToWord.execute(tempContent, config, temp, runs.get(0), beginRun);
                    }
                    return;
                } else {
                    tempContent = Jsoup.parse(tempContent).text();
                }
            }
        }
        if (runs.size() > beginRun) {
            runs.get(beginRun).setText(tempContent, 0);
            this.handleDocLineFeed(runs.get(beginRun), temp, beginRun, tempContent);
        } else {
            runs.get(0).setText(tempContent, 0);
            this.handleDocLineFeed(runs.get(0), temp, 0, tempContent);
        }


    }

    /**
     * 从JSONObject中提取指定键的字符串值
     * @param dataJson 输入的JSONObject
     * @param key 要查找的键
     * @return 键对应的字符串值，如果键不存在或出现错误返回空字符串
     */
    private static String findStringForJsonObject(JSONObject dataJson, String key) {
        // 检查输入参数有效性
        if (dataJson == null) {
            throw new IllegalArgumentException("JSONObject cannot be null.");
        }

        try {
            // 检查键是否存在
            if (!dataJson.containsKey(key)) {
                // A missing key gives an empty string, but a key holding JSON null gives null from
                // getString.
                return "";
            }

            // 返回字符串值（自动进行toString转换）
            return dataJson.getString(key);

        } catch (Exception e) {
            // 记录错误
            log.error("com.zalmevel.teams.print.word.WordAnalysisAndFill.findStringForJsonObject error", e);
            return "";
        }
    }

    /**
     * 从JSONObject中获取contentList数据并转换为JSONArray
     * @param dataJson 包含contentList的JSONObject
     * @return 解析成功的JSONArray，否则返回null
     */
    private static JSONArray findJsonArrayForJsonObject(JSONObject dataJson) {
        // 1. 参数校验
        if (dataJson == null) {
            throw new IllegalArgumentException("JSONObject cannot be null.");
        }

        try {
            // 2. 检查contentList是否存在
            if (!dataJson.containsKey("contentList")) {
                // Returns null rather than an empty array when contentList is absent, of another
                // type, or unreadable; callers test the result with CollectionUtils, which treats
                // null as empty.
                return null;
            }

            // 3. 获取contentList值
            Object contentListObj = dataJson.get("contentList");

            // 4. 处理不同类型的contentList
            // 情况1：已经是JSONArray对象
            if (contentListObj instanceof JSONArray) {
                return (JSONArray) contentListObj;
            }

            // 情况2：字符串类型的JSON数组
            if (contentListObj instanceof String) {
                String contentListStr = (String) contentListObj;
                // A contentList stored as a JSON string is parsed by parseContentList, which
                // repairs escaping.
                return parseContentList(contentListStr);
            }

            // 情况3：其他类型数据
            return null;

        } catch (Exception e) {
            // 记录错误
            log.error("com.zalmevel.teams.print.word.WordAnalysisAndFill.findJsonArrayForJsonObject error", e);
            return null;
        }
    }

    /**
     * 解析JSON字符串为JSONArray，处理 contentList 可能存在的格式问题
     * @param contentListStr JSON字符串
     * @return 解析结果或null
     */
    private static JSONArray parseContentList(String contentListStr) {
        if (PrintUtil.isEmpty(contentListStr)) {
            return null;
        }

        log.info("开始解析contentList，原始字符串长度: " + contentListStr.length());

        // 1. 去掉首尾可能存在的引号
        contentListStr = contentListStr.trim();
        // Example: the text "[{\"content\":\"a\"}]" wrapped in quotes first loses its outer
        // quotes; then each \" becomes a plain quote, giving [{"content":"a"}].
        if (contentListStr.startsWith("\"") && contentListStr.endsWith("\"")) {
            contentListStr = contentListStr.substring(1, contentListStr.length() - 1);
            log.info("去掉首尾引号后的内容长度: " + contentListStr.length());
        }

        // 2. 处理转义字符
        contentListStr = contentListStr.replace("\\\"", "\"");
        contentListStr = contentListStr.replace("\\\\", "\\");

        log.info("处理转义后的内容前100字符: " + contentListStr.substring(0, Math.min(100, contentListStr.length())));

        // 3. 尝试解析 JSON
        try {
            // 首先尝试直接解析
            JSONArray result = JSONArray.parseArray(contentListStr);
            log.info("✓ 成功解析contentList，共有 " + result.size() + " 条数据");
            return result;
        } catch (Exception e) {
            log.warn("解析失败，错误信息: " + e.getMessage());
            // 4. 如果失败，尝试处理可能存在的其他转义字符
            contentListStr = contentListStr.replace("\\n", "\n");
            contentListStr = contentListStr.replace("\\r", "\r");
            contentListStr = contentListStr.replace("\\t", "\t");
            // 5. 再次尝试解析
            try {
                JSONArray result = JSONArray.parseArray(contentListStr);
                log.info("✓ 处理额外转义后成功解析，共有 " + result.size() + " 条数据");
                return result;
            } catch (Exception e2) {
                log.error("✗ 最终解析失败，错误信息: " + e2.getMessage());
                log.error("无法解析的内容（截取前300字符）: " + contentListStr.substring(0, Math.min(300, contentListStr.length())));
                return null;
            }
        }
    }

    /**
     * Fills a table cell from HTML. The first top-level body node goes into the placeholder
     * paragraph and each later node into a new paragraph appended to the cell. All of them use the
     * template paragraph's properties and the first run's character properties.
     */
    private void htmlToWord(String html, XWPFParagraph paragraph, XWPFTableCell cell, FieldConversionConfig fieldConversionConfig) {
        if (PrintUtil.isEmpty(html)) {
            return;
        }
        try {
            Document document = Jsoup.parse(html);
            List<Node> nodes = document.body().childNodes();
            // The paragraph needs at least one run; otherwise the exception is logged and nothing
            // is written.
            XWPFRun oldRun = paragraph.getRuns().get(0);
            CTRPr oldRPr = oldRun.getCTR().getRPr();
            CTPPr oldPPr = paragraph.getCTP().getPPr();
            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);
                XWPFParagraph xwpfParagraph = i == 0 ? paragraph : cell.addParagraph();
                //htm tab空格颗粒度太小，直接复制模板段落样式
                xwpfParagraph.getCTP().setPPr(oldPPr);
                if (node instanceof Element) {
                    Element element = (Element) node;
                    // 获取元素的标签名
                    String tagName = element.tagName();
                    // Only <p> elements get content, with alignment taken from their style; a
                    // top-level element with another tag leaves its paragraph empty.
                    if ("p".equalsIgnoreCase(tagName)) {
                        handleParagraphAlignment(element, xwpfParagraph);
                        List<Node> elementChilds = element.childNodes();
                        handleImgOrTextInPTag(elementChilds, xwpfParagraph, fieldConversionConfig, oldRPr);
                    }
                } else if (node instanceof TextNode) {
                    TextNode textNode = (TextNode) node;
                    XWPFRun run = xwpfParagraph.createRun();
                    run.getCTR().setRPr(oldRPr);
                    // Loose text keeps its whitespace as written, because getWholeText is used.
                    run.setText(textNode.getWholeText());
                }
            }
        } catch (Exception e) {
            log.error("Print Word TextArea-Component parse error:{}", html, e);
        }
    }

    /**
     * @param element 当前节点
     * @desc 处理段落对齐方式  原生style标签
     */
    private void handleParagraphAlignment(Element element, XWPFParagraph xwpfParagraph) {
        // Reads text-align from the inline style. Only right, left and center, compared exactly
        // after trimming, change the alignment, and a later text-align overrides an earlier one.
        boolean hasStyle = element.hasAttr("style");
        if (hasStyle) {
            String style = element.attr("style");
            if (PrintUtil.isNotEmpty(style)) {
                String[] styleParts = style.split(";");
                for (String part : styleParts) {
                    if (part.trim().startsWith("text-align")) {
                        String[] keyValue = part.split(":");
                        if (keyValue.length == 2) {
                            String styleAttrValue = keyValue[1].trim();
                            if ("right".equals(styleAttrValue)) {
                                xwpfParagraph.setAlignment(ParagraphAlignment.RIGHT);
                            } else if ("left".equals(styleAttrValue)) {
                                xwpfParagraph.setAlignment(ParagraphAlignment.LEFT);
                            } else if ("center".equals(styleAttrValue)) {
                                xwpfParagraph.setAlignment(ParagraphAlignment.CENTER);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param elementChilds        p标签下的子元素
     * @param xwpfParagraph
     * @param fieldConversionConfig
     * @param oldRpr               原段落run的样式
     */
    private void handleImgOrTextInPTag(List<Node> elementChilds, XWPFParagraph xwpfParagraph,
                                       FieldConversionConfig fieldConversionConfig, CTRPr oldRpr) {
        // Each child of the <p> becomes one run in the template formatting. An element contributes
        // only its flattened text, so an image or other element without text yields an empty run.
        // Text nodes are whitespace-normalised by text().
        if (PrintUtil.isNotEmpty(elementChilds)) {
            for (Node elementChild : elementChilds) {
                XWPFRun run = xwpfParagraph.createRun();
                run.getCTR().setRPr(oldRpr);
                if (elementChild instanceof Element) {
                    Element eleChild = (Element) elementChild;
                    String text = eleChild.text();
                    run.setText(text);
                } else if (elementChild instanceof org.jsoup.nodes.TextNode) {
                    org.jsoup.nodes.TextNode textNode = (org.jsoup.nodes.TextNode) elementChild;
                    run.setText(textNode.text());
                }
            }
        }
    }
}
