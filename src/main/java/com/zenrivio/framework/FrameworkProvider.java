package com.zenrivio.framework;

import com.zenrivio.inflater.Inflatable;

import java.util.Collection;

/**
 * Agent provider who providing all the delegated services
 */
public interface FrameworkProvider extends Inflatable {
	/**
	 * Find all {@link FrameworkDelegate} not entitled to any delegate
	 * 
	 * @return {@link Collection} instance
	 */
	public Collection<FrameworkDelegate> getAgents();

	/**
     * MFL internal usage: get all belongings of specified type delegate
     * 
	 * @param delegateKey
	 *            type of delegate
	 */
	public Collection<Object> getAgentsFor(String delegateKey);

	/**
     * MFL internal usage: translate the key to delegate name
     * 
	 * @param key
	 *            key to translate
	 */
	public String getAgentName(String key);
}
