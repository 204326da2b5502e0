package com.esri.arcgis.discovery.stream.parser;

import com.esri.arcgis.discovery.stream.StreamService.FieldDescription;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A boolean attribute. Any value that is not a JSON boolean gives null.
 */
public class JsonBooleanLookup implements LookupUtil<Boolean> {
  private final JsonObjectLookup field;

  public JsonBooleanLookup(FieldDescription fieldDescription) {
    this.field = new JsonObjectLookup(fieldDescription);
  }

  @Override
  public Boolean lookup(JsonNode data) {
    JsonNode value = field.lookup(data);
    // The string "true" gives null here, so comparisons on it are false.
    if (value == null || !value.isBoolean())
      return null;
    return value.booleanValue();
  }
}
