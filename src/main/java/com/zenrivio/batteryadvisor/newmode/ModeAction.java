/*
 * Contract for a rule's action: apply it, clone it, and report its JSON and mode.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

public interface ModeAction extends Cloneable {
    boolean apply(Context context);

    Object clone();

    String getJson();

    String getMode();
}
