// Stand-in for Cloud Firestore's document snapshot (see FirebaseFirestore). toObject() fills the class's
// fields by name; a value of the wrong type throws a RuntimeException, as Firestore's mapper does.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        if (value != null && !(value instanceof String)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.String");
        }
        return (String) value;
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        T object;
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + valueType.getName()
                    + " does not define a no-argument constructor", e);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Fields are matched by name at any access level and set directly, with no setter
            // called, whereas Firestore's mapper uses public fields and setters.
            Field field = findField(valueType, entry.getKey());
            if (field == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(object, convert(entry.getValue(), field.getType(), entry.getKey()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return object;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equals(name) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type, String name) {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new RuntimeException("Could not deserialize object. null can not be stored in field '" + name + "'");
            }
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                // A long beyond the int range wraps here through intValue(), whereas Firestore's
                // mapper throws an out-of-range error.
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (type.isInstance(value)) {
            return value;
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert a value of type "
                + value.getClass().getName() + " to " + type.getSimpleName() + " (found in field '" + name + "')");
    }
}
