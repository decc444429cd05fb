/*
 * Stand-in for the app's PHP server (stubs/server): the reference data the real server holds
 * (districts, specialist categories, facilities, insurers), read from the TSV file whose format is
 * described at that file's top. Located by the system property mobicare.server.data, default
 * stubs/server/data.tsv relative to the working directory.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RefData {

    /** Each section's rows, in file order; each row is its TAB-separated fields. */
    final Map<String, List<String[]>> sections = new HashMap<>();

    static RefData load() {
        String path = System.getProperty("mobicare.server.data", "stubs/server/data.tsv");
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read server data file " + path, e);
        }
        RefData data = new RefData();
        List<String[]> current = null;
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                String name = line.trim().substring(1, line.trim().length() - 1);
                current = data.sections.computeIfAbsent(name, k -> new ArrayList<>());
                continue;
            }
            if (current != null) {
                current.add(line.split("\t", -1));
            }
        }
        return data;
    }

    List<String[]> rows(String section) {
        return sections.getOrDefault(section, new ArrayList<>());
    }

    /** The section's rows keyed by their first field, in file order. */
    Map<String, String[]> byId(String section) {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String[] row : rows(section)) {
            map.put(row[0], row);
        }
        return map;
    }

    String setting(String key, String fallback) {
        for (String[] row : rows("settings")) {
            if (row[0].equals(key) && row.length > 1) {
                return row[1];
            }
        }
        return fallback;
    }
}
