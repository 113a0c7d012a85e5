/*
 * Lists three policy lookup orders, each holding an integer code.
 */
package com.zenrivio.csp.internal.constants;

public enum PolicyLookup {
		cacheServerThenDefault (0),
		cacheThenServer (1),
		cache (2);

		private final int value;
		// Constructor
        PolicyLookup(int value) {
            this.value = value;
        }
    }
