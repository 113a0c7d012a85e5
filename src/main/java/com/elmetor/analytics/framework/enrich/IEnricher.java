package com.elmetor.analytics.framework.enrich;

/**
 * Adds data to a hit before it is broadcast.
 */
public interface IEnricher {
    String getName();

    boolean enrich(IEnrichmentItem enrichmentItem);
}
