// Stand-in for the Firebase Realtime Database client, which is not served here (see README).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * A copy of the value at a reference when it was read.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value as the given class: a bean is made with its no-argument constructor and its fields
     * are set from the stored children of the same names.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) {
            return (T) value;
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert " + value.getClass().getName() + " to " + valueType.getName());
        }
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Field field : beanFields(valueType)) {
                Object child = ((Map<String, Object>) value).get(field.getName());
                if (child != null) {
                    // Puts the stored child into the field as is, with no conversion, so a stored
                    // Long meant for an int field fails with DatabaseException; the real client
                    // converts numbers and uses setters and public fields.
                    field.set(bean, child);
                }
            }
            return bean;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DatabaseException("Can't convert to " + valueType.getName() + ": " + e);
        }
    }

    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> stored = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putStored(stored, String.valueOf(entry.getKey()), entry.getValue());
                }
            } else {
                // Stores every instance field, private ones too; the real client reads only public
                // fields and getters.
                for (Field field : beanFields(value.getClass())) {
                    putStored(stored, field.getName(), field.get(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Can't store " + value.getClass().getName() + ": " + e);
        }
        return stored.isEmpty() ? null : stored;
    }

    private static void putStored(Map<String, Object> stored, String key, Object value) {
        Object child = toStored(value);
        if (child != null) {
            stored.put(key, child);
        }
    }

    static Object copy(Object value) {
        return value instanceof Map ? toStored(value) : value;
    }

    private static Iterable<Field> beanFields(Class<?> type) {
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
