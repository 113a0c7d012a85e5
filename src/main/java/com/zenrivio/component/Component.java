/*
 * Inflatable item that ComponentManagerImpl collects and then starts through initialize.
 */
package com.zenrivio.component;

import com.zenrivio.inflater.Inflatable;

public interface Component extends Inflatable {
    
    void initialize();
    
}
