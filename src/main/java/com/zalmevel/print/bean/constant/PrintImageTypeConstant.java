package com.zalmevel.print.bean.constant;

import java.io.Serializable;

/**
* @Description: 打印图片类型
**/
public class PrintImageTypeConstant implements Serializable {

	/**
	 * Values are lower-case extensions without a leading dot and compare case-sensitively. jpg and
	 * jpeg are separate constants, so a JPEG check needs both.
	 */
	private static final long serialVersionUID = 3503128275416756907L;

	/**
	 * 图片类型 PNG
	 */
	public static final String PICTURE_TYPE_PNG = "png";
	/**
	* 图片类型 DIB
	*/
	public static final String PICTURE_TYPE_DIB = "dib";
	/**
	 * 图片类型 EMF
	 */
	public static final String PICTURE_TYPE_EMF = "emf";
	/**
	* 图片类型 JPG
	*/
	public static final String PICTURE_TYPE_JPG = "jpg";
	/**
	 * 图片类型 JPEG
	 */
	public static final String PICTURE_TYPE_JPEG = "jpeg";
	/**
	 * 图片类型 WMF
	 */
	public static final String PICTURE_TYPE_WMF = "wmf";
	/**
	 * 图片类型 GIF
	 */
	public static final String PICTURE_TYPE_GIF = "gif";
	/**
	 * 图片类型 TIFF
	 */
	public static final String PICTURE_TYPE_TIFF = "tiff";
	/**
	 * 图片类型 BMP
	 */
	public static final String PICTURE_TYPE_BMP = "bmp";
}
