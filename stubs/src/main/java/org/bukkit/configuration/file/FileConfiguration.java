// Stand-in for the Bukkit API: only what FKGlosy and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Nested maps; a dotted path walks them. */
public abstract class FileConfiguration implements ConfigurationSection {
    Map<String, Object> mapa = new LinkedHashMap<>();

    private Object get(String path) {
        Object o = mapa;
        for (String k : path.split("\\.", -1)) o = o instanceof Map<?, ?> m ? m.get(k) : null;
        return o;
    }

    public String getString(String path, String def) {
        Object o = get(path);
        return o != null ? o.toString() : def;
    }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> l = new ArrayList<>();
        if (get(path) instanceof List<?> x) for (Object o : x) l.add(String.valueOf(o));
        return l;
    }

    public boolean isSet(String path) { return get(path) != null; }

    /** A null value removes the key. */
    public void set(String path, Object value) {
        String[] k = path.split("\\.", -1);
        Map<String, Object> m = mapa;
        for (int i = 0; i < k.length - 1; i++) {
            if (!(m.get(k[i]) instanceof Map)) {
                if (value == null) return;
                m.put(k[i], new LinkedHashMap<String, Object>());
            }
            m = (Map<String, Object>) m.get(k[i]);
        }
        if (value == null) m.remove(k[k.length - 1]);
        else m.put(k[k.length - 1], value);
    }

    /**
     * deep is ignored here and only the top-level keys come back, while Bukkit with deep true also
     * lists nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(mapa.keySet()); }

    /** The section shares its map with this one, so set writes through. */
    public ConfigurationSection getConfigurationSection(String path) {
        if (!(get(path) instanceof Map)) return null;
        FileConfiguration s = new YamlConfiguration();
        s.mapa = (Map<String, Object>) get(path);
        return s;
    }

    public void save(File file) throws IOException {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath())) {
            new Yaml(o).dump(mapa, w);
        }
    }
}
