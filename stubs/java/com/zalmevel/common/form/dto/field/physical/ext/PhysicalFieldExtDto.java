// Stand-in for the maker's extra physical column of a field (not served by a registry): column suffix, SQL type, length, scale and the value it keeps.
package com.zalmevel.common.form.dto.field.physical.ext;

public class PhysicalFieldExtDto {
    private final String columnSuffix;
    private final String type;
    private final int len;
    private final int scale;
    private final String valueKey;
    private final boolean nullable;

    public PhysicalFieldExtDto(String columnSuffix, String type, int len, String valueKey) {
        this(columnSuffix, type, len, 0, valueKey, false);
    }

    public PhysicalFieldExtDto(String columnSuffix, String type, int len, String valueKey, boolean nullable) {
        this(columnSuffix, type, len, 0, valueKey, nullable);
    }

    public PhysicalFieldExtDto(String columnSuffix, String type, int len, int scale, String valueKey) {
        this(columnSuffix, type, len, scale, valueKey, false);
    }

    private PhysicalFieldExtDto(String columnSuffix, String type, int len, int scale, String valueKey, boolean nullable) {
        this.columnSuffix = columnSuffix;
        this.type = type;
        this.len = len;
        this.scale = scale;
        this.valueKey = valueKey;
        this.nullable = nullable;
    }
}
