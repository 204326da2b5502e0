/* Stand-in for the host's JSON object, read with Jackson; a missing key is an error. */
package com.esri.arcgis.discovery.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONObject
{
  private final JsonNode node;

  public JSONObject(String json) throws IOException
  {
    this(new ObjectMapper().readTree(json));
  }

  JSONObject(JsonNode node)
  {
    if( !node.isObject() )
      throw new IllegalArgumentException("Not a JSON object: " + node);
    this.node = node;
  }

  static JsonNode get(JsonNode node, String key)
  {
    if( !node.has(key) )
      throw new IllegalArgumentException("JSONObject[\"" + key + "\"] not found.");
    return node.get(key);
  }

  public boolean has(String key)
  {
    return node.has(key);
  }

  public String getString(String key)
  {
    return get(node, key).asText();
  }

  public int getInt(String key)
  {
    return get(node, key).asInt();
  }

  public boolean getBoolean(String key)
  {
    return get(node, key).asBoolean();
  }

  public JSONObject getJSONObject(String key)
  {
    return new JSONObject(get(node, key));
  }

  public JSONArray getJSONArray(String key)
  {
    return new JSONArray(get(node, key));
  }
}
