// Stand-in for Firebase Realtime Database's DataSnapshot (local stand-in: the real client library
// is not available to this build). A read-only view of one node of the in-memory JSON tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The data at a location, as it was when the snapshot was taken. */
public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    /** True when there is data at this location. */
    public boolean exists() {
        return node != null;
    }

    /** The last key of this location's path, null for the root. */
    public String getKey() {
        return key;
    }

    /**
     * The children, in the database's key order: integer keys first, numerically, then the other
     * keys as strings (so push keys in creation order). Empty for a leaf or a missing node.
     */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                children.add(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    /**
     * The data as plain Java: String, Long, Double or Boolean for a leaf; List for a node whose
     * keys are (mostly) 0..n-1; otherwise Map (in key order); null when there is no data.
     */
    public Object getValue() {
        return Nodes.toJava(node);
    }

    /**
     * The data mapped to valueType through its public setters and public fields (keys the class
     * does not have are ignored; numbers are converted as needed), or null when there is no data.
     * The class needs a no-argument constructor.
     */
    public <T> T getValue(Class<T> valueType) {
        // Conversion failures throw IllegalArgumentException here, where the real client throws
        // DatabaseException.
        return Nodes.toClass(node, valueType);
    }
}
