// Stand-in for the maker's module enum (not served by a registry): the modules PrintsHelper.findTemplateName names.
package com.zalmevel.common.form.metadata;

public enum ModuleSource {
    workflow, document, orderform, quote, contract, saleChance, ebuilderform, biaoge, formdatareport,
    ebuilderworkflow, ebuildercard, workreport, task, calendar, fna, crm, odoc
}
