/*
 * Callback that receives a new integer level whenever that level changes.
 */
package com.zenrivio.fragment.toolkit;

public interface LevelListener {
    void onLevelChanged(int newLevel);
}
