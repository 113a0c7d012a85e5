package com.zenrivio.batteryadvisor.newmode;

public final class ModeEntryImpl implements ModeEntry {
    private String name = null;
    private int id = 0;
    private RuleCondition condition = null;
    private RuleAction action = null;
    private String description = null;
    /**
     * Delegates to copy, so clones never share the condition or action objects.
     */
    @Override
	public Object clone() {
	    return copy();
    }

    private ModeEntryImpl() {}
    
    public ModeEntryImpl(String name, int id, String description, RuleCondition condition, RuleAction action) {
        this.name = name;
        this.id = id;
        this.condition = condition;
        this.action = action;
        this.description = description;
    }
    
    /**
     * Deep-copies the condition and action; both must be non-null here. The name and description
     * strings are shared.
     */
    public ModeEntryImpl copy() {
        ModeEntryImpl clone = new ModeEntryImpl();
        clone.name = this.name;
        clone.id = this.id;
        clone.condition = (RuleCondition)this.condition.clone();
        clone.action = (RuleAction)this.action.clone();
        clone.description = this.description;
        return clone;
    }
    
    public String getName() {
        return name;
    }
    
    public int getId() {
        return id;
    }
    
    public RuleCondition getCondition() {
        return condition;
    }
    
    public RuleAction getAction() {
        return action;
    }
    
    public String getDescription() {
        return description;
    }
}
