/* Stand-in for the host's JSON array, read with Jackson. */
package com.esri.arcgis.discovery.json;

import com.fasterxml.jackson.databind.JsonNode;

public class JSONArray
{
  private final JsonNode node;

  JSONArray(JsonNode node)
  {
    if( !node.isArray() )
      throw new IllegalArgumentException("Not a JSON array: " + node);
    this.node = node;
  }

  public int length()
  {
    return node.size();
  }

  public JSONObject getJSONObject(int index)
  {
    return new JSONObject(node.get(index));
  }
}
