package weaver.monitor.rule.common.ui.services;

import weaver.monitor.model.HttpResponse;

/**
 * Adds the services of an update package to an installed merged service. The package is a build
 * of the merged service; its allinone-merge-metadata.properties lists, in merge_metadata_services,
 * every sub-service it holds.
 */
public interface AddMergeService {

    /**
     * code "200" when the package can be added to its merged service, "500" with the reason when not
     */
    HttpResponse checkMergeAdd(String path, String pgId);

    /**
     * Records the package's new sub-services in merge_module under their merged service.
     */
    boolean addServiceToMerge(String path, String pgId);
}
