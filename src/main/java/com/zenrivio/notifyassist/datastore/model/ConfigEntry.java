/*
 * Holds one configuration record: an integer id, a name, a path and flags for visibility, enabled
 * state and persistence. It is read and written only through plain getters and setters, with no
 * checks on any value.
 */
package com.zenrivio.notifyassist.datastore.model;

/**
 * This is a POJO Model Object which represents a config entry
 */
public class ConfigEntry {

    /**
     * Stays 0 until setId is called, because neither constructor assigns it.
     */
    int id;
    String name;
    String path;
    boolean visible;
    boolean enabled;
    boolean persistent;

    public ConfigEntry() {

    }

    /**
     * Starts a new entry as both visible and enabled, so the caller chooses only the persistence
     * flag. A name and path alone therefore yield an entry that shows and is active at once.
     */
    public ConfigEntry(String name, String path, boolean persistent) {
        this.name = name;
        this.path = path;
        this.visible = true;
        this.enabled = true;
        this.persistent = persistent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
