/*
 * Reads the attribute through JsonObjectLookup and turns it into a Number, or null.
 */
package com.esri.arcgis.discovery.stream.parser;

import com.esri.arcgis.discovery.stream.StreamService.FieldDescription;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;

/**
 * A numeric attribute. A number sent as text is accepted; any other value gives null.
 */
public class JsonNumericLookup implements LookupUtil<Number> {
  private final JsonObjectLookup field;

  public JsonNumericLookup(FieldDescription fieldDescription) {
    this.field = new JsonObjectLookup(fieldDescription);
  }

  @Override
  public Number lookup(JsonNode data) {
    JsonNode value = field.lookup(data);
    if (value == null)
      return null;
    // A JSON number keeps its own Number type.
    if (value.isNumber())
      return value.numberValue();
    if (value.isTextual()) {
      try {
        // Text is trimmed and parsed by BigDecimal, so " 1e3 " gives 1000.0, while text such as
        // "abc" throws and gives null.
        return new BigDecimal(value.textValue().trim()).doubleValue();
      } catch (NumberFormatException ex) {
        return null;
      }
    }
    return null;
  }
}
