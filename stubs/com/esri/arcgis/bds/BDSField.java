/* Stand-in for a field of a big data store data source: {"name": ..., "type": <BDSFieldType>}. */
package com.esri.arcgis.bds;

import com.fasterxml.jackson.databind.JsonNode;

public class BDSField
{
  private final JsonNode field;

  BDSField(JsonNode field)
  {
    this.field = field;
  }

  public String getName()
  {
    return field.path("name").asText();
  }

  public BDSFieldType getType()
  {
    return BDSFieldType.valueOf(field.path("type").asText());
  }
}
