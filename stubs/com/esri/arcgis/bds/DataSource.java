/*
 * Stand-in for a big data store data source, as site.json's "dataSources" lists it: "name",
 * "fields" and optional string "properties".
 */
package com.esri.arcgis.bds;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

public class DataSource
{
  private final JsonNode dataSource;

  DataSource(JsonNode dataSource)
  {
    this.dataSource = dataSource;
  }

  public String getName()
  {
    return dataSource.path("name").asText();
  }

  public BDSField[] getFields()
  {
    BDSField[] fields = new BDSField[dataSource.path("fields").size()];
    for( int i = 0; i < fields.length; i++ )
      fields[i] = new BDSField(dataSource.path("fields").get(i));
    return fields;
  }

  public Map<String, String> getProperties()
  {
    Map<String, String> properties = new HashMap<>();
    dataSource.path("properties").fields().forEachRemaining(entry -> properties.put(entry.getKey(), entry.getValue().asText()));
    return properties;
  }
}
