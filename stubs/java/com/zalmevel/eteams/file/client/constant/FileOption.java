// Stand-in for the maker's file-client option type (not served by a registry): FileObj only carries a list of them.
package com.zalmevel.eteams.file.client.constant;

import java.io.Serializable;

public class FileOption implements Serializable {
    private static final long serialVersionUID = 1L;
}
