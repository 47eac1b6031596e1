package com.zalmevel.eteams.file.client.file;

import java.io.Serializable;

/**
 * An extension field of a file record; FileObj only carries a list of them.
 */
public class FileObjExtendField implements Serializable {
    private static final long serialVersionUID = 1L;
}
