/*
 * Serializable, mutable bean describing one form field as seen by a fill board. It carries the
 * field's component key, owning sub-form id and title, form template id, its own option list and a
 * list of detail rows. Each row holds its own options. Instances are filled either through the
 * public setters or through the nested Builder, which copies its values in at build time. Fields
 * nobody sets stay null, and the two list fields may be null or empty.
 */
package com.zalmevel.print.bean.domain.fill;

import java.io.Serializable;
import java.util.List;

/**
 * <p>查找填写板的字段数据 Builder</p>
 *
 */
public class PrtFillFieldData implements Serializable {

	private static final long serialVersionUID = 6616779537602117328L;

	/**
	 * 组件key
	 */
	private String componentKey;
	/**
	 * 明细标题
	 */
	private String subFormTitle;
	/**
	 * 明细id
	 */
	private String subFormId;
	/**
	 * 字段id
	 */
	private String formFieldId;
	/**
	 * 明细列表
	 */
	private List<PrtFillFieldDataDetail> detailList;
	/**
	 * 选项数据列表
	 */
	private List<PrtFillFieldDataOption> fieldDataOptionList;
	/**
	 * 表单模板id
	 */
	private String formTemplateId;

	public String getComponentKey() { return componentKey; }

	public String getSubFormTitle() { return subFormTitle; }

	public String getSubFormId() { return subFormId; }

	public String getFormFieldId() { return formFieldId; }

	public List<PrtFillFieldDataDetail> getDetailList() { return detailList; }

	public List<PrtFillFieldDataOption> getFieldDataOptionList() { return fieldDataOptionList; }

	public String getFormTemplateId() { return formTemplateId; }

	public void setComponentKey(String componentKey) { this.componentKey = componentKey; }

	public void setSubFormTitle(String subFormTitle) { this.subFormTitle = subFormTitle; }

	public void setSubFormId(String subFormId) { this.subFormId = subFormId; }

	public void setFormFieldId(String formFieldId) { this.formFieldId = formFieldId; }

	/**
	 * Stores the caller's list reference as is, so later changes to that list appear in this
	 * object. The same holds for setFieldDataOptionList.
	 */
	public void setDetailList(List<PrtFillFieldDataDetail> detailList) { this.detailList = detailList; }

	public void setFieldDataOptionList(List<PrtFillFieldDataOption> fieldDataOptionList) { this.fieldDataOptionList = fieldDataOptionList; }

	public void setFormTemplateId(String formTemplateId) { this.formTemplateId = formTemplateId; }

	/**
	 * Fluent builder holding the same seven values as the bean. Each setter returns the same
	 * builder, so calls chain, and unset values reach the bean as null.
	 */
	public static final class Builder {
		private String componentKey;
		private String subFormTitle;
		private String subFormId;
		private String formFieldId;
		private List<PrtFillFieldDataDetail> detailList;
		private List<PrtFillFieldDataOption> fieldDataOptionList;
		private String formTemplateId;

		/**
		 * Private, so a builder can only be obtained through the static builder() method.
		 */
		private Builder() {
		}

		public static Builder builder() {
			return new Builder();
		}

		public Builder componentKey(String componentKey) {
			this.componentKey = componentKey;
			return this;
		}

		public Builder subFormTitle(String subFormTitle) {
			this.subFormTitle = subFormTitle;
			return this;
		}

		public Builder subFormId(String subFormId) {
			this.subFormId = subFormId;
			return this;
		}

		public Builder formFieldId(String formFieldId) {
			this.formFieldId = formFieldId;
			return this;
		}

		public Builder detailList(List<PrtFillFieldDataDetail> detailList) {
			this.detailList = detailList;
			return this;
		}

		public Builder fieldDataOptionList(List<PrtFillFieldDataOption> fieldDataOptionList) {
			this.fieldDataOptionList = fieldDataOptionList;
			return this;
		}

		public Builder formTemplateId(String formTemplateId) {
			this.formTemplateId = formTemplateId;
			return this;
		}

		/**
		 * Creates a new bean on each call and copies all seven values in through the setters; list
		 * fields are passed by reference, not copied. The builder keeps its state, so calling
		 * build twice gives two separate objects sharing the same lists.
		 */
		public PrtFillFieldData build() {
			PrtFillFieldData prtFillFieldData = new PrtFillFieldData();
			prtFillFieldData.setSubFormId(subFormId);
			prtFillFieldData.setSubFormTitle(subFormTitle);
			prtFillFieldData.setFormFieldId(formFieldId);
			prtFillFieldData.setComponentKey(componentKey);
			prtFillFieldData.setDetailList(detailList);
			prtFillFieldData.setFieldDataOptionList(fieldDataOptionList);
			prtFillFieldData.setFormTemplateId(formTemplateId);
			return prtFillFieldData;
		}
	}
}
