/*
 * Stand-in for a service of the site, read from its definition file: "configuredState" (STARTED by
 * default), "clusterName" ("default" by default) and the type's own "properties".
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.fasterxml.jackson.databind.JsonNode;

public class Service
{
  private final JsonNode definition;

  public Service(JsonNode definition)
  {
    this.definition = definition;
  }

  public State getConfiguredState()
  {
    return State.valueOf(definition.path("configuredState").asText("STARTED"));
  }

  public String getClusterName()
  {
    return definition.path("clusterName").asText("default");
  }

  public JsonNode getProperties()
  {
    return definition.path("properties");
  }
}
