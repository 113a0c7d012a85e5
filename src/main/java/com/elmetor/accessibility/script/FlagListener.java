/*
 * Single-method callback that passes one boolean value to onChanged.
 */
package com.elmetor.accessibility.script;

public interface FlagListener
{
    public void onChanged(boolean flag);
}
