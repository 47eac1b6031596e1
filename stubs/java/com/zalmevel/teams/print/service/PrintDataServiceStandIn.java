// Stand-in for the print platform's remote data service (not served by a registry): the comments of a data id are read from <monitor root>/print/comment/<relatedId>.json.
package com.zalmevel.teams.print.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.common.RuntimeUtil;

/**
 * The file holds a JSON array of comments {nodeName, userName, commentTime, content, signatureId};
 * those of node primaryKey are returned in file order.
 */
public class PrintDataServiceStandIn implements PrintDataService {

    @Override
    public List<Map<String, String>> queryCommentByPrintService(String relatedInterface, Long relatedId, String primaryKey, String appId,
                                                                Map<String, Object> params, SimpleEmployee currentUser) {
        List<Map<String, String>> comments = new ArrayList<>();
        File file = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "print/comment/" + relatedId + ".json");
        if (!file.isFile()) {
            return comments;
        }
        try {
            for (Object item : JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
                JSONObject comment = (JSONObject) item;
                if (primaryKey == null || primaryKey.equals(comment.getString("nodeName"))) {
                    Map<String, String> row = new LinkedHashMap<>();
                    comment.forEach((k, v) -> row.put(k, v == null ? null : v.toString()));
                    comments.add(row);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return comments;
    }
}
