// Stand-in for the Bukkit API: only what FKGlosy and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** A missing or empty file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        if (!file.exists()) return y;
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> m = new Yaml().load(r);
            if (m != null) y.mapa = m;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return y;
    }
}
