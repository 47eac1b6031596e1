/*
 * Pairs each output pattern with the length of the stored string it applies to and the pattern
 * used to parse that string; category separates plain hyphenated outputs from outputs with Chinese
 * year, month and day markers.
 */
package com.zalmevel.teams.print.util.date;

public enum DateType {

	a("yyyy", 4, "yyyy", "standards"),
	b("yyyy-MM", 7, "yyyy-MM", "standards"),
	c("yyyy-MM-dd", 10, "yyyy-MM-dd", "standards"),
	d("yyyy-MM-dd HH:mm", 16, "yyyy-MM-dd HH:mm", "standards"),
	e("yyyy年", 4, "yyyy", "customized"),
	f("yyyy年MM月", 7, "yyyy-MM", "customized"),
	g("yyyy年MM月dd日", 10, "yyyy-MM-dd", "customized"),
	h("yyyy年MM月dd日 HH时mm分", 16, "yyyy-MM-dd HH:mm", "customized");
	
	private String type;
	/**
	 * 此参数为解析 fd-MM 时间格式解析，如果不能解析则不能想要的结果
	 */
	private String converType;
	/**
	 * Expected length of the raw stored string; DateUtils compares this value with the content
	 * length.
	 */
	private int length;

	private String category;
	
	private DateType(String type, int length, String convClz,String category) {
		this.type = type;
		this.length = length;
		this.converType = convClz;
		this.category = category;
	}
	
	public String getType() {
		return type;
	}
	
	public int getLength() {
		return length;
	}

	public String getConverType() {
		return converType;
	}

	public String getCategory(){return this.category;}
}
