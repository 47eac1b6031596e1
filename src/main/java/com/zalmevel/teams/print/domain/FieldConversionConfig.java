/*
 * Parses one template placeholder into the settings used to render its value. The constructor
 * strips the wrapper characters by fileType and applies the "$[key:value,...]$" option block
 * through parsePropertiesStr, findAttributeByValue and findAttribute. It then classifies the text:
 * comment tables, operation nodes, case markers and bare option blocks each reset cellValue to a
 * plain name, and findPlaceholderType marks chain-data and QR forms if no type was set. Image
 * width and height start from per-file-type defaults and are replaced within bounds by
 * findImageSize or from PrintsHelper. Results are read through getters; row, column and maxColumn
 * are set only through setters.
 */
package com.zalmevel.teams.print.domain;

import com.zalmevel.common.print.util.common.PrintUtil;
import com.zalmevel.print.bean.param.comment.PrtCommentConfig;
import com.zalmevel.teams.print.domain.zxing.ImageType;
import com.zalmevel.teams.print.util.date.DateType;
import com.zalmevel.teams.print.utils.PrintsHelper;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 占位符配置类
 */
public class FieldConversionConfig implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(FieldConversionConfig.class);
    private static final long serialVersionUID = -7271609538898407045L;
    /**
     * Regex form of the pipe, so String.split with it splits at a literal "|" character.
     */
    public static final String PROPERTY_DELIMITER_REGEX = "\\|"; // 属性分割标识
    /**
     * After construction this holds the field name without its option block, or the unified name
     * commenttable for comment tables.
     */
    private String cellValue;//占位符 的 字段名称

    //$[imageSize:400*200]$ 内容
    //$[imageSize:400*200,dateType:c]$ 内容
    private String oldValue;//原占位符值
    /**
     * The raw placeholder as passed to the constructor, wrapper characters included.
     */
    private String cellSourceValue;//原始单元格内容

    private int currentRow; // 当前所在的行数
    private int currentColumn; // 当前所在的列数

    private boolean isSum; // 是否要为汇总数据
    private String renderingMethod;
    private int imgHeight; // 图片高度
    private int imgWidth; // 图片宽度
    private ImageType imageType; // 图片类型
    private byte[] imageByte; // 图片内容
    private String imageDefinition; // 图片的清晰度
    /**
     * Null means no rounding was configured; a negative "decimal" option also ends up as null.
     */
    private Integer decimal = null;// 数值保留小数位数
    private String caseType; // 中英文大小写转换  capital:大写 case:小写
    private boolean delimiter; // 是否显示数字分割  true:显示数字分割
    private boolean qrCode;//是否为二维码处理 true：是 false:否
    private String unit; // 单位
    private DateType dateType;//日期展示类型
    private String dateFormat;//如果是日期，按自定义格式展示内容
    private String montage; // 拼接模式
    private String displayOption; //展示选项
    /**
     * Only grows through setMaxColumn, so it keeps the largest column count reported.
     */
    private int maxColumn = 0; //明细表格的最大列数

    /**
     * Defaults to true; only an "emptyDisplay:false" option turns it off.
     */
    private boolean emptyDisplay = true; // 为空时是否展示
    private String showType;
    private String showRecorder = "all";

    // 当字段存在多条记录时，是否使用的记录
    // 场景：流程表单中明细1有3条数据，占位符${抄送.comments:excludeType:label=主办}$;
    // 希望处理明细时，排除label等于主办的记录
    private String excludeType;
    // 场景：流程表单中明细1有3条数据，占位符${抄送.comments:includeType:label=主办}$;
    // 希望处理明细时，只获取label等于主办的记录
    private String includeType;
    /**
     * Set by the constructor's branches, by a "qrCode" option, or by findPlaceholderType; it stays
     * null for an ordinary field.
     */
    private PlaceholderType placeholderType; // 占位符当前类型
    private String direction; // 明细、子表占位符复制时，插入的方向
    private String fileType;//文件的类型
    private String fieldType; // 字段类型
    private String bookmark; // 书签名称
    /**
     * Built only for operationNode placeholders; null for every other type unless set through its
     * setter.
     */
    private PrtCommentConfig commentConfig;

    public FieldConversionConfig() {
    }

    /**
     * fileType must not be null, and the placeholder must be longer than its wrapper. The
     * case-sensitive value "EXCEL" drops one leading and one trailing character, and any other
     * type drops two leading and one trailing, so "${name}" becomes "name". A string that is too
     * short throws StringIndexOutOfBoundsException.
     */
    public FieldConversionConfig(String cellValue, String fileType) {
        this.fileType = fileType;
        this.cellSourceValue = cellValue;
        if (this.fileType.equals("EXCEL")) {
            cellValue = cellValue.substring(1, cellValue.length() - 1);
            // The default image size is 320 by 165 for Excel and 200 by 200 otherwise; options or
            // PrintsHelper may replace it.
            this.imgWidth = 320;
            this.imgHeight = 165;
        } else {
            cellValue = cellValue.substring(2, cellValue.length() - 1);
            this.imgWidth = 200;
            this.imgHeight = 200;
        }
        oldValue = cellValue;
        // Both start as the stripped text. The option block is applied next, before the branches
        // below, so emptyDisplay, showType, dateType and dateFormat already hold their option
        // values when commentConfig is built.
        this.cellValue = cellValue;

        //处理配置项
        parsePropertiesStr(cellValue);

        //批注表格需要特殊处理： commenttable 必须在字符串最前面，后面跟着批注配置项

        if (cellValue.startsWith(PlaceholderType.commenttable.name()) || cellValue.startsWith(PlaceholderType.horizontalcommenttable.name())) {
            // "horizontalcommenttable" does not start with "commenttable", so it needs its own
            // test; both are unified to the name commenttable.
            this.cellValue = PlaceholderType.commenttable.name();//这里需要把名称统一
            // horizontalcommenttable 名称统一为 commenttable
            oldValue = cellValue.replace(PlaceholderType.horizontalcommenttable.name(), PlaceholderType.commenttable.name());
            placeholderType = PlaceholderType.commenttable;
            findImageSizeTemp();
        }
        // 横向批注表格
        else if (cellValue.startsWith(PlaceholderType.transverseCommentTable.name())) {
            // The name is unified to commenttable while placeholderType stays
            // transverseCommentTable; only Word documents read an image size from the placeholder
            // here.
            this.cellValue = PlaceholderType.commenttable.name();
            placeholderType = PlaceholderType.transverseCommentTable;

            if ("WORD".equalsIgnoreCase(this.fileType)) {
                findImageSizeTemp();
            }
        } else if (cellValue.startsWith(PlaceholderType.operationNode.toString())) { // 处理节点信息
            // handleOperationNode reduces this.cellValue to the node name, but nodeName below
            // receives the local cellValue, which is the stripped placeholder with its prefix and
            // options.
            handleOperationNode();
            // 对于节点占位符，展示配置的处理抽象成专门的对象
            commentConfig = new PrtCommentConfig.Builder()
                    .emptyDisplay(emptyDisplay)
                    .showRecorder(showRecorder)
                    .showType(showType)
                    .nodeName(cellValue)
                    .dateType(dateType)
                    .dateFormat(dateFormat)
                    .build();
        } else if (cellValue.contains("$[case]$")) {
            // "amount$[case]$" yields "amount"; the caseType set here overrides a caseType option
            // parsed earlier. A marker at position 0 leaves the whole text as the name.
            this.cellValue = findNameByValue(cellValue, null);
            this.caseType = "case";//小写
        } else if (cellValue.contains("$[capital]$")) {
            this.cellValue = findNameByValue(cellValue, null);
            this.caseType = "capital";//大写
        } else if (cellValue.contains("$[") && cellValue.contains("]$")) {
            int saindex = cellValue.indexOf("$[");
            int eaindex = cellValue.indexOf("]$");
            // A block at position 0 is skipped, so the whole text remains the field name.
            if (saindex > 0 && eaindex > saindex) {
                //找到value值
                this.cellValue = findNameByValue(cellValue, null);
                //找到参数配置项
                String nvalue = oldValue.substring(this.cellValue.length());
                nvalue = nvalue.replace("$[", "");
                nvalue = nvalue.replace("]$", "");
                if(nvalue.contains(":")){
                    findAttributeByValue(nvalue);
                }else {
                    findImageSize(nvalue);
                }

            }
        }

        // Only a placeholder that no branch or option has typed is checked for chain-data or QR
        // forms.
        if (placeholderType == null) {
            findPlaceholderType();
        }

        // The test runs on the stripped placeholder, options included, so ".sum." anywhere in it
        // marks summary data.
        if (cellValue.contains(".sum.")) { // 如果占位符中有 .sum. 表示汇总的数据
            this.isSum = true;
        }

    }

    /**
     * 处理占位符中的一些配置
     *
     * @param cellValue 占位符值
     */
    private void parsePropertiesStr(String cellValue) {
        // Takes the text between the first "$[" and the first "]$", so "x$[decimal:2,unit:kg]$"
        // yields "decimal:2,unit:kg". Unlike the constructor's bare-block branch, a block at
        // position 0 is accepted here.
        int saindex = cellValue.indexOf("$[");
        int eaindex = cellValue.indexOf("]$");
        if (saindex < 0 || eaindex <= saindex)
            return;
        //找到参数配置项
        String nvalue = cellValue.substring(saindex + "$[".length(), eaindex);
        if(PrintUtil.isEmpty(nvalue))
            return;
        findAttributeByValue(nvalue);
    }

    /**
     * 查询操作节点类型的占位符
     */
    private void handleOperationNode() {
        // The Word image size is read from oldValue before cellValue is cut down.
        if ("WORD".equalsIgnoreCase(this.fileType)) {
            findImageSizeTemp();
        }
        // Keeps only the second dot-separated segment, so "operationNode.approve$[showType:user]$"
        // gives "approve$[showType:user]$". Anything after a further dot is dropped, and a value
        // without a dot becomes "".
        this.cellValue = findNameByValue(cellValue, PlaceholderType.operationNode);

        int saindex = cellValue.indexOf("$[");

        int eaindex = cellValue.indexOf("]$");
        // For "approve$[showType:user]$" the block gives "showType:user", which is applied as
        // options, and the name becomes "approve".
        if (saindex > 0 && eaindex > saindex) {
            String type = cellValue.substring(saindex, eaindex);

            //找到value值
            this.cellValue = findNameByValue(cellValue, null);
            //找到类型

            type = type.replace("$[", "");
            type = type.replace("]$", "");
            if (type.contains(":"))
                findAttributeByValue(type);

        }
        // Set last, after the name and options are resolved.
        this.placeholderType = PlaceholderType.operationNode;
    }

    /**
     * 查询占位符当前所属类型
     */
    private void findPlaceholderType() {
        // Inner and outer chain prefixes and the ".QR_Code" suffix all turn QR rendering on;
        // ".QR_Code" is removed from the name and the type becomes field_chain_data.
        if (this.cellValue.startsWith(PlaceholderType.inner_chain_data.toString())) {
            this.placeholderType = PlaceholderType.inner_chain_data;
        } else if (this.cellValue.startsWith(PlaceholderType.outer_chain_data.toString())) {
            this.placeholderType = PlaceholderType.outer_chain_data;
        } else {
            if (this.cellValue.contains(".QR_Code")) {
                this.cellValue = this.cellValue.replace(".QR_Code", "");
                this.placeholderType = PlaceholderType.field_chain_data;
            } else {
                // Any other name leaves both placeholderType and qrCode unchanged.
                return;
            }
        }
        this.qrCode = true;
    }
    /**
     * 根据占位符值找到真实的名称
     *
     * @param value 字段中的值
     * @param type  操作节点类型
     */
    private static String findNameByValue(String value, PlaceholderType type) {
        // Empty input, as judged by PrintUtil.isNotEmpty, is returned as it is.
        if (!PrintUtil.isNotEmpty(value)) {
            return value;
        }

        if (type != null && type.equals(PlaceholderType.operationNode)) {
            String[] split = value.split("\\.");//按 . 分割，取第二段作为名称
            // With fewer than two segments the name is "".
            if (split.length >= 2) return split[1];
            return "";
        }

        int saindex = value.indexOf("$[");
        int eaindex = value.indexOf("]$");
        // A block at position 0, or one whose end marker comes first, returns the whole value.
        if (saindex <= 0 || eaindex <= saindex) {
            return value;
        }
        return value.substring(0, saindex);

    }

    /**
     * 根据占位符值找到参数配置项
     *
     * @param value 字段中的值
     */
    private void findAttributeByValue(String value) {
        if (!PrintUtil.isNotEmpty(value)) {
            return;
        }

        // Each comma-separated "key:value" pair is applied in order, so
        // "imageSize:400*200,dateType:c" sets the size and then the date type; a later duplicate
        // key overwrites an earlier one.
        String[] split = value.split(",");
        if (split.length > 0) {
            for (String s : split) {
                findAttribute(s);
            }
        } else {
            findAttribute(value);
        }

    }

    /**
     * 处理转换配置属性
     *
     * @param value 字段中的值
     */
    private void findAttribute(String value) {
        try {
            if(StringUtils.isEmpty(value) || !value.contains(":")){
                return;
            }
            // The key is the text before the first colon and the value is everything after it, so
            // "dateFormat:HH:mm" gives key "dateFormat" and value "HH:mm". "key:" splits into one
            // segment and is ignored.
            String[] split = value.split(":");
            int splitLength = split.length;
            if (splitLength < 2) {
                return;
            }
            String key = split[0];
            String keyValue;
            if (splitLength == 2) {
                keyValue = split[1];
            } else {
                keyValue = value.substring(value.indexOf(":") + 1);
            }

            if (StringUtils.isEmpty(key) || StringUtils.isEmpty(keyValue)) {
                return;
            }
            Integer decimal;
            switch (key) {
                case "caseType":
                    this.caseType = keyValue;
                    break;
                case "decimal":
                    // A non-numeric value throws here and is logged by the outer catch, leaving
                    // decimal unchanged; "decimal:-1" clears it to null.
                    decimal = Integer.parseInt(keyValue);
                    if (decimal < 0) {
                        decimal = null;
                    }
                    this.decimal = decimal;
                    break;
                case "unit":
                    this.unit = keyValue;
                    break;
                case "imageSize":
                    findImageSize(keyValue);
                    break;
                case "imageDefinition":
                    this.imageDefinition = keyValue;
                    break;
                case "delimiter":
                    this.delimiter = Boolean.parseBoolean(keyValue);
                    break;
                case "qrCode":
                    // Setting placeholderType here makes the constructor skip findPlaceholderType
                    // unless a later branch reassigns the type.
                    this.qrCode = Boolean.parseBoolean(keyValue);
                    this.placeholderType = PlaceholderType.field_chain_data;
                    break;
                case "dateType":
                    try {
                        // An unknown name is logged and replaced by DateType.c.
                        this.dateType = DateType.valueOf(keyValue);
                    } catch (Exception e) {
                        log.error("err", e);
                        this.dateType = DateType.c;
                    }
                    break;
                case "emptyDisplay":
                    this.setEmptyDisplay(Boolean.parseBoolean(keyValue));
                    break;
                case "showType":
                    this.setShowType(keyValue);
                    break;
                case "showRecorder":
                    this.setShowRecorder(keyValue);
                    break;
                case "direction":
                    this.direction = keyValue;
                    break;
                case "montage":
                    this.montage = keyValue;
                    break;
                case "displayOption":
                    this.displayOption = keyValue;
                    break;
                case "renderingMethod":
                    this.renderingMethod = keyValue;
                    break;
                case "fieldType":
                    this.fieldType = keyValue;
                    break;
                case "bookmark":
                    this.bookmark = keyValue;
                    break;
                case "excludeType":
                    this.excludeType = keyValue;
                    break;
                case "includeType":
                    this.includeType = keyValue;
                    break;
                case "dateFormat":
                    this.dateFormat = keyValue;
                    break;
                // Unknown keys are ignored without logging.
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed; settings applied by earlier pairs keep their
            // values.
            log.error("err", e);
        }
    }

    /**
     * 处理图片大小
     *
     * @param value 字段中的值
     */
    private void findImageSize(String value) {
        // Accepts "width*height", or a single number for both sides. "400*200" sets width 400 and
        // height 200; "900*200" keeps the old width because 900 is over 800 and sets height 200;
        // "500" sets both to 500.
        if (!PrintUtil.isNotEmpty(value)) {
            return;
        }

        if (value.contains("*")) {
            String[] valueArray = value.split("\\*");
            if (valueArray.length == 2) {
                try {
                    int width = Integer.parseInt(valueArray[0]);
                    int height = Integer.parseInt(valueArray[1]);
                    setDimension(width, "width", 800);
                    setDimension(height, "height", 1000);
                } catch (NumberFormatException e) {
                    log.error("findImageSize error: Invalid input '{}'. Expected format is 'width*height' or 'dimension'.", value, e);
                }
            } else {
                // Input such as "1*2*3" is logged and changes nothing.
                log.info("findImageSize error: Input '{}' does not contain exactly two parts separated by '*'.", value);
            }
        } else {
            try {
                int dimension = Integer.parseInt(value);
                setDimension(dimension, "width", 800);
                setDimension(dimension, "height", 1000);
            } catch (NumberFormatException e) {
                log.error("findImageSize error: Invalid input '{}'. Expected an integer.", value, e);
            }
        }
    }

    private void setDimension(int dimension, String dimensionType, int maxAllowed) {
        // Values of zero or below, or above maxAllowed, are dropped silently; any dimensionType
        // other than "width" sets the height.
        if (dimension > 0 && dimension <= maxAllowed) {
            if ("width".equals(dimensionType)) {
                this.imgWidth = dimension;
            } else {
                this.imgHeight = dimension;
            }
        }
    }
    /**
     * 处理图片宽高
     */
    private void findImageSizeTemp() {
        // The map from PrintsHelper must hold both "height" and "width"; a missing entry fails
        // when unboxed into the int fields.
        Map<String, Integer> map = PrintsHelper.findImageSize(oldValue, this.fileType);
        this.imgHeight = map.get("height");
        this.imgWidth = map.get("width");
    }

    public void setMaxColumn(int maxColumn) {
        // Smaller or equal values are ignored, so repeated calls keep the maximum.
        if (maxColumn > this.maxColumn) {
            this.maxColumn = maxColumn;
        }
    }

    @Override
    public String toString() {
        // Omits cellSourceValue, currentRow, currentColumn, imageByte, imageDefinition,
        // dateFormat, excludeType and includeType.
        return "FieldConversionConfig{" +
                "cellValue='" + cellValue + '\'' +
                ", oldValue='" + oldValue + '\'' +
                ", isSum=" + isSum +
                ", renderingMethod='" + renderingMethod + '\'' +
                ", imgHeight=" + imgHeight +
                ", imgWidth=" + imgWidth +
                ", imageType=" + imageType +
                ", decimal=" + decimal +
                ", caseType='" + caseType + '\'' +
                ", delimiter=" + delimiter +
                ", qrCode=" + qrCode +
                ", unit='" + unit + '\'' +
                ", dateType=" + dateType +
                ", montage='" + montage + '\'' +
                ", displayOption='" + displayOption + '\'' +
                ", maxColumn=" + maxColumn +
                ", emptyDisplay=" + emptyDisplay +
                ", showType='" + showType + '\'' +
                ", showRecorder='" + showRecorder + '\'' +
                ", placeholderType=" + placeholderType +
                ", direction='" + direction + '\'' +
                ", fileType='" + fileType + '\'' +
                ", fieldType='" + fieldType + '\'' +
                ", bookmark='" + bookmark + '\'' +
                ", commentConfig=" + commentConfig +
                '}';
    }

    /* =========================== get set start ===============================*/

    public String getCellValue() {
        // The parsed field name, not the raw placeholder; getCellSourceValue returns that.
        return cellValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getCellSourceValue() {
        return cellSourceValue;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public int getCurrentColumn() {
        return currentColumn;
    }

    public boolean isSum() {
        return isSum;
    }

    public String getRenderingMethod() {
        return renderingMethod;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public ImageType getImageType() {
        return imageType;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it affect this config.
     */
    public byte[] getImageByte() {
        return imageByte;
    }

    public String getImageDefinition() {
        return imageDefinition;
    }

    /**
     * Null when no rounding is configured.
     */
    public Integer getDecimal() {
        return decimal;
    }

    public String getCaseType() {
        return caseType;
    }

    public boolean isDelimiter() {
        return delimiter;
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public String getUnit() {
        return unit;
    }

    public DateType getDateType() {
        return dateType;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getMontage() {
        return montage;
    }

    public String getDisplayOption() {
        return displayOption;
    }

    public int getMaxColumn() {
        return maxColumn;
    }

    public boolean isEmptyDisplay() {
        return emptyDisplay;
    }

    public String getShowType() {
        return showType;
    }

    public String getShowRecorder() {
        return showRecorder;
    }

    public String getExcludeType() {
        return excludeType;
    }

    public String getIncludeType() {
        return includeType;
    }

    public PlaceholderType getPlaceholderType() {
        return placeholderType;
    }

    public String getDirection() {
        return direction;
    }

    public String getFileType() {
        return fileType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getBookmark() {
        return bookmark;
    }

    public PrtCommentConfig getCommentConfig() {
        return commentConfig;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setCellSourceValue(String cellSourceValue) {
        this.cellSourceValue = cellSourceValue;
    }

    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    public void setCurrentColumn(int currentColumn) {
        this.currentColumn = currentColumn;
    }

    public void setSum(boolean sum) {
        isSum = sum;
    }

    public void setRenderingMethod(String renderingMethod) {
        this.renderingMethod = renderingMethod;
    }

    /**
     * Unlike findImageSize, the size setters accept any value without bounds checks.
     */
    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setImageType(ImageType imageType) {
        this.imageType = imageType;
    }

    /**
     * Stores the caller's array reference.
     */
    public void setImageByte(byte[] imageByte) {
        this.imageByte = imageByte;
    }

    public void setImageDefinition(String imageDefinition) {
        this.imageDefinition = imageDefinition;
    }

    /**
     * Accepts negative values, which the "decimal" option parser would turn into null.
     */
    public void setDecimal(Integer decimal) {
        this.decimal = decimal;
    }

    public void setCaseType(String caseType) {
        this.caseType = caseType;
    }

    public void setDelimiter(boolean delimiter) {
        this.delimiter = delimiter;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDateType(DateType dateType) {
        this.dateType = dateType;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setMontage(String montage) {
        this.montage = montage;
    }

    public void setDisplayOption(String displayOption) {
        this.displayOption = displayOption;
    }

    public void setEmptyDisplay(boolean emptyDisplay) {
        this.emptyDisplay = emptyDisplay;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setShowRecorder(String showRecorder) {
        this.showRecorder = showRecorder;
    }

    public void setExcludeType(String excludeType) {
        this.excludeType = excludeType;
    }

    public void setIncludeType(String includeType) {
        this.includeType = includeType;
    }

    public void setPlaceholderType(PlaceholderType placeholderType) {
        this.placeholderType = placeholderType;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Replaces the config the constructor builds for operationNode placeholders.
     */
    public void setCommentConfig(PrtCommentConfig commentConfig) {
        this.commentConfig = commentConfig;
    }
    /*=========================== get set end===============================*/



}
