/*
 * Framework provider that answers the "mfe.mls" agent type with one freshly created
 * BaLicenseService and passes every other type to DefaultFrameworkProvider.
 */
package com.zenrivio.batteryadvisor.application;

import android.content.Context;

import com.zenrivio.framework.DefaultFrameworkProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ServiceFactory extends DefaultFrameworkProvider {

    public ServiceFactory(Context appContext) {
        super(appContext);
    }

    @Override
    public Collection<Object> getAgentsFor(String type) {
        if ("mfe.mls".equals(type)) {
            // A new list and a new service are built on each call, so callers never share an
            // instance through this method.
            List<Object> services = new ArrayList<>(1);
            services.add(new BaLicenseService(context));
            return services;
        }

        return super.getAgentsFor(type);
    }
}
