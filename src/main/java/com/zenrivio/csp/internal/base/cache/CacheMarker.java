/*
 * Declares an empty class with no fields or methods.
 */
package com.zenrivio.csp.internal.base.cache;

public class CacheMarker {
}
