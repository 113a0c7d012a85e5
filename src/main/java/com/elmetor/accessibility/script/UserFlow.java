/*
 * One script step: actions to perform on a target NodeInfo, where to perform them, and an executed
 * flag tracking progress.
 */
package com.elmetor.accessibility.script;

import com.elmetor.accessibility.Constants;

import java.util.ArrayList;

public class UserFlow
{
    public ArrayList<Constants.ACTION_TYPE> action;
    @Deprecated public String[] actionArguments;
    public NodeInfo nodeInfo;
    public boolean executed;
    public Constants.PerformActionOn performActionOn;
    public String layoutContent;
    public int certifiedBy;
}
