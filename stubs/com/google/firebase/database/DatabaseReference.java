package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): a path in the in-memory tree.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // The string is split on '/' as is: empty segments stay as keys and no characters are
        // checked, where Firebase drops empty segments and rejects '.', '#', '$', '[' and ']'.
        childPath.addAll(Arrays.asList(pathString.split("/")));
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /** Writes the value (null removes the node); objects are stored by their getters and public fields. */
    public void setValue(Object value) {
        // Firebase's setValue returns a Task; this one returns nothing.
        database.set(path, toNode(value));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            boolean whole = !(value instanceof Double || value instanceof Float) || number == Math.rint(number) && Math.abs(number) < 1e15;
            return whole ? (Object) ((Number) value).longValue() : (Object) number;
        }
        TreeMap<String, Object> children = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putChild(children, String.valueOf(entry.getKey()), entry.getValue());
                }
            } else {
                // Annotations such as @Exclude and @PropertyName are not read here, unlike
                // Firebase's mapper.
                for (Method getter : value.getClass().getMethods()) {
                    String name = getter.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix > 0 && name.length() > prefix && getter.getParameterCount() == 0
                            && !Modifier.isStatic(getter.getModifiers()) && getter.getDeclaringClass() != Object.class) {
                        putChild(children, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), getter.invoke(value));
                    }
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        putChild(children, field.getName(), field.get(value));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't store " + value.getClass().getName(), e);
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object value) {
        Object node = toNode(value);
        if (node != null) {
            children.put(key, node);
        }
    }
}
