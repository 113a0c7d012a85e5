/*
 * Result holder type passed to ClientApi.validateAsync, inheriting all ResultImpl behaviour.
 */
package com.zenrivio.csp.api;

import com.zenrivio.csp.common.api.impl.ResultImpl;

public class ApiModule extends ResultImpl{
}
