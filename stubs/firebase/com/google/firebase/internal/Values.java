// Helper of the in-memory Firebase stand-in (not a Firebase API): turns beans and JSON into the plain
// values the stand-in stores (Map<String,Object>, String, Long, Double, Boolean) and back, with gson.
package com.google.firebase.internal;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Values {
    private static final Gson GSON = new Gson();

    private Values() {
    }

    /** A plain copy of the value: beans become maps of their fields; empty maps become null. */
    public static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return number(new BigDecimal(value.toString()));
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toPlain(e.getValue());
                if (child != null) {
                    map.put(String.valueOf(e.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        return fromJson(GSON.toJsonTree(value));
    }

    /** JSON objects become maps, arrays become maps keyed "0", "1", ..., whole numbers Longs. */
    public static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            return p.isNumber() ? number(p.getAsBigDecimal()) : p.getAsString();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (json.isJsonArray()) {
            for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                map.put(String.valueOf(i), json.getAsJsonArray().get(i));
            }
        } else {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                map.put(e.getKey(), e.getValue());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object child = fromJson((JsonElement) e.getValue());
            if (child != null) {
                out.put(e.getKey(), child);
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** Maps a plain value onto the given class, as gson maps JSON (by field name). */
    public static <T> T toBean(Object plain, Class<T> type) {
        return plain == null ? null : GSON.fromJson(GSON.toJsonTree(plain), type);
    }

    /** The running Application, as Android's ActivityThread knows it. */
    public static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    private static Object number(BigDecimal d) {
        try {
            return d.longValueExact();
        } catch (ArithmeticException notWhole) {
            return d.doubleValue();
        }
    }
}
