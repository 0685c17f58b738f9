// Replacement for the obfuscated Google HTTP client library (com.google.a.a.*): JsonFactory,
// handing on to org.json. @JsonString (h) numbers travel as strings.
package com.google.a.a.e;

import com.google.a.a.g.p;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class c_2 {
  public String toJson(p data) {
    JSONObject json = new JSONObject();
    try {
      for (Map.Entry<String, Object> entry : data.values().entrySet()) {
        Object value = entry.getValue();
        Field field = p.keyField(data.getClass(), entry.getKey());
        if (field != null && field.isAnnotationPresent(h.class)) {
          value = value.toString();
        } else if (value instanceof List) {
          value = new JSONArray((List<?>) value);
        }
        json.put(entry.getKey(), value);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return json.toString();
  }

  public <T extends p> T parse(String text, Class<T> type) throws IOException {
    try {
      T result = type.getDeclaredConstructor().newInstance();
      JSONObject json = new JSONObject(text);
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Field field = p.keyField(type, key);
        Object value = json.get(key);
        if (field == null) {
          result.e(key, value);
        } else if (field.getType() == Long.class) {
          field.set(result, Long.valueOf(value.toString()));
        } else if (field.getType() == Integer.class) {
          field.set(result, Integer.valueOf(value.toString()));
        } else if (field.getType() == Boolean.class) {
          field.set(result, Boolean.valueOf(value.toString()));
        } else {
          field.set(result, value.toString());
        }
      }
      return result;
    } catch (JSONException | NumberFormatException e) {
      throw new IOException("Unparseable reply: " + text, e);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
