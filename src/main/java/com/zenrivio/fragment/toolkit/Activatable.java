package com.zenrivio.fragment.toolkit;

/**
 * Something that can be marked as the active one of a group, such as the entry whose page shows.
 */
public interface Activatable {
    void setActivated(boolean activated);
}
