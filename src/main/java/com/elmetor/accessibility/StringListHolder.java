package com.elmetor.accessibility;

import java.util.List;

/**
 * Listener a script executor may carry for the texts it collects.
 */
public interface StringListHolder {
    void onStrings(List<String> strings);
}
