package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A constant boolean, given as the text of TRUE or FALSE in any case.
 */
public class BooleanLookup implements LookupUtil<Boolean> {
  private final Boolean value;

  public BooleanLookup(String literal) {
    // Only "true", in any case, gives true. Any other text gives false.
    this.value = Boolean.valueOf(literal);
  }

  @Override
  public Boolean lookup(JsonNode data) {
    return value;
  }
}
