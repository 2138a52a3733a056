// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
