/*
 * Converts beans to and from JSON by reflecting over each class's declared instance fields,
 * recursing into nested beans. toJson turns int arrays into JSON arrays and any object that is not
 * text, a number or a boolean into a nested object. fromJson creates the bean through its
 * no-argument constructor and fills each field present in the JSON according to the field's
 * declared type. Inherited fields are not visited in either direction, because only
 * getDeclaredFields is used.
 */
package com.valmeza.ifaa.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Maps beans to JSON through their instance fields: text, numbers, booleans, int arrays and nested
 * beans. Null fields are left out.
 */
public class JsonUtil {

    public static String toJson(Object bean) {
        try {
            return toJsonObject(bean).toString();
        } catch (JSONException | IllegalAccessException e) {
            // Checked failures are wrapped so toJson callers need no try block; a JSONException
            // can come from a NaN or infinite double.
            throw new IllegalStateException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) throws JSONException {
        // Null is reported as JSONException, the exception that callers such as
        // IFAAResponse.fromJson catch in order to return null.
        if (json == null) {
            throw new JSONException("json == null");
        }
        return fromJsonObject(new JSONObject(json), type);
    }

    private static JSONObject toJsonObject(Object bean) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : bean.getClass().getDeclaredFields()) {
            // Static fields belong to the class, not the bean, so they are never written.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // Needed because bean fields are private.
            field.setAccessible(true);
            Object value = field.get(bean);
            // For example, the array {1, 2} is written as the JSON array [1,2].
            if (value instanceof int[]) {
                JSONArray array = new JSONArray();
                for (int i : (int[]) value) {
                    array.put(i);
                }
                value = array;
            } else if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                value = toJsonObject(value);
            }
            // putOpt does nothing for a null value, so null fields never appear, and fromJson
            // later leaves them at their default.
            json.putOpt(field.getName(), value);
        }
        return json;
    }

    private static <T> T fromJsonObject(JSONObject json, Class<T> type) throws JSONException {
        try {
            // The target class needs an accessible no-argument constructor; otherwise the
            // reflective failure surfaces as JSONException through the catch below.
            T bean = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                // isNull is true both for a missing key and for an explicit null, so either case
                // leaves the field at its default (null, 0 or false).
                if (Modifier.isStatic(field.getModifiers()) || json.isNull(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                String name = field.getName();
                Class<?> fieldType = field.getType();
                // Only String, int, boolean and int[] are read directly; a long or double field
                // falls to the last branch, where getJSONObject throws JSONException.
                if (fieldType == String.class) {
                    field.set(bean, json.getString(name));
                } else if (fieldType == int.class || fieldType == Integer.class) {
                    field.set(bean, json.getInt(name));
                } else if (fieldType == boolean.class || fieldType == Boolean.class) {
                    field.set(bean, json.getBoolean(name));
                } else if (fieldType == int[].class) {
                    JSONArray array = json.getJSONArray(name);
                    int[] values = new int[array.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = array.getInt(i);
                    }
                    field.set(bean, values);
                } else {
                    // Any other field type is read as a nested object and filled under the same
                    // rules.
                    field.set(bean, fromJsonObject(json.getJSONObject(name), fieldType));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become JSONException, so fromJson has a single failure type.
            throw new JSONException(e.toString());
        }
    }
}
