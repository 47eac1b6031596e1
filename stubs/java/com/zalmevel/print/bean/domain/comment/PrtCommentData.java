// Stand-in for the print platform's comment bean (not served by a registry): one approval comment.
package com.zalmevel.print.bean.domain.comment;

public class PrtCommentData {
    private String userName;
    private String time;
    private String content;
    private Long signatureId;

    public String getUserName() {
        return userName;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public Long getSignatureId() {
        return signatureId;
    }

    public static class Builder {
        private final PrtCommentData data = new PrtCommentData();

        public Builder userName(String userName) {
            data.userName = userName;
            return this;
        }

        public Builder time(String time) {
            data.time = time;
            return this;
        }

        public Builder content(String content) {
            data.content = content;
            return this;
        }

        public Builder signatureId(Long signatureId) {
            data.signatureId = signatureId;
            return this;
        }

        public PrtCommentData build() {
            return data;
        }
    }
}
