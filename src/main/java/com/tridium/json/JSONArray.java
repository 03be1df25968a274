package com.tridium.json;

/**
 * JSONArray is a JSON array, handing on to org.json.  Values that
 * are not JSON values themselves are put as their string form.
 */
public class JSONArray
  extends org.json.JSONArray
{
  public JSONArray()
  {
  }

  /**
   * Append a value.
   */
  public JSONArray put(Object value)
  {
    super.put(toJsonValue(value));
    return this;
  }

  static Object toJsonValue(Object v)
  {
    // Null, numbers, booleans, strings and org.json objects and arrays pass through as they are.
    // Anything else, such as a map or a character, is stored as its toString.
    if (v == null || v instanceof Number || v instanceof Boolean || v instanceof String ||
        v instanceof org.json.JSONObject || v instanceof org.json.JSONArray)
      return v;
    return v.toString();
  }
}
