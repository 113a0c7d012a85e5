package com.ixsarix.commandqueue;

/**
 * Holds a flag that starts false and has no setter, so getActive always returns false.
 */
public class FlagHolder {
    private boolean active = false;
    public FlagHolder(){
        active = false;
    }
    public boolean getActive(){
        return active;
    }
}
