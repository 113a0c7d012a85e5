/*
 * Creates one enricher per configuration entry from its typeFullName and runs them all, in list
 * order, over an enrichment item. A null or empty configuration list is allowed and yields a
 * manager whose enrich only returns true.
 */
package com.elmetor.analytics.framework.enrich;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link EnrichmentManager} manages the configured enrichers.
 */
public class EnrichmentManager {

    public static final String KEY_FULL_NAME = "typeFullName";
    private final List<IEnricher> enrichers = new ArrayList<>();

    /**
     * Each entry must name a type. A blank name, or a creation that throws, aborts construction
     * with InitializationException, keeping the message of an InitializationException cause.
     */
    public EnrichmentManager(Context context, List<IConfiguration> configurationList) throws InitializationException {
        if (configurationList != null && !configurationList.isEmpty()) {
            for (IConfiguration configuration : configurationList) {
                String typeFullName = configuration.getValue(KEY_FULL_NAME);

                if (TextUtils.isEmpty(typeFullName)) {
                    throw new InitializationException("Invalid configuration - <Enricher> " + KEY_FULL_NAME + " key is missing or empty!");
                }
                try {
                    // The cast is inside the try, so a type that is not an IEnricher lands in the
                    // catch and is reported as an invalid type name.
                    enrichers.add(((IEnricher) Utility.createObject(typeFullName, context, configuration)));
                } catch (Exception ex) {
                    if (ex.getCause() instanceof InitializationException) {
                        throw new InitializationException(ex.getCause().getMessage(), ex);
                    } else {
                        throw new InitializationException("Invalid configuration - <Enricher> " + KEY_FULL_NAME + " <" + typeFullName + "> is invalid!");
                    }
                }
            }
        }
    }

    /**
     * Every enricher receives the same item, so changes made by earlier enrichers are visible to
     * later ones; the result is always true.
     */
    public boolean enrich(IEnrichmentItem enrichmentItem) {

        for (IEnricher enricher : enrichers) {
            // The enrichment status is ignored.
            enricher.enrich(enrichmentItem);
        }
        return true;
    }
}
