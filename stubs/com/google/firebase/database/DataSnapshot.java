/*
 * Unlike Firebase, whose getValue() gives a List for a node keyed 0, 1, 2 and so on, this stub
 * always gives such a node as a Map.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DataSnapshot (see FirebaseDatabase): a node's key and value at one moment.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A String, Boolean, Long, Double, a Map of the children, or null when the node is empty. */
    public Object getValue() {
        return value;
    }

    /** The value as the class: a plain value, or an object filled by its setters or fields. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // A Long outside the int range wraps silently here, where Firebase's class mapper
            // throws.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        if (value instanceof Map) {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object object = constructor.newInstance();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    setProperty(object, entry.getKey(), entry.getValue());
                }
                return object;
            } catch (ReflectiveOperationException e) {
                // Conversion failures throw IllegalArgumentException here, rather than Firebase's
                // DatabaseException.
                throw new IllegalArgumentException("Can't make a " + type.getName() + " from " + value, e);
            }
        }
        throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + type.getName());
    }

    /** Sets the property through its setter, else its field; a property the class lacks is skipped. */
    private static void setProperty(Object object, String name, Object value) throws ReflectiveOperationException {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method setter : object.getClass().getMethods()) {
            if (setter.getName().equals(setterName) && setter.getParameterCount() == 1) {
                setter.invoke(object, convert(value, setter.getParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(object, convert(value, field.getType()));
                return;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
    }
}
