/*
 * Holds the text and signature id for one comment-table cell, built from a JSON object, a string
 * map, or a comment record with its display settings. The record constructor uses showType to
 * decide what the cell shows: the user name, the formatted time, the content, only a signature, or
 * a combined block assembled by buildCommentContent. After construction only content can be
 * changed.
 */
package com.zalmevel.teams.print.domain;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.print.bean.domain.comment.PrtCommentData;
import com.zalmevel.print.bean.param.comment.PrtCommentConfig;
import com.zalmevel.teams.print.util.date.DateType;
import com.zalmevel.teams.print.util.date.DateUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class CommonTable implements Serializable {
    private static final long serialVersionUID = 6303664053816321641L;
    private String content;
    private String signatureId;
    /**
     * CONTENT_TYPE and SIGNATURE_ID name the entries the map constructor copies.
     */
    private static final String CONTENT_TYPE = "content";
    private static final String USER_NAME = "userName";
    private static final String COMMENT_NODE_NAME = "commentNodeName";
    private static final String OPERATE_TYPE = "operateType";
    private static final String COMMENT_TIME = "commentTime";
    private static final String SIGNATURE_ID = "signatureId";

    public CommonTable() {
    }

    public CommonTable(JSONObject obj, String docType) {
        createByJson(obj, docType);
    }


    /**
     * An empty map, or one lacking a key, leaves the matching field null rather than empty.
     */
    public CommonTable(Map<String, String> map) {
        if (ObjectUtil.isNotEmpty(map)) {
            if (map.containsKey(CONTENT_TYPE)) {
                this.content = map.get(CONTENT_TYPE);
            }
            if (map.containsKey(SIGNATURE_ID)) {
                this.signatureId = map.get(SIGNATURE_ID);
            }
        }
    }

    /**
     * The emptyDisplay flag is ignored; this behaves exactly like the single-argument map
     * constructor.
     */
    @Deprecated
    public CommonTable(Map<String, String> map, boolean emptyDisplay) {
        this(map);
    }

    /**
     * A null commentData leaves both fields null; otherwise configParam is dereferenced at once
     * and must not be null.
     */
    public CommonTable(PrtCommentData commentData,PrtCommentConfig configParam) {
        if (commentData == null) {
            return;
        }
        String showType = configParam.getShowType();
        boolean emptyDisplay = configParam.getEmptyDisplay();

        // showType 1.user展示用户名 2.time展示签批时间 3.content展示批注内容 4.signature展示签名id
        // 空处理 emptyDisplay
        String userName = Optional.ofNullable(commentData.getUserName()).orElse("");
        // Null user name, time and content become empty strings, so later isEmpty checks and
        // concatenation never meet null.
        String commentTime = Optional.ofNullable(commentData.getTime()).orElse("");
        String contentType = Optional.ofNullable(commentData.getContent()).orElse("");
        Long signatureId = commentData.getSignatureId();

        // The signature id is kept only when showType is blank or "signature"; with any other
        // showType it stays null, though the fallback branch still passes it to
        // buildCommentContent.
        if (signatureId != null &&(StringUtils.isEmpty(showType) || "signature".equalsIgnoreCase(showType)))
            this.signatureId = signatureId + "";
        // 默认展示
        if (StringUtils.isEmpty(showType)) {
            // showType 未填写时默认展示用户名、批注时间、批注内容
            content = buildCommentContent(userName, commentTime, contentType, signatureId, emptyDisplay,configParam);
        } else if ("user".equalsIgnoreCase(showType)) {
            content = userName;
        } else if ("time".equalsIgnoreCase(showType)) {

            // A non-empty custom dateFormat wins over dateType, the same priority
            // buildCommentContent applies.
            if (configParam.getDateFormat() != null && !configParam.getDateFormat().isEmpty()) {
                content = DateUtils.format(commentTime, configParam.getDateFormat());
            } else {
                // 未配置自定义格式时按 dateType 格式化批注时间
                content = DateUtils.findDateContent(commentTime, configParam.getDateType(), null);
            }
        } else if ("content".equalsIgnoreCase(showType)) {
            content =contentType;
        } else if ("signature".equalsIgnoreCase(showType)) {
            // Signature mode shows no text; the signatureId set above is what the cell carries.
            content = "";
        } else {
            // 其他取值按默认方式展示用户名、批注时间、批注内容
            content =  buildCommentContent(userName, commentTime, contentType, signatureId, emptyDisplay,configParam);
        }
    }
    /**
     * Joins the user name, a colon plus the formatted time, and a newline plus the content,
     * skipping empty parts: user "u", time "t" with no format configured and content "c" give
     * "u:t\nc", and without a user the result is ":t\nc". The time uses dateFormat first, then
     * dateType, else stays raw.
     */
    private String buildCommentContent(String userName, String commentTime, String contentType, Long signatureId, boolean emptyDisplay,PrtCommentConfig configParam) {
        StringBuilder sb = new StringBuilder();
        if (!userName.isEmpty()) sb.append(userName);
        if (!commentTime.isEmpty()) {
            DateType dateType=configParam.getDateType();
            String dateFormat= configParam.getDateFormat();
            if(dateFormat!=null && !dateFormat.isEmpty())
            {
                commentTime= DateUtils.format(commentTime,dateFormat);
            } else if(dateType!=null) {
                commentTime = DateUtils.findDateContent(commentTime, dateType,null);
            }
            sb.append(":").append(commentTime);
        }
        if (!contentType.isEmpty()) {
            // The newline goes in only when text is already present, so content alone yields just
            // the content.
            if (sb.length() > 0) sb.append("\n");
            sb.append(contentType);
        }

        // With emptyDisplay false and neither a signature id nor content, the result is "" even if
        // the user name and time were appended.
        if (!emptyDisplay && !ObjectUtil.isNotEmpty(signatureId) &&!ObjectUtil.isNotEmpty(contentType))
            return "";

        return sb.toString();
    }

    /**
     * Content has its double quotes removed and each literal backslash-n turned into a newline;
     * for "WORD" each literal backslash-t also becomes four spaces and a trailing newline is
     * added. A missing or empty content leaves content null.
     */
    private void createByJson(JSONObject obj, String docType) {
        if ("WORD".equalsIgnoreCase(docType)) {
            if (obj.containsKey("content") && !ObjectUtil.isEmpty(obj.getString("content"))) {
                String content = obj.getString("content").replace("\"", "")
                        .replaceAll("\\\\n", "\n")
                        .replaceAll("\\\\t", "    ");

                content = content + "\n";
                this.content = content;
            }
        } else {
            if (obj.containsKey("content") && ObjectUtil.isNotEmpty(obj.getString("content"))) {
                this.content = obj.getString("content").replace("\"", "").replaceAll("\\\\n", "\n");
            }
        }

        // signatureId is copied whenever the key exists, whether or not content was set.
        if (obj.containsKey("signatureId")) {
            this.signatureId = obj.getString("signatureId");
        }
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * signatureId has no setter, so only the constructors assign it.
     */
    public String getSignatureId() {
        return signatureId;
    }

}
