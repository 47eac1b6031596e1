/*
 * Carries the node comments that PrtCommentApiService.queryNodeComment returns, as a list of
 * PrtCommentData; the list stays null until it is set.
 */
package com.zalmevel.print.bean.result.comment;

import com.zalmevel.print.bean.domain.comment.PrtCommentData;

import java.util.List;

/**
 * 意见结果对象
 */
public class PrtCommentResult {
    
    private List<PrtCommentData> commentDataList;

    public List<PrtCommentData> getCommentDataList() {
        return commentDataList;
    }

    public void setCommentDataList(List<PrtCommentData> commentDataList) {
        this.commentDataList = commentDataList;
    }
}
