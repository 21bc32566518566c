/*
 * Stand-in for the copy of Gson that the PayU PayTouch SDK carries under
 * com.payu.android.sdk.shade.com.google.gson, which can't be had here. toJson writes an object the
 * way Gson does by default: its non-static, non-transient fields (the class's own first, then its
 * superclasses'), null fields left out, collections and arrays as JSON arrays, maps as objects, and
 * strings escaped HTML-safe.
 */
package com.payu.android.sdk.shade.com.google.gson;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

public final class Gson {

    public String toJson(Object src) {
        StringBuilder out = new StringBuilder();
        write(out, src);
        return out.toString();
    }

    private void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String || value instanceof Character) {
            writeString(out, value.toString());
        } else if (value instanceof Number || value instanceof Boolean) {
            // NaN and infinite doubles or floats are appended here as NaN or Infinity, while Gson
            // by default throws IllegalArgumentException for them.
            out.append(value);
        } else if (value instanceof Enum) {
            writeString(out, ((Enum<?>) value).name());
        } else if (value instanceof Collection) {
            writeArray(out, ((Collection<?>) value).toArray());
        } else if (value.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) {
                items[i] = Array.get(value, i);
            }
            writeArray(out, items);
        } else if (value instanceof Map) {
            writeMap(out, (Map<?, ?>) value);
        } else if (value.getClass().getName().startsWith("java.")) {
            // other platform types: their fields are closed to reflection
            writeString(out, value.toString());
        } else {
            // Anonymous and local classes are written here as objects of their fields, while Gson
            // writes them as null.
            writeObject(out, value);
        }
    }

    private void writeArray(StringBuilder out, Object[] items) {
        out.append('[');
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            write(out, items[i]);
        }
        out.append(']');
    }

    private void writeMap(StringBuilder out, Map<?, ?> map) {
        out.append('{');
        boolean first = true;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (!first) {
                out.append(',');
            }
            first = false;
            writeString(out, String.valueOf(entry.getKey()));
            out.append(':');
            write(out, entry.getValue());
        }
        out.append('}');
    }

    private void writeObject(StringBuilder out, Object value) {
        out.append('{');
        boolean first = true;
        for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            // Annotations such as SerializedName are not read here, so each field keeps its Java
            // name. A superclass field with the same name as a subclass field is written twice,
            // where Gson throws IllegalArgumentException.
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                Object fieldValue;
                try {
                    field.setAccessible(true);
                    fieldValue = field.get(value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (fieldValue == null) {
                    continue;
                }
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeString(out, field.getName());
                out.append(':');
                write(out, fieldValue);
            }
        }
        out.append('}');
    }

    private void writeString(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '<':
                case '>':
                case '&':
                case '=':
                case '\'':
                case '\u2028':
                case '\u2029':
                    out.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
