/*
 * Parses the configured storage type, trimming and ignoring case, and falls back to YAML for null
 * or unknown values.
 */
package dev.lanvedor.playerreport.storage;

public enum StorageType {
    YAML, MYSQL;

    public static StorageType fromConfig(String raw) {
        if (raw == null) return YAML;
        try {
            return StorageType.valueOf(raw.trim().toUpperCase());
        } catch (Exception ignored) {
            return YAML;
        }
    }
}
