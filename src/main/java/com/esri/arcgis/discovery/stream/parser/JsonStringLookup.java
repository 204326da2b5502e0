package com.esri.arcgis.discovery.stream.parser;

import com.esri.arcgis.discovery.stream.StreamService.FieldDescription;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A string attribute. Other plain values are read as their text; objects and arrays give null.
 */
public class JsonStringLookup implements LookupUtil<String> {
  private final JsonObjectLookup field;

  public JsonStringLookup(FieldDescription fieldDescription) {
    this.field = new JsonObjectLookup(fieldDescription);
  }

  @Override
  public String lookup(JsonNode data) {
    JsonNode value = field.lookup(data);
    // Numbers and booleans are read as their text, so 7 gives "7" and matches '7'.
    if (value == null || !value.isValueNode())
      return null;
    return value.asText();
  }
}
