package com.tridium.json;

/**
 * JSONObject is a JSON object, handing on to org.json.  Values that
 * are not JSON values themselves (numbers, booleans, strings, objects,
 * arrays) are put as their string form.
 */
public class JSONObject
  extends org.json.JSONObject
{
  public JSONObject()
  {
  }

  /**
   * Put a value under the key, replacing any value there.
   */
  public JSONObject put(String key, Object value)
  {
    // This uses the same conversion as JSONArray. A null value goes on to org.json, which removes
    // the key.
    super.put(key, JSONArray.toJsonValue(value));
    return this;
  }
}
