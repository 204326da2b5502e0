package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Matches a number equal, as a double, to one of the list's number literals. A missing value never
 * matches.
 */
public class MultiNumberFilter implements JsonFilter {
  private final LookupUtil<Number> lookup;
  private final double[] values;

  public MultiNumberFilter(LookupUtil<Number> lookup, String[] literals) {
    this.lookup = lookup;
    this.values = new double[literals.length];
    for (int i = 0; i < literals.length; i++)
      values[i] = Double.parseDouble(literals[i]);
  }

  @Override
  public boolean evaluate(JsonNode data) {
    Number value = lookup.lookup(data);
    if (value == null)
      return false;
    for (double candidate : values) {
      // Exact double equality, so 0.1 and 0.10 match the same value. NaN never matches.
      if (candidate == value.doubleValue())
        return true;
    }
    return false;
  }
}
