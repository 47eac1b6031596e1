package com.zalmevel.teams.print.domain.zxing;

/**
 * Image formats of generated codes; the name is the file extension and the ImageIO format name.
 */
public enum ImageType {
    png
}
