/*
 * Enumerates the template kinds a print can use, each with a fixed description; noType stands for
 * the case where there is no print template.
 */
package com.zalmevel.teams.print.domain.template;

public enum  TemplateTypeEnum {
	web("网页简易版"),
	designWeb("网页高级版"),
	designExcel("网页高级版编辑器"),
	designFlow("新网页简易版"),
	excel("excel"),
	word("word"),
	pdf("pdf"),
	onlineWord("onlineWord"),
	html("html"),
	aggregation("aggregation"),
	aggregationHtml("aggregationHtml"),
	noType("没有打印模板");
	
	private final String description;

	TemplateTypeEnum(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}


}
