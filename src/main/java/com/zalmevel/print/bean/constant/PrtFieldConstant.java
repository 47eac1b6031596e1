/*
 * Holds only static string keys naming the printer, print date and print count fields. It carries
 * no instance state.
 */
package com.zalmevel.print.bean.constant;

import java.io.Serializable;

public class PrtFieldConstant implements Serializable {

	private static final long serialVersionUID = 5076815530958854886L;

	/**
	 * 打印人字段
	 */
	public static final String PRINTER = "printer";
	/**
	 * 打印日期字段
	 */
	public static final String PRINT_DATE = "printDate";
	/**
	 * 打印次数字段
	 */
	public static final String PRINT_COUNT = "printCount";
}
