/*
 * Read-only view of a rule pairing a name and id with a condition and an action.
 */
package com.zenrivio.batteryadvisor.newmode;

public interface ModeEntry extends Cloneable{
    public String getName();
    public int getId();
    public ModeCondition getCondition();
    public ModeAction getAction();
}
