// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*): GenericData, the
// @Key (s) fields of a class plus any other named values.
package com.google.a.a.g;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class p implements Cloneable {
  private Map<String, Object> unknownKeys = new LinkedHashMap<>();

  /** set: a @Key field of that name, else an unknown key. */
  public p e(String name, Object value) {
    Field field = keyField(getClass(), name);
    if (field == null) {
      unknownKeys.put(name, value);
    } else {
      try {
        field.set(this, value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return this;
  }

  /** clone */
  public p e() {
    try {
      p copy = (p) super.clone();
      copy.unknownKeys = new LinkedHashMap<>(unknownKeys);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Object clone() {
    return e();
  }

  /** Every non-null @Key field and unknown key, by name. */
  public Map<String, Object> values() {
    Map<String, Object> values = new LinkedHashMap<>();
    for (Class<?> c = getClass(); c != p.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.isAnnotationPresent(s.class)) {
          try {
            field.setAccessible(true);
            if (field.get(this) != null) {
              values.put(field.getName(), field.get(this));
            }
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    values.putAll(unknownKeys);
    return values;
  }

  public static Field keyField(Class<?> type, String name) {
    for (Class<?> c = type; c != null && c != p.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.isAnnotationPresent(s.class) && field.getName().equals(name)) {
          field.setAccessible(true);
          return field;
        }
      }
    }
    return null;
  }
}
