/*
 * Serializable bean for one selectable option of a fill-board field: its text, its value key and
 * whether it is selected. It is filled through setters or the nested Builder. Two setChecked
 * overloads control what JSON input can set the selection flag.
 */
package com.zalmevel.print.bean.domain.fill;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

/**
 * 描述：填写板字段数据option
 **/
public class PrtFillFieldDataOption implements Serializable {

	private static final long serialVersionUID = 7438423150529336616L;

	/**
	 * option内容
	 */
	private String  content;
	/**
	 * option值
	 */
	private String  valueKey;
	/**
	 * 是否选中
	 */
	private Boolean checked;

	public static final class Builder {
		private String  content;
		private String  valueKey;
		private Boolean checked;

		private Builder() {
		}

		public static Builder builder() {
			return new Builder();
		}

		public Builder content(String content) {
			this.content = content;
			return this;
		}

		public Builder valueKey(String valueKey) {
			this.valueKey = valueKey;
			return this;
		}

		public Builder checked(Boolean checked) {
			this.checked = checked;
			return this;
		}

		public PrtFillFieldDataOption build() {
			PrtFillFieldDataOption prtFillFieldDataOption = new PrtFillFieldDataOption();
			prtFillFieldDataOption.setContent(content);
			prtFillFieldDataOption.setValueKey(valueKey);
			prtFillFieldDataOption.setChecked(checked);
			return prtFillFieldDataOption;
		}
	}

	public void setContent(String content) { this.content = content; }

	public void setValueKey(String valueKey) { this.valueKey = valueKey; }

	/**
	 * fastjson is told not to deserialize through this typed overload, so JSON goes through the
	 * Object overload below. The Builder and Java callers still use this one.
	 */
	@JSONField(deserialize = false)
	public void setChecked(Boolean checked) { this.checked = checked; }

	@JSONField(name = "checked")
	@JsonSetter
	public void setChecked(Object checked) {
		if (checked instanceof Boolean) {
			this.checked = (Boolean) checked;
		}
	}

	public String getContent() { return content; }

	public String getValueKey() { return valueKey; }

	public Boolean getChecked() { return checked; }
}
