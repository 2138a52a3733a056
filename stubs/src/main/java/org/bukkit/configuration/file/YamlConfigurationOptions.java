// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    String header() { return header; }
    boolean copyDefaults() { return copyDefaults; }
}
