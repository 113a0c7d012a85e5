/*
 * Lets an object be switched between enabled and disabled states.
 */
package com.zenrivio.fragment.toolkit;

public interface Enablable {
    void setEnabled(boolean enabled);
}
