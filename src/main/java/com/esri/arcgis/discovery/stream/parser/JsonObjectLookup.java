package com.esri.arcgis.discovery.stream.parser;

import com.esri.arcgis.discovery.stream.StreamService.FieldDescription;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads the field's value, by its true name, from the feature's "attributes" object. An absent
 * value and a JSON null both give null.
 */
public class JsonObjectLookup implements LookupUtil<JsonNode> {
  private final String fieldName;

  public JsonObjectLookup(FieldDescription fieldDescription) {
    this.fieldName = fieldDescription.trueName;
  }

  @Override
  public JsonNode lookup(JsonNode data) {
    // path() yields a missing node when there are no attributes, so get returns null instead of
    // throwing. Lookup is by true name, so aliases must be resolved beforehand.
    JsonNode value = data.path("attributes").get(fieldName);
    if (value == null || value.isNull())
      return null;
    return value;
  }
}
