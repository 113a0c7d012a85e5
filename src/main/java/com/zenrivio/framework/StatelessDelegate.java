package com.zenrivio.framework;

/**
 * A handy helper class for determined class, do nothing within
 */
public abstract class StatelessDelegate implements FrameworkDelegate {

    /**
     * {@inheritDoc}
     */
	@Override
	public final void onInitialize() {
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void onLowMemory() {
	}
}
