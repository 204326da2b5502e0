package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A compiled where clause, or one part of it, tested against a feature.
 */
public interface JsonFilter {
  boolean evaluate(JsonNode data);
}
