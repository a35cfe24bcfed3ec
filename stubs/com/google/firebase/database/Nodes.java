// Part of the local stand-in for Firebase Realtime Database (the real client library is not
// available to this build): the JSON tree's values, paths, key order and object mapping.
package com.google.firebase.database;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the tree is null (absent), a String, Long, Double or Boolean leaf, or a
 * {@code TreeMap<String, Object>} of children ordered by {@link #KEY_ORDER}; a map is never empty.
 * Nodes are never changed once built: a write copies the maps on its path (see {@link #set}), so
 * a snapshot can keep a node as it is.
 */
final class Nodes {

    /**
     * The database's key order: keys that are 32-bit integers first, numerically, then the other
     * keys as strings. Push keys therefore sort by creation.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a, false);
            Integer ib = asIndex(b, false);
            if (ia != null && ib != null) {
                return Integer.compare(ia, ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    /**
     * Maps objects as the real client does: out through public getters ({@code getX}, and
     * {@code isX} for booleans) and public fields, back in through public setters and public
     * fields, ignoring stored keys the class does not have.
     */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, Visibility.NONE)
            .visibility(PropertyAccessor.GETTER, Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.IS_GETTER, Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.SETTER, Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.FIELD, Visibility.PUBLIC_ONLY)
            .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .disable(MapperFeature.INFER_PROPERTY_MUTATORS)
            .disable(MapperFeature.ALLOW_FINAL_FIELDS_AS_MUTATORS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .build();

    private Nodes() {
    }

    /** Splits a "/"-separated path into keys; empty segments (so "" itself) are dropped. */
    static List<String> parsePath(String path) {
        if (path == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                checkKey(key, path);
                keys.add(key);
            }
        }
        return keys;
    }

    static List<String> append(List<String> path, List<String> more) {
        List<String> joined = new ArrayList<>(path.size() + more.size());
        joined.addAll(path);
        joined.addAll(more);
        return Collections.unmodifiableList(joined);
    }

    private static void checkKey(String key, String where) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/'
                    || c < 0x20 || c == 0x7f) {
                throw new IllegalArgumentException("Invalid Firebase Database key '" + key
                        + "' in '" + where + "': keys must be non-empty and cannot contain"
                        + " '/', '.', '#', '$', '[', ']' or control characters");
            }
        }
    }

    /** The index that a key stands for: a non-negative (or, unless indexOnly, any) int. */
    private static Integer asIndex(String key, boolean indexOnly) {
        int n = key.length();
        int start = key.startsWith("-") && !indexOnly ? 1 : 0;
        if (n == start || n - start > 10) {
            return null;
        }
        if (key.charAt(start) == '0' && n - start > 1) {
            return null;
        }
        for (int i = start; i < n; i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        long value = Long.parseLong(key);
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE || (start == 1 && value == 0)) {
            return null;
        }
        return (int) value;
    }

    /** The node at path under root, or null. */
    @SuppressWarnings("unchecked")
    static Object get(Object root, List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /**
     * The tree made from node by putting value at path (from index on); a null value removes, and
     * maps left empty go too. Untouched subtrees are shared.
     */
    @SuppressWarnings("unchecked")
    static Object set(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        String key = path.get(index);
        Map<String, Object> children = node instanceof Map ? (Map<String, Object>) node : null;
        Object oldChild = children == null ? null : children.get(key);
        Object newChild = set(oldChild, path, index + 1, value);
        if (newChild == oldChild) {
            return node;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (children != null) {
            copy.putAll(children);
        }
        if (newChild == null) {
            copy.remove(key);
        } else {
            copy.put(key, newChild);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * Turns a value given to setValue into a node: POJOs through MAPPER, lists into maps keyed
     * "0", "1", ..., integral numbers into Long, others into Double; nulls and empty containers
     * are dropped.
     */
    static Object fromJava(Object value) {
        if (value == null) {
            return null;
        }
        JsonNode json;
        try {
            // Jackson does the mapping here, so Firebase's @Exclude and @PropertyName annotations
            // are not applied, unlike in the real client.
            json = MAPPER.valueToTree(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Failed to convert a value of type "
                    + value.getClass().getName() + " for the database: " + e.getMessage(), e);
        }
        return fromJson(json);
    }

    static Object fromJson(JsonNode json) {
        if (json == null || json.isNull() || json.isMissingNode()) {
            return null;
        }
        if (json.isObject()) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            Iterator<Map.Entry<String, JsonNode>> fields = json.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                Object child = fromJson(field.getValue());
                if (child != null) {
                    if (field.getKey().isEmpty()) {
                        throw new IllegalArgumentException("Empty key in a database value");
                    }
                    checkKey(field.getKey(), field.getKey());
                    children.put(field.getKey(), child);
                }
            }
            return children.isEmpty() ? null : children;
        }
        if (json.isArray()) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            for (int i = 0; i < json.size(); i++) {
                Object child = fromJson(json.get(i));
                if (child != null) {
                    children.put(Integer.toString(i), child);
                }
            }
            return children.isEmpty() ? null : children;
        }
        if (json.isBoolean()) {
            return json.booleanValue();
        }
        if (json.isNumber()) {
            if (json.isIntegralNumber() && json.canConvertToLong()) {
                return json.longValue();
            }
            double d = json.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("The database cannot store " + d);
            }
            if (d == Math.rint(d) && Math.abs(d) < 0x1p63) {
                return (long) d; // the server hands integral numbers back as Long
            }
            return d;
        }
        return json.asText();
    }

    /**
     * A node as plain Java values: leaves as they are, a map whose keys are all indexes and which
     * fills more than half of the slots up to its largest index as a List (gaps null), any other
     * map as a Map in key order.
     */
    @SuppressWarnings("unchecked")
    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = (Map<String, Object>) node;
        int maxIndex = -1;
        boolean allIndexes = true;
        for (String key : children.keySet()) {
            Integer index = asIndex(key, true);
            if (index == null) {
                allIndexes = false;
                break;
            }
            maxIndex = Math.max(maxIndex, index);
        }
        if (allIndexes && 2L * children.size() > maxIndex + 1L) {
            List<Object> list = new ArrayList<>(maxIndex + 1);
            for (int i = 0; i <= maxIndex; i++) {
                list.add(toJava(children.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            map.put(child.getKey(), toJava(child.getValue()));
        }
        return map;
    }

    /** A node mapped to the given class, as DataSnapshot.getValue(Class) gives it. */
    static <T> T toClass(Object node, Class<T> valueType) {
        if (node == null) {
            return null;
        }
        try {
            // As on writes, Firebase's @Exclude and @PropertyName annotations are not applied when
            // reading into a class.
            return MAPPER.convertValue(toJava(node), valueType);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Failed to convert a database value to "
                    + valueType.getName() + ": " + e.getMessage(), e);
        }
    }
}
