package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Negates another filter. A comparison made false by a missing value is therefore true here.
 */
public class NotFilter implements JsonFilter {
  private final JsonFilter filter;

  public NotFilter(JsonFilter filter) {
    this.filter = filter;
  }

  @Override
  public boolean evaluate(JsonNode data) {
    // For example, NOT (speed > 5) is true for a feature that has no speed.
    return !filter.evaluate(data);
  }
}
