/*
 * Contract for a rule's condition: test it against a context, clone it, and report its JSON.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

public interface ModeCondition extends Cloneable {
    Object clone();

    String getJson();

    boolean matches(Context context);
}
