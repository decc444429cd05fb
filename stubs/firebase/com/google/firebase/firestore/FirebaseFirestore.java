// Stand-in for Cloud Firestore: documents kept in memory for the life of the process, like the SDK's
// local cache of one project. They are first read from a plain JSON data file, whose path is the
// system property "mobicare.firestore" (default stubs/firebase/firestore.json, relative to the
// working directory); a missing file means no documents. The file maps each collection path to its
// documents by id, e.g. {"tips": {"t1": {"tip": "...", "timestamp": "..."}},
// "messages/<uid>/reminders": {"r1": {...}}}. The sample file keys its reminders and notification
// messages by the uid of patient@example.com (see FirebaseAuth for the rule).
package com.google.firebase.firestore;

import com.google.firebase.internal.Values;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Documents (their fields by name) by id, by collection path. */
    final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.load(new File(System.getProperty("mobicare.firestore", "stubs/firebase/firestore.json")));
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized Map<String, Map<String, Object>> documents(String path) {
        return collections.computeIfAbsent(path, p -> new LinkedHashMap<>());
    }

    private void load(File file) {
        if (!file.isFile()) {
            return;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> c : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                for (Map.Entry<String, JsonElement> d : c.getValue().getAsJsonObject().entrySet()) {
                    Object fields = Values.fromJson(d.getValue());
                    documents(c.getKey()).put(d.getKey(),
                            fields instanceof Map ? Query.castMap(fields) : new LinkedHashMap<>());
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read Firestore data file " + file, e);
        }
    }
}
