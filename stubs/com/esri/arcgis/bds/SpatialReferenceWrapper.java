/*
 * Stand-in for the host framework's SpatialReferenceWrapper: reads a JSON spatial reference
 * ({"wkid":N} or {"latestWkid":N}) and turns it into a SpatialReference when the wkid is known.
 */
package com.esri.arcgis.bds;

import java.io.IOException;

import com.esri.core.geometry.SpatialReference;
import com.esri.ges.util.GeometryUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SpatialReferenceWrapper
{
  private final JsonNode json;

  private SpatialReferenceWrapper(JsonNode json)
  {
    this.json = json;
  }

  public static SpatialReferenceWrapper fromJson(String json) throws IOException
  {
    JsonNode node = new ObjectMapper().readTree(json);
    if( node == null || !node.isObject() )
      throw new IOException("Spatial reference JSON is not an object: " + json);
    return new SpatialReferenceWrapper(node);
  }

  public SpatialReference toSpatialReference()
  {
    JsonNode wkid = json.has("wkid") ? json.get("wkid") : json.get("latestWkid");
    if( wkid == null || !wkid.isInt() )
      return null;
    try
    {
      return GeometryUtil.lookupSpatialReference(wkid.asText());
    }
    catch( IllegalArgumentException error )
    {
      return null;
    }
  }
}
