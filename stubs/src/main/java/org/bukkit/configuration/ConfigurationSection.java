// Stand-in for the Bukkit API: only what FKGlosy and the stand-in server call.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    long getLong(String path, long def);

    void set(String path, Object value);
}
