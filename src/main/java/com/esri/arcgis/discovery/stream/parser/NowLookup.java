package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The date literal 'NOW()': the current time in epoch milliseconds, read at each evaluation.
 */
public class NowLookup extends NumericLookup {
  @Override
  public Number lookup(JsonNode data) {
    // Read on every evaluation, so the same filter matches differently as time passes.
    return System.currentTimeMillis();
  }
}
