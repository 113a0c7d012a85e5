/*
 * Base for enrichers: at construction it keeps the context and reads the enricher's name from the
 * configuration's name key. enrich delegates to the subclass's performEnrichment and returns its
 * result.
 */
package com.elmetor.analytics.framework.enrich;

import android.content.Context;

import com.elmetor.analytics.framework.configuration.IConfiguration;

/**
 * Base class implementation for Enricher.
 * This class implements the IEnricher contract and exposes a template method to perform enrichment.
 */
public abstract class Enricher implements IEnricher {
    private String name;
    protected final Context context;

    protected Enricher(Context context, IConfiguration configuration) {
        this.context = context;
        initialize(configuration);
    }

    private void initialize(IConfiguration configuration) {
        if (configuration == null) {
            // A missing configuration fails construction with NullPointerException; a missing name
            // key leaves name as whatever getValue returns.
            throw new NullPointerException("IConfiguration object cannot be null!");
        }

        name = configuration.getValue("name");
    }

    public String getName() {
        return name;
    }

    public final boolean enrich(IEnrichmentItem enrichmentItem) {
        return performEnrichment(enrichmentItem);
    }

    protected abstract boolean performEnrichment(IEnrichmentItem enrichmentItem);
}
