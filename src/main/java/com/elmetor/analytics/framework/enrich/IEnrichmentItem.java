package com.elmetor.analytics.framework.enrich;

import java.util.Map;
import java.util.Set;

/**
 * A hit that enrichers add data to: its data, and the values asked of each enricher by name.
 */
public interface IEnrichmentItem {
    Map<String, String> getData();

    Set<String> getEnrichmentData(String enricherName);
}
