// Stand-in for the Firebase Realtime Database client's snapshot: one node of the JSON tree.
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** The children of an object node, in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            TreeSet<String> keys = new TreeSet<>();
            for (Iterator<String> it = ((JSONObject) value).keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            for (String key : keys) {
                children.add(new DataSnapshot(((JSONObject) value).opt(key)));
            }
        }
        return children;
    }

    /**
     * Builds the class through its no-argument constructor and sets each key of this object node
     * through its setter (setTitle for "title"); keys with no setter for text or a number are left.
     */
    public <T> T getValue(Class<T> valueType) {
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject node = (JSONObject) value;
        try {
            T bean = valueType.getConstructor().newInstance();
            for (Method method : valueType.getMethods()) {
                String name = method.getName();
                if (!name.startsWith("set") || name.length() < 4 || method.getParameterTypes().length != 1) {
                    continue;
                }
                String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                Object field = node.opt(key);
                Object converted = field == null || field == JSONObject.NULL
                        ? null : convert(field, method.getParameterTypes()[0]);
                if (converted != null) {
                    method.invoke(bean, converted);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't map " + valueType.getName(), e);
        }
    }

    private static Object convert(Object field, Class<?> type) {
        if (type == String.class) {
            return field.toString();
        }
        if (type != int.class && type != long.class && type != double.class) {
            return null;
        }
        Number number = field instanceof Number ? (Number) field : Double.valueOf(field.toString());
        return type == int.class ? (Object) number.intValue()
                : type == long.class ? (Object) number.longValue() : (Object) number.doubleValue();
    }
}
