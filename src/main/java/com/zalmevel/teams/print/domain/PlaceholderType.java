package com.zalmevel.teams.print.domain;

/**
 * Kinds of placeholder that FieldConversionConfig recognises by the start of the cell value.
 */
public enum PlaceholderType {
    /** comment table, one comment per paragraph */
    commenttable,
    /** older name of commenttable, read as commenttable */
    horizontalcommenttable,
    /** comment table filled across the cells of a row */
    transverseCommentTable,
    /** comments of one workflow node */
    operationNode,
    /** QR code of the inner link */
    inner_chain_data,
    /** QR code of the outer link */
    outer_chain_data,
    /** QR code of a field's data */
    field_chain_data
}
