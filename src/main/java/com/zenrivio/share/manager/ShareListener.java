/*
 * Callback for a named trigger firing, given that trigger's name.
 */
package com.zenrivio.share.manager;

public interface ShareListener {
	public void onTriggered(String name);
}
