/*
 * Supplies the fixed set of delegates that FrameworkManager registers when this provider is passed
 * to initialize, plus a key-to-name table used by findDelegate when a lookup by key misses.
 * registerProvider takes getAgents in order and registers each delegate, then asks getAgentsFor
 * for the children of any agent that is an inflate listener. The name table is static and filled
 * once, when the class loads.
 */
package com.zenrivio.framework;

import android.content.Context;

import com.zenrivio.activitystack.ActivityStackImpl;
import com.zenrivio.app.ActivityPluginManagerImpl;
import com.zenrivio.attributes.AttributesManagerImpl;
import com.zenrivio.capability.CapabilityManagerImpl;
import com.zenrivio.command.DefaultCommandManager;
import com.zenrivio.component.ComponentManagerImpl;
import com.zenrivio.config.StorageManagerImpl;
import com.zenrivio.core.ReportManagerImpl;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerImpl;
import com.zenrivio.license.LicenseManagerImpl;
import com.zenrivio.messaging.MessagingManagerImpl;
import com.zenrivio.network.NetworkManagerImpl;
import com.zenrivio.schedule.ScheduleManagerImpl;
import com.zenrivio.sequentialevent.SequentialReceiverManagerImpl;
import com.zenrivio.sustention.SustentionManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A default entity to provide all executables to {@link FrameworkManager}
 */
public class DefaultFrameworkProvider implements FrameworkProvider {
    protected final Context context;
	/**
	 * Several keys share one name. For example, findDelegate("messaging-strategy") and
	 * findDelegate("messaging-observer") both fall back to delegates.get("mfe.messaging"). After
	 * the static block fills the map, the code only reads it.
	 */
	private final static Map<String, String> agentNames;
	static {
		agentNames = new HashMap<String, String>();
		agentNames.put("attributes-agent", "mfe.attributes");
		agentNames.put("storage-agent", "mfe.storage");
		agentNames.put("receiver-agent", "mfe.sequential-receiver");
		agentNames.put("network-observer", "mfe.network");
		agentNames.put("messaging-service", "mfe.messaging");
		agentNames.put("messaging-strategy", "mfe.messaging");
		agentNames.put("messaging-observer", "mfe.messaging");
		agentNames.put("command-service", "mfe.command");
		agentNames.put("command-factory", "mfe.command");
		agentNames.put("report-channel", "mfe.reporting");
		agentNames.put("report-strategy", "mfe.reporting");
		agentNames.put("branding-cooperator", "mfe.dynamic-branding");
		agentNames.put("branding-observer", "mfe.dynamic-branding");
		agentNames.put("capability-plugin", "mfe:CapabilityManager");
		agentNames.put("activity-plugin", "mfe.activity_plugin");
		agentNames.put("component", "mfe.component");
	}
	
	public DefaultFrameworkProvider(Context context) {
	    // Keeps the application context rather than the caller's, so every agent built in
	    // getAgents receives the same process-wide context.
	    this.context = context.getApplicationContext();
    }
	
	@Override
	public Collection<FrameworkDelegate> getAgents() {
	    int size = 16;
		// Each call builds a new list of new delegate instances. Registering them again replaces
		// any earlier delegate with the same key, as registerDelegate does.
		Collection<FrameworkDelegate> agents = new ArrayList<FrameworkDelegate>(size);
		
		// (1) attributes
		agents.add(new AttributesManagerImpl(context));
        // (2) storage
		agents.add(new StorageManagerImpl(context));
		// (3) sustention
		agents.add(new SustentionManagerImpl(context));
		// (4) sequential receiver
		agents.add(new SequentialReceiverManagerImpl(context));
		// (5) scheduling
		agents.add(new ScheduleManagerImpl(context));
		// (6) networking
		agents.add(new NetworkManagerImpl(context));
        // (7) activity stack
		agents.add(new ActivityStackImpl(context));
		// (8) capability
		agents.add(new CapabilityManagerImpl(context));
		// (9) messaging
		agents.add(new MessagingManagerImpl(context));
        // (10) report
        agents.add(new ReportManagerImpl(context));
        // (11) dynamic-branding
        agents.add(new DynamicBrandingManagerImpl(context));
        // (12) command service
        agents.add(new DefaultCommandManager(context));
        // (13) license
        agents.add(new LicenseManagerImpl(context));
        // (14) activity plugin manager
        agents.add(new ActivityPluginManagerImpl(context));
        // (15) component manager
        agents.add(new ComponentManagerImpl(context));
		
		return agents;
	}

	@Override
	public Collection<Object> getAgentsFor(String key) {
		// Returns the immutable shared empty list for every key, so registerProvider adds no
		// children to any agent from this provider.
		List<Object> list = Collections.emptyList();
	
		
		return list;
	}

	@Override
	public String getAgentName(String key) {
		// Returns null for a key not in the table, and findDelegate then tries the next provider.
		// This lookup only runs while FrameworkManager still holds this provider, because
		// initialize clears its provider list.
		return agentNames.get(key);
	}
}
