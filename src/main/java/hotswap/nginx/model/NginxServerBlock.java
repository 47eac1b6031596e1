/*
 * Immutable snapshot of one server block: three integer offsets, its text and body, six boolean
 * flags and its listen ports, all fixed at construction. The executor never builds these blocks.
 * It receives them through the location renderer callback and passes them to directive lookup when
 * filling a template.
 */
package hotswap.nginx.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NginxServerBlock {
        /**
         * Every field is final, so offsets and flags describe the text as it was when the block
         * was built and don't follow later edits of that text.
         */
        private final int startIndex;
        private final int openBraceIndex;
        private final int endIndex;
        private final String text;
        private final String body;
        /**
         * The flags are stored exactly as given; nothing in this class checks them against the
         * text or body.
         */
        private final boolean hasLocationApi;
        private final boolean hasLocationBuild;
        private final boolean hasProxyWeaverGateway;
        private final boolean hasOldOptions204;
        private final boolean hasListen443;
        private final boolean hasProxyToLocal10600;
        private final List<Integer> listenPorts;

        public NginxServerBlock(int startIndex, int openBraceIndex, int endIndex, String text, String body,
                                boolean hasLocationApi, boolean hasLocationBuild, boolean hasProxyWeaverGateway,
                                boolean hasOldOptions204, boolean hasListen443, boolean hasProxyToLocal10600,
                                List<Integer> listenPorts) {
            this.startIndex = startIndex;
            this.openBraceIndex = openBraceIndex;
            this.endIndex = endIndex;
            this.text = text;
            this.body = body;
            this.hasLocationApi = hasLocationApi;
            this.hasLocationBuild = hasLocationBuild;
            this.hasProxyWeaverGateway = hasProxyWeaverGateway;
            this.hasOldOptions204 = hasOldOptions204;
            this.hasListen443 = hasListen443;
            this.hasProxyToLocal10600 = hasProxyToLocal10600;
            // Copies the ports into an unmodifiable list, so later changes to the caller's list
            // don't reach the block and edits through getListenPorts throw
            // UnsupportedOperationException. A null argument becomes an immutable empty list.
            this.listenPorts = listenPorts == null ? Collections.<Integer>emptyList() : Collections.unmodifiableList(new ArrayList<Integer>(listenPorts));
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getOpenBraceIndex() {
            return openBraceIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public String getText() {
            return text;
        }

        public String getBody() {
            return body;
        }

        public boolean isHasLocationApi() {
            return hasLocationApi;
        }

        public boolean isHasLocationBuild() {
            return hasLocationBuild;
        }

        public boolean isHasProxyWeaverGateway() {
            return hasProxyWeaverGateway;
        }

        public boolean isHasOldOptions204() {
            return hasOldOptions204;
        }

        public boolean isHasListen443() {
            return hasListen443;
        }

        public boolean isHasProxyToLocal10600() {
            return hasProxyToLocal10600;
        }

        public List<Integer> getListenPorts() {
            return listenPorts;
        }
    }
