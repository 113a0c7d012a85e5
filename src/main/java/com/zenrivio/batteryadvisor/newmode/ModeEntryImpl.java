/*
 * Rule entry holding a name, id, description, condition and action, with no setters. copy() and
 * clone() build a new entry that shares the strings but gets clones of the condition and action.
 */
package com.zenrivio.batteryadvisor.newmode;

public final class ModeEntryImpl implements ModeEntry {
    private String name = null;
    private int id = 0;
    private ModeCondition condition = null;
    private ModeAction action = null;
    private String description = null;
    @Override
	public Object clone() {
	    return copy();
    }

    /**
     * Used only by copy(), which fills the fields directly.
     */
    private ModeEntryImpl() {}
    
    public ModeEntryImpl(String name, int id, String description, ModeCondition condition, ModeAction action) {
        this.name = name;
        this.id = id;
        this.condition = condition;
        this.action = action;
        this.description = description;
    }
    
    public ModeEntryImpl copy() {
        ModeEntryImpl clone = new ModeEntryImpl();
        clone.name = this.name;
        clone.id = this.id;
        // The condition and action must be non-null here. Each is duplicated through its own
        // clone() rather than shared with this entry.
        clone.condition = (ModeCondition)this.condition.clone();
        clone.action = (ModeAction)this.action.clone();
        clone.description = this.description;
        return clone;
    }
    
    public String getName() {
        return name;
    }
    
    public int getId() {
        return id;
    }
    
    public ModeCondition getCondition() {
        return condition;
    }
    
    public ModeAction getAction() {
        return action;
    }
    
    public String getDescription() {
        return description;
    }
}
