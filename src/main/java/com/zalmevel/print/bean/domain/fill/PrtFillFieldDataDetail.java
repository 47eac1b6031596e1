/*
 * Serializable bean for one detail row of a fill-board field, holding only that row's option list.
 * It is set directly or through the nested Builder. The list is stored by reference and is null
 * unless set.
 */
package com.zalmevel.print.bean.domain.fill;

import java.io.Serializable;
import java.util.List;

/**
 * 描述：查找填写板的字段数据
 **/
public class PrtFillFieldDataDetail implements Serializable {

	private static final long serialVersionUID = 6616779537602117328L;

	private List<PrtFillFieldDataOption> optionDataList;

	public List<PrtFillFieldDataOption> getOptionDataList() { return optionDataList; }

	public void setOptionDataList(List<PrtFillFieldDataOption> optionDataList) { this.optionDataList = optionDataList; }


	/**
	 * Fluent builder for a single detail row. build creates a new row each time and hands it the
	 * builder's current option list, or null if none was given.
	 */
	public static final class Builder {
		private List<PrtFillFieldDataOption> optionDataList;

		private Builder() {
		}

		public static Builder builder() {
			return new Builder();
		}

		public Builder optionDataList(List<PrtFillFieldDataOption> optionDataList) {
			this.optionDataList = optionDataList;
			return this;
		}

		public PrtFillFieldDataDetail build() {
			PrtFillFieldDataDetail prtFillFieldDataDetail = new PrtFillFieldDataDetail();
			prtFillFieldDataDetail.setOptionDataList(optionDataList);
			return prtFillFieldDataDetail;
		}
	}
}
