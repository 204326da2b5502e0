package com.esri.arcgis.discovery.stream.parser;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A constant number, given as the text of a number literal.
 */
public class NumericLookup implements LookupUtil<Number> {
  /**
   * Not final: subclasses built with the protected constructor leave it null and override lookup.
   */
  private Number value;

  public NumericLookup(String literal) {
    // Accepts forms such as "1e3", giving 1000.0. A bad literal throws NumberFormatException here.
    this.value = Double.valueOf(literal);
  }

  /** For subclasses that compute their value at evaluation. */
  protected NumericLookup() {
  }

  @Override
  public Number lookup(JsonNode data) {
    return value;
  }
}
