/*
 * Looks up the value and both bounds on every evaluation, so the bounds may be constants or
 * attributes.
 */
package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Matches a number inside [min, max], both bounds included. Any missing value makes it false.
 */
public class BetweenFilter implements JsonFilter {
  private final LookupUtil<Number> value, min, max;

  public BetweenFilter(LookupUtil<Number> value, LookupUtil<Number> min, LookupUtil<Number> max) {
    this.value = value;
    this.min = min;
    this.max = max;
  }

  @Override
  public boolean evaluate(JsonNode data) {
    Number number = value.lookup(data);
    Number minValue = min.lookup(data);
    Number maxValue = max.lookup(data);
    if (number == null || minValue == null || maxValue == null)
      return false;
    // All three are compared as doubles: 5 with bounds 1 and 5 matches, while 5.1 does not.
    double x = number.doubleValue();
    return x >= minValue.doubleValue() && x <= maxValue.doubleValue();
  }
}
