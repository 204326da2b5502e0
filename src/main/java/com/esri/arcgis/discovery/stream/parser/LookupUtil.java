package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Yields one operand of a filter for a feature: a constant or a value read from the feature. Null
 * stands for a missing value.
 */
public interface LookupUtil<T> {
  /**
   * A missing value must come back as null, not as an exception.
   */
  T lookup(JsonNode data);
}
