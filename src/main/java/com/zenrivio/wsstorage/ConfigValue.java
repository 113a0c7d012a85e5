package com.zenrivio.wsstorage;

/**
 * One named configuration value with its type ("string", "int", "long" or "boolean"), as the
 * name_value table and {@link ConfigManager} hand it out.
 */
public class ConfigValue {
    private final String name;
    private final String value;
    private final String type;

    public ConfigValue(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return value;
    }
}
