/*
 * Builds a fixed service discovery result for use when live discovery cannot produce one.
 * createDefaultConfig fills a ServiceDiscoveryResult with a fixed application id, profile status
 * and ttl, plus an eleven-entry service list. Each entry is assembled by createServiceUrl and
 * createServiceParams; its primary URL comes from UrlUtils.buildDomainUrl applied to a template,
 * and its fallback URL is left empty. Objects are created only through the public new* factories,
 * so a subclass can override them to supply other instances.
 * ServiceDiscoveryClient.resolveDiscovery returns this result when a fetch fails for its default
 * application id.
 */
package com.zenrivio.csp.internal.base.discovery;

import android.content.Context;

import com.zenrivio.csp.internal.base.http.UrlUtils;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;

/**
 * Default/Fallback for sending Server list that SDK will receive in case there is failure in Server Discovery.
 */
public class DefaultServiceDiscovery
{
	private static final String TAG = DefaultServiceDiscovery.class.getSimpleName();
    /**
     * Held only so it can be passed to UrlUtils.buildDomainUrl when each primary URL is built.
     */
    private Context context;

    public DefaultServiceDiscovery(Context context)
    {
        this.context = context;
    }

    /**
     * Returns a new result on every call and caches nothing, so each caller may change the list
     * freely. The application id is the same literal that ServiceDiscoveryClient compares against
     * when it chooses this fallback.
     */
    public ServiceDiscoveryResult createDefaultConfig()
    {
        ServiceDiscoveryResult result = newDiscoveryResult();
        
        result.setApplicationId("YOUR_CSP_APP_ID");
        result.setUrls(createDefaultServiceList());
        result.setProfileStatus("notexists");
        // loadFromStore treats ttl as an absolute CspClock time, so a stored "0" would be below
        // any positive clock value and would be marked expired. resolveDiscovery returns this
        // result directly and does not store it.
        result.setTtl("0");

        return result;
    }

    private ArrayList<ServiceConfig> createDefaultServiceList()
    {
        // Entries are added in a fixed order, and getCspServerInfo takes the first entry whose
        // service name equals the requested alias.
        ArrayList<ServiceConfig> allUrls = new ArrayList<ServiceConfig>();
        ServiceConfig url;
        
        // Every entry has the same shape: a primary URL from a template, an empty fallback URL,
        // and params with empty retry type and HTTP method and randomize "false". Because the
        // fallback is empty, getServiceUrls returns a one-element list for each of these services.
        url = createServiceUrl(ServerNames.SERVER_BASIC_ENROLLMENT.toString(),
        		UrlUtils.buildDomainUrl(context, "https://basic-enroll%sccs.vendor%s.example/api/"),
								"", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        url = createServiceUrl(ServerNames.SERVER_CONTEXT_ENROLLMENT.toString(),
        		UrlUtils.buildDomainUrl(context, "https://context-enroll%sccs.vendor%s.example/api/"),
								"", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        // Command tracker, messaging and global service share one host template and differ only in
        // their path.
        url = createServiceUrl(ServerNames.SERVER_COMMAND_TRACKER.toString(),
        		UrlUtils.buildDomainUrl(context, "https://gns%sccs.vendor%s.example/commandtrackerwebapi"),
                                        "", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        // Policy and policy orchestration use the same template, so both names resolve to one URL.
        // The two analytics entries below do the same.
        url = createServiceUrl(ServerNames.SERVER_POLICY.toString(),
        		UrlUtils.buildDomainUrl(context, "https://policy%sccs.vendor%s.example/"),
                                        "", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        url = createServiceUrl(ServerNames.SERVER_POLICY_ORCHESTRATION.toString(),
        		UrlUtils.buildDomainUrl(context, "https://policy%sccs.vendor%s.example/"),
                                        "", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        url = createServiceUrl(ServerNames.SERVER_LIGHT_STREAMER_LOCATOR.toString(),
        		UrlUtils.buildDomainUrl(context, "https://lns%sccs.vendor%s.example"),
								"", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        url = createServiceUrl(ServerNames.SERVER_MSG.toString(),
        		UrlUtils.buildDomainUrl(context, "https://gns%sccs.vendor%s.example/messaging"),
                                        "", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        url = createServiceUrl(ServerNames.SERVER_GLOBAL_SERVICE.toString(),
        		UrlUtils.buildDomainUrl(context, "https://gns%sccs.vendor%s.example/gnm"),
                                        "", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        url = createServiceUrl(ServerNames.SERVER_ENROLLMENT.toString(),
        		UrlUtils.buildDomainUrl(context, "https://enrollment%sccs.vendor%s.example/"),
                                        "", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        url = createServiceUrl(ServerNames.SERVER_DATA_ANALYTICS_FLUME.toString(),
        		UrlUtils.buildDomainUrl(context, "https://analytics%sccs.vendor%s.example/"),
                                        "", createServiceParams("", "", "false"));
        allUrls.add(url);
        
        url = createServiceUrl(ServerNames.SERVER_DATA_ANALYTICS.toString(),
        		UrlUtils.buildDomainUrl(context, "https://analytics%sccs.vendor%s.example/"),
                                        "", createServiceParams("", "", "false"));
        allUrls.add(url);

        return allUrls;
    }

    /**
     * fallbackUrl is stored as the secondary URL, which getServiceUrls reads after the primary
     * one.
     */
    private ServiceConfig createServiceUrl(String serviceName, String primaryUrl, String fallbackUrl, AdditionalParams params)
    {
        ServiceConfig url = newServiceUrl();

        url.setServiceName(serviceName);
        url.setPrimaryUrl(primaryUrl);
        url.setSecondaryUrl(fallbackUrl);
        url.setAdditionalParams(params);

        return url;
    }

    private AdditionalParams createServiceParams(String retryType, String httpMethod, String randomize)
    {
        AdditionalParams ret = newServiceParams();

        ret.setRetryType(retryType);
        ret.setHttpMethod(httpMethod);
        ret.setRandomize(randomize);

        return ret;
    }

    public ServiceDiscoveryResult newDiscoveryResult()
    {
        return new ServiceDiscoveryResult();
    }

    public ServiceConfig newServiceUrl()
    {
        return new ServiceConfig();
    }

    public AdditionalParams newServiceParams()
    {
        return new AdditionalParams();
    }
}
